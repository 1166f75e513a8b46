/*
 * Wraps a context without changing any of the base context's behavior.
 */
package compat;

import android.content.Context;
import android.content.ContextWrapper;

public class ThemedContextWrapper extends ContextWrapper {
    public ThemedContextWrapper(Context base) {
        super(base);
    }
}
