// Stand-in for Fabric Loader: finds the mods by the fabric.mod.json files on the class path and
// calls their "main" entrypoints. Dependencies are not checked.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.ModInitializer;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Path configDir;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader(Path configDir) {
        this.configDir = configDir;
    }

    /**
     * Null until load runs in this stub, whereas Fabric Loader's getInstance gives the running
     * loader.
     */
    public static FabricLoader getInstance() {
        return instance;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Path getConfigDir() {
        return configDir;
    }

    /** Loads the mods for a server run in runDir and initializes them. */
    public static void load(Path runDir) throws Exception {
        FabricLoader loader = new FabricLoader(runDir.resolve("config"));
        Files.createDirectories(loader.configDir);
        instance = loader;
        List<ModInitializer> entrypoints = new ArrayList<>();
        Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
        for (URL url : Collections.list(urls)) {
            JsonObject json;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String id = json.get("id").getAsString();
            loader.mods.put(id, new ModContainer(rootOf(url)));
            JsonObject points = json.getAsJsonObject("entrypoints");
            if (points != null && points.has("main")) {
                for (JsonElement point : points.getAsJsonArray("main")) {
                    // An object entry's adapter is ignored here and value is taken as a plain
                    // class name, while Fabric Loader honors adapters.
                    String className = point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString();
                    entrypoints.add((ModInitializer) Class.forName(className).getDeclaredConstructor().newInstance());
                }
            }
        }
        entrypoints.forEach(ModInitializer::onInitialize);
    }

    private static Path rootOf(URL modJson) throws Exception {
        URI uri = modJson.toURI();
        if (!"jar".equals(uri.getScheme())) {
            return Path.of(uri).getParent();
        }
        try {
            return FileSystems.newFileSystem(uri, Map.of()).getPath("/");
        } catch (FileSystemAlreadyExistsException e) {
            return FileSystems.getFileSystem(uri).getPath("/");
        }
    }
}
