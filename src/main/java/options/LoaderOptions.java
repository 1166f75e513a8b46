/*
 * Holds the image loader's on/off switches as bit flags in one int.
 */
package options;

public final class LoaderOptions {
    public static final int ADD_LAST_MODIFIED_TO_FILE_CACHE_KEY = 1;
    public static final int NETWORK_OBSERVER_ENABLED = 2;
    public static final int RESPECT_CACHE_HEADERS = 4;
    public final int flags;

    public LoaderOptions(int flags) {
        this.flags = flags;
    }

    /** The options with exactly the given bits set. */
    public static LoaderOptions withFlags(LoaderOptions options, int flags) {
        // Returns the same object when its bits already match.
        return options.flags == flags ? options : new LoaderOptions(flags);
    }

    /**
     * Tests a single bit: with flags 5, has(1) and has(4) are true but has(2) is false.
     */
    public boolean has(int flag) {
        return (flags & flag) != 0;
    }
}
