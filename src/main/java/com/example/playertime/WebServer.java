/*
 * Runs an embedded JDK HTTP server that serves play-time statistics, player lists, host and server
 * status, and the mod's bundled web pages and language files. The constructor binds the port and
 * registers every context; start() then begins serving on a four-thread pool, and stop() shuts
 * both down. Each /api handler first adds CORS headers, answers OPTIONS with 204 and rejects any
 * other non-GET method with 405. It then builds a body, usually JSON from the shared Gson
 * instance, and writes it through sendResponse, turning any exception into a logged 500. Files are
 * looked up inside the playertime mod container through FabricLoader, while player data comes from
 * the PlayerTimeTracker and the MinecraftServer passed to the constructor.
 */
package com.example.playertime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.server.MinecraftServer;

public class WebServer {
    private final HttpServer server;
    private final PlayerTimeTracker timeTracker;
    /**
     * Gson instances are thread-safe, so all four pool threads share this one static instance.
     * Pretty printing indents every JSON body this class produces.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Up to four requests are handled at once. The pool only serves requests after setExecutor at
     * the end of setupContexts, and stop() shuts it down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Read by the widget-data, online-players, player-count, whitelist and server-status handlers
     * to build their responses.
     */
    private final MinecraftServer minecraftServer;

    /**
     * Keys are lowercased file extensions without the dot, used only by the static-file handler;
     * an extension missing here falls back to application/octet-stream. Map.ofEntries gives an
     * immutable map and fails at class load if a key is duplicated.
     */
    private static final Map<String, String> MIME_TYPES = Map.ofEntries(
            Map.entry("html", "text/html"),
            Map.entry("css", "text/css"),
            Map.entry("js", "application/javascript"),
            Map.entry("json", "application/json"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"),
            Map.entry("svg", "image/svg+xml"),
            Map.entry("woff", "application/font-woff"),
            Map.entry("woff2", "application/font-woff2"),
            Map.entry("ttf", "application/font-sfnt"),
            Map.entry("eot", "application/vnd.ms-fontobject")
    );


    /**
     * Binds the socket immediately, so a port already in use surfaces here as an IOException.
     * Serving does not begin until start() is called.
     */
    public WebServer(PlayerTimeTracker timeTracker, int port, MinecraftServer minecraftServer) throws IOException {
        this.minecraftServer = minecraftServer;
        // Port 0 would ask the operating system for any free port; it is rejected here along with
        // anything above the 16-bit range.
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("Invalid port number: " + port);
        }
        this.timeTracker = timeTracker;
        // A backlog of 0 lets the system choose its default queue length for pending connections.
        this.server = HttpServer.create(new InetSocketAddress(port), 0);
        // Contexts must be registered before start(); doing it in the constructor guarantees that
        // order.
        setupContexts();
    }

