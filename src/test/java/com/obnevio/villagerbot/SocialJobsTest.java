package com.obnevio.villagerbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 12-16, 19 and 20 of design.md §4 through the launcher: the bot among other players (safety,
 * chat commands, whispers, signs, the AI assistant) and the two screens that set it up.
 */
class SocialJobsTest {
    // Straight ahead of the bot, which starts at 0 64 0 facing south.
    private static final String STEVE_AHEAD = "player steve 0 64 5";
    private static final Pattern POSITION = Pattern.compile("position: (\\S+) \\S+ (\\S+) yaw (\\S+)");

    @TempDir
    Path dir;

    /** One line per tick: the keys held and the position after it, until done or max ticks. */
    private static List<String> frames(ScriptRun run, int max, Predicate<List<String>> done) {
        List<String> frames = new ArrayList<>();
        while (frames.size() < max && !done.test(frames)) {
            run.run("tick", "keys", "where");
            frames.add(run.last("keys held") + " " + run.last("position"));
        }
        return frames;
    }

    /** 0 for x, 1 for z, 2 for yaw. */
    private static double coordinate(String frame, int index) {
        Matcher matcher = POSITION.matcher(frame);
        assertTrue(matcher.find(), frame);
        return Double.parseDouble(matcher.group(index + 1));
    }

    /** How far the yaw is turned away from south (where the players in these tests stand). */
    private static double awayFromSouth(String frame) {
        return Math.abs(Math.floorMod(Math.round(coordinate(frame, 2)) + 180, 360) - 180);
    }

    /**
     * Ticks until the bot sends a new chat line and returns it. The short sleeps give an AI request
     * real time, since its answer comes on another thread while ticks run as fast as they can.
     */
    private static String nextReply(ScriptRun run) throws InterruptedException {
        long before = run.output().stream().filter(line -> line.startsWith("chat: ")).count();
        for (int tick = 0; tick < 5_000; tick++) {
            run.run("tick");
            if (run.output().stream().filter(line -> line.startsWith("chat: ")).count() > before) {
                return run.last("chat: ").substring("chat: ".length());
            }
            Thread.sleep(1);
        }
        return fail("no reply:\n" + String.join("\n", run.output()));
    }

    private static void assertOneOf(String[] expected, String actual) {
        assertTrue(List.of(expected).contains(actual), actual + " is not one of " + List.of(expected));
    }

    @Test
    void watchesANearbyPlayerThenResumesAndSpinsWhenHit() throws Exception {
        // Glances aside come 40-50 ticks apart, so the first comes before any social move, which
        // waits at least 60 ticks.
        try (ScriptRun run = ScriptRun.withConfig(dir,
                "{\"safety\": {\"socialLookIntervalMinimumTicks\": 40, \"socialLookIntervalMaximumTicks\": 50}}")) {
            // The Cleric behind would draw the bot away if it did not stop for the player.
            run.run("at 0 64 0 40 0", "villager clara cleric 5 0 64 -10", STEVE_AHEAD, "key enable");
            List<String> first = frames(run, 60, frames -> false);
            assertTrue(first.stream().allMatch(frame -> frame.contains("position: 0.50 64.00 0.50")));
            assertTrue(first.stream().anyMatch(frame -> frame.contains("key.sneak")), "crouches");
            assertEquals(0, awayFromSouth(first.get(35)), "turns from 40 degrees to watch him");
            assertTrue(first.subList(36, 60).stream().anyMatch(frame -> awayFromSouth(frame) > 50), "glances");

            // Each social move is a step back or aside, or a look behind, so a step comes soon.
            Predicate<String> step = frame -> frame.matches(".*key\\.(back|left|right).*");
            assertTrue(frames(run, 3_000, frames -> frames.stream().anyMatch(step)).stream().anyMatch(step));
            run.assertNotShown("Looking for");

            // Once he leaves, it scans around for a while, then walks on to the Cleric.
            run.run("leave steve");
            List<String> leaving = frames(run, 300, frames -> !frames.isEmpty()
                    && coordinate(frames.getLast(), 1) < -3);
            assertTrue(leaving.size() > 40 && coordinate(leaving.getLast(), 1) < -3, String.join("\n", leaving));
            assertEquals(coordinate(leaving.getFirst(), 1), coordinate(leaving.get(38), 1));
            assertEquals(5 * 6, coordinate(leaving.get(5), 2) - coordinate(leaving.getFirst(), 2), 0.01);

            // Hit: it stops and spins around to find who did it.
            run.run("hurt");
            List<String> hit = frames(run, 6, frames -> false);
            assertEquals(5 * 20, coordinate(hit.getLast(), 2) - coordinate(hit.getFirst(), 2), 0.01);
            assertEquals(coordinate(hit.getFirst(), 1), coordinate(hit.getLast(), 1));
        }
    }

