// Stand-in for Minecraft's Language: the translations that the stand-in game loads from the mod's lang file.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();

    public static void load(Reader json) {
        TRANSLATIONS.putAll(new Gson().fromJson(json, new TypeToken<Map<String, String>>() { }.getType()));
    }

    public static String getOrDefault(String key) {
        return TRANSLATIONS.getOrDefault(key, key);
    }
}
