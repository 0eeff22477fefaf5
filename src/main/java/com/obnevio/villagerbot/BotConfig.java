/*
 * Holds every bot setting as public mutable fields grouped into sections, read from and written to
 * one JSON file in the Fabric config folder through Gson. load parses the file and then runs
 * normalize, which mutates this object in place and returns it; the screens change fields directly
 * and call normalize before save. normalize replaces null sections, lists and strings, clamps
 * numbers, checks enum-like strings against fixed sets, caps the task and step lists, and keeps
 * the task indexes inside the task list. save writes the whole object back and reports failure by
 * its return value instead of throwing.
 */
package com.obnevio.villagerbot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import net.fabricmc.loader.api.FabricLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings, stored as villager_trade_bot.json in the game's config folder. Field initializers
 * are the defaults: Gson builds each section through its no-argument constructor, so a file that
 * lacks some fields keeps the defaults for those. Tick values assume 20 ticks a second.
 */
public final class BotConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("villager-trade-bot");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "villager_trade_bot.json";
    /**
     * normalize keeps only the first 16 non-null tasks in automation.tasks; any beyond that are
     * gone from the file after the next save.
     */
    static final int MAX_TASKS = 16;
    /**
     * The same cap for orders.workflowSteps: only the first 12 non-null steps survive normalize.
     */
    static final int MAX_WORKFLOW_STEPS = 12;

    public Trading trading = new Trading();
    public Navigation navigation = new Navigation();
    public Chat chat = new Chat();
    public Safety safety = new Safety();
    public Resources resources = new Resources();
    public Orders orders = new Orders();
    public Ai ai = new Ai();
    public Automation automation = new Automation();

    public static final class Trading {
        public List<String> fletcherInputIds = defaultFletcherInputs();
        /**
         * Clamped by normalize to 1..5, the range of villager levels.
         */
        public int masterLevel = 5;
        public int maxTradeAttemptsPerVisit = 12;
        public int retryDelayTicks = 20;
        public int screenOpenTimeoutTicks = 100;
        public int clickDelayTicks = 6;
        /**
         * Every Minimum/Maximum pair in these sections is kept ordered by normalize: the minimum
         * is raised to its floor first, then the maximum is raised to at least the minimum, so 8
         * and 5 become 8 and 8.
         */
        public int xpBuyDelayMinimumTicks = 8;
        public int xpBuyDelayMaximumTicks = 18;

        private static List<String> defaultFletcherInputs() {
            return new ArrayList<>(List.of(
                    "minecraft:stick", "minecraft:flint", "minecraft:feather", "minecraft:string"));
        }
    }

    public static final class Navigation {
        public int villagerSearchRadius = 64;
        public double interactionRange = 3.25;
        public int goalRadius = 2;
        public int scanIntervalTicks = 20;
        public int repathIntervalTicks = 40;
        public int pathTimeoutTicks = 1200;
        public boolean allowBreak = false;
        public boolean allowPlace = false;
        public boolean allowParkour = false;
        public boolean allowSprint = false;
        public boolean preferClearRoutes = true;
        public boolean allowEmergencyHoleEscape = true;
        public boolean tradeWhileInWater = true;
        public boolean allowLavaCrossing = false;
        public int holeEscapeSearchHeight = 6;
        public int holeEscapeTimeoutTicks = 200;
        public int holeEscapeCooldownTicks = 200;
    }

    public static final class Chat {
        public boolean nearbyVisiblePlayersOnly = false;
        public int replyDelayTicks = 80;
        public int minimumReplyIntervalTicks = 40;
        public int maxReplyCharacters = 100;
        public int commandActionTicks = 20;
        public float turnDegreesPerTick = 15.0F;
        public int signScanRadius = 6;
        public int signScanIntervalTicks = 20;
        public int signReadDelayMinimumTicks = 20;
        public int signReadDelayMaximumTicks = 50;
        public int signTypingDelayMinimumTicks = 2;
        public int signTypingDelayMaximumTicks = 6;
        public int signPlayerScanTicks = 30;
        public float signPlayerScanDegreesPerTick = 12.0F;
    }

    public static final class Safety {
        public double nearbyPlayerRadius = 12.0;
        public double viewConeDegrees = 120.0;
        public boolean requireLineOfSight = true;
        public float maxLookDegreesPerTick = 10.0F;
        public int headTrackingDelayMinimumTicks = 12;
        public int headTrackingDelayMaximumTicks = 24;
        public int detectionCrouchMinimum = 1;
        public int detectionCrouchMaximum = 3;
        public int crouchDownTicks = 4;
        public int crouchGapTicks = 4;
        public int socialLookIntervalMinimumTicks = 100;
        public int socialLookIntervalMaximumTicks = 300;
        public int socialLookDurationTicks = 30;
        public int resumeDelayTicks = 40;
        public int departureScanTicks = 40;
        public float departureScanDegreesPerTick = 6.0F;
        public int hitScanTicks = 18;
        public float hitScanDegreesPerTick = 20.0F;
    }

    public static final class Resources {
        /**
         * Each of these action strings must belong to a fixed set checked in normalize; an unknown
         * value, including a lower-case spelling, falls back to the default written here.
         */
        public String emeraldAction = "FLETCHER";
        public String fletcherMaterialAction = "WAIT";
        public String customInputAction = "WAIT";
        public String serverWorkflowEmeraldFallback = "FLETCHER";
        public int emeraldTarget = 64;
        public int stockRecheckMinutes = 5;
        public String emeraldVillagerProfession = "fletcher";
        public String emeraldTradeItemId = "minecraft:stick";
        /**
         * Zero is allowed here, unlike most counts, which normalize raises to at least 1.
         */
        public int emeraldItemsPerVillager = 0;
        public int emeraldMinimumLevel = 1;
        public int emeraldMaximumLevel = 5;
        /** Index into automation.tasks of the task used to restock, or -1 for none. */
        public int restockTaskIndex = -1;
    }

    public static final class Orders {
        /** Sent with sendCommand, so it carries no leading slash. */
        public String command = "orders";
        public List<String> orderMenuTitleKeywords = new ArrayList<>(List.of("Orders"));
        public List<String> yourOrdersEntryKeywords = new ArrayList<>(List.of("Your Orders"));
        /** Item id, e.g. "minecraft:emerald", to extra words a server menu uses for that item. */
        public Map<String, List<String>> itemKeywords = new HashMap<>();
        public List<ServerMenuStep> workflowSteps = new ArrayList<>();
        public int targetStacksPerItem = 1;
        public int clickDelayTicks = 10;
        public int screenOpenTimeoutTicks = 100;
        public int deliveryTimeoutTicks = 200;
    }

    public static final class ServerMenuStep {
        /**
         * normalize only replaces a null or blank type; the string is not checked against any set
         * of step types in this class.
         */
        public String type = "SEND_CHAT";
        public String value = "";
        /** The words the player wrote for this step, shown again when it is edited. */
        public String instruction = "";

        /**
         * All three fields are immutable Strings, so the copy can be edited without touching the
         * original step.
         */
        public ServerMenuStep copy() {
            ServerMenuStep copy = new ServerMenuStep();
            copy.type = type;
            copy.value = value;
            copy.instruction = instruction;
            return copy;
        }
    }

    public static final class Ai {
        public boolean enabled = false;
        public boolean replyToChat = true;
        public boolean replyToSigns = true;
        public boolean allowMovementActions = true;
        public boolean allowVillagerTasks = false;
        public boolean allowSignActions = false;
        /**
         * A loopback http address, the only plain-http form AiAssistant.Settings accepts.
         */
        public String endpoint = "http://localhost:8080/v1/chat/completions";
        public String model = "local-model";
        public int requestTimeoutSeconds = 15;
        public int maxOutputTokens = 200;
        public int maxInputCharacters = 300;
        public int minimumRequestIntervalTicks = 100;
    }

    public static final class Automation {
        public String mode = "XP_BOTTLE_LOOP";
        public List<VillagerTask> tasks = new ArrayList<>();
        /**
         * normalize keeps this inside the task list, and at 0 when the list is empty.
         */
        public int activeTaskIndex = 0;
        public boolean repeatCustomWorkflow = false;

        public boolean customWorkflowEnabled() {
            return "CUSTOM_WORKFLOW".equals(mode);
        }
    }

    /**
     * A missing, unreadable or unparsable file gives the defaults, and those are written so the
     * player finds a file to edit. A file that was read is left as it is until the next save.
     */
    public static BotConfig load() {
        // Gson returns null for an empty file, so an empty file, like a missing or unparsable one,
        // leaves config null and is replaced by defaults below.
        BotConfig config = null;
        Path file = null;
        try {
            file = configFile();
            if (Files.exists(file)) {
                config = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), BotConfig.class);
            }
        } catch (IOException | RuntimeException exception) {
            // Gson's JsonParseException and a config folder that cannot be made are both runtime.
            LOGGER.warn("Could not read {}, using defaults", file, exception);
        }
        if (config == null) {
            config = new BotConfig().normalize();
            // The result of save is ignored: the defaults are returned even when they could not be
            // written.
            config.save();
            return config;
        }
        return config.normalize();
    }

    /**
     * Writes the entire object pretty-printed, replacing the file's contents, so keys Gson did not
     * map are not written back. Returns false and logs when the folder or file cannot be written.
     */
    public boolean save() {
        try {
            Path file = configFile();
            // Creates the config folder when it is missing, so a first save on a fresh game
            // directory succeeds.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this), StandardCharsets.UTF_8);
            return true;
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not write the villager bot config", exception);
            return false;
        }
    }

    private static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }

    /**
     * Brings every field into the range the controller and screens rely on, because the file can
     * be edited by hand and the screens store typed numbers before calling this.
     */
    public BotConfig normalize() {
        // A fresh instance used only as the source of fallbacks; a null section is replaced by
        // that whole default object, not field by field.
        BotConfig defaults = new BotConfig();
        trading = trading == null ? defaults.trading : trading;
        navigation = navigation == null ? defaults.navigation : navigation;
        chat = chat == null ? defaults.chat : chat;
        safety = safety == null ? defaults.safety : safety;
        resources = resources == null ? defaults.resources : resources;
        orders = orders == null ? defaults.orders : orders;
        ai = ai == null ? defaults.ai : ai;
        automation = automation == null ? defaults.automation : automation;

        // The list is copied, so the list Gson or a screen built is no longer shared with this
        // config.
        trading.fletcherInputIds = strings(trading.fletcherInputIds, defaults.trading.fletcherInputIds);
        trading.masterLevel = clamp(trading.masterLevel, 1, 5);
        // Counts, delays and intervals are raised to at least 1; larger values are kept as the
        // file holds them, with no upper bound.
        trading.maxTradeAttemptsPerVisit = Math.max(1, trading.maxTradeAttemptsPerVisit);
        trading.retryDelayTicks = Math.max(1, trading.retryDelayTicks);
        trading.screenOpenTimeoutTicks = Math.max(1, trading.screenOpenTimeoutTicks);
        trading.clickDelayTicks = Math.max(1, trading.clickDelayTicks);
        trading.xpBuyDelayMinimumTicks = Math.max(1, trading.xpBuyDelayMinimumTicks);
        trading.xpBuyDelayMaximumTicks = Math.max(trading.xpBuyDelayMinimumTicks, trading.xpBuyDelayMaximumTicks);

        navigation.villagerSearchRadius = Math.max(1, navigation.villagerSearchRadius);
        // The game lets a player reach entities only a few blocks away.
        navigation.interactionRange = clamp(navigation.interactionRange, 1.0, 6.0);
        navigation.goalRadius = Math.max(1, navigation.goalRadius);
        navigation.scanIntervalTicks = Math.max(1, navigation.scanIntervalTicks);
        navigation.repathIntervalTicks = Math.max(1, navigation.repathIntervalTicks);
        navigation.pathTimeoutTicks = Math.max(1, navigation.pathTimeoutTicks);
        navigation.holeEscapeSearchHeight = Math.max(1, navigation.holeEscapeSearchHeight);
        navigation.holeEscapeTimeoutTicks = Math.max(1, navigation.holeEscapeTimeoutTicks);
        navigation.holeEscapeCooldownTicks = Math.max(1, navigation.holeEscapeCooldownTicks);

        chat.replyDelayTicks = Math.max(1, chat.replyDelayTicks);
        chat.minimumReplyIntervalTicks = Math.max(1, chat.minimumReplyIntervalTicks);
        // 256 characters is the longest chat message a server accepts.
        chat.maxReplyCharacters = clamp(chat.maxReplyCharacters, 1, 256);
        chat.commandActionTicks = Math.max(1, chat.commandActionTicks);
        // Turns are divided by this speed, so it must stay above zero.
        chat.turnDegreesPerTick = (float) clamp(chat.turnDegreesPerTick, 1.0, 180.0);
        chat.signScanRadius = Math.max(1, chat.signScanRadius);
        chat.signScanIntervalTicks = Math.max(1, chat.signScanIntervalTicks);
        chat.signReadDelayMinimumTicks = Math.max(1, chat.signReadDelayMinimumTicks);
        chat.signReadDelayMaximumTicks = Math.max(chat.signReadDelayMinimumTicks, chat.signReadDelayMaximumTicks);
        chat.signTypingDelayMinimumTicks = Math.max(1, chat.signTypingDelayMinimumTicks);
        chat.signTypingDelayMaximumTicks = Math.max(chat.signTypingDelayMinimumTicks, chat.signTypingDelayMaximumTicks);
        chat.signPlayerScanTicks = Math.max(1, chat.signPlayerScanTicks);
        chat.signPlayerScanDegreesPerTick = (float) clamp(chat.signPlayerScanDegreesPerTick, 1.0, 180.0);

        // Doubles and floats go through the double clamp, so 720 for the view cone becomes 360.0
        // and NaN becomes the lower bound.
        safety.nearbyPlayerRadius = clamp(safety.nearbyPlayerRadius, 1.0, 128.0);
        safety.viewConeDegrees = clamp(safety.viewConeDegrees, 1.0, 360.0);
        safety.maxLookDegreesPerTick = (float) clamp(safety.maxLookDegreesPerTick, 1.0, 180.0);
        safety.headTrackingDelayMinimumTicks = Math.max(1, safety.headTrackingDelayMinimumTicks);
        safety.headTrackingDelayMaximumTicks = Math.max(safety.headTrackingDelayMinimumTicks,
                safety.headTrackingDelayMaximumTicks);
        // Zero crouches is a valid minimum, so this floor is 0 rather than 1.
        safety.detectionCrouchMinimum = Math.max(0, safety.detectionCrouchMinimum);
        safety.detectionCrouchMaximum = Math.max(safety.detectionCrouchMinimum, safety.detectionCrouchMaximum);
        safety.crouchDownTicks = Math.max(1, safety.crouchDownTicks);
        safety.crouchGapTicks = Math.max(1, safety.crouchGapTicks);
        safety.socialLookIntervalMinimumTicks = Math.max(1, safety.socialLookIntervalMinimumTicks);
        safety.socialLookIntervalMaximumTicks = Math.max(safety.socialLookIntervalMinimumTicks,
                safety.socialLookIntervalMaximumTicks);
        safety.socialLookDurationTicks = Math.max(1, safety.socialLookDurationTicks);
        safety.resumeDelayTicks = Math.max(1, safety.resumeDelayTicks);
        safety.departureScanTicks = Math.max(1, safety.departureScanTicks);
        safety.departureScanDegreesPerTick = (float) clamp(safety.departureScanDegreesPerTick, 1.0, 180.0);
        safety.hitScanTicks = Math.max(1, safety.hitScanTicks);
        safety.hitScanDegreesPerTick = (float) clamp(safety.hitScanDegreesPerTick, 1.0, 180.0);

        // oneOf compares exactly, so "fletcher" in the file is not accepted and becomes
        // "FLETCHER".
        resources.emeraldAction = oneOf(resources.emeraldAction,
                Set.of("SELL_TASK", "SERVER_SHOP", "FLETCHER", "WAIT", "PAUSE"), defaults.resources.emeraldAction);
        resources.fletcherMaterialAction = oneOf(resources.fletcherMaterialAction,
                Set.of("WAIT", "ORDER", "PAUSE"), defaults.resources.fletcherMaterialAction);
        resources.customInputAction = oneOf(resources.customInputAction,
                Set.of("WAIT", "PAUSE"), defaults.resources.customInputAction);
        resources.serverWorkflowEmeraldFallback = oneOf(resources.serverWorkflowEmeraldFallback,
                Set.of("FLETCHER", "SELL_TASK", "WAIT", "PAUSE"), defaults.resources.serverWorkflowEmeraldFallback);
        resources.emeraldTarget = Math.max(1, resources.emeraldTarget);
        resources.stockRecheckMinutes = Math.max(1, resources.stockRecheckMinutes);
        // Only null or blank text is replaced; the value is kept untrimmed and is not checked to
        // be a real profession or item id.
        resources.emeraldVillagerProfession = text(resources.emeraldVillagerProfession,
                defaults.resources.emeraldVillagerProfession);
        resources.emeraldTradeItemId = text(resources.emeraldTradeItemId, defaults.resources.emeraldTradeItemId);
        resources.emeraldItemsPerVillager = Math.max(0, resources.emeraldItemsPerVillager);
        resources.emeraldMinimumLevel = clamp(resources.emeraldMinimumLevel, 1, 5);
        // The upper level is raised to the lower one: minimum 4 with maximum 2 gives 4 and 4.
        resources.emeraldMaximumLevel = clamp(resources.emeraldMaximumLevel, resources.emeraldMinimumLevel, 5);

        // A leading slash would be sent twice, since sendCommand adds its own.
        String command = text(orders.command, defaults.orders.command).trim();
        // Strips any number of leading slashes: " //orders" is trimmed to "//orders" and ends as
        // "orders"; a command of only slashes becomes "" and falls back to the default on the next
        // line.
        while (command.startsWith("/")) {
            command = command.substring(1);
        }
        orders.command = text(command, defaults.orders.command);
        orders.orderMenuTitleKeywords = strings(orders.orderMenuTitleKeywords, defaults.orders.orderMenuTitleKeywords);
        orders.yourOrdersEntryKeywords = strings(orders.yourOrdersEntryKeywords,
                defaults.orders.yourOrdersEntryKeywords);
        // A fresh HashMap that the screens can add to; null keys are removed and null keyword
        // lists become empty lists.
        orders.itemKeywords = orders.itemKeywords == null ? new HashMap<>() : new HashMap<>(orders.itemKeywords);
        orders.itemKeywords.keySet().removeIf(Objects::isNull);
        orders.itemKeywords.replaceAll((item, words) -> strings(words, List.of()));
        List<ServerMenuStep> steps = new ArrayList<>();
        // The step objects themselves are kept, not copied; only their null or blank strings are
        // filled in.
        for (ServerMenuStep step : orders.workflowSteps == null ? List.<ServerMenuStep>of() : orders.workflowSteps) {
            if (step != null && steps.size() < MAX_WORKFLOW_STEPS) {
                step.type = text(step.type, "SEND_CHAT");
                step.value = text(step.value, "");
                step.instruction = text(step.instruction, "");
                steps.add(step);
            }
        }
        orders.workflowSteps = steps;
        orders.targetStacksPerItem = Math.max(1, orders.targetStacksPerItem);
        orders.clickDelayTicks = Math.max(1, orders.clickDelayTicks);
        orders.screenOpenTimeoutTicks = Math.max(1, orders.screenOpenTimeoutTicks);
        orders.deliveryTimeoutTicks = Math.max(1, orders.deliveryTimeoutTicks);

        // Only blankness is fixed here; a wrong scheme or a non-loopback http host is left for
        // AiAssistant.Settings to reject.
        ai.endpoint = text(ai.endpoint, defaults.ai.endpoint);
        ai.model = text(ai.model, defaults.ai.model);
        // The same ranges AiAssistant.Settings accepts; a value outside them would disable the AI.
        ai.requestTimeoutSeconds = clamp(ai.requestTimeoutSeconds, 1, 120);
        ai.maxOutputTokens = clamp(ai.maxOutputTokens, 1, 4096);
        // Capped at 2000 characters, with at least 1 kept.
        ai.maxInputCharacters = clamp(ai.maxInputCharacters, 1, 2000);
        // Zero is allowed here, unlike the other intervals, which stay at 1 or more.
        ai.minimumRequestIntervalTicks = Math.max(0, ai.minimumRequestIntervalTicks);

        automation.mode = oneOf(automation.mode, Set.of("XP_BOTTLE_LOOP", "CUSTOM_WORKFLOW"), defaults.automation.mode);
        List<VillagerTask> tasks = new ArrayList<>();
        // Null tasks are dropped and at most 16 kept, each replaced by what
        // VillagerTaskValidator.normalize returns for it.
        for (VillagerTask task : automation.tasks == null ? List.<VillagerTask>of() : automation.tasks) {
            if (task != null && tasks.size() < MAX_TASKS) {
                tasks.add(VillagerTaskValidator.normalize(task));
            }
        }
        automation.tasks = tasks;
        // With three tasks an index of 7 becomes 2; with none, Math.max keeps the upper bound at
        // 0, so the index becomes 0.
        automation.activeTaskIndex = clamp(automation.activeTaskIndex, 0, Math.max(0, tasks.size() - 1));
        // An index that no longer points at a task, which is every index when the list is empty,
        // falls back to -1.
        if (resources.restockTaskIndex < 0 || resources.restockTaskIndex >= tasks.size()) {
            resources.restockTaskIndex = -1;
        }
        return this;
    }

    private static int clamp(int value, int minimum, int maximum) {
        // Returns the minimum when minimum exceeds maximum; the callers here pass ordered bounds.
        return Math.max(minimum, Math.min(maximum, value));
    }

    /** Written so that NaN, which a hand-edited file can hold, falls to the minimum. */
    private static double clamp(double value, double minimum, double maximum) {
        // 10.0 in 1..6 gives 6.0, -3.0 gives 1.0, and positive infinity gives the maximum.
        return value >= minimum ? Math.min(value, maximum) : minimum;
    }

    private static String text(String value, String fallback) {
        // A whitespace-only string counts as blank, so "  " gives the fallback.
        return value == null || value.isBlank() ? fallback : value;
    }

    private static String oneOf(String value, Set<String> allowed, String fallback) {
        return value != null && allowed.contains(value) ? value : fallback;
    }

    /** A fresh mutable copy without null entries, because the screens add to these lists. */
    private static List<String> strings(List<String> values, List<String> fallback) {
        // A null list takes a copy of the fallback, so the default list is never shared with the
        // config.
        List<String> copy = new ArrayList<>(values == null ? fallback : values);
        copy.removeIf(Objects::isNull);
        return copy;
    }
}
