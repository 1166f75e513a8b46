/*
 * A string counts as blank when trimming it leaves nothing.
 */
package text;

public final class Strings {
    private Strings() {
    }

    public static boolean isBlank(String text) {
        return text.trim().isEmpty();
    }
}