    private void setupContexts() {
        // The tracker's map is serialized as a JSON object, so each map key becomes a property
        // name with its string value.
        server.createContext("/api/stats", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                // A length of -1 tells HttpExchange there is no body, which is what a CORS
                // preflight reply needs.
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }
            try {
                Map<String, String> stats = timeTracker.getWhitelistedPlayerStats();
                String response = GSON.toJson(stats);
                sendResponse(exchange, 200, response.getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 获取统计数据失败", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        server.createContext("/api/lang", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }
            try {
                String langCode = PlayerTimeMod.getConfig().getLanguage();
                String resourcePath = String.format("assets/playertime/lang/%s.json", langCode);
                // Lambdas can only capture effectively final locals, and resourcePath is
                // reassigned on the fallback path, so a final copy is taken for the lookup.
                String finalResourcePath = resourcePath;
                // A missing mod container, a missing path and a failure to open the stream all
                // collapse into null, so the single null check below covers every way the lookup
                // can fail.
                InputStream is = FabricLoader.getInstance().getModContainer("playertime")
                        .flatMap(container -> container.findPath(finalResourcePath))
                        .map(path -> {
                            try { return path.toUri().toURL().openStream(); }
                            catch (Exception ex) { return null; }
                        })
                        .orElse(null);

                // If the configured language has no file, the handler retries once with zh_cn;
                // only if that also fails does the client get a 500.
                if (is == null) {
                    langCode = "zh_cn";
                    resourcePath = String.format("assets/playertime/lang/%s.json", langCode);
                    String defaultResourcePath = resourcePath;
                    is = FabricLoader.getInstance().getModContainer("playertime")
                            .flatMap(container -> container.findPath(defaultResourcePath))
                            .map(path -> {
                                try { return path.toUri().toURL().openStream(); }
                                catch (Exception ex) { return null; }
                            })
                            .orElse(null);
                    if (is == null) {
                        PlayerTimeMod.LOGGER.error("[在线时间] 默认语言文件（zh_cn.json）未找到！");
                        sendResponse(exchange, 500, "Language file not found");
                        return;
                    }
                    // langCode has already been overwritten with zh_cn, so the configured value is
                    // read from the config again for the warning.
                    PlayerTimeMod.LOGGER.warn("[在线时间] 配置的语言文件({}.json)未找到，正在使用默认(zh_cn.json)。", PlayerTimeMod.getConfig().getLanguage());
                }

                // The file is copied into memory in 1024-byte chunks so its full length is known
                // before sendResponseHeaders needs it.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int nRead;
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                is.close();

                sendResponse(exchange, 200, buffer.toByteArray(), "application/json");
                // resourcePath names whichever file was actually served, so after a fallback this
                // logs the zh_cn path.
                PlayerTimeMod.LOGGER.debug("[在线时间] 提供的语言文件: {}", resourcePath);

            } catch (IOException e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 无法读取语言文件", e);
                sendResponse(exchange, 500, "Error reading language file");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 处理语言请求时发生未知错误", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // The JDK server picks the longest matching context prefix, so any path not claimed by an
        // /api context ends up here. This handler sets no CORS headers and serves every HTTP
        // method alike.
        server.createContext("/", exchange -> {
            try {
                String requestPath = exchange.getRequestURI().getPath();
                // 拒绝越出 web 资源目录的路径
                if (requestPath.contains("..")) {
                    sendResponse(exchange, 404, "Not Found");
                    return;
                }
                String resourceFileName;
                // The root path is the only case that yields index.html; for "/js/app.js" the file
                // name is the text after the last slash, "app.js".
                if (requestPath.equals("/")) {
                    resourceFileName = "index.html";
                } else {
                    int lastSlash = requestPath.lastIndexOf('/');
                    resourceFileName = requestPath.substring(lastSlash + 1);
                }
                // The request path is appended as-is: "/js/app.js" becomes
                // "assets/playertime/web/js/app.js", and "/" becomes "assets/playertime/web/"
                // before index.html is added below.
                String resourcePath = "assets/playertime/web" + requestPath;
                if (requestPath.equals("/")) {
                    resourcePath = resourcePath + resourceFileName;
                }
                String finalResourcePath = resourcePath;
                InputStream is = FabricLoader.getInstance().getModContainer("playertime")
                        .flatMap(container -> container.findPath(finalResourcePath))
                        .map(path -> {
                            try { return path.toUri().toURL().openStream(); }
                            catch (Exception ex) { return null; }
                        })
                        .orElse(null);
                // Same collapse as in the language handler: any lookup or open failure is treated
                // as a missing file and answered with 404.
                if (is == null) {
                    PlayerTimeMod.LOGGER.warn("[在线时间] 找不到静态资源： {}", resourcePath);
                    sendResponse(exchange, 404, "Not Found");
                    return;
                }
                String extension = "";
                int dotIndex = resourceFileName.lastIndexOf('.');
                // The dot must be neither the first nor the last character: "style.min.css" gives
                // "css", while ".htaccess" or "file." give no extension.
                if (dotIndex > 0 && dotIndex < resourceFileName.length() - 1) {
                    extension = resourceFileName.substring(dotIndex + 1).toLowerCase();
                }
                // The extension is lowercased first, so "LOGO.PNG" still maps to image/png.
                String contentType = MIME_TYPES.getOrDefault(extension, "application/octet-stream");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                int nRead;
                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                buffer.flush();
                is.close();
                sendResponse(exchange, 200, buffer.toByteArray(), contentType);
                PlayerTimeMod.LOGGER.debug("[在线时间] 提供静态文件： {}", resourcePath);

            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 无法提供静态资源", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // Returns a summary built from three sources: the count from method_14574, tracked times
        // for listed players who are currently in method_14571, and the top three tracked totals.
        server.createContext("/api/widget-data", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }
            try {
                // This call is made on minecraftServer before the null check below, so that check
                // only guards method_3793.
                class_3324 playerManager = minecraftServer.method_3760();

                JsonObject response = new JsonObject();
                response.addProperty("onlineCount", playerManager.method_14574());

                JsonArray whitelistPlayers = new JsonArray();
                Set<UUID> whitelistUuids = new HashSet<>();
                // Builds a UUID set by resolving each name from method_14590().method_14636()
                // through method_3793().method_14515; a name that resolves to an empty Optional is
                // simply left out. If method_3793 returns null, the set stays empty and both
                // player arrays come back empty.
                if (minecraftServer != null && minecraftServer.method_3793() != null) {
                    for (String name : playerManager.method_14590().method_14636()) {
                        minecraftServer.method_3793().method_14515(name).ifPresent(profile -> whitelistUuids.add(profile.getId()));
                    }
                } else {
                    PlayerTimeMod.LOGGER.warn("[在线时间] UserCache 不可用，无法获取白名单UUID用于 widget-data");
                }

                // A player is listed only if its UUID is in the set and the tracker has stats for
                // it; a null stats object skips the player silently.
                for (class_3222 player : playerManager.method_14571()) {
                    UUID uuid = player.method_5667();
                    if (whitelistUuids.contains(uuid)) {
                        PlayerTimeTracker.PlayerTimeStats stats = timeTracker.getPlayerStats(uuid);
                        if (stats != null) {
                            JsonObject playerJson = new JsonObject();
                            playerJson.addProperty("name", player.method_5477().getString());
                            playerJson.addProperty("time", PlayerTimeTracker.formatTime(stats.totalTime));
                            whitelistPlayers.add(playerJson);
                        }
                    }
                }
                response.add("whitelistPlayers", whitelistPlayers);

                JsonArray topPlayers = new JsonArray();
                // Reads every tracked entry, not just those currently in method_14571, keeps those
                // in the UUID set, sorts them by totalTime from highest to lowest, and keeps at
                // most three. With totals 500, 300, 900 and 100, the output order is 900, 500,
                // 300.
                timeTracker.getPlayerData().entrySet().stream()
                        .filter(entry -> whitelistUuids.contains(entry.getKey()))
                        .sorted((a, b) -> Long.compare(b.getValue().totalTime, a.getValue().totalTime))
                        .limit(3)
                        .forEach(entry -> {
                            JsonObject playerJson = new JsonObject();
                            // The name comes from the tracker rather than a live entity, so
                            // entries that are not in method_14571 still get a name.
                            playerJson.addProperty("name", timeTracker.getPlayerName(entry.getKey()));
                            playerJson.addProperty("time", PlayerTimeTracker.formatTime(entry.getValue().totalTime));
                            topPlayers.add(playerJson);
                        });
                response.add("topPlayers", topPlayers);
                // Milliseconds since the epoch at build time, letting clients tell how fresh the
                // data is.
                response.addProperty("timestamp", System.currentTimeMillis());

                sendResponse(exchange, 200, GSON.toJson(response).getBytes(StandardCharsets.UTF_8), "application/json");

            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 获取小部件数据失败", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // Splits every entry of method_14571 into two arrays by whether its method_5667 UUID is in
        // the resolved set. When the set is empty, every entry lands in non_whitelisted.
        server.createContext("/api/online-players", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }
            try {
                class_3324 playerManager = minecraftServer.method_3760();
                JsonObject response = new JsonObject();

                Set<UUID> whitelistUuids = new HashSet<>();
                if (minecraftServer != null && minecraftServer.method_3793() != null) {
                    for (String name : playerManager.method_14590().method_14636()) {
                        minecraftServer.method_3793().method_14515(name).ifPresent(profile -> whitelistUuids.add(profile.getId()));
                    }
                } else {
                    PlayerTimeMod.LOGGER.warn("[在线时间] UserCache 不可用，无法获取白名单UUID用于 online-players");
                }

                JsonArray whitelistedPlayers = new JsonArray();
                JsonArray nonWhitelistedPlayers = new JsonArray();

                // Each entry produces one JSON object with name and uuid, and exactly one of the
                // two arrays receives it.
                for (class_3222 player : playerManager.method_14571()) {
                    UUID uuid = player.method_5667();
                    JsonObject playerJson = new JsonObject();
                    playerJson.addProperty("name", player.method_5477().getString());
                    playerJson.addProperty("uuid", uuid.toString());

                    if (whitelistUuids.contains(uuid)) {
                        whitelistedPlayers.add(playerJson);
                    } else {
                        nonWhitelistedPlayers.add(playerJson);
                    }
                }

                response.add("whitelisted", whitelistedPlayers);
                response.add("non_whitelisted", nonWhitelistedPlayers);
                sendResponse(exchange, 200, GSON.toJson(response).getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 获取在线玩家列表失败", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // The two counters come from iterating method_14571, while total comes from a separate
        // method_14574 call, so total is not derived from their sum.
        server.createContext("/api/player-count", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }
            try {
                class_3324 playerManager = minecraftServer.method_3760();
                JsonObject response = new JsonObject();

                Set<UUID> whitelistUuids = new HashSet<>();
                if (minecraftServer != null && minecraftServer.method_3793() != null) {
                    for (String name : playerManager.method_14590().method_14636()) {
                        minecraftServer.method_3793().method_14515(name).ifPresent(profile -> whitelistUuids.add(profile.getId()));
                    }
                } else {
                    PlayerTimeMod.LOGGER.warn("[在线时间] UserCache 不可用，无法获取白名单UUID用于 player-count");
                }

                // Plain ints are enough because each counter is bounded by the number of entries
                // returned by method_14571.
                int whitelistedCount = 0;
                int nonWhitelistedCount = 0;

                for (class_3222 player : playerManager.method_14571()) {
                    if (whitelistUuids.contains(player.method_5667())) {
                        whitelistedCount++;
                    } else {
                        nonWhitelistedCount++;
                    }
                }

                response.addProperty("total", playerManager.method_14574());
                response.addProperty("whitelisted", whitelistedCount);
                response.addProperty("non_whitelisted", nonWhitelistedCount);
                sendResponse(exchange, 200, GSON.toJson(response).getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 获取玩家数量失败", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // Emits one object per name from method_14636, in that list's order. uuid is present only
        // when method_14515 resolves the name, and online is true only when method_14602 returns
        // non-null for that UUID.
        server.createContext("/api/whitelist", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }
            try {
                class_3324 playerManager = minecraftServer.method_3760();

                JsonArray whitelist = new JsonArray();
                if (minecraftServer != null && minecraftServer.method_3793() != null) {
                    for (String name : playerManager.method_14590().method_14636()) {
                        JsonObject player = new JsonObject();
                        player.addProperty("name", name);

                        Optional<GameProfile> profile = minecraftServer.method_3793().method_14515(name);
                        if (profile.isPresent()) {
                            player.addProperty("uuid", profile.get().getId().toString());
                            class_3222 onlinePlayer = playerManager.method_14602(profile.get().getId());
                            player.addProperty("online", onlinePlayer != null);
                        } else {
                            // An unresolved name cannot be matched against method_14602, so it is
                            // reported as offline with no uuid property.
                            player.addProperty("online", false);
                        }
                        whitelist.add(player);
                    }
                } else {
                    // The response is still a 200 with an empty JSON array in this case.
                    PlayerTimeMod.LOGGER.warn("[在线时间] UserCache 不可用，无法获取白名单列表");
                }
                sendResponse(exchange, 200, GSON.toJson(whitelist).getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 获取白名单失败", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // Combines JVM memory, processor count, uptime, disk space for the working directory's
        // partition, and method_* values from minecraftServer into one JSON object.
        server.createContext("/api/server-status", exchange -> {
            handleCors(exchange);
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }
            try {
                Runtime runtime = Runtime.getRuntime();
                JsonObject status = new JsonObject();

                // 内存信息
                long maxMemory = runtime.maxMemory();
                long totalMemory = runtime.totalMemory();
                long freeMemory = runtime.freeMemory();
                // Used memory is measured against the currently allocated heap (totalMemory), not
                // against maxMemory.
                long usedMemory = totalMemory - freeMemory;

                JsonObject memory = new JsonObject();
                memory.addProperty("max", maxMemory);
                memory.addProperty("total", totalMemory);
                memory.addProperty("used", usedMemory);
                memory.addProperty("free", freeMemory);
                // The percentage is relative to maxMemory, the heap ceiling: 512 MiB used of a
                // 2048 MiB maximum gives 25.0.
                memory.addProperty("usage_percentage", (double) usedMemory / maxMemory * 100);
                status.add("memory", memory);

                // 处理器信息
                status.addProperty("available_processors", runtime.availableProcessors());

                // JVM 运行时间（毫秒）
                long uptime = ManagementFactory.getRuntimeMXBean().getUptime();
                status.addProperty("uptime", uptime); // 毫秒
                // 将毫秒转换为可读格式
                status.addProperty("uptime_formatted", formatUptime(uptime));


                // 磁盘空间信息
                File diskPartition = new File("."); // 默认为当前运行目录所在分区
                // File.getTotalSpace, getFreeSpace and getUsableSpace return 0 when the partition
                // cannot be queried.
                long totalSpace = diskPartition.getTotalSpace();
                long freeSpace = diskPartition.getFreeSpace();
                long usableSpace = diskPartition.getUsableSpace();
                JsonObject disk = new JsonObject();
                disk.addProperty("total", totalSpace);
                disk.addProperty("free", freeSpace);
                disk.addProperty("usable", usableSpace);
                // Usage counts every byte that is not free: 100 GB total with 40 GB free gives
                // 60.0.
                disk.addProperty("usage_percentage", (double) (totalSpace - freeSpace) / totalSpace * 100);
                status.add("disk", disk);


                // Minecraft 服务器特定信息
                JsonObject serverInfo = new JsonObject();
                serverInfo.addProperty("version", minecraftServer.method_3827());
                serverInfo.addProperty("player_count", minecraftServer.method_3788());
                serverInfo.addProperty("max_players", minecraftServer.method_3802());
                serverInfo.addProperty("average_tick_time_ms", minecraftServer.method_54832()); // 平均Tick时间（毫秒）

                // 最近的Tick时间样本（纳秒），转换为毫秒输出
                long[] tickTimes = minecraftServer.method_54835();
                if (tickTimes != null && tickTimes.length > 0) {
                    // The mean is taken over every sample and converted from nanoseconds to
                    // milliseconds: an average of 50,000,000 ns becomes 50.0.
                    double recentAvgTickTime = Arrays.stream(tickTimes).average().orElse(0.0) / 1_000_000.0;
                    serverInfo.addProperty("recent_avg_tick_time_ms", recentAvgTickTime);
                    JsonArray recentTicks = new JsonArray();
                    // Only the first ten array entries are emitted, each converted to
                    // milliseconds; a shorter array is sent whole. The recent_* properties are
                    // left out entirely when the array is null or empty.
                    int sampleCount = Math.min(10, tickTimes.length);
                    for (int i = 0; i < sampleCount; i++) {
                        recentTicks.add(tickTimes[i] / 1_000_000.0);
                    }
                    serverInfo.add("recent_tick_samples_ms", recentTicks);
                }
                status.add("server", serverInfo);

                sendResponse(exchange, 200, GSON.toJson(status).getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 无法获取服务器状态", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // Streams the tracker's data file back byte for byte without parsing it; the body is
        // labelled application/json on trust in the file's contents.
        server.createContext("/api/playerdata", exchange -> {
            handleCors(exchange);

            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(204, -1);
                return;
            }

            if (!"GET".equals(exchange.getRequestMethod())) {
                sendResponse(exchange, 405, "Method Not Allowed");
                return;
            }

            try {
                Path dataFile = timeTracker.getDataFile();

                // A missing file gets a 404 with a text body instead of an IOException from
                // readAllBytes.
                if (!Files.exists(dataFile)) {
                    PlayerTimeMod.LOGGER.warn("[在线时间] 玩家数据文件未找到: {}", dataFile);
                    sendResponse(exchange, 404, "Data file not found");
                    return;
                }

                // The whole file is read into memory so its exact length can be sent in the
                // response headers.
                byte[] fileContent = Files.readAllBytes(dataFile);
                sendResponse(exchange, 200, fileContent, "application/json");
                PlayerTimeMod.LOGGER.debug("[在线时间] 成功提供玩家数据文件 {}", dataFile);

            } catch (IOException e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 读取玩家数据文件时出错", e);
                sendResponse(exchange, 500, "Error reading data file");
            } catch (Exception e) {
                PlayerTimeMod.LOGGER.error("[在线时间] 处理玩家数据文件请求时发生未知错误", e);
                sendResponse(exchange, 500, "Internal Server Error");
            }
        });

        // HttpServer only accepts an executor before start(), so this assignment must stay ahead
        // of any start() call.
        server.setExecutor(executor);
    }

    /**
     * Uses add rather than set, so calling this twice on one exchange would send duplicate header
     * values. It must run before sendResponseHeaders, after which headers can no longer change.
     */
    private void handleCors(HttpExchange exchange) {
        exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
        exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, OPTIONS");
        exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
    }

    /**
     * Plain-text convenience form used for error and status bodies, encoded as UTF-8.
     */
    private void sendResponse(HttpExchange exchange, int code, String response) throws IOException {
        sendResponse(exchange, code, response.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    /**
     * set replaces any earlier Content-Type. The byte count becomes the Content-Length; a
     * zero-length array would instead make HttpExchange use chunked encoding.
     */
    private void sendResponse(HttpExchange exchange, int code, byte[] response, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, response.length);
        // Closing the body stream in try-with-resources completes the exchange even if the write
        // throws.
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(response);
        }
    }

    /**
     * Starts accepting connections on the bound port using the pool set in setupContexts.
     */
    public void start() {
        server.start();
    }

    /**
     * A delay of 0 stops the listener without waiting for open exchanges. shutdown() then lets the
     * pool finish its queued handlers but accept no new ones.
     */
    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    // 辅助方法：将毫秒转换为可读的运行时间格式
    private String formatUptime(long millis) {
        // Integer division truncates sub-second remainders. For 90,061,000 ms: 90,061 s gives 1
        // day with 3,661 s left, then 1 hour with 61 s left, then 1 minute and 1 second, so the
        // result is "1天 01小时 01分钟 01秒".
        long seconds = millis / 1000;
        long days = seconds / (60 * 60 * 24);
        seconds %= (60 * 60 * 24);
        long hours = seconds / (60 * 60);
        seconds %= (60 * 60);
        long minutes = seconds / 60;
        seconds %= 60;
        // Hours, minutes and seconds are zero-padded to two digits, while days are unpadded and
        // can grow past two digits.
        return String.format("%d天 %02d小时 %02d分钟 %02d秒", days, hours, minutes, seconds);
    }
}
