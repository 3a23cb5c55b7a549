/*
 * Loads one language's key-to-text map from the playertime mod's own files when constructed, and
 * answers lookups from that map. The constructor tries the configured language, then zh_cn, and
 * otherwise settles on an empty map, so getString never meets a null map. load returns null both
 * when the file is absent and when it cannot be read or parsed, so either case triggers the
 * fallback.
 */
package com.example.playertime;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The texts of assets/playertime/lang/&lt;language&gt;.json, the files that /api/lang serves.
 */
public class LocalizationManager {
    private static final String DEFAULT_LANGUAGE = "zh_cn";
    private final Map<String, String> strings;

    public LocalizationManager(String language) {
        Map<String, String> loaded = load(language);
        if (loaded == null) {
            PlayerTimeMod.LOGGER.warn("[在线时间] 配置的语言文件({}.json)未找到，正在使用默认(zh_cn.json)。", language);
            loaded = load(DEFAULT_LANGUAGE);
        }
        // With both files missing, every lookup returns its key.
        strings = loaded != null ? loaded : Map.of();
    }

    private static Map<String, String> load(String language) {
        Optional<Path> path = FabricLoader.getInstance().getModContainer("playertime")
                .flatMap(container -> container.findPath("assets/playertime/lang/" + language + ".json"));
        if (path.isEmpty()) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path.get())) {
            return new Gson().fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
        } catch (IOException | JsonParseException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 无法读取语言文件 {}", path.get(), e);
            return null;
        }
    }

    /** The text of key with args in its %s places, or the key itself when the file lacks it. */
    public String getString(String key, Object... args) {
        String text = strings.get(key);
        // A text whose %d meets a String arg makes String.format throw IllegalFormatException,
        // while args beyond the text's placeholders are dropped.
        return text != null ? String.format(text, args) : key;
    }
}
