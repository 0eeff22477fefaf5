package com.obnevio.villagerbot;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import standin.Launcher;

/**
 * Plays host script lines through the stand-in launcher, which loads VillagerBotMod through
 * fabric.mod.json as the game does, with the game folder in a test's temporary directory.
 */
final class ScriptRun implements AutoCloseable {
    private final Launcher launcher;

    ScriptRun(Path gameDir) throws Exception {
        System.setProperty("villagerbot.gameDir", gameDir.toString());
        launcher = new Launcher(line -> { });
    }

    /** Starts on the config file a player would have left in the game folder. */
    static ScriptRun withConfig(Path gameDir, String configJson) throws Exception {
        Files.createDirectories(configFile(gameDir).getParent());
        Files.writeString(configFile(gameDir), configJson);
        return new ScriptRun(gameDir);
    }

    static Path configFile(Path gameDir) {
        return gameDir.resolve("config/villager_trade_bot.json");
    }

    /** The config file as the mod last wrote it. */
    static JsonObject savedConfig(Path gameDir) throws IOException {
        return JsonParser.parseString(Files.readString(configFile(gameDir))).getAsJsonObject();
    }

    ScriptRun run(String... lines) {
        for (String line : lines) {
            launcher.run(line);
        }
        return this;
    }

    List<String> output() {
        return launcher.output();
    }

    boolean shown(String text) {
        return output().stream().anyMatch(line -> line.contains(text));
    }

    /** The last line starting with the prefix, or "" when there is none. */
    String last(String prefix) {
        return output().reversed().stream().filter(line -> line.startsWith(prefix)).findFirst().orElse("");
    }

    /** Fails with the whole output, so a broken job shows what the game showed. */
    void assertShown(String text) {
        if (!shown(text)) {
            fail("\"" + text + "\" was not shown:\n" + String.join("\n", output()));
        }
    }

    void assertNotShown(String text) {
        if (shown(text)) {
            fail("\"" + text + "\" was shown:\n" + String.join("\n", output()));
        }
    }

    @Override
    public void close() {
        launcher.close();
    }
}
