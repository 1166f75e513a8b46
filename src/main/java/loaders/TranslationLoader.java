package loaders;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads translations/LANGUAGE.properties from the assets on first use of a language (keys are the
 * source texts) and keeps each table, or that the language has none, in the maps it is given.
 */
public final class TranslationLoader {
    private final ConcurrentHashMap<String, Map<String, String>> tables;
    private final ConcurrentHashMap<String, Boolean> missing;
    private final Context context;
    private final int initialCapacity;

    public TranslationLoader(ConcurrentHashMap tables, ConcurrentHashMap missing, Context context, int initialCapacity) {
        this.tables = tables;
        this.missing = missing;
        this.context = context;
        this.initialCapacity = initialCapacity;
    }

    public String translate(String language, String text) {
        Map<String, String> table = tables.get(language);
        if (table == null && !missing.containsKey(language)) {
            table = load(language);
        }
        String translated = table == null ? null : table.get(text);
        return translated == null ? text : translated;
    }

    private Map<String, String> load(String language) {
        try (InputStream in = context.getAssets().open("translations/" + language + ".properties")) {
            Properties properties = new Properties();
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            Map<String, String> table = new HashMap<>(initialCapacity);
            for (String key : properties.stringPropertyNames()) {
                table.put(key, properties.getProperty(key));
            }
            tables.put(language, table);
            return table;
        } catch (FileNotFoundException e) {
            missing.put(language, Boolean.TRUE);
        } catch (IOException e) {
            // Left for the next call to try again
        }
        return null;
    }
}
