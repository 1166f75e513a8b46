/*
 * Lets Java code build a Kotlin Lazy, which by default computes its value once, synchronized.
 */
package util;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class LazyValues {
    private LazyValues() {
    }

    public static <T> Lazy<T> lazyOf(Function0<? extends T> provider) {
        return LazyKt.lazy(provider);
    }
}
