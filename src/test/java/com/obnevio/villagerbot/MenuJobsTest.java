/*
 * Checks how the bot fetches missing emeralds and sticks through server menus, and how the Control
 * Center's task, emerald and step screens save their settings. Menus are set up with menu, slot,
 * "on ... open" and command lines, so a server command opens one menu and clicking a slot opens
 * the next. serverTraffic then pulls out the exact order of commands and clicks the bot produced.
 * The screen tests drive clicks and typing through ScriptRun and read the result back with
 * BotConfig.load.
 */
package com.obnevio.villagerbot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Server shop jobs and the Control Center's task, emerald and step screens, through the launcher. */
class MenuJobsTest {
    /**
     * clara wants 3 emeralds per bottle but the player holds only one, so the bot must find more
     * before it can trade, and 0/12 leaves her stock untouched.
     */
    private static final String[] CLERIC_SHORT_OF_EMERALDS = {
            "give 1 emerald",
            "villager clara cleric 5 4 64 0",
            "offer clara 3 emerald -> 1 experience_bottle 0/12",
    };

    @TempDir
    Path gameDir;

    /** Commands the bot sent and container clicks, in order. */
    private static List<String> serverTraffic(ScriptRun run) {
        // Keeps only lines that start with "command: " or "click ", so the assertions compare the
        // exact order of server commands and container clicks.
        return run.output().stream()
                .filter(line -> line.startsWith("command: ") || line.startsWith("click ")).toList();
    }

    @Test
    void workflowStepsBuyEmeraldsFromTheServerShop() throws Exception {
        // The emerald shortage goes to the server shop, and the workflow arrives as stored steps:
        // send /shop, wait for the Shop menu, click Buy, collect the requested item, then close.
        try (ScriptRun run = ScriptRun.withConfig(gameDir, """
                {"resources": {"emeraldAction": "SERVER_SHOP"}, "orders": {"workflowSteps": [
                  {"type": "SEND_CHAT", "value": "/shop"}, {"type": "WAIT_FOR_SCREEN", "value": "Shop"},
                  {"type": "CLICK_BUTTON", "value": "Buy"}, {"type": "COLLECT_REQUESTED_ITEM"},
                  {"type": "CLOSE_SCREEN"}]}}""")) {
            // The Cleric setup runs first, so the bot is short of emeralds when it is enabled.
            run.run(CLERIC_SHORT_OF_EMERALDS);
            // The Buy button opens a delivery page whose plain stack is the requested item.
            run.run("menu shop 3 Server Shop", "slot shop 11 1 paper Buy here", "on shop 11 open crate",
                    "menu crate 3 Delivery", "slot crate 13 64 emerald", "command shop shop",
                    "key enable", "until Collected 64 1200", "inventory", "until QUICK_MOVE 2 1200");
            run.assertShown("screen closed: Delivery");
            // The single emerald given plus the 64 collected from the Delivery page make 65;
            // PICKUP 11 is the Buy slot, QUICK_MOVE 13 takes the delivered stack and QUICK_MOVE 2
            // is the trade at the Cleric.
            assertEquals("inventory: 65 emerald", run.last("inventory:"));
            // Back at the Cleric, the bought emeralds pay for XP bottles.
            assertEquals(List.of("command: /shop", "click PICKUP 11", "click QUICK_MOVE 13", "click QUICK_MOVE 2"),
                    serverTraffic(run));
        }
    }

