/*
 * Yields each int from start up to end, excluding end: (2, 4) gives 2 then 3, and (4, 4) gives
 * nothing.
 */
package ranges;

import java.util.NoSuchElementException;

public final class IntSpanIterator {
    private final int end;
    private int next;
    public boolean hasMore;

    public IntSpanIterator(int start, int end) {
        this.next = start;
        this.end = end;
        this.hasMore = start < end;
    }

    public int nextInt() {
        if (!hasMore) {
            throw new NoSuchElementException();
        }
        int value = next++;
        hasMore = next < end;
        return value;
    }
}
