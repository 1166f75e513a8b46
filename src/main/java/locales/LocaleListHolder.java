/*
 * Wraps a LocaleList in a nested Impl that is built only through the static factories. EMPTY is
 * one shared holder of the empty list.
 */
package locales;

import android.os.LocaleList;

public final class LocaleListHolder {
    public static final LocaleListHolder EMPTY = wrap(LocaleList.getEmptyLocaleList());
    public final Impl impl;

    private LocaleListHolder(LocaleList localeList) {
        this.impl = new Impl(localeList);
    }

    public static LocaleListHolder wrap(LocaleList localeList) {
        return new LocaleListHolder(localeList);
    }

    /** From comma-separated language tags, as LocaleStorage keeps them. */
    public static LocaleListHolder fromStored(String tags) {
        // forLanguageTags splits on commas, so "en,fr" gives English and then French.
        return wrap(LocaleList.forLanguageTags(tags));
    }

    public static final class Impl {
        public final LocaleList localeList;

        Impl(LocaleList localeList) {
            this.localeList = localeList;
        }
    }
}
