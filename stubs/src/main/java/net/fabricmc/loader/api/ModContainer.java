// Stand-in for Fabric Loader's ModContainer: the root of its files.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public class ModContainer {
    private final Path root;

    public ModContainer(Path root) {
        this.root = root;
    }

    public Optional<Path> findPath(String file) {
        Path path = root.resolve(file);
        return Files.isRegularFile(path) ? Optional.of(path) : Optional.empty();
    }
}