    @Test
    void obeysChatCommandsWithRepetitionsAndKeepsToWhatItWasToldNotToDo() throws Exception {
        try (ScriptRun run = new ScriptRun(dir)) {
            // Chat counts only while the bot is on.
            run.run(STEVE_AHEAD, "chat steve jump", "tick 120");
            run.assertNotShown("chat:");

            run.run("key enable", "tick", "chat steve jump twice then turn around");
            assertOneOf(HumanReplyGenerator.AGREE, nextReply(run));
            double yaw = coordinate(run.run("where").last("position"), 2);
            List<String> acting = frames(run, 55, frames -> false);
            int jumps = 0;
            for (int index = 0; index < acting.size(); index++) {
                boolean held = acting.get(index).contains("key.jump");
                if (held && (index == 0 || !acting.get(index - 1).contains("key.jump"))) jumps++;
            }
            assertEquals(2, jumps, String.join("\n", acting));
            assertTrue(acting.stream().anyMatch(frame -> Math.abs(coordinate(frame, 2) - yaw - 180) < 0.01),
                    "turns around after the jumps");
            run.run("chat steve dance");
            assertOneOf(HumanReplyGenerator.AGREE, nextReply(run));
            double danceYaw = coordinate(run.run("where").last("position"), 2);
            assertTrue(frames(run, 10, frames -> false).stream()
                    .anyMatch(frame -> Math.abs(coordinate(frame, 2) - danceYaw) > 1), "turns while dancing");

            run.run("chat steve dont jump");
            assertOneOf(HumanReplyGenerator.WONT, nextReply(run));
            run.run("chat steve jump please");
            assertOneOf(HumanReplyGenerator.REFUSE, nextReply(run));
            assertTrue(frames(run, 30, frames -> false).stream().noneMatch(frame -> frame.contains("key.jump")));
        }
    }

    @Test
    void answersAWhisperFromAPlayerOutOfSightAndGoesToHim() throws Exception {
        try (ScriptRun run = new ScriptRun(dir)) {
            // Behind the bot, so only the whisper brings him to its attention.
            run.run("player steve 0 64 -8", "key enable", "tick", "game steve joined the game",
                    "game steve whispers to you: come here please");
            assertOneOf(HumanReplyGenerator.COMING, nextReply(run));
            List<String> walking = frames(run, 200, frames -> !frames.isEmpty()
                    && coordinate(frames.getLast(), 1) < -5);
            assertTrue(coordinate(walking.getLast(), 1) < -5, String.join("\n", walking));
            // Other game messages are no whispers and get no answer.
            assertEquals(1, run.output().stream().filter(line -> line.startsWith("chat: ")).count());
        }
    }

    @Test
    void readsANewSignWalksUpAndWritesItsReplyBelowTheText() throws Exception {
        try (ScriptRun run = new ScriptRun(dir)) {
            run.run("player steve 2 64 8", "sign 5 64 5 north hi bot|are you a bot?||", "key enable",
                    "until written 900", "sign 5 64 5", "where");
            run.assertShown("screen closed: Edit Sign Message");
            String sign = run.last("sign 5 64 5 front:");
            String prefix = "sign 5 64 5 front: hi bot|are you a bot?|";
            assertTrue(sign.startsWith(prefix) && sign.endsWith("| back: |||"), sign);
            assertOneOf(HumanReplyGenerator.NOT_A_BOT,
                    sign.substring(prefix.length(), sign.length() - "| back: |||".length()));
            assertTrue(coordinate(run.last("position"), 0) > 2, "walked up to the sign");
        }
    }

