/*
 * Shares one immutable empty list and cannot be instantiated.
 */
package collections;

import java.util.Collections;
import java.util.List;

public final class EmptyValues {
    public static final List<Object> LIST = Collections.emptyList();

    private EmptyValues() {
    }
}
