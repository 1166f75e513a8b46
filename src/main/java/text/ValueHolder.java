/*
 * A mutable box whose volatile field makes each write visible to later reads on any thread.
 */
package text;

public final class ValueHolder<T> {
    public volatile T value;

    public ValueHolder(T value) {
        this.value = value;
    }
}
