package localesupport;

import android.content.Context;

import locales.LocaleListHolder;

/** The app locales stored below API 33, and a context's default ones. */
public final class LocaleStorage {
    private LocaleStorage() {
    }

    public static String readStoredLocales(Context context) {
        return context.getSharedPreferences("app_locales", Context.MODE_PRIVATE).getString("tags", "");
    }

    public static LocaleListHolder defaultLocales(Context context) {
        return LocaleListHolder.wrap(context.getResources().getConfiguration().getLocales());
    }
}
