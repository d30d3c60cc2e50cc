/*
 * Stand-in for the game's translation look-up (class_1074); the game is not rebuilt here. It reads
 * the mod's en_us.json from the class path, where the game would read every resource pack's
 * language files, and gives the key back when it has no translation.
 */
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class class_1074 {
    private static final Map<String, String> TRANSLATIONS = load("/assets/reflex/lang/en_us.json");

    private static Map<String, String> load(String path) {
        try (InputStream in = class_1074.class.getResourceAsStream(path)) {
            if (in == null) return new HashMap<>();
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType());
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable language file " + path, e);
        }
    }

    public static String method_4662(String key, Object... args) {
        String format = TRANSLATIONS.get(key);
        return format == null ? key : String.format(format, args);
    }
}
