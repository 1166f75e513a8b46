/*
 * Translates text through a per-language properties table that is read from assets on first use.
 * Loaded tables and languages whose file failed both stay cached, so later calls skip the asset
 * read.
 */
package loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** Loads assets/translations/LANGUAGE.properties (keyed by source text) once per language. */
public final class TranslationLoader {
    /**
     * Maps a language code to its loaded table; the caller supplies this map.
     */
    private final ConcurrentHashMap<String, Map<Object, Object>> tables;
    /**
     * Holds languages whose file could not be opened or read, so their lookups return the text
     * without retrying.
     */
    private final ConcurrentHashMap<String, Boolean> missing;
    private final Context context;
    /**
     * Sets only the table's starting size and does not limit its entries.
     */
    private final int initialCapacity;

    public TranslationLoader(ConcurrentHashMap tables, ConcurrentHashMap missing, Context context, int initialCapacity) {
        this.tables = tables;
        this.missing = missing;
        this.context = context;
        this.initialCapacity = initialCapacity;
    }

    public String translate(String language, String text) {
        Map<Object, Object> table = tables.get(language);
        if (table == null && !missing.containsKey(language)) {
            try (InputStream in = context.getAssets().open("translations/" + language + ".properties")) {
                Properties properties = new Properties();
                // Reads the file as UTF-8 rather than the ISO-8859-1 that Properties.load assumes
                // for an InputStream.
                properties.load(new InputStreamReader(in, "UTF-8"));
                table = new HashMap<>(initialCapacity);
                table.putAll(properties);
                tables.put(language, table);
            } catch (IOException e) {
                missing.put(language, Boolean.TRUE);
            }
        }
        // A missing table and a missing key both return the input text unchanged.
        return table == null ? text : (String) table.getOrDefault(text, text);
    }
}
