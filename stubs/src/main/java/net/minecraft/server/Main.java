// Stand-in for the Minecraft dedicated server's start: runs in run/ and reads console lines.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class Main {
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(Path.of("run").toAbsolutePath());
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null) {
            server.command(line);
            if (line.trim().equals("stop")) {
                System.exit(0);
            }
        }
        // Without a console the server keeps running until it is killed.
        Thread.currentThread().join();
    }
}
