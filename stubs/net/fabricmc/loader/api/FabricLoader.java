// Stand-in for Fabric Loader: only the config folder. The game folder is the working directory
// unless the system property villagerbot.gameDir names another (tests use a temporary one).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("villagerbot.gameDir", ".")).toAbsolutePath().normalize();
    }

    public Path getConfigDir() {
        Path config = getGameDir().resolve("config");
        try {
            return Files.createDirectories(config);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
