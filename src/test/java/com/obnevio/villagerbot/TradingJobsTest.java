/*
 * Plays trading scenarios through ScriptRun. Each test opens a run in the temporary game folder
 * with a JSON config. It feeds script lines that build the world, press keys, advance ticks and
 * wait for messages with until. It then checks the shown output lines and the last inventory line.
 * Try-with-resources closes every run, including the two runs that one test opens one after the
 * other.
 */
package com.obnevio.villagerbot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5, 6, 7, 9, 10 and 11 of design.md §4, played through the launcher. */
class TradingJobsTest {
    /**
     * JUnit makes a new empty directory for each test method, and every ScriptRun in that test is
     * opened with it.
     */
    @TempDir
    Path gameDir;

    /** Plays lines; an until that timed out fails the test with the whole output. */
    private static void play(ScriptRun run, String... lines) {
        run.run(lines);
        // The check runs after every batch of lines, so a wait that timed out stops the test
        // before later assertions are judged against a half-played scene.
        run.assertNotShown("\" not seen in ");
    }

    private static long count(ScriptRun run, String line) {
        // Only whole-line equality counts, so a line with extra text does not add to the tally.
        // The test relies on this to count three "click QUICK_MOVE 2" lines for three bought
        // bottles.
        return run.output().stream().filter(line::equals).count();
    }

    @Test
    void xpLoopSkipsClericsWithoutTheTradeOrStockAndRechecksLater() throws Exception {
        // Nine emeralds pay for three 3-emerald bottle trades. Bob offers only redstone, and
        // Clara's "12/12" offer starts used up, so both are skipped on the first pass.
        try (ScriptRun run = ScriptRun.withConfig(gameDir, "{\"resources\": {\"stockRecheckMinutes\": 1}}")) {
            play(run, "give 9 emerald",
                    "villager bob cleric 5 4 64 0", "offer bob 1 emerald -> 1 redstone",
                    "villager clara cleric 5 0 64 6", "offer clara 3 emerald -> 1 experience_bottle 12/12",
                    // Not a Master, so never visited.
                    "villager carl cleric 4 -3 64 0", "offer carl 3 emerald -> 1 experience_bottle",
                    "key enable", "until rechecking in 1 minutes 600");
            run.assertShown("Cleric has no XP-bottle trade - checking the next one");
            run.assertShown("Cleric is out of XP bottles - checking the next one");
            // Clara restocks; the bot looks again only after the configured minute.
            play(run, "villager clara cleric 5 0 64 6", "offer clara 3 emerald -> 1 experience_bottle",
                    "tick 1100");
            // At Minecraft's 20 ticks a second, the one configured minute is 1200 ticks. The 1100
            // ticks played stay short of it, while the next until's 200 more ticks pass it.
            run.assertNotShown("Rechecking");
            play(run, "until Rechecking all nearby Clerics 200", "until Getting emeralds 600", "inventory");
            run.assertNotShown("screen opened: carl");
            // Three clicks use up all nine emeralds. The inventory then holds only bottles, and
            // the bot turns to getting emeralds.
            assertEquals(3, count(run, "click QUICK_MOVE 2"));
            assertEquals("inventory: 3 experience_bottle", run.last("inventory:"));
        }
    }

    @Test
    void emeraldShortageSellsSticksToAFletcherUpToTheTargetThenBuysAgain() throws Exception {
        // Three starting emeralds buy one bottle. The sticks then pay for a second one, leaving 16
        // of the 64.
        try (ScriptRun run = ScriptRun.withConfig(gameDir, "{\"resources\": {\"emeraldTarget\": 2}}")) {
            // Fred also has an arrow trade that costs emeralds, so the bot has to use his stick
            // sale, the offer that pays emeralds.
            play(run, "give 3 emerald", "give 64 stick",
                    "villager clara cleric 5 4 64 0", "offer clara 3 emerald -> 1 experience_bottle",
                    "villager fred fletcher 5 -4 64 0", "offer fred 2 emerald -> 1 arrow",
                    "offer fred 16 stick -> 1 emerald",
                    "key enable", "until Getting emeralds 600", "until Getting emeralds 1200", "inventory");
            // The target is at least one XP trade (3 emeralds), so 48 sticks were sold.
            assertEquals("inventory: 2 experience_bottle, 16 stick", run.last("inventory:"));
            // Out of sticks, the default material action waits.
            play(run, "until Waiting for 16 Stick 600");
        }
    }

