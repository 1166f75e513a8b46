package compat;

import android.content.Context;
import android.content.ContextWrapper;

/** An activity's context, whose configuration carries the locales applied to it. */
public class ThemedContextWrapper extends ContextWrapper {
    public ThemedContextWrapper(Context base) {
        super(base);
    }
}