    @Test
    void orderMenuBringsMissingFletcherSticks() throws Exception {
        // With the Fletcher material action set to ORDER, the bot fills its lack of sticks through
        // the /orders menus, so it can then sell to fred to cover the emerald shortage.
        try (ScriptRun run = ScriptRun.withConfig(gameDir,
                "{\"resources\": {\"fletcherMaterialAction\": \"ORDER\"}}")) {
            run.run(CLERIC_SHORT_OF_EMERALDS);
            // fred gives one emerald for 32 sticks, and the menus chain Server Orders, Order list,
            // Confirm order and Delivery, each opened by clicking a slot of the one before.
            run.run("villager fred fletcher 5 -4 64 0", "offer fred 32 stick -> 1 emerald 0/16",
                    "menu orders 3 Server Orders", "slot orders 0 1 paper Your Orders", "on orders 0 open list",
                    "menu list 3 Order list", "slot list 10 1 stick Sticks", "on list 10 open confirm",
                    "menu confirm 3 Confirm order", "slot confirm 13 1 chest Confirm", "on confirm 13 open crate",
                    "menu crate 3 Delivery", "slot crate 5 64 stick", "command orders orders",
                    "key enable", "until Collected 64 Stick 1500", "inventory", "until QUICK_MOVE 2 1200");
            // The inventory line is taken right after collecting and before the sale, so it still
            // shows all 64 sticks and the one emerald given.
            assertEquals("inventory: 1 emerald, 64 stick", run.last("inventory:"));
            // Your Orders, the stick, the centre button, the delivered stack, then the Fletcher sale.
            assertEquals(List.of("command: /orders", "click PICKUP 0", "click PICKUP 10", "click PICKUP 13",
                    "click QUICK_MOVE 5", "click QUICK_MOVE 2"), serverTraffic(run));
        }
    }

    @Test
    void villagerTasksScreenEditsTheListAndRuns() throws Exception {
        try (ScriptRun run = new ScriptRun(gameDir)) {
            // An unknown item name stops the task from being saved and shows a message.
            run.run("key settings", "tick", "click Villager Tasks",
                    "click Add", "type Task name Paper run", "type Item name zzzz", "click Save Task", "screen");
            run.assertShown("Item name not recognized");
            // A buy task with a maximum emerald cost of 0 is refused.
            run.run("type Item name paper", "type Maximum emerald cost 0", "click Save Task", "screen");
            run.assertShown("Buy tasks need a maximum emerald cost above 0");
            // Paper is saved as a BUY task; a "New task" for gapples is flipped to SELL; Up moves
            // it first; double-clicking row 1, paper, sets 5 items; Down moves row 0, gapples,
            // back to second; Run starts the selected task, index 1.
            run.run("type Maximum emerald cost 20", "click Save Task",
                    "click Add", "type Item name gapples", "click Direction", "click Save Task",
                    // A third, default task is added only to be deleted.
                    "click Add", "click Save Task", "click Delete",
                    "click Up", "row 1 double", "type Total items 5", "click Save Task",
                    "row 0", "click Down", "click Run", "screen");
            run.assertShown("Running selected workflow");
            run.assertShown("overlay: [Villager Bot] Enabled");
            // Run also saved the config, with the mode and the selected task index read back here.
            BotConfig.Automation saved = BotConfig.load().automation;
            assertEquals("CUSTOM_WORKFLOW", saved.mode);
            assertEquals(1, saved.activeTaskIndex);
            assertEquals(List.of("Paper run BUY minecraft:paper 5 20", "New task SELL minecraft:golden_apple 64 64"),
                    saved.tasks.stream().map(task -> String.join(" ", task.name, task.direction, task.itemId,
                            Integer.toString(task.quantity), Integer.toString(task.maxEmeralds))).toList());
        }
    }