    @Test
    void emeraldShortageRunsTheChosenVillagerSellTrade() throws Exception {
        try (ScriptRun run = ScriptRun.withConfig(gameDir, "{\"resources\": {\"emeraldAction\": \"SELL_TASK\","
                + " \"emeraldVillagerProfession\": \"farmer\", \"emeraldTradeItemId\": \"minecraft:wheat\","
                + " \"emeraldTarget\": 3, \"emeraldItemsPerVillager\": 40}}")) {
            // Fran is traded up to the 40-item limit, and 40 wheat at 20 each makes 2 emeralds.
            // Fay then takes 20 more for the third, so 64 − 60 = 4 wheat remain. The 3 emeralds
            // buy one bottle.
            play(run, "give 64 wheat",
                    "villager clara cleric 5 4 64 0", "offer clara 3 emerald -> 1 experience_bottle",
                    "villager fran farmer 1 -4 64 0", "offer fran 20 wheat -> 1 emerald",
                    "villager fay farmer 1 -6 64 3", "offer fay 20 wheat -> 1 emerald",
                    "key enable", "until Emerald restock complete 1200",
                    "until click QUICK_MOVE 2 600", "tick 20", "inventory");
            run.assertShown("Restocking emeralds with Emerald restock");
            // Fran takes her 40 wheat, then the limit sends the bot to Fay for the third emerald.
            run.assertShown("Per-villager item limit reached - checking the next villager");
            // Fran's screen is opened once; after she hits the per-villager limit the bot does not
            // return to her.
            assertEquals(1, count(run, "screen opened: fran"));
            run.assertShown("screen opened: fay");
            assertEquals("inventory: 1 experience_bottle, 4 wheat", run.last("inventory:"));
        }
    }

    @Test
    void missingEmeraldsAreWaitedForOrPauseTheBot() throws Exception {
        String[] world = {"villager clara cleric 5 4 64 0", "offer clara 3 emerald -> 1 experience_bottle"};
        try (ScriptRun run = ScriptRun.withConfig(gameDir, "{\"resources\": {\"emeraldAction\": \"WAIT\"}}")) {
            play(run, world);
            // The 100 extra ticks show that, while waiting, the bot does not reopen Clara's
            // screen.
            play(run, "key enable", "until Waiting for 3 Emerald 600", "tick 100");
            assertEquals(1, count(run, "screen opened: clara"));
            play(run, "give 3 emerald", "until Resources available - trying again 100",
                    "until click QUICK_MOVE 2 600", "inventory");
            assertEquals("inventory: 1 experience_bottle", run.last("inventory:"));
        }
        try (ScriptRun run = ScriptRun.withConfig(gameDir, "{\"resources\": {\"emeraldAction\": \"PAUSE\"}}")) {
            play(run, world);
            // The 200 ticks after the emeralds arrive give a resumed bot time to trade, so an
            // unchanged inventory shows it stayed paused.
            play(run, "key enable", "until Not enough emeralds for the villager trade 600",
                    "give 3 emerald", "tick 200", "inventory");
            // Paused: the emeralds that came later stay unspent.
            assertEquals(1, count(run, "screen opened: clara"));
            assertEquals("inventory: 3 emerald", run.last("inventory:"));
        }
    }

