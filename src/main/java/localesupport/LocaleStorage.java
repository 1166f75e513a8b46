package localesupport;

import android.content.Context;

import locales.LocaleListHolder;

/** The app locales kept below API 33, and the defaults from a context's configuration. */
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
