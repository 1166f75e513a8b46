/*
 * A half-open int range from start up to but not including end.
 */
package ranges;

public final class IntSpan {
    public final int start;
    public final int end;

    public IntSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public IntSpanIterator iterator() {
        return new IntSpanIterator(start, end);
    }
}
