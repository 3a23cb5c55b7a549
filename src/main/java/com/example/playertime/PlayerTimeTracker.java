/*
 * Keeps per-UUID play time in memory and persists it to a pretty-printed JSON object keyed by UUID
 * string. loadData fills the map from the file. onPlayerJoin stamps the login second, and
 * onPlayerLeave turns the elapsed seconds into the all-time total and both rolling windows, then
 * queues a save of that one entry. The stats methods add a live session on top of the stored
 * values without changing them. Every file write runs on one single-thread executor, so saveAll
 * must come before shutdown; tasks submitted after shutdown are rejected with
 * RejectedExecutionException.
 */
package com.example.playertime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class PlayerTimeTracker {

    /**
     * A single Gson instance is shared by the calling thread and the save thread; pretty printing
     * only affects the file's layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final MinecraftServer server;
    private final Path dataFile;
    /**
     * With a single thread, async saves and saveAll's write run one at a time in the order they
     * were submitted, so their read-modify-write cycles never overlap each other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Concurrent because the save thread reads entries while join, leave and load add them; the
     * PlayerTimeData values themselves are mutable and shared, not copied.
     */
    private final Map<UUID, PlayerTimeData> playerData = new ConcurrentHashMap<>();

    /**
     * Only resolves the file path; nothing is read until loadData is called.
     */
    public PlayerTimeTracker(MinecraftServer server) {
        this.server = server;
        this.dataFile = server.method_3831().resolve("player_time_data.json");
    }

    /**
     * Merges file entries into the map with put, so an entry with the same UUID is replaced and
     * entries absent from the file stay. A bad key or value skips just that entry, and the logged
     * count is the map's size, not the number of entries read.
     */
    public void loadData() {
        if (!Files.exists(dataFile)) {
            PlayerTimeMod.LOGGER.info("[在线时间] 数据文件未找到，跳过加载");
            return;
        }
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            JsonElement jsonElement = JsonParser.parseReader(reader);
            // An empty file parses to JsonNull rather than null, which fails isJsonObject and ends
            // up here.
            if (jsonElement == null || !jsonElement.isJsonObject()) { // Check for null or not an object
                PlayerTimeMod.LOGGER.warn("[在线时间] 数据文件为空或格式错误，跳过加载");
                return;
            }
            JsonObject root = jsonElement.getAsJsonObject();
            int resetCount = 0; // Counter for reset players

            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                try {
                    UUID uuid = UUID.fromString(entry.getKey());
                    PlayerTimeData data = GSON.fromJson(entry.getValue(), PlayerTimeData.class);
                    // A stored login time means the session was never closed; discard it
                    if (data.lastLogin > 0) {
                        PlayerTimeMod.LOGGER.warn("[在线时间] 在数据加载过程中发现玩家（UUID：{}）的最后登录时间大于0（{}）。将其重置为0。", uuid, data.lastLogin);
                        data.lastLogin = 0L;
                        resetCount++;
                    }
                    playerData.put(uuid, data);
                } catch (IllegalArgumentException e) {
                    PlayerTimeMod.LOGGER.error("[在线时间] I数据文件中的 UUID 格式无效: " + entry.getKey(), e);
                } catch (JsonParseException e) {
                    PlayerTimeMod.LOGGER.error("[在线时间] 解析玩家数据失败(UUID: " + entry.getKey() + ")", e);
                }
            }
            PlayerTimeMod.LOGGER.info("[在线时间] 成功加载了 {} 名玩家的数据，重置了 {} 名玩家的上次登录时间", playerData.size(), resetCount);
        } catch (IOException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 无法读取玩家在线时间数据文件", e);
        } catch (JsonParseException e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 玩家在线时间数据文件格式错误", e);
        } catch (Exception e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 加载玩家在线时间数据时发生未知错误", e);
        }
    }

    public void onPlayerJoin(class_3222 player) {
        // The record is created on first join; a second join overwrites lastLogin, so an earlier
        // session that was never closed is dropped rather than counted.
        PlayerTimeData data = playerData.computeIfAbsent(player.method_5667(), uuid -> new PlayerTimeData());
        data.lastLogin = Instant.now().getEpochSecond();
        PlayerTimeMod.LOGGER.info("[在线时间] 玩家 {} 加入, 开始计时", player.method_5477().getString());
    }

    public void onPlayerLeave(class_3222 player) {
        PlayerTimeData data = playerData.get(player.method_5667());
        // A leave with no join, or a repeated leave, finds lastLogin at 0 and is skipped, so one
        // session is never counted twice.
        if (data == null || data.lastLogin <= 0L) { // Check if data exists and lastLogin was properly set
            PlayerTimeMod.LOGGER.warn("[在线时间] 玩家 {} 已离开，但上次登录时间为0或数据不存在，跳过会话时间计算。", player.method_5477().getString());
            return;
        }
        long now = Instant.now().getEpochSecond();
        // Login at 1000 and leave at 1600 gives 600, which is added to the total and to both
        // windows. The windows date the whole session at the leave second, so a long session
        // ending just inside a window counts in full.
        long sessionTime = now - data.lastLogin;
        if (sessionTime > 0) { // Only add positive session times
            data.totalTime += sessionTime;
            data.rolling30Days.addPlayTime(now, sessionTime);
            data.rolling7Days.addPlayTime(now, sessionTime);
            PlayerTimeMod.LOGGER.info("[在线时间] 玩家 {} 离开, 会话时间 {} 秒, 总计时间 {}", player.method_5477().getString(), sessionTime, data.totalTime);
        } else {
            // A zero or negative span adds nothing, but lastLogin is still cleared below.
            PlayerTimeMod.LOGGER.warn("[在线时间] 玩家 {} 离开, 但计算出的会话时间不正常 ({}), 可能是由于时间同步问题或快速重新连接导致", player.method_5477().getString(), sessionTime);
        }
        // Cleared before queuing so the saved record carries no open session.
        data.lastLogin = 0; // Reset last login time
        
        // Not awaited; the task reads the map when it runs, so it writes the entry's state at that
        // moment.
        saveAsync(player.method_5667());
    }

    /**
     * Returns null for an unknown UUID, otherwise a fresh snapshot in seconds. The live session is
     * added only to totalTime, not to the windows, and reading the windows prunes their expired
     * entries.
     */
    public PlayerTimeStats getPlayerStats(UUID uuid) {
        PlayerTimeData data = playerData.get(uuid);
        if (data == null) return null;
        
        long now = Instant.now().getEpochSecond();
        PlayerTimeStats stats = new PlayerTimeStats();
        // Combine totalTime with current online time if player is online
        stats.totalTime = data.totalTime; 
        // Both a login stamp and a non-null method_14602 lookup are needed; if either is missing,
        // only the stored total is reported.
        if (data.lastLogin > 0 && server.method_3760().method_14602(uuid) != null) { // Check if player is currently online
            long currentSessionTime = now - data.lastLogin;
            if (currentSessionTime > 0) {
                stats.totalTime += currentSessionTime;
            }
        }
        stats.last30Days = data.rolling30Days.getTotalTime(now);
        stats.last7Days = data.rolling7Days.getTotalTime(now);
        return stats;
    }

    /**
     * Keys come from getPlayerName, so two UUIDs resolving to the same name, such as "Unknown",
     * collapse into one entry and the later one wins. Order follows the ConcurrentHashMap
     * iteration, not any sort.
     */
    public Map<String, String> getWhitelistedPlayerStats() {
        var stats = new LinkedHashMap<String, String>();
        long now = Instant.now().getEpochSecond();
        Set<UUID> whitelistUuids = new HashSet<>(); // 存储白名单玩家的UUID

        // Returns an empty map when either lookup source is null.
        if (server == null || server.method_3760() == null || server.method_3793() == null) {
            PlayerTimeMod.LOGGER.error("[在线时间] 尝试获取白名单玩家统计时 UserCache 或 PlayerManager 不可用!");
            return stats; // 返回空的 stats map
        }

        // Resolve whitelisted names to UUIDs through the user cache
        for (String name : server.method_3760().method_14590().method_14636()) {
            // Names that don't resolve are left out, so a UUID appears only if it resolves here
            // and also has a record.
            server.method_3793().method_14515(name).ifPresent(profile -> whitelistUuids.add(profile.getId()));
        }

        playerData.forEach((uuid, data) -> {
            if (whitelistUuids.contains(uuid)) {
                String playerName = getPlayerName(uuid);
                long totalTime = data.totalTime;
                if (data.lastLogin > 0 && server.method_3760().method_14602(uuid) != null) {
                    long currentSessionTime = now - data.lastLogin;
                    if (currentSessionTime > 0) {
                        totalTime += currentSessionTime;
                    }
                }
                long last30DaysTime = data.rolling30Days.getTotalTime(now);
                long last7DaysTime = data.rolling7Days.getTotalTime(now);
                // Each value is the localised "playertime.stats.format" string filled with the
                // three durations in formatTime's form.
                stats.put(playerName, PlayerTimeMod.getLocalizationManager().getString("playertime.stats.format", 
                                                                                       formatTime(totalTime), 
                                                                                       formatTime(last30DaysTime), 
                                                                                       formatTime(last7DaysTime)));
            }
        });
        return stats;
    }

    /**
     * Tries the method_14602 lookup first, then method_14512, and returns "Unknown" when neither
     * gives a result.
     */
    public String getPlayerName(UUID uuid) {
        var playerInstance = server.method_3760().method_14602(uuid);
        if (playerInstance != null) {
            return playerInstance.method_5477().getString();
        }

        if (server == null || server.method_3793() == null) {
            PlayerTimeMod.LOGGER.warn("[在线时间] 尝试通过 UUID 获取玩家名称时 UserCache 不可用: {}", uuid);
            return "Unknown";
        }
        Optional<GameProfile> profile = server.method_3793().method_14512(uuid);
        if (profile.isPresent()) {
            return profile.get().getName();
        }
        return "Unknown";
    }

    /**
     * Builds the snapshot on the calling thread, then blocks on get() until the write is done,
     * which also waits for every save queued earlier. The file is replaced by the map's contents,
     * so entries present only in the file are dropped. Task failures arrive wrapped in
     * ExecutionException, and a rejection after shutdown is caught too; both are logged, not
     * thrown.
     */
    public void saveAll() {
        PlayerTimeMod.LOGGER.info("[在线时间] 开始保存所有玩家数据...");
        JsonObject root = new JsonObject();
        playerData.forEach((uuid, data) -> root.add(uuid.toString(), GSON.toJsonTree(data)));
        
        try {
            // Written on the save thread, after the async saves queued before it, so no two
            // writes of the file overlap.
            executor.submit(() -> {
                Files.createDirectories(dataFile.getParent());
                try (Writer writer = Files.newBufferedWriter(dataFile)) {
                    GSON.toJson(root, writer);
                }
                return null;
            }).get();
            PlayerTimeMod.LOGGER.info("[在线时间] 所有玩家数据已成功保存");
        } catch (Exception e) {
            PlayerTimeMod.LOGGER.error("[在线时间] 无法保存所有玩家在线时间数据", e);
        }
    }

    /** Ends the save thread once the saves already queued have run. */
    public void shutdown() {
        // Queued saves still run, but the call returns without waiting for them.
        executor.shutdown();
    }

    /**
     * Read-modify-write of one entry: it loads the whole file, replaces this UUID's member, and
     * rewrites the file, leaving the other members as they were read.
     */
    private void saveAsync(UUID uuid) {
        executor.execute(() -> {
            PlayerTimeData dataToSave = playerData.get(uuid);
            if (dataToSave == null) {
                return;
            }
            JsonObject root;
            try {
                if (Files.exists(dataFile)) {
                    try (Reader reader = Files.newBufferedReader(dataFile)) {
                        JsonElement jsonElement = JsonParser.parseReader(reader);
                        if (jsonElement != null && jsonElement.isJsonObject()) {
                            root = jsonElement.getAsJsonObject();
                        } else {
                            root = new JsonObject(); // Start fresh if file is empty or not a valid JSON object
                        }
                    }
                } else {
                    root = new JsonObject(); // Start fresh if file does not exist
                }
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 在异步保存期间无法读取数据文件，正在创建新对象", e);
                root = new JsonObject(); // Fallback to a new object on read error
            }

            // add replaces an existing member with the same key.
            root.add(uuid.toString(), GSON.toJsonTree(dataToSave));
            // Write back the modified JsonObject
            try {
                Files.createDirectories(dataFile.getParent()); // Ensure directory exists
                try (Writer writer = Files.newBufferedWriter(dataFile)) {
                    GSON.toJson(root, writer);
                }
            } catch (Exception e) {
                // Finds a readable label for the log; a failed lookup keeps the UUID label so it
                // can't hide the original write error.
                String playerNameForError = "UUID: " + uuid.toString(); // Default to UUID
                try {
                    if (server != null && server.method_3760() != null) {
                        var playerInstance = server.method_3760().method_14602(uuid);
                        if (playerInstance != null) {
                            playerNameForError = playerInstance.method_5477().getString();
                        } else if (server.method_3793() != null) {
                            Optional<GameProfile> profile = server.method_3793().method_14512(uuid);
                            if (profile.isPresent()) {
                                playerNameForError = profile.get().getName();
                            }
                        }
                    }
                } catch (Exception ex) {// Silently ignore if we can't get the name, keep UUID
                }
                PlayerTimeMod.LOGGER.error("[在线时间] 无法异步保存玩家的在线时间数据 " + playerNameForError, e);
            }
        });
    }
    
    /**
     * Minutes are truncated and leftover seconds dropped. For example, 3725 gives h=1 and
     * m=125/60=2, so "1h 02m"; hours aren't capped, so 90000 gives "25h 00m".
     */
    public static String formatTime(long seconds) {
        if (seconds < 0) seconds = 0;
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        return String.format("%dh %02dm", h, m);
    }

    /**
     * A plain result holder; every field is in seconds.
     */
    public static class PlayerTimeStats {
        public long totalTime;
        public long last30Days;
        public long last7Days;
    }

    /**
     * Times are in seconds. lastLogin is the epoch second of the open session, or 0 when there is
     * none. Gson writes and reads these fields directly.
     */
    public static class PlayerTimeData {
        long totalTime = 0;
        long lastLogin = 0;
        RollingTimeWindow rolling30Days = new RollingTimeWindow(30);
        RollingTimeWindow rolling7Days = new RollingTimeWindow(7);
    }
    
    /**
     * Holds (timestamp, seconds) entries; the total is the sum of entries whose timestamp is no
     * older than days·86400 seconds before the given time.
     */
    private static class RollingTimeWindow {
        private final int days;
        // Saves serialise the entries on the save thread while leaves and stats change them, so
        // each change swaps in a new array and readers go through a snapshot.
        private final CopyOnWriteArrayList<TimeEntry> entries = new CopyOnWriteArrayList<>();

        public RollingTimeWindow(int days) {
            this.days = days;
        }

        public void addPlayTime(long timestamp, long seconds) {
            // Adding also prunes relative to the new timestamp, so the list only grows with
            // entries that are still in the window.
            if (seconds <= 0) return; // Don't add non-positive time
            entries.add(new TimeEntry(timestamp, seconds));
            cleanUp(timestamp);
        }
        
        public long getTotalTime(long currentTime) {
            // Pruning first makes the sum cover only in-window entries; as a side effect, even a
            // read changes the list.
            cleanUp(currentTime);
            return entries.stream().mapToLong(e -> e.seconds).sum();
        }

        private void cleanUp(long currentTime) {
            // For 30 days the cutoff is now − 2,592,000; an entry exactly at the cutoff is kept
            // because the comparison is strict.
            long cutoff = currentTime - days * 24 * 3600L;
            entries.removeIf(entry -> entry.timestamp < cutoff);
        }

        private static class TimeEntry {
            final long timestamp;
            final long seconds;
            TimeEntry(long timestamp, long seconds) {
                this.timestamp = timestamp;
                this.seconds = seconds;
            }
        }
    }

    public Map<UUID, PlayerTimeData> getPlayerData() {
        // A read-only view, but the values are the live records, so changes to them show through.
        return Collections.unmodifiableMap(playerData);
    }

    public Path getDataFile() {
        return dataFile;
    }
}
