/*
 * End-to-end tests that start MinecraftServer in a temporary run directory, drive it with console
 * commands, and check the mod's HTTP API and its player_time_data.json. Each test picks a language
 * and a free port, and the server is stopped through its stop command after each test. Saves
 * finish off the test thread, so savedEntry polls the data file instead of reading it once.
 */
package com.example.playertime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the mod in the stand-in server, as the host loads it, and talks to it over HTTP. */
class PlayerTimeModTest {
    /**
     * The same UUID MinecraftServer derives for an offline player named Alice, so tests can find
     * her entry by it.
     */
    private static final String ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString();
    private final HttpClient http = HttpClient.newHttpClient();
    @TempDir
    Path runDir;
    private MinecraftServer server;
    private int port;

    private void start(String language) throws Exception {
        // Binding to port 0 lets the OS pick a free port, which is read and released before the
        // mod's web server is configured to use it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.createDirectories(runDir.resolve("config"));
        // Written before start because FabricLoader.load runs onInitialize, which reads this file
        // once.
        Files.writeString(runDir.resolve("config/playertime.json"),
                "{\"language\": \"" + language + "\", \"webPort\": " + port + "}");
        server = new MinecraftServer(runDir);
        server.start();
    }

    private void stop() {
        // stop fires SERVER_STOPPING and SERVER_STOPPED without disconnecting online players, so
        // anyone still online is saved with the session open.
        server.command("stop");
        server = null;
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            stop();
        }
    }

    private void commands(String... lines) {
        for (String line : lines) {
            server.command(line);
        }
    }

    private HttpResponse<String> send(String method, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private JsonObject getObject(String path) throws Exception {
        return JsonParser.parseString(send("GET", path).body()).getAsJsonObject();
    }

    private JsonObject savedEntry(String uuid) throws Exception {
        Path file = runDir.resolve("player_time_data.json");
        // Polls up to 100 times at 50 ms, about 5 s, because the save completes on another thread
        // and the file can exist before it holds this UUID.
        for (int i = 0; i < 100; i++) {
            if (Files.exists(file)) {
                JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                if (root.has(uuid)) {
                    return root.getAsJsonObject(uuid);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no saved entry for " + uuid);
    }

    private static String resource(String name) throws Exception {
        try (InputStream in = PlayerTimeModTest.class.getClassLoader().getResourceAsStream(name)) {
            // A resource missing from the test class path makes in null, and readAllBytes then
            // throws NullPointerException.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Alice played 2h in all, 1h in the last 30 days and 1m in the last 7 days. */
    private void writeAliceData() throws Exception {
        // Stamps both rolling entries with the current time, and the stats tests expect them to
        // count in full: 3600 s shows as 1h 00m and 60 s as 0h 01m.
        long now = Instant.now().getEpochSecond();
        Files.writeString(runDir.resolve("player_time_data.json"), """
                {"%s": {"totalTime": 7200, "lastLogin": 0,
                  "rolling30Days": {"days": 30, "entries": [{"timestamp": %d, "seconds": 3600}]},
                  "rolling7Days": {"days": 7, "entries": [{"timestamp": %d, "seconds": 60}]}}}
                """.formatted(ALICE, now, now));
    }

    @Test
    void sessionsAreSavedAndAnOpenOneIsResetOnTheNextStart() throws Exception {
        start("zh_cn");
        commands("join Alice");
        // Sleeps past one second so the session records at least 1 s of play.
        Thread.sleep(1100);
        commands("leave Alice");
        JsonObject entry = savedEntry(ALICE);
        long total = entry.get("totalTime").getAsLong();
        assertTrue(total >= 1);
        // A lastLogin of 0 means no session is open, and each window's first entry must equal the
        // total because this is Alice's only session.
        assertEquals(0, entry.get("lastLogin").getAsLong());
        for (String window : new String[] {"rolling30Days", "rolling7Days"}) {
            JsonArray entries = entry.getAsJsonObject(window).getAsJsonArray("entries");
            assertEquals(total, entries.get(0).getAsJsonObject().get("seconds").getAsLong());
        }

        commands("join Alice");
        // Alice is still online here, so the save made on stopping must keep her lastLogin above
        // 0.
        stop();
        assertTrue(savedEntry(ALICE).get("lastLogin").getAsLong() > 0);

        // The next start must reset the open session to 0 without adding its time to the total.
        start("zh_cn");
        stop();
        entry = savedEntry(ALICE);
        assertEquals(0, entry.get("lastLogin").getAsLong());
        assertEquals(total, entry.get("totalTime").getAsLong());
    }

    @Test
    void widgetDataShowsOnlineWhitelistedPlayersAndTheTopPlayers() throws Exception {
        start("zh_cn");
        // Alice is whitelisted and online, Bob only online: onlineCount counts both,
        // whitelistPlayers lists only Alice, and topPlayers is expected to hold a single entry.
        commands("whitelist add Alice", "join Alice", "join Bob");
        JsonObject widget = getObject("/api/widget-data");
        assertEquals(2, widget.get("onlineCount").getAsInt());
        assertEquals("Alice", widget.getAsJsonArray("whitelistPlayers").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1, widget.getAsJsonArray("whitelistPlayers").size());
        assertEquals(1, widget.getAsJsonArray("topPlayers").size());
    }

    @Test
    void onlinePlayersAndPlayerCountTellWhitelistedPlayersFromOthers() throws Exception {
        start("zh_cn");
        commands("whitelist add Alice", "join Alice", "join Bob");
        JsonObject online = getObject("/api/online-players");
        assertEquals(ALICE, online.getAsJsonArray("whitelisted").get(0).getAsJsonObject().get("uuid").getAsString());
        assertEquals("Bob", online.getAsJsonArray("non_whitelisted").get(0).getAsJsonObject().get("name").getAsString());
        JsonObject count = getObject("/api/player-count");
        assertEquals(2, count.get("total").getAsInt());
        assertEquals(1, count.get("whitelisted").getAsInt());
        assertEquals(1, count.get("non_whitelisted").getAsInt());
    }

    @Test
    void whitelistTellsWhoIsOnline() throws Exception {
        start("zh_cn");
        commands("whitelist add Alice", "whitelist add Carol", "join Alice");
        // /api/whitelist answers with a bare JSON array in the order the names were added, unlike
        // the object the other endpoints send.
        JsonArray whitelist = JsonParser.parseString(send("GET", "/api/whitelist").body()).getAsJsonArray();
        assertEquals(2, whitelist.size());
        assertEquals(ALICE, whitelist.get(0).getAsJsonObject().get("uuid").getAsString());
        assertTrue(whitelist.get(0).getAsJsonObject().get("online").getAsBoolean());
        assertEquals("Carol", whitelist.get(1).getAsJsonObject().get("name").getAsString());
        assertTrue(!whitelist.get(1).getAsJsonObject().get("online").getAsBoolean());
    }

    @Test
    void serverStatusGivesTheServersFigures() throws Exception {
        start("zh_cn");
        commands("join Bob");
        JsonObject status = getObject("/api/server-status");
        JsonObject info = status.getAsJsonObject("server");
        assertEquals(1, info.get("player_count").getAsInt());
        // method_3802 returns a fixed 20, and only 10 samples are expected although the server
        // keeps 100 tick times.
        assertEquals(20, info.get("max_players").getAsInt());
        assertEquals(10, info.getAsJsonArray("recent_tick_samples_ms").size());
        assertTrue(status.getAsJsonObject("memory").get("max").getAsLong() > 0);
    }

    @Test
    void playerDataServesTheDataFileOnceThereIsOne() throws Exception {
        start("zh_cn");
        // Before any save no data file exists, and the endpoint answers 404 rather than an empty
        // object.
        assertEquals(404, send("GET", "/api/playerdata").statusCode());
        commands("join Alice", "leave Alice");
        savedEntry(ALICE);
        HttpResponse<String> response = send("GET", "/api/playerdata");
        assertEquals(200, response.statusCode());
        assertTrue(JsonParser.parseString(response.body()).getAsJsonObject().has(ALICE));
    }

    @Test
    void apiAnswersPreflightAndRefusesOtherMethods() throws Exception {
        start("zh_cn");
        HttpResponse<String> options = send("OPTIONS", "/api/stats");
        assertEquals(204, options.statusCode());
        assertEquals("*", options.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        assertEquals(405, send("POST", "/api/whitelist").statusCode());
    }

    @Test
    void statsAndLangUseTheConfiguredLanguage() throws Exception {
        writeAliceData();
        start("en_us");
        commands("whitelist add Alice");
        // The 7200, 3600 and 60 seconds from writeAliceData render as 2h 00m, 1h 00m and 0h 01m in
        // the en_us texts.
        assertEquals("Total 2h 00m, last 30 days 1h 00m, last 7 days 0h 01m",
                getObject("/api/stats").get("Alice").getAsString());
        // /api/lang must send the language file unchanged, compared here with the copy on the test
        // class path.
        assertEquals(resource("assets/playertime/lang/en_us.json"), send("GET", "/api/lang").body());
    }

    @Test
    void unknownLanguageFallsBackToChineseAndAMissingKeyGivesTheKey() throws Exception {
        writeAliceData();
        // xx_yy has no language file, so LocalizationManager falls back to zh_cn.
        start("xx_yy");
        commands("whitelist add Alice");
        assertEquals("总计 2h 00m，近30天 1h 00m，近7天 0h 01m", getObject("/api/stats").get("Alice").getAsString());
        assertEquals(resource("assets/playertime/lang/zh_cn.json"), send("GET", "/api/lang").body());
        // Reads the static manager directly, which works only because the mod was initialized in
        // this JVM.
        assertEquals("playertime.no.such.key", PlayerTimeMod.getLocalizationManager().getString("playertime.no.such.key"));
    }

    @Test
    void rootServesThePageAndNothingOutsideIt() throws Exception {
        start("zh_cn");
        HttpResponse<String> page = send("GET", "/");
        assertEquals(200, page.statusCode());
        assertEquals("text/html", page.headers().firstValue("Content-Type").orElse(""));
        assertTrue(page.body().contains("/api/stats"));
        assertEquals(404, send("GET", "/missing.html").statusCode());
        // %2e%2e is an encoded .., so this checks that a path climbing out of the page's files
        // toward fabric.mod.json gets 404.
        assertEquals(404, send("GET", "/%2e%2e/%2e%2e/%2e%2e/fabric.mod.json").statusCode());
    }
}
