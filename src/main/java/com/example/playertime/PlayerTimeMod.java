/*
 * Mod entry point that loads the config and the language texts into static fields, which other
 * classes reach through the two getters, and then wires server events to a PlayerTimeTracker and a
 * WebServer. Both are created only once the server has started, so the join, leave and stopping
 * listeners rely on SERVER_STARTED having run first. The tracker gets loadData on start, saveAll
 * on stopping and shutdown on stopped. A web server that fails to start is logged and left null,
 * and tracking carries on without it.
 */
package com.example.playertime;

import java.io.IOException;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerTimeMod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("playertime");
    private static ModConfig config;
    private static LocalizationManager localizationManager;
    private PlayerTimeTracker timeTracker;
    private WebServer webServer;

    @Override
    public void onInitialize() {
        config = ModConfig.load(FabricLoader.getInstance().getConfigDir().resolve("playertime.json"));
        localizationManager = new LocalizationManager(config.getLanguage());

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            timeTracker = new PlayerTimeTracker(server);
            timeTracker.loadData();
            try {
                // Stays null when the constructor or start throws, which is why the stopping
                // listener checks it before calling stop.
                webServer = new WebServer(timeTracker, config.getWebPort(), server);
                webServer.start();
                LOGGER.info("[在线时间] 网页服务器已在端口 {} 启动", config.getWebPort());
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.error("[在线时间] 网页服务器无法在端口 {} 启动，在线时间照常记录", config.getWebPort(), e);
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> timeTracker.onPlayerJoin(handler.method_32311()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> timeTracker.onPlayerLeave(handler.method_32311()));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            timeTracker.saveAll();
            if (webServer != null) {
                webServer.stop();
            }
        });
        // The server lets the players still online leave after SERVER_STOPPING, and their saves
        // are queued then, so the save thread ends only here.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> timeTracker.shutdown());
    }

    public static ModConfig getConfig() {
        return config;
    }

    public static LocalizationManager getLocalizationManager() {
        return localizationManager;
    }
}