    @Test
    void emeraldScreensSaveRulesTradeAndSources() throws Exception {
        try (ScriptRun run = new ScriptRun(gameDir)) {
            // Four clicks on "Get emeralds" step the emerald source from its starting choice to
            // the server workflow, saved as SERVER_SHOP, and one click on "Missing items" sets the
            // Fletcher material action to ORDER.
            run.run("key settings", "tick", "click Emeralds & Items",
                    // Quick Fletcher trades -> wait -> pause -> villager trade -> server workflow.
                    "click Get emeralds", "click Get emeralds", "click Get emeralds", "click Get emeralds",
                    "click Missing items", "type Emerald target 32", "click Choose villager and item",
                    "type Item to sell zzzz", "click Save", "screen");
            run.assertShown("screen opened: Emerald Villager Trade");
            run.assertShown("Item name not recognized");
            // One Profession click makes the emerald villager a leatherworker; the level typed
            // becomes the minimum of 3 while the maximum stays 5.
            run.run("type Item to sell rotten flesh", "type Minimum level 3", "type Items per villager 8",
                    "click Profession", "click Save", "escape", "click Trading Sources",
                    "type Fletcher sale items sticks bogus", "click Save Setup", "screen");
            run.assertShown("One or more item names were not recognized");
            // "bogus" blocked the earlier save; here string is listed twice and saved once in
            // first-seen order, with "sticks" read as minecraft:stick.
            run.run("type Fletcher sale items string sticks string", "type Maximum stacks to collect 2",
                    "click Save Setup", "screen");
            assertEquals("| Saved and applied", run.last("| Saved"));

            // Every value is checked after reloading it from the saved file.
            BotConfig saved = BotConfig.load();
            BotConfig.Resources resources = saved.resources;
            assertEquals(List.of("SERVER_SHOP", "ORDER", "leatherworker", "minecraft:rotten_flesh"),
                    List.of(resources.emeraldAction, resources.fletcherMaterialAction,
                            resources.emeraldVillagerProfession, resources.emeraldTradeItemId));
            assertEquals(List.of(32, 3, 5, 8), List.of(resources.emeraldTarget, resources.emeraldMinimumLevel,
                    resources.emeraldMaximumLevel, resources.emeraldItemsPerVillager));
            assertEquals(List.of("minecraft:string", "minecraft:stick"), saved.trading.fletcherInputIds);
            assertEquals(2, saved.orders.targetStacksPerItem);
        }
    }

    @Test
    void actionStepsAreWrittenInPlainWords() throws Exception {
        // Prefix that types into the step's text field; each step below appends its instruction to
        // it.
        String step = "type What should the bot do? ";
        try (ScriptRun run = new ScriptRun(gameDir)) {
            // "dance around" matches none of WorkflowInstructionParser's rules, so the editor
            // shows its hint instead of saving.
            run.run("key settings", "tick", "click Emeralds & Items", "click Trading Sources",
                    "click Edit Step-by-Step Workflow", "click Add Step", step + "dance around", "click Save Step", "screen");
            run.assertShown("Try: type /shop or click chest icon");
            // "wait 90 seconds" parses, but 90 is over the 60-second limit, so the step is
            // refused.
            run.run(step + "wait 90 seconds", "click Save Step", "screen");
            run.assertShown("Wait time must be between 0.1 and 60 seconds");
            // Trace: /shop; wait added then deleted; close and Buy added, giving [shop, close,
            // Buy]; Up gives [shop, Buy, close]; row 0 Down gives [Buy, shop, close];
            // double-clicking row 2 replaces close with "wait 2 seconds".
            run.run(step + "type /shop", "click Save Step",
                    // A second step is added only to be deleted; the last one cannot be.
                    "click Add Step", step + "wait 1 second", "click Save Step", "click Delete",
                    "click Add Step", step + "close the menu", "click Save Step",
                    "click Add Step", step + "click button Buy", "click Save Step",
                    "click Up", "row 0", "click Down", "row 2 double", step + "wait 2 seconds", "click Save Step",
                    "click Save", "screen");
            run.assertShown("Saved and applied");
            // Each row tells what its step does.
            run.assertShown("Step 2  Send chat or command: /shop");
            // Each saved step keeps its type, the value parsed from its text and the instruction
            // exactly as typed.
            assertEquals(List.of("CLICK_BUTTON Buy click button Buy", "SEND_CHAT /shop type /shop",
                            "WAIT_SECONDS 2 wait 2 seconds"),
                    BotConfig.load().orders.workflowSteps.stream()
                            .map(saved -> String.join(" ", saved.type, saved.value, saved.instruction)).toList());
        }
    }
}
