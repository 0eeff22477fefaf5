/*
 * Checks the data model behind the settings screens: task validation and normalization, item
 * lookup, parsing of free-form item lists, range repair of the whole config, and saving and
 * loading the config file. Only the file test touches disk, by pointing the game folder property
 * at a temporary directory and restoring it afterwards.
 */
package com.obnevio.villagerbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsModelTest {
    /**
     * Apart from the two arguments this is a valid fletcher stick task, so each case below changes
     * fields from a known base.
     */
    private static VillagerTask task(String direction, int maxEmeralds) {
        VillagerTask task = new VillagerTask();
        task.profession = "fletcher";
        task.itemId = "stick";
        task.direction = direction;
        task.maxEmeralds = maxEmeralds;
        return task;
    }

    private static String firstError(VillagerTask task) {
        List<String> errors = VillagerTaskValidator.validationErrors(task);
        return errors.isEmpty() ? "" : errors.getFirst();
    }

    @Test
    void validatorReportsEachRuleAndProfessionFirst() {
        // A sell task may have a zero emerald cap, while a buy task needs one above zero.
        assertEquals("", firstError(task("SELL", 0)));
        assertEquals("Buy tasks need a maximum emerald cost above 0", firstError(task("BUY", 0)));
        assertEquals("Direction must be BUY or SELL", firstError(task("TRADE", 5)));

        VillagerTask levels = task("BUY", 5);
        levels.minimumLevel = 4;
        // A minimum above the maximum breaks the order rule. Raising the maximum to 6 then fixes
        // the order but breaks the 1 to 5 range.
        levels.maximumLevel = 2;
        assertEquals("Minimum level cannot be above maximum level", firstError(levels));
        levels.maximumLevel = 6;
        assertEquals("Villager levels must be from 1 to 5", firstError(levels));

        VillagerTask negative = task("SELL", -1);
        negative.quantity = -1;
        assertEquals("Total items cannot be negative", firstError(negative));

        VillagerTask unknown = task("BUY", 5);
        unknown.profession = "nitwit";
        unknown.itemId = "mystery dust";
        // Both errors appear, profession before item, showing that validation collects every
        // failure rather than stopping at the first.
        assertEquals(List.of("Choose a trading villager profession", "Item name not recognized"),
                VillagerTaskValidator.validationErrors(unknown));
    }

    @Test
    void normalizeTidiesTaskInPlace() {
        VillagerTask task = task(" sell ", 0);
        task.name = "   ";
        task.profession = " Cleric ";
        task.itemId = "Rotten Flesh";
        task.minimumLevel = 0;
        task.maximumLevel = 9;
        // The identity comparison shows that normalize changes and returns the same object, not a
        // copy.
        assertTrue(VillagerTaskValidator.normalize(task) == task);
        assertEquals("New task", task.name);
        assertEquals("cleric", task.profession);
        assertEquals("SELL", task.direction);
        assertEquals("minecraft:rotten_flesh", task.itemId);
        assertEquals(List.of(1, 5), List.of(task.minimumLevel, task.maximumLevel));
    }

    @Test
    void findItemAcceptsIdsPathsAndFriendlyNames() {
        assertEquals(Optional.of(Items.STICK), VillagerTaskValidator.findItem("minecraft:stick"));
        assertEquals(Optional.of(Items.STICK), VillagerTaskValidator.findItem("Stick"));
        // "gapples" is a plural alias, not a name or id, yet it still resolves.
        assertEquals(Optional.of(Items.GOLDEN_APPLE), VillagerTaskValidator.findItem("gapples"));
        assertEquals(Optional.empty(), VillagerTaskValidator.findItem("minecraft:air"));
        // Two item names in one string are rejected, since findItem resolves exactly one item.
        assertEquals(Optional.empty(), VillagerTaskValidator.findItem("sticks flint"));
        assertEquals("Bottle o' Enchanting", VillagerTaskValidator.itemDisplayName("minecraft:experience_bottle"));
        assertEquals("mystery", VillagerTaskValidator.itemDisplayName("mystery"));
    }

    @Test
    void parserReadsNamesPluralsAliasesAndIdsInOrder() {
        // Commas and runs of spaces both separate names, the same item may appear twice, and the
        // result keeps input order.
        assertEquals(Optional.of(List.of(Items.STICK, Items.ROTTEN_FLESH, Items.GOLDEN_APPLE, Items.FLINT,
                        Items.STICK, Items.EXPERIENCE_BOTTLE, Items.SWEET_BERRIES)),
                ItemNameListParser.parse("sticks, rotten flesh  gapples minecraft:flint stick xp bottles sweet_berries"));
        // Longest match first: the three-word name is not read as "enchanted" plus "golden apple".
        assertEquals(Optional.of(List.of(Items.ENCHANTED_GOLDEN_APPLE, Items.GOLDEN_APPLE, Items.ENCHANTED_GOLDEN_APPLE)),
                ItemNameListParser.parse("enchanted golden apple golden apples god apple"));
        // The Trading Sources screen shows lower-cased display names and reads them back.
        assertEquals(Optional.of(List.of(Items.EXPERIENCE_BOTTLE, Items.COD)),
                ItemNameListParser.parse("bottle o' enchanting  raw cod"));
    }

    @Test
    void parserRejectsAnyUnknownNameAndAcceptsBlank() {
        // One unknown name rejects the whole list, so the result is empty rather than holding the
        // known names alone.
        assertEquals(Optional.empty(), ItemNameListParser.parse("sticks mystery flint"));
        // Separators alone give a present, empty list, which differs from the empty Optional that
        // means the input could not be read.
        assertEquals(Optional.of(List.of()), ItemNameListParser.parse("  , "));
    }

    @Test
    void configNormalizeBringsValuesIntoRange() {
        // Each field below starts out of range or invalid, so one normalize call exercises many
        // repairs at once.
        BotConfig config = new BotConfig();
        config.resources.emeraldAction = "STEAL";
        config.resources.emeraldMinimumLevel = 4;
        config.resources.emeraldMaximumLevel = 2;
        config.trading.xpBuyDelayMinimumTicks = 30;
        config.trading.fletcherInputIds = null;
        config.safety.viewConeDegrees = Double.NaN;
        config.chat.turnDegreesPerTick = 0;
        config.ai.requestTimeoutSeconds = 500;
        config.orders.command = "/shop";
        config.resources.restockTaskIndex = 20;
        // Twenty tasks and twenty workflow steps exceed the caps checked later, which are 16 and
        // 12.
        for (int index = 0; index < 20; index++) {
            config.automation.tasks.add(task("BUY", 5));
            config.orders.workflowSteps.add(new BotConfig.ServerMenuStep());
        }
        config.automation.activeTaskIndex = 20;

        assertTrue(config.normalize() == config);
        // An unknown action falls back to FLETCHER, and a maximum level below the minimum is
        // raised to it (2 becomes 4). The XP delay maximum likewise takes the minimum of 30.
        assertEquals("FLETCHER", config.resources.emeraldAction);
        assertEquals(4, config.resources.emeraldMaximumLevel);
        assertEquals(30, config.trading.xpBuyDelayMaximumTicks);
        // A null input list is replaced with a four-entry list, NaN for the cone becomes 1.0, and
        // a zero turn rate becomes positive.
        assertEquals(4, config.trading.fletcherInputIds.size());
        assertEquals(1.0, config.safety.viewConeDegrees);
        assertTrue(config.chat.turnDegreesPerTick > 0);
        // A timeout of 500 is cut to 120, and the leading slash is dropped from the command.
        assertEquals(120, config.ai.requestTimeoutSeconds);
        assertEquals("shop", config.orders.command);
        assertEquals(16, config.automation.tasks.size());
        assertEquals(12, config.orders.workflowSteps.size());
        // The active index 20 is pulled back to 15, the last of the 16 kept tasks, while the
        // out-of-range restock index becomes -1 instead.
        assertEquals(15, config.automation.activeTaskIndex);
        assertEquals(-1, config.resources.restockTaskIndex);
        // Normalizing the config also normalizes each task, turning "stick" into its full id.
        assertEquals("minecraft:stick", config.automation.tasks.getFirst().itemId);
    }

    @Test
    void saveAndLoadRoundTripInConfigFolder(@TempDir Path gameDir) throws Exception {
        // The previous property value is saved so the finally block can put it back and later
        // tests keep their game folder.
        String previous = System.getProperty("villagerbot.gameDir");
        System.setProperty("villagerbot.gameDir", gameDir.toString());
        try {
            Path file = gameDir.resolve("config").resolve("villager_trade_bot.json");
            // With no file present, load gives the defaults and writes them, which is why the file
            // exists afterwards.
            assertEquals("XP_BOTTLE_LOOP", BotConfig.load().automation.mode);
            assertTrue(Files.exists(file));

            BotConfig config = new BotConfig();
            config.automation.mode = "CUSTOM_WORKFLOW";
            config.automation.tasks.add(task("SELL", 0));
            config.orders.itemKeywords.put("minecraft:emerald", List.of("Gems"));
            assertTrue(config.save());
            BotConfig loaded = BotConfig.load();
            assertTrue(loaded.automation.customWorkflowEnabled());
            assertEquals("SELL", loaded.automation.tasks.getFirst().direction);
            assertEquals(List.of("Gems"), loaded.orders.itemKeywords.get("minecraft:emerald"));

            // A file with one field keeps that field and fills every other one from the defaults,
            // such as 100 and 64 below.
            Files.writeString(file, "{\"ai\": {\"model\": \"tiny\"}}");
            loaded = BotConfig.load();
            assertEquals("tiny", loaded.ai.model);
            assertEquals(100, loaded.ai.minimumRequestIntervalTicks);
            assertEquals(64, loaded.navigation.villagerSearchRadius);

            // Unreadable JSON loads as defaults and the file is rewritten, so the broken text is
            // gone.
            Files.writeString(file, "{ broken");
            assertEquals("local-model", BotConfig.load().ai.model);
            assertFalse(Files.readString(file).contains("broken"));
        } finally {
            if (previous == null) {
                System.clearProperty("villagerbot.gameDir");
            } else {
                System.setProperty("villagerbot.gameDir", previous);
            }
        }
    }
}
