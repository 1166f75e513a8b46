/*
 * Keeps process-wide state and translates text into the language of the first app locale tag.
 */
package common;

import java.util.List;
import java.util.Locale;

import loaders.TranslationLoader;
import providers.ContextBoundProvider;
import text.ValueHolder;
import xyz.nb9.wardrobe.WardrobeApplication;

public final class AppGlobals {
    public static final ValueHolder<StorageConfig> storageConfig = new ValueHolder<>(new StorageConfig("image_cache"));
    public static volatile ContextBoundProvider contextProvider;
    public static volatile TranslationLoader translationLoader;

    private AppGlobals() {
    }

    public static String translate(String text) {
        // Both volatile fields must be set before this runs, because the provider's result is cast
        // to the application to read its tags.
        List<?> tags = (List<?>) ((WardrobeApplication) contextProvider.invoke()).localeTags;
        if (tags.isEmpty()) {
            return text;
        }
        // For example, the tag "pt-BR" gives the language "pt", so the loader looks in
        // pt.properties.
        return translationLoader.translate(Locale.forLanguageTag((String) tags.get(0)).getLanguage(), text);
    }
}
