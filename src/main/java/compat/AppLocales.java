/*
 * Gives the app's chosen locales: from the system locale service on API 33 and later, otherwise
 * from the stored tags.
 */
package compat;

import android.content.Context;
import android.os.Build;

import common.AppGlobals;
import locales.LocaleListHolder;
import localesupport.LocaleStorage;
import localesupport.SystemLocales;

public final class AppLocales {
    private AppLocales() {
    }

    /** API 33+: the locale service's application locales; below: the stored ones. */
    public static LocaleListHolder getApplicationLocales() {
        Context context = (Context) AppGlobals.contextProvider.invoke();
        if (Build.VERSION.SDK_INT >= 33) {
            Object localeManager = context.getSystemService("locale");
            // A missing locale service gives the shared empty holder rather than null.
            return localeManager == null ? LocaleListHolder.EMPTY : LocaleListHolder.wrap(SystemLocales.applicationLocales(localeManager));
        }
        return LocaleListHolder.fromStored(LocaleStorage.readStoredLocales(context));
    }
}