    @Test
    void aiAnswerGivesReplyMovementAndATaskAndAFailedAnswerFallsBackToLocalReplies() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try (ScriptRun run = ScriptRun.withConfig(dir, "{\"ai\": {\"enabled\": true, \"allowVillagerTasks\": true,"
                + " \"endpoint\": \"http://127.0.0.1:" + port + "/v1/chat/completions\"}}")) {
            run.run("aiserver " + port, "give 4 stick", "villager fred fletcher 2 6 64 0",
                    "offer fred 2 stick -> 1 emerald 0/12", STEVE_AHEAD, "key enable", "tick");
            // The stand-in model returns a message that is its answer. The escaped letter hides
            // the movement from the local parser, which would otherwise act on the chat itself.
            run.run("chat steve {\"reply\": \"sure, on it.\", \"movement\": \"turn \\u0061round\", \"villagerTask\":"
                    + " {\"profession\": \"fletcher\", \"direction\": \"SELL\", \"itemId\": \"minecraft:stick\","
                    + " \"quantity\": 2, \"minimumLevel\": 1, \"maximumLevel\": 5, \"maxEmeralds\": 0}}");
            assertEquals("sure on it", nextReply(run));
            run.assertShown("AI villager task: AI sell 2 minecraft:stick");
            double yaw = coordinate(run.run("where").last("position"), 2);
            assertEquals(yaw + 165, coordinate(run.run("tick 11", "where").last("position"), 2), 0.01);

            run.run("leave steve", "until Completed AI sell 2 minecraft:stick 900", "inventory");
            assertEquals("inventory: 1 emerald, 2 stick", run.last("inventory"));

            // A task without an item is no valid answer: the local reply generator answers instead.
            run.run("chat steve {\"reply\": \"how are you\", \"villagerTask\": {\"profession\": \"fletcher\"}}");
            assertOneOf(HumanReplyGenerator.HOW_ARE_YOU, nextReply(run));
        }
    }

    @Test
    void aiScreenSavesBothPagesAndKeepsTheKeyOutOfTheFile() throws Exception {
        try (ScriptRun run = new ScriptRun(dir)) {
            run.run("key settings", "tick", "click AI Assistant",
                    "type AI endpoint https://ai.example/v1/chat/completions", "type AI model tiny",
                    "type Session API key sk-secret-1", "click Enable AI (optional)", "click Save", "screen");
            run.assertShown("| Session API key  <A session key is loaded - type to replace it>");
            run.assertShown("| Saved and applied");
            run.run("click Limits", "type Timeout seconds 30", "type Request cooldown ticks 20", "click Save",
                    "click Clear Key", "click Connection", "screen");
            run.assertShown("| Session key cleared");
            run.assertShown("| Session API key  <Key is kept in memory only>");

            String file = Files.readString(ScriptRun.configFile(dir));
            assertFalse(file.contains("sk-secret-1"));
            JsonObject ai = ScriptRun.savedConfig(dir).getAsJsonObject("ai");
            assertTrue(ai.get("enabled").getAsBoolean());
            assertEquals("https://ai.example/v1/chat/completions", ai.get("endpoint").getAsString());
            assertEquals("tiny", ai.get("model").getAsString());
            assertEquals(30, ai.get("requestTimeoutSeconds").getAsInt());
            assertEquals(20, ai.get("minimumRequestIntervalTicks").getAsInt());
        }
    }

    @Test
    void behaviorScreenSavesBothPagesAndSafeDefaultsWaitForSave() throws Exception {
        try (ScriptRun run = new ScriptRun(dir)) {
            run.run("key settings", "tick", "click Behavior & Safety", "type Villager search radius 40",
                    "click Allow sprinting", "click Players & Chat", "type Nearby player radius 6",
                    "type View cone degrees 200", "click Save", "screen");
            run.assertShown("| Saved and applied");
            JsonObject saved = ScriptRun.savedConfig(dir);
            assertEquals(40, saved.getAsJsonObject("navigation").get("villagerSearchRadius").getAsInt());
            assertTrue(saved.getAsJsonObject("navigation").get("allowSprint").getAsBoolean());
            assertEquals(6, saved.getAsJsonObject("safety").get("nearbyPlayerRadius").getAsDouble());
            assertEquals(200, saved.getAsJsonObject("safety").get("viewConeDegrees").getAsDouble());

            run.run("click Safe Defaults");
            assertEquals(6, ScriptRun.savedConfig(dir).getAsJsonObject("safety")
                    .get("nearbyPlayerRadius").getAsDouble());
            run.run("click Save");
            JsonObject defaults = ScriptRun.savedConfig(dir);
            assertEquals(64, defaults.getAsJsonObject("navigation").get("villagerSearchRadius").getAsInt());
            assertFalse(defaults.getAsJsonObject("navigation").get("allowSprint").getAsBoolean());
            assertEquals(12, defaults.getAsJsonObject("safety").get("nearbyPlayerRadius").getAsDouble());
            assertEquals(120, defaults.getAsJsonObject("safety").get("viewConeDegrees").getAsDouble());
        }
    }
}
