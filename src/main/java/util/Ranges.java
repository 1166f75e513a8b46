/*
 * Lets Java code build an IntSpan by passing start and end unchanged.
 */
package util;

import ranges.IntSpan;

public final class Ranges {
    private Ranges() {
    }

    public static IntSpan until(int start, int end) {
        return new IntSpan(start, end);
    }
}
