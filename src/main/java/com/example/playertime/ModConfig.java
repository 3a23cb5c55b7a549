/*
 * Reads config/playertime.json with Gson into a ModConfig whose field initializers hold the
 * defaults, so a field absent from the file keeps its default. A missing, unreadable or malformed
 * file yields a fresh all-default instance instead of an error, and so does an empty file, for
 * which Gson returns null.
 */
package com.example.playertime;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The settings in config/playertime.json. A missing file or field keeps its default.
 */
public class ModConfig {
    private String language = "zh_cn";
    private int webPort = 8080;

    public static ModConfig load(Path file) {
        if (!Files.exists(file)) {
            PlayerTimeMod.LOGGER.info("[在线时间] 配置文件 {} 未找到，使用默认设置", file);
            return new ModConfig();
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            ModConfig config = new Gson().fromJson(reader, ModConfig.class);
            return config != null ? config : new ModConfig();
        } catch (IOException | JsonParseException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 无法读取配置文件 {}，使用默认设置", file, e);
            return new ModConfig();
        }
    }

    public String getLanguage() {
        return language;
    }

    public int getWebPort() {
        return webPort;
    }
}
