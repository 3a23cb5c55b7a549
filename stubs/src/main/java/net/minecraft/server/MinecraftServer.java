// Stand-in for the Minecraft dedicated server: no world, only what the mods call, the mod
// loading and the console commands whitelist add, join, leave and stop. Players join in offline
// mode and the whitelist is not enforced.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3312;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final Path runDirectory;
    private final class_3324 playerManager = new class_3324();
    private final class_3312 userCache = new class_3312();
    // No world is ticked, so every tick took no time.
    private final long[] tickTimes = new long[100];

    public MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory;
    }

    /** Loads the mods from the class path, then fires SERVER_STARTED. */
    public void start() throws Exception {
        ServerLifecycleEvents.SERVER_STARTED.clear();
        ServerLifecycleEvents.SERVER_STOPPING.clear();
        ServerLifecycleEvents.SERVER_STOPPED.clear();
        ServerPlayConnectionEvents.JOIN.clear();
        ServerPlayConnectionEvents.DISCONNECT.clear();
        FabricLoader.load(runDirectory);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        System.out.println("Done! Commands: whitelist add <name>, join <name>, leave <name>, stop");
    }

    /** Runs one console line. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length == 3 && words[0].equals("whitelist") && words[1].equals("add")) {
            GameProfile profile = offlineProfile(words[2]);
            userCache.add(profile);
            playerManager.method_14590().add(profile.getName());
            System.out.println("Added " + profile.getName() + " to the whitelist");
        } else if (words.length == 2 && words[0].equals("join")) {
            GameProfile profile = offlineProfile(words[1]);
            if (playerManager.method_14602(profile.getId()) != null) {
                System.out.println(words[1] + " is already online");
                return;
            }
            userCache.add(profile);
            class_3222 player = new class_3222(profile);
            playerManager.add(player);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), new PacketSender() { }, this);
            System.out.println(profile.getName() + " joined the game");
        } else if (words.length == 2 && words[0].equals("leave")) {
            class_3222 player = playerManager.method_14602(offlineProfile(words[1]).getId());
            if (player == null) {
                System.out.println(words[1] + " is not online");
                return;
            }
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), this);
            playerManager.remove(player);
            System.out.println(words[1] + " left the game");
        } else if (words.length == 1 && words[0].equals("stop")) {
            System.out.println("Stopping the server");
            // Online players get no DISCONNECT in this stub, whereas Minecraft disconnects them
            // during shutdown, after SERVER_STOPPING and before SERVER_STOPPED.
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
        } else if (!line.isBlank()) {
            System.out.println("Unknown command: " + line.trim());
        }
    }

    private static GameProfile offlineProfile(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return new GameProfile(uuid, name);
    }

    public Path method_3831() {
        return runDirectory;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_3312 method_3793() {
        return userCache;
    }

    public String method_3827() {
        return "1.21.1";
    }

    public int method_3788() {
        return playerManager.method_14574();
    }

    public int method_3802() {
        return 20;
    }

    public float method_54832() {
        return 0f;
    }

    public long[] method_54835() {
        return tickTimes;
    }
}
