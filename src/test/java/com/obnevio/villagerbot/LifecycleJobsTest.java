/*
 * Runs the mod through ScriptRun in a temporary game directory to cover first load, key bindings,
 * pause and disable, the Control Center pausing the bot, config normalisation, disconnect and
 * quit. Each test opens a ScriptRun with try-with-resources and feeds it commands such as give,
 * villager, offer, key, tick and until. It then checks the printed output lines or the saved
 * config JSON. CLERIC is the shared setup: 12 emeralds and one Cleric, clara, selling an
 * experience bottle for 3 emeralds.
 */
package com.obnevio.villagerbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-4, 17, 23 and 24 of the design: start, keys, Control Center, config file, disconnect, quit. */
class LifecycleJobsTest {
    /**
     * 12 emeralds at 3 per trade pay for four of clara's bottles.
     */
    private static final String[] CLERIC = {"give 12 emerald", "villager clara cleric 5 6 64 0",
        "offer clara 3 emerald -> 1 experience_bottle"};

    /**
     * JUnit gives each test a fresh directory, so each test starts with no config file unless
     * withConfig writes one.
     */
    @TempDir
    Path gameDir;

    /**
     * Counts output lines that contain the text anywhere, so the count covers every step run so
     * far in the same ScriptRun.
     */
    private static long count(ScriptRun run, String text) {
        return run.output().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void loadWritesDefaultsRegistersKeysAndMessageHandlers() throws Exception {
        try (ScriptRun run = new ScriptRun(gameDir)) {
            // With no config file present, loading writes one whose automation mode is the
            // XP-bottle loop.
            assertEquals("XP_BOTTLE_LOOP",
                    ScriptRun.savedConfig(gameDir).getAsJsonObject("automation").get("mode").getAsString());
            // The four key mappings must be registered in exactly this order, and each name, plus
            // the category key, must have an en_us translation.
            List<String> names = KeyMappingHelper.registeredStandIn().stream().map(KeyMapping::getName).toList();
            assertEquals(List.of("key.villager_trade_bot.enable", "key.villager_trade_bot.pause",
                    "key.villager_trade_bot.disable", "key.villager_trade_bot.settings"), names);
            try (var lang = getClass().getResourceAsStream("/assets/villager_trade_bot/lang/en_us.json")) {
                JsonObject translations = JsonParser.parseReader(
                        new InputStreamReader(lang, StandardCharsets.UTF_8)).getAsJsonObject();
                names.forEach(name -> assertTrue(translations.has(name), name));
                assertTrue(translations.has("key.category.villager_trade_bot.controls"));
            }
            // Player chat and a whisper (a game message) each reach the bot and get a reply.
            run.run("key enable", "tick", "chat alex jump", "until chat: 400",
                    "game alex whispers to you: wave", "until chat: 400");
            // Exactly two chat lines, one per incoming message.
            assertEquals(2, count(run, "chat: "), String.join("\n", run.output()));
        }
    }

    @Test
    void enableStartsXpBottlesOrTheTaskListWhenSwitchedOn() throws Exception {
        // Both runs use this world: fred the Fletcher gives an emerald for 32 sticks and clara
        // sells bottles, and the script waits until a QUICK_MOVE click on slot 2 shows.
        String[] world = {"give 64 stick", "villager fred fletcher 5 -6 64 0", "offer fred 32 stick -> 1 emerald",
            CLERIC[0], CLERIC[1], CLERIC[2], "key enable", "until click QUICK_MOVE 2 600", "inventory"};
        try (ScriptRun run = new ScriptRun(gameDir)) {
            run.run(world);
            run.assertShown("screen opened: clara");
            run.assertShown("1 experience_bottle");
        }
        // With CUSTOM_WORKFLOW and one sell task the bot goes to fred and never to clara, and one
        // sale of 32 sticks adds one emerald to the 12 given, which makes 13.
        try (ScriptRun run = ScriptRun.withConfig(gameDir, """
                {"automation": {"mode": "CUSTOM_WORKFLOW", "tasks": [{"name": "Sell sticks", "profession":
                "fletcher", "direction": "SELL", "itemId": "minecraft:stick", "quantity": 32, "maxEmeralds": 0}]}}""")) {
            run.run(world);
            run.assertShown("screen opened: fred");
            run.assertNotShown("clara");
            run.assertShown("inventory: 13 emerald");
        }
    }

    @Test
    void pauseAndDisableStopTheBot() throws Exception {
        try (ScriptRun run = new ScriptRun(gameDir)) {
            // Pausing while the bot is off only reports that it is already off.
            run.run("key pause", "tick");
            run.assertShown("[Villager Bot] Already off");
            // The two position lines, taken right after pausing and 300 ticks later, must match,
            // so a paused bot neither moves nor opens clara's screen.
            run.run(CLERIC).run("key enable", "tick 5", "key pause", "tick", "where", "tick 300", "where");
            run.assertShown("[Villager Bot] Paused - press B to resume");
            List<String> positions = run.output().stream().filter(line -> line.startsWith("position")).toList();
            assertEquals(positions.get(0), positions.get(1));
            run.assertNotShown("screen opened");

            // After disable, pause again finds the bot off, which produces the second "Already
            // off" line.
            run.run("key enable", "tick 5", "key disable", "tick 300", "key pause", "tick");
            run.assertShown("[Villager Bot] Off");
            run.assertNotShown("screen opened");
            assertEquals(2, count(run, "Already off"));
        }
    }

    @Test
    void settingsKeyPausesShowsLastRequestSavesAndResumes() throws Exception {
        try (ScriptRun run = new ScriptRun(gameDir)) {
            // The chat arrives before the settings key, and the Control Center shows it as the
            // last request while the bot is paused.
            run.run(CLERIC).run("key enable", "tick", "chat alex jump twice", "key settings", "tick", "screen",
                    "tick 300");
            run.assertShown("screen opened: Villager Bot Control Center");
            run.assertShown("[Villager Bot] Paused while settings are open");
            run.assertShown("| jump twice");
            // Paused: no trade and no reply while the Control Center is open.
            run.assertNotShown("clara");
            run.assertNotShown("chat: ");

            // Deleting the file first proves that Save Settings writes a new one.
            Files.deleteIfExists(ScriptRun.configFile(gameDir));
            run.run("click Save Settings");
            assertTrue(Files.exists(ScriptRun.configFile(gameDir)));
            // Pressing the settings key again closes the screen and resumes the bot.
            run.run("key settings");
            run.assertShown("screen closed: Villager Bot Control Center");
            run.assertShown("[Villager Bot] Resumed after closing settings");

            // Done resumes the bot too, and only then do the queued chat reply and the trade go
            // ahead.
            run.run("key settings", "tick", "click Done", "until click QUICK_MOVE 2 600");
            assertEquals(2, count(run, "Resumed after closing settings"));
            run.assertShown("chat: ");
            run.assertShown("screen opened: clara");
        }
    }

    @Test
    void configIsReadNormalizedAndSavedBack() throws Exception {
        // The file holds values outside what the bot accepts: a recheck time of 0 minutes, the
        // unknown mode "bogus" and a task index of 7.
        try (ScriptRun run = ScriptRun.withConfig(gameDir, """
                {"resources": {"stockRecheckMinutes": 0}, "automation": {"mode": "bogus", "activeTaskIndex": 7}}""")) {
            // Offer stock is given as 12/12, and the message below shows that clara is then out of
            // bottles, so the bot waits to recheck.
            run.run("give 12 emerald", "villager clara cleric 5 6 64 0",
                    "offer clara 3 emerald -> 1 experience_bottle 12/12", "key enable", "until rechecking 600");
            // The bogus mode fell back to the XP-bottle loop, and 0 minutes became the minimum, 1.
            run.assertShown("All nearby Clerics are out of XP bottles - rechecking in 1 minutes");
            run.run("key settings", "tick", "click Save Settings");
        }
        // Saving writes the normalised values back: 1 minute, the XP-bottle mode and task index 0.
        JsonObject saved = ScriptRun.savedConfig(gameDir);
        assertEquals(1, saved.getAsJsonObject("resources").get("stockRecheckMinutes").getAsInt());
        assertEquals("XP_BOTTLE_LOOP", saved.getAsJsonObject("automation").get("mode").getAsString());
        assertEquals(0, saved.getAsJsonObject("automation").get("activeTaskIndex").getAsInt());
    }

    @Test
    void disconnectLeavesTheBotOffAfterTheNextJoin() throws Exception {
        try (ScriptRun run = new ScriptRun(gameDir)) {
            // After a disconnect and a new join the bot stays off: 300 ticks open no screen, and
            // pause reports "Already off" until enable is pressed.
            run.run(CLERIC).run("key enable", "tick 5", "disconnect", "tick 5", "join").run(CLERIC);
            run.run("tick 300", "key pause", "tick");
            run.assertNotShown("screen opened");
            run.assertShown("Already off");
            run.run("key enable", "until click QUICK_MOVE 2 600");
            run.assertShown("screen opened: clara");
        }
    }

    @Test
    void quitClosesTheAssistantAndWipesTheSessionKey() throws Exception {
        try (ScriptRun run = new ScriptRun(gameDir)) {
            // Starts an AI server with argument 0 and reads back its endpoint from the last "ai
            // server at " output line.
            run.run("aiserver 0");
            String endpoint = run.last("ai server at ").substring("ai server at ".length());
            // Sets the endpoint and a session key through the AI Assistant screen and enables it,
            // after which the key field reports a loaded key.
            run.run("key settings", "tick", "click AI Assistant", "type AI endpoint " + endpoint,
                    "type Session API key sk-test", "click Enable AI", "click Save", "screen");
            run.assertShown("<A session key is loaded - type to replace it>");
            // The two escapes leave the settings screens before the bot is enabled, and the chat
            // reply shown is the AI server's answer.
            run.run("escape", "escape", "key enable", "tick", "chat alex hello there");
            awaitChat(run, 1);
            run.assertShown("chat: ok hello there");

            // Past the AI request cooldown, so only the closed assistant keeps the reply local.
            run.run("tick 200", "quit", "chat alex hello there");
            awaitChat(run, 2);
            // After quit the same chat still gets a reply, but not the AI one, so that exact line
            // still appears only once.
            assertEquals(1, count(run, "chat: ok hello there"));
            // The key field no longer reports a loaded key, so quit wiped the session key.
            run.run("key settings", "tick", "click AI Assistant", "screen");
            run.assertShown("<Key is kept in memory only>");
        }
    }

    /** The AI answers on its own thread in real time, so ticks go on until the reply or 10 s. */
    private static void awaitChat(ScriptRun run, long replies) throws InterruptedException {
        // Runs 10 ticks at a time with a 5 ms sleep between, for up to 10 s of real time, then
        // asserts the exact count, so too many replies fail as well.
        for (long deadline = System.nanoTime() + 10_000_000_000L; count(run, "chat: ") < replies
                && System.nanoTime() < deadline; Thread.sleep(5)) {
            run.run("tick 10");
        }
        assertEquals(replies, count(run, "chat: "), String.join("\n", run.output()));
    }
}