    @Test
    void runButtonStartsTheTaskListAtTheSelectedTaskWithLimitsAndRepeat() throws Exception {
        try (ScriptRun run = ScriptRun.withConfig(gameDir, "{\"automation\": {\"tasks\": ["
                + "{\"name\": \"Bottles\", \"profession\": \"cleric\", \"direction\": \"BUY\","
                + " \"itemId\": \"minecraft:experience_bottle\", \"quantity\": 5, \"maxEmeralds\": 2},"
                + "{\"name\": \"Wheat\", \"profession\": \"farmer\", \"direction\": \"SELL\","
                + " \"itemId\": \"minecraft:wheat\", \"quantity\": 40, \"itemsPerVillager\": 20,"
                + " \"minimumLevel\": 2}]}}")) {
            // Row 1 selects Wheat, the second task, so the run starts there. Fay and Flo each take
            // 20 wheat, giving 2 emeralds and leaving 64 − 40 = 24 wheat. Repeat then returns to
            // Bottles, where 1-emerald offers stop at 2 bottles under its two-emerald cap.
            play(run, "give 64 wheat",
                    "villager clara cleric 2 4 64 0", "offer clara 1 emerald -> 1 experience_bottle",
                    "villager fran farmer 1 -3 64 0", "offer fran 20 wheat -> 1 emerald",
                    "villager fay farmer 2 -4 64 3", "offer fay 20 wheat -> 1 emerald",
                    "villager flo farmer 5 -4 64 -4", "offer flo 20 wheat -> 1 emerald",
                    "key settings", "tick", "click Villager Tasks", "row 1", "click Repeat task list",
                    "click Run", "until spending limit 2400", "inventory");
            run.assertShown("Per-villager item limit reached - checking the next villager");
            run.assertShown("Completed Wheat");
            // Fran is below the task's level range.
            run.assertNotShown("screen opened: fran");
            // Wheat bought two emeralds; the repeat went back to Bottles, capped at two emeralds.
            run.assertShown("Custom task reached its emerald spending limit");
            assertEquals("inventory: 2 experience_bottle, 24 wheat", run.last("inventory:"));
        }
    }

    @Test
    void escapesAHoleThenJumpsAWaterGapToReachTheCleric() throws Exception {
        try (ScriptRun run = ScriptRun.withConfig(gameDir, "{}")) {
            play(run, "give 3 emerald", "block 0 63 0 air", "at 0 63 0",
                    "villager clara cleric 5 6 64 0", "offer clara 3 emerald -> 1 experience_bottle");
            // A water trench too long to walk around lies between the bot and the Cleric.
            play(run, IntStream.rangeClosed(-60, 60).mapToObj(z -> "block 2 63 " + z + " water")
                    .toArray(String[]::new));
            // The untils are ordered, so the hole must be escaped before the water is crossed and
            // before the trade is made.
            play(run, "key enable", "until Escaped the hole 200", "until Crossed the water hole 400",
                    "until click QUICK_MOVE 2 600", "inventory");
            run.assertShown("Jumping toward a hole exit");
            run.assertShown("Jumping over water toward the villager");
            assertEquals("inventory: 1 experience_bottle", run.last("inventory:"));
        }
    }

    @Test
    void aRouteThatMakesNoProgressIsReportedStuckAndRepathed() throws Exception {
        try (ScriptRun run = ScriptRun.withConfig(gameDir, "{}")) {
            play(run, "give 3 emerald", "villager clara cleric 5 5 64 0",
                    "offer clara 3 emerald -> 1 experience_bottle");
            // Walled in two blocks high: the bot gets near but can neither see nor reach her.
            play(run, "block 4 64 0 stone", "block 4 65 0 stone", "block 6 64 0 stone", "block 6 65 0 stone",
                    "block 5 64 1 stone", "block 5 65 1 stone", "block 5 64 -1 stone", "block 5 65 -1 stone");
            // Clara's cell at 5 64 0 is closed on all four sides by walls two blocks high. A
            // single step up cannot clear them, so the route never reaches her.
            play(run, "key enable", "until Route was stuck - finding another way 400");
            run.assertNotShown("screen opened");
        }
    }
}
