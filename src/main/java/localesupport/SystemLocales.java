/*
 * Casts the untyped locale service to LocaleManager and returns its app locales, which needs API
 * 33.
 */
package localesupport;

import android.app.LocaleManager;
import android.os.LocaleList;

public final class SystemLocales {
    private SystemLocales() {
    }

    public static LocaleList applicationLocales(Object localeManager) {
        return ((LocaleManager) localeManager).getApplicationLocales();
    }
}
