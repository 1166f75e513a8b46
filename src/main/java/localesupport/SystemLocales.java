package localesupport;

import android.app.LocaleManager;
import android.os.LocaleList;

public final class SystemLocales {
    private SystemLocales() {
    }

    /** The application locales of the given LocaleManager (API 33+). */
    public static LocaleList applicationLocales(Object localeManager) {
        return ((LocaleManager) localeManager).getApplicationLocales();
    }
}
