/*
 * Builds the in-game settings screens for the villager bot. Opening them through toggle pauses the
 * bot, and closing the last one resumes it only if that pause took effect. Each sub-screen copies
 * config values into its own strings and booleans when it is built. Its save step parses those
 * values back into the shared BotConfig, then normalizes, writes and applies the config through
 * saveConfig. The workflow-step and villager-task list screens change the config lists in memory
 * directly, and their editor screens hand a finished draft back through acceptEditor. Pressing the
 * bound key saves the visible screen, if it supports saving, before closing everything.
 */
package com.obnevio.villagerbot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

/**
 * Holds the shared config, secrets and controller that every nested screen reaches through its
 * owner field, plus the per-session state needed to resume the bot when the UI closes.
 */
public final class BotSettingsUi {
    private static final int BUTTON_HEIGHT = 20;
    private static final int FIELD_HEIGHT = 20;
    /**
     * Colors are packed ARGB ints. GOOD is used for status messages that begin with "Saved",
     * "Running" or "Session", and WARNING is used for every other message.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int MUTED = 0xFFA0A0A0;
    private static final int GOOD = 0xFF55FF55;
    private static final int WARNING = 0xFFFFAA00;

    private final BotConfig config;
    private final BotSecrets secrets;
    private final BotController controller;
    private final AiAssistant aiAssistant;
    /**
     * Null until setKeyMapping is called. keyPressed checks for null, so the close-on-key shortcut
     * does nothing until a mapping is supplied.
     */
    private KeyMapping keyMapping;
    /**
     * Records whether pauseForUi reported a pause when the dashboard opened. closeUi clears it
     * before resuming, so a second close cannot resume the bot twice.
     */
    private boolean resumeBotAfterClose;

    public BotSettingsUi(
            BotConfig config,
            BotSecrets secrets,
            BotController controller,
            AiAssistant aiAssistant
    ) {
        // Fails fast at construction, with the parameter name as the exception message, so no
        // screen ever has to null-check these owners.
        this.config = Objects.requireNonNull(config, "config");
        this.secrets = Objects.requireNonNull(secrets, "secrets");
        this.controller = Objects.requireNonNull(controller, "controller");
        this.aiAssistant = Objects.requireNonNull(aiAssistant, "aiAssistant");
    }

    public void setKeyMapping(KeyMapping keyMapping) {
        this.keyMapping = Objects.requireNonNull(keyMapping, "keyMapping");
    }

    /**
     * There are three cases. If one of this instance's screens is showing, that screen saves and
     * then the whole UI closes. If no screen is open, the bot is paused and the dashboard opens.
     * If any other screen is open, such as an inventory, the toggle does nothing.
     */
    public void toggle(Minecraft client) {
        Objects.requireNonNull(client, "client");
        Screen current = client.gui.screen();
        // The owner check means a BotScreen belonging to a different BotSettingsUi is treated like
        // a foreign screen. Any nested sub-screen or editor passes, because all of them extend
        // BotScreen.
        if (current instanceof BotScreen screen && screen.owner == this) {
            screen.saveBeforeToggleClose();
            closeUi(client);
        } else if (current == null) {
            // The pause result is stored before the dashboard is shown, so closeUi later knows
            // whether resuming is appropriate.
            resumeBotAfterClose = controller.pauseForUi(client);
            client.gui.setScreen(new DashboardScreen(this));
        }
    }

    /**
     * Clears the screen first and then resumes the controller at most once per pause. It is used
     * for both the toggle key and the top-level close.
     */
    private void closeUi(Minecraft client) {
        client.gui.setScreen(null);
        if (resumeBotAfterClose) {
            resumeBotAfterClose = false;
            controller.resumeAfterUi(client);
        }
    }

    /**
     * Uses the global client instance, so sub-screen navigation does not need a Minecraft
     * reference passed through every lambda.
     */
    private void show(Screen screen) {
        Minecraft.getInstance().gui.setScreen(screen);
    }

    /**
     * Normalizes before writing, so the saved file holds normalized values. applyConfig runs even
     * when the write fails, so in-memory changes still take effect. Only the write result is
     * returned, and callers turn it into "Saved and applied" or "Could not write config". Screens
     * keep showing their own typed strings afterwards and do not re-read the config.
     */
    private boolean saveConfig(Minecraft minecraft) {
        config.normalize();
        boolean saved = config.save();
        controller.applyConfig(minecraft);
        return saved;
    }

    /**
     * Four footer buttons share three 6-pixel gaps, so 18 pixels are removed before the rest is
     * split four ways. The width is capped at 126 and floored at 1. Examples: a content width of
     * 520 gives 502 / 4 = 125, 760 gives 185 and is capped to 126, and 10 gives -2 and is raised
     * to 1.
     */
    static int aiFooterButtonWidth(int contentWidth) {
        return Math.max(1, Math.min(126, (contentWidth - 18) / 4));
    }

    /**
     * Gives the lowest y used by each AI page's content. On page 0 the last checkbox row starts at
     * y 178; on page 1 the last label sits at y 157. init compares this value with the footer
     * position to decide whether the status message fits.
     */
    static int aiContentBottom(int page) {
        return page == 0 ? 198 : 168;
    }

    /**
     * A text line drawn by BotScreen after the panel and title but before the widgets. The list of
     * labels is rebuilt on every init.
     */
    private record Label(Component text, int x, int y, int color) {
    }

    /**
     * Base for every screen here. A null parent marks the top-level screen, which closes the whole
     * UI; any other screen returns to its parent. The screen never pauses the game and draws its
     * own panel and labels.
     */
    private abstract static class BotScreen extends Screen {
        protected final BotSettingsUi owner;
        private final Screen parent;
        /**
         * Filled during init. Because rebuildWidgets re-runs init, each init must start with
         * beginLayout, or labels would pile up on every rebuild.
         */
        private final List<Label> labels = new ArrayList<>();

        private BotScreen(BotSettingsUi owner, Screen parent, String title) {
            super(Component.literal(title));
            this.owner = owner;
            this.parent = parent;
        }

        protected final void beginLayout() {
            labels.clear();
        }

        /**
         * Secondary text defaults to the MUTED color.
         */
        protected final void label(String text, int x, int y) {
            label(text, x, y, MUTED);
        }

        protected final void label(String text, int x, int y, int color) {
            labels.add(new Label(Component.literal(text), x, y, color));
        }

        /**
         * Wraps the action so the Button argument passed on press is ignored, fixes the height at
         * BUTTON_HEIGHT, and registers the button so it is drawn and receives input.
         */
        protected final Button button(String text, int x, int y, int width, Runnable action) {
            return addRenderableWidget(Button.builder(Component.literal(text), ignored -> action.run())
                    .bounds(x, y, width, BUTTON_HEIGHT)
                    .build());
        }

        protected final EditBox editBox(
                String narration,
                String value,
                int x,
                int y,
                int width,
                int maxLength,
                Consumer<String> responder
        ) {
            // The narration string becomes the field's accessible message and is not shown as a
            // label.
            EditBox field = new EditBox(font, x, y, width, FIELD_HEIGHT, Component.literal(narration));
            field.setMaxLength(maxLength);
            // A null initial value is shown as an empty field, so the responder never receives
            // null.
            field.setValue(value == null ? "" : value);
            // The responder is attached after the initial value is set, so it only hears edits the
            // player makes.
            field.setResponder(responder);
            return addRenderableWidget(field);
        }

        protected final Checkbox checkBox(
                String text,
                boolean selected,
                int x,
                int y,
                Consumer<Boolean> responder
        ) {
            // The label is limited to 350 pixels wide. onValueChange passes only the new boolean
            // to the screen's responder, which usually writes it into a screen field.
            return addRenderableWidget(Checkbox.builder(Component.literal(text), font)
                    .pos(x, y)
                    .selected(selected)
                    .onValueChange((box, value) -> responder.accept(value))
                    .maxWidth(350)
                    .build());
        }

        /**
         * Does nothing by default. Screens that hold unsaved edits override it with their save.
         * The dashboard and both editor screens keep this default, so toggling closed from an
         * editor discards that editor's draft.
         */
        protected void saveBeforeToggleClose() {
        }

        /**
         * Closes the whole stack, whatever the parent chain, and goes through the owner so a
         * paused bot is resumed.
         */
        protected final void closeAll() {
            owner.closeUi(minecraft);
        }

        /**
         * Called by Back and Cancel buttons and by the game's close-on-Escape handling. It does
         * not save. A child screen reopens its parent instance, which keeps its own unsaved fields
         * and rebuilds its widgets.
         */
        @Override
        public void onClose() {
            if (parent == null) {
                owner.closeUi(minecraft);
            } else {
                minecraft.gui.setScreen(parent);
            }
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Skipped while a text field has focus, so typing the bound key's letter into a field
            // edits the text instead of closing the UI.
            if (!(getFocused() instanceof EditBox)
                    && owner.keyMapping != null
                    && owner.keyMapping.matches(event)) {
                // Saves before closing, the same way as toggle, so the bind behaves the same
                // whether the screen or the global key handler sees the press first.
                saveBeforeToggleClose();
                closeAll();
                return true;
            }
            return super.keyPressed(event);
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Replaces the default background with the transparent variant, leaving the world
            // visible behind the panel.
            extractTransparentBackground(graphics);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Draws the panel, inset 8 pixels from every edge, then the title at y 17, then the
            // labels. super draws the widgets last, so they sit on top of the text.
            graphics.fill(8, 8, width - 8, height - 8, 0xB0181C24);
            graphics.centeredText(font, title, width / 2, 17, WHITE);
            for (Label label : labels) {
                graphics.text(font, label.text, label.x, label.y, label.color, true);
            }
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean isPauseScreen() {
            // Returning false keeps a singleplayer world running while these screens are open.
            return false;
        }
    }

    /**
     * The top-level screen. Its parent is null, so closing it resumes the bot through closeUi.
     */
    private static final class DashboardScreen extends BotScreen {
        /**
         * Saved during init because extractRenderState needs the layout but receives only graphics
         * and mouse data.
         */
        private int requestLeft;
        private int requestWidth;

        private DashboardScreen(BotSettingsUi owner) {
            super(owner, null, "Villager Bot Control Center");
        }

        @Override
        protected void init() {
            beginLayout();
            int center = width / 2;
            // The content is at most 520 pixels wide, with a 20-pixel margin on each side. For
            // example, a screen width of 400 gives a content width of 360 and left = 20.
            int contentWidth = Math.min(520, width - 40);
            int left = center - contentWidth / 2;
            requestLeft = left;
            requestWidth = contentWidth;
            label("Last player request", left, 48, WHITE);
            // Two columns with an 8-pixel gap. A content width of 520 gives columns of 256, with
            // the right column starting at left + 264.
            int columnWidth = (contentWidth - 8) / 2;
            int rightX = left + columnWidth + 8;
            button("Villager Tasks", left, 96, columnWidth,
                    () -> owner.show(new VillagerTasksScreen(owner, this)));
            button("AI Assistant", rightX, 96, columnWidth,
                    () -> owner.show(new AiSettingsScreen(owner, this)));
            button("Behavior & Safety", left, 124, columnWidth,
                    () -> owner.show(new BehaviorScreen(owner, this)));
            button("Emeralds & Items", rightX, 124, columnWidth,
                    () -> owner.show(new ResourceRulesScreen(owner, this)));
            // The dashboard has no fields of its own, so it writes and applies the config exactly
            // as it currently is in memory.
            button("Save Settings", left, 152, contentWidth,
                    () -> owner.saveConfig(minecraft));
            label("I opens and closes this screen and can be changed in Minecraft Controls", left, 184);
            // The Done button sits at y 215 but moves up on short windows; a height of 240 puts it
            // at 206.
            button("Done", center - 100, Math.min(height - 34, 215), 200, this::closeAll);
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
            // Read on every frame so the line tracks the controller's live status. It is cut to
            // the content width instead of wrapping.
            String request = font.plainSubstrByWidth(owner.controller.statusSummary(), requestWidth);
            graphics.text(font, request, requestLeft, 63, GOOD, true);
        }
    }

    /**
     * Edits the emerald and missing-item policies in config.resources. Choices are kept as the
     * config's enum-like strings and numbers as text until save.
     */
    private static final class ResourceRulesScreen extends BotScreen {
        private String emeraldAction;
        private String fletcherAction;
        private String customInputAction;
        private String serverWorkflowFallback;
        private String emeraldTarget;
        private String recheckMinutes;
        private String saveMessage = "";

        private ResourceRulesScreen(BotSettingsUi owner, Screen parent) {
            super(owner, parent, "Emeralds & Missing Items");
            BotConfig.Resources resources = owner.config.resources;
            emeraldAction = resources.emeraldAction;
            fletcherAction = resources.fletcherMaterialAction;
            customInputAction = resources.customInputAction;
            serverWorkflowFallback = resources.serverWorkflowEmeraldFallback;
            // Numbers are held as text so partial or empty input can be typed; save parses them
            // and falls back to the current config value.
            emeraldTarget = Integer.toString(resources.emeraldTarget);
            recheckMinutes = Integer.toString(resources.stockRecheckMinutes);
        }

        @Override
        protected void init() {
            beginLayout();
            int contentWidth = Math.min(740, width - 30);
            int left = (width - contentWidth) / 2;
            int gap = 20;
            int column = (contentWidth - gap) / 2;
            int right = left + column + gap;

            label("How should the bot get emeralds?", left, 49, WHITE);
            // Each cycle button starts on the config's current value and steps through a fixed
            // list, and each value is shown through the matching name method.
            addRenderableWidget(CycleButton.builder(
                            value -> Component.literal(emeraldActionName(value)), emeraldAction)
                    .withValues(List.of("SELL_TASK", "SERVER_SHOP", "FLETCHER", "WAIT", "PAUSE"))
                    .create(left, 63, column, FIELD_HEIGHT, Component.literal("Get emeralds"),
                            (button, value) -> emeraldAction = value));

            label("If a quick Fletcher trade needs more items", right, 49, WHITE);
            addRenderableWidget(CycleButton.builder(
                            value -> Component.literal(materialActionName(value)), fletcherAction)
                    .withValues(List.of("WAIT", "ORDER", "PAUSE"))
                    .create(right, 63, column, FIELD_HEIGHT, Component.literal("Missing items"),
                            (button, value) -> fletcherAction = value));

            label("If a configured trade needs missing items", left, 95, WHITE);
            addRenderableWidget(CycleButton.builder(
                            value -> Component.literal(materialActionName(value)), customInputAction)
                    .withValues(List.of("WAIT", "PAUSE"))
                    .create(left, 109, column, FIELD_HEIGHT, Component.literal("Missing items"),
                            (button, value) -> customInputAction = value));

            label("Villager trade used to earn emeralds", right, 95, WHITE);
            // Saves first so the child screen, which reads the config in its constructor, sees the
            // current choices. It navigates only when the save reported success.
            button("Choose villager and item", right, 109, column, () -> {
                save();
                if (saveMessage.startsWith("Saved")) {
                    owner.show(new EmeraldTradeScreen(owner, this));
                }
            });

            label("If the server workflow cannot get emeralds", left, 145, WHITE);
            addRenderableWidget(CycleButton.builder(
                            value -> Component.literal(emeraldFallbackName(value)), serverWorkflowFallback)
                    .withValues(List.of("FLETCHER", "SELL_TASK", "WAIT", "PAUSE"))
                    .create(left, 159, column, FIELD_HEIGHT, Component.literal("Fallback"),
                            (button, value) -> serverWorkflowFallback = value));

            label("Try unavailable trades again after (minutes)", right, 145, WHITE);
            // The field is right-aligned inside the column and accepts at most three characters.
            editBox("Stock recheck minutes", recheckMinutes, right + column - 100, 139, 100, 3,
                    value -> recheckMinutes = value);
            label("Stop collecting at this many emeralds", left, 195, WHITE);
            // The field is right-aligned inside the column and accepts at most six characters.
            editBox("Emerald target", emeraldTarget, left + column - 100, 189, 100, 6,
                    value -> emeraldTarget = value);
            button("Trading Sources", right, 189, column, () -> {
                save();
                if (saveMessage.startsWith("Saved")) {
                    owner.show(new TradingSourcesScreen(owner, this));
                }
            });

            button("Save", left, 225, column, this::save);
            if (!saveMessage.isEmpty()) {
                // The message sits 17 pixels above the Back button, at height - 47.
                label(saveMessage, left, height - 47, saveMessage.startsWith("Saved")
                        ? GOOD
                        : WARNING);
            }
            button("Back", width / 2 - 100, height - 30, 200, this::onClose);
        }

        /**
         * The default branch covers "PAUSE" and any value not listed.
         */
        private static String emeraldActionName(String value) {
            return switch (value) {
                case "SELL_TASK" -> "Chosen villager trade";
                case "SERVER_SHOP" -> "Configured server workflow";
                case "FLETCHER" -> "Quick Fletcher trades";
                case "WAIT" -> "Wait for emeralds";
                default -> "Pause bot";
            };
        }

        private static String materialActionName(String value) {
            return switch (value) {
                // "ORDER" is offered only for the Fletcher missing-items choice.
                case "ORDER" -> "Run server workflow";
                case "WAIT" -> "Wait for items";
                default -> "Pause bot";
            };
        }

        private static String emeraldFallbackName(String value) {
            return switch (value) {
                case "SELL_TASK" -> "Use chosen villager trade";
                case "FLETCHER" -> "Use Fletcher trades";
                case "WAIT" -> "Wait for emeralds";
                default -> "Pause bot";
            };
        }

        /**
         * Copies every choice back into the shared resources. Unparsable numbers keep the config's
         * current value: "abc" leaves the emerald target unchanged, while " 64 " becomes 64. The
         * text field still shows what was typed.
         */
        private void save() {
            BotConfig.Resources resources = owner.config.resources;
            resources.emeraldAction = emeraldAction;
            resources.fletcherMaterialAction = fletcherAction;
            resources.customInputAction = customInputAction;
            resources.serverWorkflowEmeraldFallback = serverWorkflowFallback;
            resources.emeraldTarget = parseInt(emeraldTarget, resources.emeraldTarget);
            resources.stockRecheckMinutes = parseInt(recheckMinutes, resources.stockRecheckMinutes);
            saveMessage = owner.saveConfig(minecraft)
                    ? "Saved and applied"
                    : "Could not write config";
            // Re-runs init so the new status message gets its label.
            rebuildWidgets();
        }

        @Override
        protected void saveBeforeToggleClose() {
            save();
        }
    }

    /**
     * Chooses the villager trade used to earn emeralds. It checks the input by building a
     * throwaway SELL VillagerTask and running the task validator on it, then copies the validated
     * fields into config.resources.
     */
    private static final class EmeraldTradeScreen extends BotScreen {
        private String profession;
        private String item;
        private String minimumLevel;
        private String maximumLevel;
        private String itemsPerVillager;
        private String saveMessage = "";

        private EmeraldTradeScreen(BotSettingsUi owner, Screen parent) {
            super(owner, parent, "Emerald Villager Trade");
            BotConfig.Resources resources = owner.config.resources;
            profession = resources.emeraldVillagerProfession;
            // The stored item id is shown as a friendly name; save resolves the typed text again
            // through findItem.
            item = VillagerTaskValidator.itemDisplayName(resources.emeraldTradeItemId);
            minimumLevel = Integer.toString(resources.emeraldMinimumLevel);
            maximumLevel = Integer.toString(resources.emeraldMaximumLevel);
            itemsPerVillager = Integer.toString(resources.emeraldItemsPerVillager);
        }

        @Override
        protected void init() {
            beginLayout();
            int contentWidth = Math.min(660, width - 30);
            int left = (width - contentWidth) / 2;
            int labelWidth = 235;
            int fieldX = left + labelWidth;
            int fieldWidth = contentWidth - labelWidth;
            int y = 53;

            label("Choose exactly how the bot earns emeralds", left, y, WHITE);
            y += 23;
            label("Villager profession", left, y + 6);
            // Professions come from the validator's supported list, not from the task editor's own
            // list.
            addRenderableWidget(CycleButton.builder(
                            value -> Component.literal(VillagerTaskValidator.professionDisplayName(value)),
                            profession)
                    .withValues(VillagerTaskValidator.supportedProfessions())
                    .create(fieldX, y, fieldWidth, FIELD_HEIGHT, Component.literal("Profession"),
                            (button, value) -> profession = value));

            y += 32;
            label("Item to sell for emeralds", left, y + 6);
            editBox("Item to sell", item, fieldX, y, fieldWidth, 96, value -> item = value);

            y += 32;
            label("Minimum villager level", left, y + 6);
            // Both level fields allow a single character, so only levels 0 to 9 can be typed.
            editBox("Minimum level", minimumLevel, fieldX, y, 90, 1, value -> minimumLevel = value);
            label("Maximum level", fieldX + 112, y + 6);
            editBox("Maximum level", maximumLevel, fieldX + fieldWidth - 90, y, 90, 1,
                    value -> maximumLevel = value);

            y += 32;
            label("Items sold per villager (0 = unlimited)", left, y + 6);
            editBox("Items per villager", itemsPerVillager, fieldX, y, fieldWidth, 6,
                    value -> itemsPerVillager = value);

            y += 31;
            label("You can type friendly names such as sticks or rotten flesh", left, y);
            if (!saveMessage.isEmpty()) {
                label(saveMessage, left, height - 47, saveMessage.startsWith("Saved") ? GOOD : WARNING);
            }
            button("Save", width / 2 - 135, height - 30, 130, this::save);
            button("Back", width / 2 + 5, height - 30, 130, this::onClose);
        }

        private void save() {
            // Unknown item names are rejected before anything else, and the config is left
            // untouched.
            if (VillagerTaskValidator.findItem(item).isEmpty()) {
                saveMessage = "Item name not recognized";
                rebuildWidgets();
                return;
            }

            VillagerTask trade = new VillagerTask();
            trade.name = "Emerald restock";
            trade.profession = profession;
            trade.direction = "SELL";
            trade.itemId = item;
            // The target is at least 1, so an emerald target of 0 becomes a quantity of 1.
            trade.quantity = Math.max(1, owner.config.resources.emeraldTarget);
            // Unlike the other screens, unparsable input falls back to fixed values rather than
            // the current config: 0 items per villager, level 1 and level 5.
            trade.itemsPerVillager = parseInt(itemsPerVillager, 0);
            trade.minimumLevel = parseInt(minimumLevel, 1);
            trade.maximumLevel = parseInt(maximumLevel, 5);
            List<String> errors = VillagerTaskValidator.validationErrors(trade);
            if (!errors.isEmpty()) {
                // Only the first validation error is shown.
                saveMessage = errors.get(0);
                rebuildWidgets();
                return;
            }

            // Runs before the copy, so resources receive the task's normalized fields rather than
            // the raw typed values.
            VillagerTaskValidator.normalize(trade);
            BotConfig.Resources resources = owner.config.resources;
            resources.emeraldVillagerProfession = trade.profession;
            resources.emeraldTradeItemId = trade.itemId;
            resources.emeraldItemsPerVillager = trade.itemsPerVillager;
            resources.emeraldMinimumLevel = trade.minimumLevel;
            resources.emeraldMaximumLevel = trade.maximumLevel;
            saveMessage = owner.saveConfig(minecraft)
                    ? "Saved and applied"
                    : "Could not write config";
            rebuildWidgets();
        }

        @Override
        protected void saveBeforeToggleClose() {
            save();
        }
    }

    /**
     * Edits the items used by Fletcher trades and the stack limit for server orders, and links to
     * the step-by-step workflow editor.
     */
    private static final class TradingSourcesScreen extends BotScreen {
        private String fletcherItems;
        private String orderStacks;
        private String saveMessage = "";

        private TradingSourcesScreen(BotSettingsUi owner, Screen parent) {
            super(owner, parent, "Trading Sources");
            List<String> friendlyNames = new ArrayList<>();
            // Registry ids are turned into lowercase friendly names joined by two spaces, and save
            // parses that text back into items.
            for (String itemId : owner.config.trading.fletcherInputIds) {
                friendlyNames.add(VillagerTaskValidator.itemDisplayName(itemId).toLowerCase(Locale.ROOT));
            }
            fletcherItems = String.join("  ", friendlyNames);
            // The stack limit is held as text so partial input can be typed.
            orderStacks = Integer.toString(owner.config.orders.targetStacksPerItem);
        }

        @Override
        protected void init() {
            beginLayout();
            int contentWidth = Math.min(740, width - 30);
            int left = (width - contentWidth) / 2;
            int gap = 20;
            int column = (contentWidth - gap) / 2;
            int right = left + column + gap;

            label("Items used by Quick Fletcher trades", left, 48, WHITE);
            editBox("Fletcher sale items", fletcherItems, left, 62, contentWidth, 512,
                    value -> fletcherItems = value);
            label("Use normal names with spaces, such as sticks flint or gapples", left, 85);

            label("Server menu automation", left, 113, WHITE);
            // Saves first and opens the workflow editor only if the save succeeded, matching the
            // navigation rule on the emerald screen.
            button("Edit Step-by-Step Workflow", left, 127, column, () -> {
                save();
                if (saveMessage.startsWith("Saved")) {
                    owner.show(new ServerWorkflowScreen(owner, this));
                }
            });
            label("Maximum stacks to collect", right, 113, WHITE);
            // The field accepts at most three characters.
            editBox("Maximum stacks to collect", orderStacks, right, 127, column, 3,
                    value -> orderStacks = value);
            label("Create any sequence: send chat, wait for a menu, click named buttons,", left, 166);
            label("select or collect the requested item, wait, and close the screen", left, 181);
            label("Use {item} and {count} inside chat text or button names", left, 201);

            if (!saveMessage.isEmpty()) {
                label(saveMessage, left, height - 47, saveMessage.startsWith("Saved") ? GOOD : WARNING);
            }
            button("Save Setup", width / 2 - 135, height - 30, 130, this::save);
            button("Back", width / 2 + 5, height - 30, 130, this::onClose);
        }

        private void save() {
            List<String> items = new ArrayList<>();
            // An empty result means at least one name was not recognized. The whole save is then
            // refused, so neither the item list nor the stack count changes.
            List<Item> parsedItems = ItemNameListParser.parse(fletcherItems).orElse(null);
            if (parsedItems == null) {
                saveMessage = "One or more item names were not recognized";
                rebuildWidgets();
                return;
            }
            // Registry keys are in namespace:path form. Duplicates are dropped while keeping
            // first-seen order, so two names for the same item yield one id.
            for (Item item : parsedItems) {
                String itemId = BuiltInRegistries.ITEM.getKey(item).toString();
                if (!items.contains(itemId)) {
                    items.add(itemId);
                }
            }
            // Replaces the previous list as a whole instead of merging into it.
            owner.config.trading.fletcherInputIds = items;
            owner.config.orders.targetStacksPerItem = parseInt(
                    orderStacks,
                    owner.config.orders.targetStacksPerItem
            );
            saveMessage = owner.saveConfig(minecraft)
                    ? "Saved and applied"
                    : "Could not write config";
            rebuildWidgets();
        }

        @Override
        protected void saveBeforeToggleClose() {
            save();
        }
    }

    /**
     * Lists and edits config.orders.workflowSteps in place. Add, edit, delete and move change the
     * live config list right away; Save only writes and applies it.
     */
    private static final class ServerWorkflowScreen extends BotScreen {
        private int selectedIndex;
        private WorkflowList stepList;
        private Button addButton;
        private Button editButton;
        private Button deleteButton;
        private Button upButton;
        private Button downButton;
        private String saveMessage = "";

        private ServerWorkflowScreen(BotSettingsUi owner, Screen parent) {
            super(owner, parent, "Bot Action Steps");
            // -1 means nothing is selected; otherwise the first step starts selected.
            selectedIndex = owner.config.orders.workflowSteps.isEmpty() ? -1 : 0;
        }

        @Override
        protected void init() {
            beginLayout();
            int contentWidth = Math.min(780, width - 30);
            int left = (width - contentWidth) / 2;
            label("Add steps in the order the bot should perform them", left, 34, WHITE);
            label("Select a step and press Edit or double-click it to choose what the bot does",
                    left, 49);

            int listTop = 67;
            int bottomControls = height - 70;
            // The list is at least 110 pixels tall. At a height of 300, 230 - 67 - 13 gives 150.
            int listHeight = Math.max(110, bottomControls - listTop - 13);
            // The constructor has no x argument, so the next call moves the list to left with the
            // same size.
            stepList = addRenderableWidget(new WorkflowList(minecraft, contentWidth, listHeight, listTop));
            stepList.updateSizeAndPosition(contentWidth, listHeight, left, listTop);
            // The action buttons do not exist yet at this point, so updateButtons inside
            // refreshList does nothing. The call at the end of init sets their states.
            refreshList();

            int buttonWidth = 90;
            int gap = 6;
            // Five 90-pixel buttons with four 6-pixel gaps take 474 pixels, and the row is
            // centered.
            int totalWidth = buttonWidth * 5 + gap * 4;
            int x = width / 2 - totalWidth / 2;
            addButton = button("Add Step", x, bottomControls, buttonWidth, this::addStep);
            editButton = button("Edit", x + buttonWidth + gap, bottomControls, buttonWidth, this::editStep);
            deleteButton = button("Delete", x + (buttonWidth + gap) * 2, bottomControls, buttonWidth, this::deleteStep);
            upButton = button("Up", x + (buttonWidth + gap) * 3, bottomControls, buttonWidth, () -> moveStep(-1));
            downButton = button("Down", x + (buttonWidth + gap) * 4, bottomControls, buttonWidth, () -> moveStep(1));

            int actionY = height - 30;
            button("Save", width / 2 - 135, actionY, 130, this::save);
            button("Back", width / 2 + 5, actionY, 130, this::onClose);
            if (!saveMessage.isEmpty()) {
                label(saveMessage, left, actionY - 15, saveMessage.startsWith("Saved") ? GOOD : WARNING);
            }
            updateButtons();
        }

        /**
         * Rebuilds every entry from the config list because each entry stores its index. Keeps the
         * selection when it is still in range, otherwise selects the first step, or -1 when the
         * list is empty.
         */
        private void refreshList() {
            if (stepList == null) {
                return;
            }
            List<WorkflowEntry> entries = new ArrayList<>();
            for (int index = 0; index < owner.config.orders.workflowSteps.size(); index++) {
                entries.add(new WorkflowEntry(stepList, this, index, owner.config.orders.workflowSteps.get(index)));
            }
            stepList.replaceEntries(entries);
            if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                stepList.setSelected(entries.get(selectedIndex));
            } else {
                selectedIndex = entries.isEmpty() ? -1 : 0;
                if (!entries.isEmpty()) {
                    stepList.setSelected(entries.getFirst());
                }
            }
            updateButtons();
        }

        /**
         * Called from an entry click. It keeps the list highlight and the screen's index in step,
         * then refreshes which buttons are usable.
         */
        private void select(int index) {
            selectedIndex = index;
            if (stepList != null && index >= 0 && index < stepList.children().size()) {
                stepList.setSelected(stepList.children().get(index));
            }
            updateButtons();
        }

        /**
         * All five buttons are created together in init, so one null check covers them. Delete
         * needs at least two steps, so the list can never be emptied here. Up and Down are
         * disabled at the ends.
         */
        private void updateButtons() {
            boolean selected = selectedIndex >= 0
                    && selectedIndex < owner.config.orders.workflowSteps.size();
            if (addButton != null) {
                addButton.active = owner.config.orders.workflowSteps.size() < BotConfig.MAX_WORKFLOW_STEPS;
                editButton.active = selected;
                deleteButton.active = selected && owner.config.orders.workflowSteps.size() > 1;
                upButton.active = selected && selectedIndex > 0;
                downButton.active = selected && selectedIndex + 1 < owner.config.orders.workflowSteps.size();
            }
        }

        /**
         * The check is repeated because the method can run without the button state having been
         * refreshed. An index of -1 tells acceptEditor to append.
         */
        private void addStep() {
            if (owner.config.orders.workflowSteps.size() >= BotConfig.MAX_WORKFLOW_STEPS) {
                saveMessage = "Maximum of 12 steps reached";
                rebuildWidgets();
                return;
            }
            owner.show(new WorkflowStepEditorScreen(owner, this, -1, new BotConfig.ServerMenuStep()));
        }

        /**
         * Hands the editor a copy, so Cancel leaves the config's step untouched.
         */
        private void editStep() {
            if (selectedIndex >= 0 && selectedIndex < owner.config.orders.workflowSteps.size()) {
                owner.show(new WorkflowStepEditorScreen(
                        owner,
                        this,
                        selectedIndex,
                        owner.config.orders.workflowSteps.get(selectedIndex).copy()
                ));
            }
        }

        /**
         * An index of -1 appends and selects the new last step. An in-range index replaces that
         * step. Any other index changes nothing. Reopening this screen runs init, which rebuilds
         * the list around selectedIndex.
         */
        private void acceptEditor(int index, BotConfig.ServerMenuStep step) {
            if (index < 0) {
                owner.config.orders.workflowSteps.add(step);
                selectedIndex = owner.config.orders.workflowSteps.size() - 1;
            } else if (index < owner.config.orders.workflowSteps.size()) {
                owner.config.orders.workflowSteps.set(index, step);
                selectedIndex = index;
            }
            owner.show(this);
        }

        private void deleteStep() {
            if (selectedIndex >= 0
                    && selectedIndex < owner.config.orders.workflowSteps.size()
                    && owner.config.orders.workflowSteps.size() > 1) {
                owner.config.orders.workflowSteps.remove(selectedIndex);
                // Keeps the selection at the same position, or on the new last step. Deleting
                // index 2 of 3 leaves 2 steps with index 1 selected.
                selectedIndex = Math.min(selectedIndex, owner.config.orders.workflowSteps.size() - 1);
                refreshList();
            }
        }

        /**
         * Swaps the selected step with its neighbor and moves the selection with it. An offset
         * that leaves the list bounds is ignored.
         */
        private void moveStep(int offset) {
            int destination = selectedIndex + offset;
            if (selectedIndex >= 0
                    && destination >= 0
                    && destination < owner.config.orders.workflowSteps.size()) {
                Collections.swap(owner.config.orders.workflowSteps, selectedIndex, destination);
                selectedIndex = destination;
                refreshList();
            }
        }

        private void save() {
            // The steps already live in the config, so saving only writes and applies it.
            saveMessage = owner.saveConfig(minecraft)
                    ? "Saved and applied"
                    : "Could not write config";
            rebuildWidgets();
        }

        @Override
        protected void saveBeforeToggleClose() {
            save();
        }

        /**
         * Known step types get fixed wording; any other type is reformatted, so "FOO_BAR" becomes
         * "Foo bar".
         */
        private static String stepName(String type) {
            return switch (type) {
                case "SEND_CHAT" -> "Send chat or command";
                case "WAIT_SECONDS" -> "Wait";
                case "WAIT_FOR_SCREEN" -> "Wait for menu screen";
                case "CLICK_BUTTON" -> "Click named button";
                case "CLICK_ICON" -> "Click item icon";
                case "CLICK_REQUESTED_ITEM" -> "Click requested item";
                case "CLICK_CENTER_BUTTON" -> "Click center chest button";
                case "COLLECT_REQUESTED_ITEM" -> "Collect requested item";
                case "CLOSE_SCREEN" -> "Close menu";
                default -> BotSettingsUi.displayWord(type);
            };
        }

        /**
         * A blank or null value shows the step name alone. Otherwise the value is appended, so
         * WAIT_SECONDS with "1.5" reads "Wait: 1.5 seconds".
         */
        private static String stepSummary(BotConfig.ServerMenuStep step) {
            String value = step.value == null ? "" : step.value.trim();
            if ("WAIT_SECONDS".equals(step.type)) {
                value += " seconds";
            }
            return value.isEmpty() ? stepName(step.type) : stepName(step.type) + ": " + value;
        }
    }

    /**
     * Rows are 31 pixels tall. The row width is the list width minus 28, but never below 220, so a
     * width of 780 gives 752.
     */
    private static final class WorkflowList
            extends ObjectSelectionList<WorkflowEntry> {

        private final int rowWidth;

        private WorkflowList(
                Minecraft minecraft,
                int width,
                int height,
                int top
        ) {
            super(minecraft, width, height, top, 31);
            rowWidth = Math.max(220, width - 28);
        }

        @Override
        public int getRowWidth() {
            return rowWidth;
        }
    }

    /**
     * Stores the index it had when the list was built. Any reorder or delete must rebuild the
     * entries, which refreshList does.
     */
    private static final class WorkflowEntry
            extends ObjectSelectionList.Entry<WorkflowEntry> {

        private final WorkflowList list;
        private final ServerWorkflowScreen screen;
        private final int index;
        private final BotConfig.ServerMenuStep step;

        private WorkflowEntry(
                WorkflowList list,
                ServerWorkflowScreen screen,
                int index,
                BotConfig.ServerMenuStep step
        ) {
            this.list = list;
            this.screen = screen;
            this.index = index;
            this.step = step;
        }

        @Override
        public Component getNarration() {
            return Component.literal(ServerWorkflowScreen.stepSummary(step));
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Updates the list highlight and the screen's selection together. A double click also
            // opens the editor for that step. Returning true consumes the click.
            list.setSelected(this);
            screen.select(index);
            if (doubleClick) {
                screen.editStep();
            }
            return true;
        }

        @Override
        public void extractContent(
                GuiGraphicsExtractor graphics,
                int mouseX,
                int mouseY,
                boolean hovered,
                float partialTick
        ) {
            int x = getContentX() + 4;
            int y = getContentY() + 8;
            // Step numbers are shown one-based.
            graphics.text(screen.getFont(), "Step " + (index + 1) + "  " + ServerWorkflowScreen.stepSummary(step),
                    x, y, WHITE, true);
        }
    }

    /**
     * Edits one workflow step as a plain-language instruction and returns the parsed step to the
     * parent list screen. A stepIndex of -1 means the step is new.
     */
    private static final class WorkflowStepEditorScreen extends BotScreen {
        private final ServerWorkflowScreen parentScreen;
        private final int stepIndex;
        private String instruction;
        private String saveMessage = "";

        private WorkflowStepEditorScreen(
                BotSettingsUi owner,
                ServerWorkflowScreen parentScreen,
                int stepIndex,
                BotConfig.ServerMenuStep step
        ) {
            super(owner, parentScreen, stepIndex < 0 ? "Add Workflow Step" : "Edit Workflow Step");
            this.parentScreen = parentScreen;
            this.stepIndex = stepIndex;
            // Uses the stored instruction when there is one, otherwise text generated from the
            // step's fields, so older steps still open with readable text.
            instruction = step.instruction == null || step.instruction.isBlank()
                    ? WorkflowInstructionParser.describe(step)
                    : step.instruction;
        }

        @Override
        protected void init() {
            beginLayout();
            int contentWidth = Math.min(720, width - 30);
            int left = (width - contentWidth) / 2;
            int y = 56;
            label("Write one action in normal words", left, y, WHITE);
            label("Examples: type /shop   click chest icon   click button Buy   wait 1 second",
                    left, y + 17);
            label("You can also use: wait for menu Shop   click requested item   collect requested item",
                    left, y + 34);

            y += 57;
            // New steps show just "Step"; existing ones show their one-based number.
            label("Step " + (stepIndex < 0 ? "" : stepIndex + 1), left, y + 6, WHITE);
            editBox("What should the bot do?", instruction, left + 70, y,
                    contentWidth - 70, 256, value -> instruction = value);

            if (!saveMessage.isEmpty()) {
                label(saveMessage, left, height - 48, WARNING);
            }

            button("Save Step", width / 2 - 135, height - 30, 130, this::saveStep);
            button("Cancel", width / 2 + 5, height - 30, 130, this::onClose);
        }

        private void saveStep() {
            // An empty result means the text could not be understood; the player gets an example
            // hint and stays on the screen.
            Optional<BotConfig.ServerMenuStep> instructionStep = WorkflowInstructionParser.parse(instruction);
            if (instructionStep.isEmpty()) {
                saveMessage = "Try: type /shop or click chest icon";
                rebuildWidgets();
                return;
            }
            BotConfig.ServerMenuStep step = instructionStep.orElseThrow();
            if ("WAIT_SECONDS".equals(step.type)) {
                // Text that does not parse becomes -1 and is rejected. "0.05" fails, while "0.1"
                // and "60" pass.
                double seconds = parseDouble(step.value, -1.0);
                if (seconds < 0.1 || seconds > 60.0) {
                    saveMessage = "Wait time must be between 0.1 and 60 seconds";
                    rebuildWidgets();
                    return;
                }
            }
            // Returns to the parent list without writing to disk; the parent's Save does that.
            parentScreen.acceptEditor(stepIndex, step);
        }
    }

    /**
     * Two pages share one set of fields. Switching pages rebuilds the widgets but keeps the
     * fields, so edits on both pages are saved together by one Save.
     */
    private static final class BehaviorScreen extends BotScreen {
        private String searchRadius;
        private String interactionRange;
        private String goalRadius;
        private String nearbyPlayerRadius;
        private String viewConeDegrees;
        private String replyDelayTicks;
        private String minimumReplyIntervalTicks;
        private String signScanRadius;
        private String headDelayMinimum;
        private String headDelayMaximum;
        private String xpBuyDelayMinimum;
        private String xpBuyDelayMaximum;
        private boolean allowBreak;
        private boolean allowPlace;
        private boolean allowParkour;
        private boolean preferClearRoutes;
        private boolean allowSprint;
        private boolean emergencyEscape;
        private boolean tradeWhileInWater;
        private boolean allowLavaCrossing;
        private boolean requireLineOfSight;
        private boolean visibleChatOnly;
        private int page;
        private String saveMessage = "";

        private BehaviorScreen(BotSettingsUi owner, Screen parent) {
            super(owner, parent, "Behavior & Safety");
            BotConfig config = owner.config;
            searchRadius = Integer.toString(config.navigation.villagerSearchRadius);
            // Decimal settings go through number, so 3.0 shows as "3" and 3.25 as "3.25".
            interactionRange = number(config.navigation.interactionRange);
            goalRadius = Integer.toString(config.navigation.goalRadius);
            nearbyPlayerRadius = number(config.safety.nearbyPlayerRadius);
            viewConeDegrees = number(config.safety.viewConeDegrees);
            replyDelayTicks = Integer.toString(config.chat.replyDelayTicks);
            minimumReplyIntervalTicks = Integer.toString(config.chat.minimumReplyIntervalTicks);
            signScanRadius = Integer.toString(config.chat.signScanRadius);
            headDelayMinimum = Integer.toString(config.safety.headTrackingDelayMinimumTicks);
            headDelayMaximum = Integer.toString(config.safety.headTrackingDelayMaximumTicks);
            xpBuyDelayMinimum = Integer.toString(config.trading.xpBuyDelayMinimumTicks);
            xpBuyDelayMaximum = Integer.toString(config.trading.xpBuyDelayMaximumTicks);
            allowBreak = config.navigation.allowBreak;
            allowPlace = config.navigation.allowPlace;
            allowParkour = config.navigation.allowParkour;
            preferClearRoutes = config.navigation.preferClearRoutes;
            allowSprint = config.navigation.allowSprint;
            emergencyEscape = config.navigation.allowEmergencyHoleEscape;
            tradeWhileInWater = config.navigation.tradeWhileInWater;
            allowLavaCrossing = config.navigation.allowLavaCrossing;
            requireLineOfSight = config.safety.requireLineOfSight;
            visibleChatOnly = config.chat.nearbyVisiblePlayersOnly;
        }

        @Override
        protected void init() {
            beginLayout();
            int contentWidth = Math.min(780, width - 30);
            int left = (width - contentWidth) / 2;
            int gap = 20;
            int column = (contentWidth - gap) / 2;
            int right = left + column + gap;
            int numericWidth = 105;
            int y = 48;
            if (page == 0) {
                label("Navigation and hazards", left, y, WHITE);
                label("Trading position", right, y, WHITE);
                y += 19;
                // numericRow returns the value unchanged, so the assignment keeps the field as it
                // was; typed changes arrive through the responder.
                searchRadius = numericRow("Villager search radius", searchRadius,
                        left, y, column, numericWidth, value -> searchRadius = value);
                interactionRange = numericRow("Interaction range", interactionRange,
                        right, y, column, numericWidth, value -> interactionRange = value);
                y += 27;
                goalRadius = numericRow("Path goal radius", goalRadius,
                        left, y, column, numericWidth, value -> goalRadius = value);
                xpBuyDelayMinimum = numericRow("XP buy delay min (ticks)", xpBuyDelayMinimum,
                        right, y, column, numericWidth, value -> xpBuyDelayMinimum = value);
                y += 27;
                xpBuyDelayMaximum = numericRow("XP buy delay max (ticks)", xpBuyDelayMaximum,
                        left, y, column, numericWidth, value -> xpBuyDelayMaximum = value);

                y += 34;
                checkBox("Allow breaking blocks", allowBreak, left, y, value -> allowBreak = value);
                checkBox("Allow placing blocks", allowPlace, right, y, value -> allowPlace = value);
                y += 23;
                checkBox("Allow parkour", allowParkour, left, y, value -> allowParkour = value);
                checkBox("Allow sprinting", allowSprint, right, y, value -> allowSprint = value);
                y += 23;
                checkBox("Emergency hole escape", emergencyEscape, left, y,
                        value -> emergencyEscape = value);
                checkBox("Prefer clear routes", preferClearRoutes, right, y,
                        value -> preferClearRoutes = value);
                y += 23;
                checkBox("Trade while standing in water", tradeWhileInWater, left, y,
                        value -> tradeWhileInWater = value);
                checkBox("Allow crossing lava (dangerous)", allowLavaCrossing, right, y,
                        value -> allowLavaCrossing = value);
            } else {
                label("Players, chat and signs", left, y, WHITE);
                y += 19;
                nearbyPlayerRadius = numericRow("Nearby player radius", nearbyPlayerRadius,
                        left, y, column, numericWidth, value -> nearbyPlayerRadius = value);
                viewConeDegrees = numericRow("View cone degrees", viewConeDegrees,
                        right, y, column, numericWidth, value -> viewConeDegrees = value);
                y += 27;
                replyDelayTicks = numericRow("Reply delay ticks", replyDelayTicks,
                        left, y, column, numericWidth, value -> replyDelayTicks = value);
                minimumReplyIntervalTicks = numericRow("Reply cooldown ticks", minimumReplyIntervalTicks,
                        right, y, column, numericWidth, value -> minimumReplyIntervalTicks = value);
                y += 27;
                headDelayMinimum = numericRow("Head delay minimum", headDelayMinimum,
                        left, y, column, numericWidth, value -> headDelayMinimum = value);
                headDelayMaximum = numericRow("Head delay maximum", headDelayMaximum,
                        right, y, column, numericWidth, value -> headDelayMaximum = value);
                y += 27;
                signScanRadius = numericRow("Sign scan radius", signScanRadius,
                        left, y, column, numericWidth, value -> signScanRadius = value);
                y += 34;
                checkBox("Require line of sight", requireLineOfSight, left, y,
                        value -> requireLineOfSight = value);
                checkBox("Only react to nearby visible chat", visibleChatOnly, right, y,
                        value -> visibleChatOnly = value);
            }

            int actionY = height - 30;
            // The footer runs from center - 272 to center + 168 with 8-pixel gaps. The page toggle
            // is 126 wide, Save and Back are 86, and Safe Defaults is 118.
            button(page == 0 ? "Players & Chat" : "Navigation", width / 2 - 272, actionY, 126, () -> {
                // Switches page without saving; the field values carry over to the other page.
                page = page == 0 ? 1 : 0;
                rebuildWidgets();
            });
            button("Save", width / 2 - 138, actionY, 86, this::save);
            button("Safe Defaults", width / 2 - 44, actionY, 118, this::resetSafeDefaults);
            button("Back", width / 2 + 82, actionY, 86, this::onClose);
            if (!saveMessage.isEmpty()) {
                label(saveMessage, left, actionY - 15, saveMessage.startsWith("Saved") ? GOOD : WARNING);
            }
        }

        /**
         * The label is offset 6 pixels to line up with the 20-pixel-tall field, which is
         * right-aligned in the column and accepts 12 characters.
         */
        private String numericRow(
                String labelText,
                String value,
                int x,
                int y,
                int column,
                int fieldWidth,
                Consumer<String> responder
        ) {
            label(labelText, x, y + 6);
            editBox(labelText, value, x + column - fieldWidth, y, fieldWidth, 12, responder);
            return value;
        }

        /**
         * Resets the fields on both pages and rebuilds. Nothing reaches the config until Save is
         * pressed.
         */
        private void resetSafeDefaults() {
            allowBreak = false;
            allowPlace = false;
            allowParkour = false;
            preferClearRoutes = true;
            allowSprint = false;
            emergencyEscape = true;
            tradeWhileInWater = true;
            allowLavaCrossing = false;
            requireLineOfSight = true;
            visibleChatOnly = false;
            searchRadius = "64";
            interactionRange = "3.25";
            goalRadius = "2";
            nearbyPlayerRadius = "12";
            viewConeDegrees = "120";
            replyDelayTicks = "80";
            minimumReplyIntervalTicks = "40";
            signScanRadius = "6";
            headDelayMinimum = "12";
            headDelayMaximum = "24";
            xpBuyDelayMinimum = "8";
            xpBuyDelayMaximum = "18";
            rebuildWidgets();
        }

        /**
         * Numbers that do not parse keep the config's current value, and booleans are copied
         * directly. Decimal fields also refuse NaN and infinity through parseDouble.
         */
        private void save() {
            BotConfig config = owner.config;
            config.navigation.villagerSearchRadius = parseInt(
                    searchRadius, config.navigation.villagerSearchRadius);
            config.navigation.interactionRange = parseDouble(
                    interactionRange, config.navigation.interactionRange);
            config.navigation.goalRadius = parseInt(goalRadius, config.navigation.goalRadius);
            config.safety.nearbyPlayerRadius = parseDouble(
                    nearbyPlayerRadius, config.safety.nearbyPlayerRadius);
            config.safety.viewConeDegrees = parseDouble(viewConeDegrees, config.safety.viewConeDegrees);
            config.chat.replyDelayTicks = parseInt(replyDelayTicks, config.chat.replyDelayTicks);
            config.chat.minimumReplyIntervalTicks = parseInt(
                    minimumReplyIntervalTicks, config.chat.minimumReplyIntervalTicks);
            config.chat.signScanRadius = parseInt(signScanRadius, config.chat.signScanRadius);
            config.safety.headTrackingDelayMinimumTicks = parseInt(
                    headDelayMinimum, config.safety.headTrackingDelayMinimumTicks);
            config.safety.headTrackingDelayMaximumTicks = parseInt(
                    headDelayMaximum, config.safety.headTrackingDelayMaximumTicks);
            config.trading.xpBuyDelayMinimumTicks = parseInt(
                    xpBuyDelayMinimum, config.trading.xpBuyDelayMinimumTicks);
            config.trading.xpBuyDelayMaximumTicks = parseInt(
                    xpBuyDelayMaximum, config.trading.xpBuyDelayMaximumTicks);
            config.navigation.allowBreak = allowBreak;
            config.navigation.allowPlace = allowPlace;
            config.navigation.allowParkour = allowParkour;
            config.navigation.preferClearRoutes = preferClearRoutes;
            config.navigation.allowSprint = allowSprint;
            config.navigation.allowEmergencyHoleEscape = emergencyEscape;
            config.navigation.tradeWhileInWater = tradeWhileInWater;
            config.navigation.allowLavaCrossing = allowLavaCrossing;
            config.safety.requireLineOfSight = requireLineOfSight;
            config.chat.nearbyVisiblePlayersOnly = visibleChatOnly;

            saveMessage = owner.saveConfig(minecraft)
                    ? "Saved and applied"
                    : "Could not write config";
            rebuildWidgets();
        }

        @Override
        protected void saveBeforeToggleClose() {
            save();
        }
    }

    /**
     * Edits config.ai and handles the session API key. The key goes only to BotSecrets, never into
     * the config, and is taken only from text typed on this screen.
     */
    private static final class AiSettingsScreen extends BotScreen {
        private boolean enabled;
        private boolean replyToChat;
        private boolean replyToSigns;
        private boolean allowMovement;
        private boolean allowVillagerTasks;
        private boolean allowSignActions;
        private String endpoint;
        private String model;
        private String timeout;
        private String outputTokens;
        private String inputCharacters;
        private String intervalTicks;
        /**
         * Starts empty on every visit, so an existing key is never shown in the field; the hint
         * only says whether one is loaded.
         */
        private String pendingKey = "";
        private int page;
        private EditBox keyField;
        private String saveMessage = "";

        private AiSettingsScreen(BotSettingsUi owner, Screen parent) {
            super(owner, parent, "AI Assistant");
            BotConfig.Ai ai = owner.config.ai;
            enabled = ai.enabled;
            replyToChat = ai.replyToChat;
            replyToSigns = ai.replyToSigns;
            allowMovement = ai.allowMovementActions;
            allowVillagerTasks = ai.allowVillagerTasks;
            allowSignActions = ai.allowSignActions;
            endpoint = ai.endpoint;
            model = ai.model;
            timeout = Integer.toString(ai.requestTimeoutSeconds);
            outputTokens = Integer.toString(ai.maxOutputTokens);
            inputCharacters = Integer.toString(ai.maxInputCharacters);
            intervalTicks = Integer.toString(ai.minimumRequestIntervalTicks);
        }

        @Override
        protected void init() {
            beginLayout();
            int contentWidth = Math.min(760, width - 30);
            int left = (width - contentWidth) / 2;
            int contentBottom;
            int halfWidth = (contentWidth - 16) / 2;
            int y = 47;
            if (page == 0) {
                int fieldX = left + 155;
                int fieldWidth = contentWidth - 155;
                label("Optional: the bot works without AI or an API key", left, 34, GOOD);
                label("Endpoint", left, y + 6);
                editBox("AI endpoint", endpoint, fieldX, y, fieldWidth, 256, value -> endpoint = value);
                y += 27;
                label("Model", left, y + 6);
                editBox("AI model", model, fieldX, y, fieldWidth, 96, value -> model = value);
                y += 27;
                label("Session API key", left, y + 6);
                // The field reference is kept so clearKey and save can empty it directly.
                keyField = editBox("Session API key", pendingKey, fieldX, y, fieldWidth, 256, value -> pendingKey = value);
                keyField.setHint(Component.literal(owner.secrets.hasApiKey()
                        ? "A session key is loaded - type to replace it"
                        : "Key is kept in memory only"));

                y += 31;
                checkBox("Enable AI (optional)", enabled, left, y, value -> enabled = value);
                checkBox("Reply to chat", replyToChat, left + halfWidth + 16, y, value -> replyToChat = value);
                y += 23;
                checkBox("Reply to signs", replyToSigns, left, y, value -> replyToSigns = value);
                checkBox("Allow movement actions", allowMovement, left + halfWidth + 16, y,
                        value -> allowMovement = value);
                y += 23;
                checkBox("Allow villager tasks", allowVillagerTasks, left, y,
                        value -> allowVillagerTasks = value);
                checkBox("Allow sign actions", allowSignActions, left + halfWidth + 16, y,
                        value -> allowSignActions = value);

                // Page 0 ends lower than page 1, so the status message needs more room below it.
                contentBottom = aiContentBottom(page);
            } else {
                label("Request limits and timing", left, 42, WHITE);
                label("These limits protect the game from very large or repeated requests", left, 57);
                y = 78;
                int numericWidth = 86;
                timeout = compactNumeric("Timeout seconds", timeout, left, y, halfWidth, numericWidth,
                        value -> timeout = value);
                outputTokens = compactNumeric("Maximum output tokens", outputTokens,
                        left + halfWidth + 16, y, halfWidth, numericWidth, value -> outputTokens = value);
                y += 30;
                inputCharacters = compactNumeric("Maximum input characters", inputCharacters,
                        left, y, halfWidth, numericWidth, value -> inputCharacters = value);
                intervalTicks = compactNumeric("Request cooldown ticks", intervalTicks,
                        left + halfWidth + 16, y, halfWidth, numericWidth,
                        value -> intervalTicks = value);
                label("AI actions are validated before the bot can perform them", left, y + 34);
                label("API keys are kept in memory for this game session only", left, y + 49);
                contentBottom = aiContentBottom(page);
            }

            int actionY = height - 30;
            int gap = 6;
            // With a content width of 760 each button is 126 wide; the four buttons plus gaps span
            // 522 pixels, centered.
            int buttonWidth = aiFooterButtonWidth(contentWidth);
            int totalWidth = buttonWidth * 4 + gap * 3;
            int x = width / 2 - totalWidth / 2;
            button(page == 0 ? "Limits" : "Connection", x, actionY, buttonWidth, () -> {
                page = page == 0 ? 1 : 0;
                rebuildWidgets();
            });
            button("Save", x + buttonWidth + gap, actionY, buttonWidth, this::save);
            button("Clear Key", x + (buttonWidth + gap) * 2, actionY, buttonWidth, this::clearKey);
            button("Back", x + (buttonWidth + gap) * 3, actionY, buttonWidth, this::onClose);
            // The message is shown only if at least 17 pixels separate the content from the
            // footer. At a height of 240, page 0 leaves 12 pixels and hides it, while page 1
            // leaves 42 and shows it.
            if (!saveMessage.isEmpty() && actionY - contentBottom >= 17) {
                label(saveMessage, left, actionY - 15, saveMessage.startsWith("Saved")
                        || saveMessage.startsWith("Session")
                        ? GOOD
                        : WARNING);
            }
        }

        /**
         * Same layout as BehaviorScreen.numericRow: a label, a right-aligned 12-character field,
         * and the value returned unchanged.
         */
        private String compactNumeric(
                String labelText,
                String value,
                int x,
                int y,
                int column,
                int fieldWidth,
                Consumer<String> responder
        ) {
            label(labelText, x, y + 6);
            editBox(labelText, value, x + column - fieldWidth, y, fieldWidth, 12, responder);
            return value;
        }

        private void clearKey() {
            // Takes effect immediately, without Save, and also discards any key typed but not yet
            // saved.
            owner.secrets.clearSessionApiKey();
            if (keyField != null) {
                keyField.setValue("");
            }
            pendingKey = "";
            saveMessage = "Session key cleared";
            rebuildWidgets();
        }

        private void save() {
            BotConfig.Ai ai = owner.config.ai;
            ai.enabled = enabled;
            ai.replyToChat = replyToChat;
            ai.replyToSigns = replyToSigns;
            ai.allowMovementActions = allowMovement;
            ai.allowVillagerTasks = allowVillagerTasks;
            ai.allowSignActions = allowSignActions;
            ai.endpoint = endpoint;
            ai.model = model;
            ai.requestTimeoutSeconds = parseInt(timeout, ai.requestTimeoutSeconds);
            ai.maxOutputTokens = parseInt(outputTokens, ai.maxOutputTokens);
            ai.maxInputCharacters = parseInt(inputCharacters, ai.maxInputCharacters);
            ai.minimumRequestIntervalTicks = parseInt(intervalTicks, ai.minimumRequestIntervalTicks);

            // A blank field means the current key is kept. Otherwise the trimmed key is handed
            // over as a char array and the field is emptied. This happens before saveConfig
            // applies the config.
            if (!pendingKey.isBlank()) {
                owner.secrets.setSessionApiKey(pendingKey.trim().toCharArray());
                pendingKey = "";
                if (keyField != null) {
                    keyField.setValue("");
                }
            }

            saveMessage = owner.saveConfig(minecraft)
                    ? "Saved and applied"
                    : "Could not write config";
            rebuildWidgets();
        }

        @Override
        protected void saveBeforeToggleClose() {
            save();
        }
    }

    /**
     * Lists config.automation.tasks and edits it in place, the same way the workflow screen edits
     * its steps. It also keeps resources.restockTaskIndex pointing at the same task when tasks are
     * deleted or moved.
     */
    private static final class VillagerTasksScreen extends BotScreen {
        private boolean runTaskListAutomatically;
        private boolean repeat;
        private int selectedIndex;
        private TaskList taskList;
        private Button addButton;
        private Button editButton;
        private Button deleteButton;
        private Button upButton;
        private Button downButton;
        private Button runButton;
        private String saveMessage = "";

        private VillagerTasksScreen(BotSettingsUi owner, Screen parent) {
            super(owner, parent, "Villager Tasks");
            // The checkbox starts from the automation's derived flag; save turns it back into a
            // mode string.
            runTaskListAutomatically = owner.config.automation.customWorkflowEnabled();
            repeat = owner.config.automation.repeatCustomWorkflow;
            // Clamps the stored active index to the list: 5 with three tasks gives 2. A negative
            // index stays negative, and refreshList then selects the first task.
            selectedIndex = owner.config.automation.tasks.isEmpty()
                    ? -1
                    : Math.min(owner.config.automation.activeTaskIndex,
                    owner.config.automation.tasks.size() - 1);
        }

        @Override
        protected void init() {
            beginLayout();
            int contentWidth = Math.min(760, width - 30);
            int left = (width - contentWidth) / 2;
            int top = 45;
            checkBox("Run this task list automatically", runTaskListAutomatically,
                    left, top, value -> runTaskListAutomatically = value);
            checkBox("Repeat task list", repeat, left + 390, top, value -> repeat = value);
            label("When unchecked the B key starts the normal XP bottle routine", left, top + 25);

            int listTop = top + 43;
            int bottomControls = height - 70;
            // The list is at least 120 pixels tall, measured from just below the two checkboxes
            // and their hint.
            int listHeight = Math.max(120, bottomControls - listTop - 12);
            taskList = addRenderableWidget(new TaskList(minecraft, contentWidth, listHeight,
                    listTop, this));
            taskList.updateSizeAndPosition(contentWidth, listHeight, left, listTop);
            refreshList();

            int buttonWidth = 84;
            int gap = 5;
            // Six 84-pixel buttons with five 5-pixel gaps take 529 pixels, and the row is
            // centered.
            int totalWidth = buttonWidth * 6 + gap * 5;
            int x = width / 2 - totalWidth / 2;
            addButton = button("Add", x, bottomControls, buttonWidth, this::addTask);
            editButton = button("Edit", x + buttonWidth + gap, bottomControls, buttonWidth, this::editTask);
            deleteButton = button("Delete", x + (buttonWidth + gap) * 2, bottomControls, buttonWidth, this::deleteTask);
            upButton = button("Up", x + (buttonWidth + gap) * 3, bottomControls, buttonWidth, () -> moveTask(-1));
            downButton = button("Down", x + (buttonWidth + gap) * 4, bottomControls, buttonWidth, () -> moveTask(1));
            runButton = button("Run", x + (buttonWidth + gap) * 5, bottomControls, buttonWidth, this::runSelected);

            int actionY = height - 30;
            button("Save", width / 2 - 135, actionY, 130, this::save);
            button("Back", width / 2 + 5, actionY, 130, this::onClose);
            if (!saveMessage.isEmpty()) {
                label(saveMessage, left, actionY - 15, saveMessage.startsWith("Saved")
                        || saveMessage.startsWith("Running")
                        ? GOOD
                        : WARNING);
            }
            updateButtons();
        }

        /**
         * Rebuilds entries from the config list because each entry stores its index, then restores
         * or resets the selection the same way the workflow screen does.
         */
        private void refreshList() {
            if (taskList == null) {
                return;
            }
            List<TaskEntry> entries = new ArrayList<>();
            for (int index = 0; index < owner.config.automation.tasks.size(); index++) {
                entries.add(new TaskEntry(taskList, this, index, owner.config.automation.tasks.get(index)));
            }
            taskList.replaceEntries(entries);
            if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                taskList.setSelected(entries.get(selectedIndex));
            } else {
                selectedIndex = entries.isEmpty() ? -1 : 0;
                if (!entries.isEmpty()) {
                    taskList.setSelected(entries.getFirst());
                }
            }
            updateButtons();
        }

        private void select(int index) {
            selectedIndex = index;
            if (taskList != null && index >= 0 && index < taskList.children().size()) {
                taskList.setSelected(taskList.children().get(index));
            }
            updateButtons();
        }

        /**
         * refreshList runs before the buttons exist, hence the null checks. Unlike workflow steps,
         * a task can be deleted even when it is the only one.
         */
        private void updateButtons() {
            boolean selected = selectedIndex >= 0
                    && selectedIndex < owner.config.automation.tasks.size();
            if (addButton != null) {
                addButton.active = owner.config.automation.tasks.size() < BotConfig.MAX_TASKS;
            }
            if (editButton != null) {
                editButton.active = selected;
                deleteButton.active = selected;
                runButton.active = selected;
                upButton.active = selected && selectedIndex > 0;
                downButton.active = selected
                        && selectedIndex + 1 < owner.config.automation.tasks.size();
            }
        }

        private void addTask() {
            // Stops at BotConfig.MAX_TASKS before opening the editor.
            if (owner.config.automation.tasks.size() >= BotConfig.MAX_TASKS) {
                saveMessage = "Maximum of 16 tasks reached";
                return;
            }
            owner.show(new VillagerTaskEditorScreen(owner, this, -1, new VillagerTask()));
        }

        /**
         * The editor gets a copy, so Cancel leaves the stored task unchanged.
         */
        private void editTask() {
            if (selectedIndex >= 0 && selectedIndex < owner.config.automation.tasks.size()) {
                owner.show(new VillagerTaskEditorScreen(owner, this, selectedIndex,
                        owner.config.automation.tasks.get(selectedIndex).copy()));
            }
        }

        /**
         * The task is normalized before storing. New tasks are added only while below MAX_TASKS;
         * an out-of-range index changes nothing. Reopening this screen rebuilds the list.
         */
        private void acceptEditor(int index, VillagerTask task) {
            VillagerTask normalized = VillagerTaskValidator.normalize(task);
            if (index < 0) {
                if (owner.config.automation.tasks.size() < BotConfig.MAX_TASKS) {
                    owner.config.automation.tasks.add(normalized);
                    selectedIndex = owner.config.automation.tasks.size() - 1;
                }
            } else if (index < owner.config.automation.tasks.size()) {
                owner.config.automation.tasks.set(index, normalized);
                selectedIndex = index;
            }
            owner.show(this);
        }

        private void deleteTask() {
            if (selectedIndex >= 0 && selectedIndex < owner.config.automation.tasks.size()) {
                // Keeps the restock reference on the same task. Deleting it sets -1, and deleting
                // an earlier task shifts it down: a restock index of 3 becomes 2 after deleting
                // index 1.
                int restock = owner.config.resources.restockTaskIndex;
                if (restock == selectedIndex) {
                    owner.config.resources.restockTaskIndex = -1;
                } else if (restock > selectedIndex) {
                    owner.config.resources.restockTaskIndex = restock - 1;
                }
                owner.config.automation.tasks.remove(selectedIndex);
                selectedIndex = Math.min(selectedIndex, owner.config.automation.tasks.size() - 1);
                refreshList();
            }
        }

        /**
         * After the swap, the restock index follows the task it pointed at. If restock is 2 and
         * task 2 moves down, restock becomes 3; if restock is 3 and task 2 moves down, restock
         * becomes 2.
         */
        private void moveTask(int offset) {
            int destination = selectedIndex + offset;
            if (selectedIndex >= 0 && destination >= 0
                    && destination < owner.config.automation.tasks.size()) {
                Collections.swap(owner.config.automation.tasks, selectedIndex, destination);
                int restock = owner.config.resources.restockTaskIndex;
                if (restock == selectedIndex) {
                    owner.config.resources.restockTaskIndex = destination;
                } else if (restock == destination) {
                    owner.config.resources.restockTaskIndex = selectedIndex;
                }
                selectedIndex = destination;
                refreshList();
            }
        }

        /**
         * Switches to the custom workflow starting at the selected task, saves, and enables the
         * controller. Setting the checkbox field keeps the rebuilt screen in line with the new
         * mode.
         */
        private void runSelected() {
            if (selectedIndex >= 0 && selectedIndex < owner.config.automation.tasks.size()) {
                runTaskListAutomatically = true;
                owner.config.automation.mode = "CUSTOM_WORKFLOW";
                owner.config.automation.activeTaskIndex = selectedIndex;
                owner.config.automation.repeatCustomWorkflow = repeat;
                owner.saveConfig(minecraft);
                owner.controller.enable(minecraft);
                saveMessage = "Running selected workflow";
                rebuildWidgets();
            } else {
                saveMessage = "Select a task first";
            }
        }

        private void save() {
            // The checkbox chooses between the custom task list and the XP bottle loop.
            owner.config.automation.mode = runTaskListAutomatically
                    ? "CUSTOM_WORKFLOW" : "XP_BOTTLE_LOOP";
            owner.config.automation.repeatCustomWorkflow = repeat;
            // With no tasks the selection is -1, so 0 is stored instead.
            owner.config.automation.activeTaskIndex = Math.max(0, selectedIndex);
            saveMessage = owner.saveConfig(minecraft)
                    ? "Saved and applied"
                    : "Could not write config";
            rebuildWidgets();
        }

        @Override
        protected void saveBeforeToggleClose() {
            save();
        }
    }

    /**
     * Same row height and width rule as WorkflowList; the screen argument is not stored.
     */
    private static final class TaskList
            extends ObjectSelectionList<TaskEntry> {

        private final int rowWidth;

        private TaskList(
                Minecraft minecraft,
                int width,
                int height,
                int top,
                VillagerTasksScreen screen
        ) {
            super(minecraft, width, height, top, 31);
            this.rowWidth = Math.max(220, width - 28);
        }

        @Override
        public int getRowWidth() {
            return rowWidth;
        }
    }

    /**
     * One row per task, showing the name on the first line and a summary below it.
     */
    private static final class TaskEntry
            extends ObjectSelectionList.Entry<TaskEntry> {

        private final TaskList list;
        private final VillagerTasksScreen screen;
        private final int index;
        private final VillagerTask task;

        private TaskEntry(
                TaskList list,
                VillagerTasksScreen screen,
                int index,
                VillagerTask task
        ) {
            this.list = list;
            this.screen = screen;
            this.index = index;
            this.task = task;
        }

        @Override
        public Component getNarration() {
            return Component.literal(summary());
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // Selects the row in both the list and the screen; a double click opens the task
            // editor.
            list.setSelected(this);
            screen.select(index);
            if (doubleClick) {
                screen.editTask();
            }
            return true;
        }

        @Override
        public void extractContent(
                GuiGraphicsExtractor graphics,
                int mouseX,
                int mouseY,
                boolean hovered,
                float partialTick
        ) {
            int x = getContentX() + 4;
            int y = getContentY() + 3;
            // Disabled tasks draw their title in MUTED so they stand out from enabled ones.
            int color = task.enabled ? WHITE : MUTED;
            graphics.text(screen.getFont(), (index + 1) + "  " + task.name, x, y, color, true);
            graphics.text(screen.getFont(), summary(), x, y + 12, MUTED, true);
        }

        /**
         * Builds one line from the task fields. For example, an enabled fletcher SELL task with
         * quantity 0, 4 per villager and levels 1 to 5 reads "Enabled  Fletcher  Sell unlimited
         * <item>  4/villager  levels 1-5". The per-villager part is left out when it is 0.
         */
        private String summary() {
            String quantity = task.quantity == 0 ? "unlimited" : task.quantity + "x";
            return (task.enabled ? "Enabled" : "Disabled")
                    + "  " + displayWord(task.profession)
                    + "  " + displayWord(task.direction) + " " + quantity
                    + " " + VillagerTaskValidator.itemDisplayName(task.itemId)
                    + (task.itemsPerVillager > 0 ? "  " + task.itemsPerVillager + "/villager" : "")
                    + "  levels " + task.minimumLevel + "-" + task.maximumLevel;
        }
    }

    private static final class VillagerTaskEditorScreen extends BotScreen {
        /**
         * Fixed profession choices for the editor. Any stored profession not in this list opens as
         * "weaponsmith".
         */
        private static final List<String> PROFESSIONS = List.of(
                "armorer", "weaponsmith", "toolsmith", "cleric", "fletcher", "farmer",
                "fisherman", "shepherd", "librarian", "cartographer", "butcher",
                "leatherworker", "mason"
        );
        private final VillagerTasksScreen parentScreen;
        private final int taskIndex;
        private final VillagerTask draft;
        private String name;
        private String profession;
        private String direction;
        private String itemId;
        private String quantity;
        private String itemsPerVillager;
        private String minimumLevel;
        private String maximumLevel;
        private String maxEmeralds;
        private boolean enabled;
        private String saveMessage = "";

        private VillagerTaskEditorScreen(
                BotSettingsUi owner,
                VillagerTasksScreen parentScreen,
                int taskIndex,
                VillagerTask task
        ) {
            super(owner, parentScreen, taskIndex < 0 ? "Add Villager Task" : "Edit Villager Task");
            this.parentScreen = parentScreen;
            this.taskIndex = taskIndex;
            draft = task;
            name = task.name;
            profession = PROFESSIONS.contains(task.profession) ? task.profession : "weaponsmith";
            // Anything other than "SELL", in any case, opens as BUY, null included.
            direction = "SELL".equalsIgnoreCase(task.direction)
                    ? "SELL"
                    : "BUY";
            // The "minecraft:" prefix is removed for display. A null id stays null, which editBox
            // shows as an empty field.
            itemId = task.itemId != null && task.itemId.startsWith("minecraft:")
                    ? task.itemId.substring("minecraft:".length())
                    : task.itemId;
            quantity = Integer.toString(task.quantity);
            itemsPerVillager = Integer.toString(task.itemsPerVillager);
            minimumLevel = Integer.toString(task.minimumLevel);
            maximumLevel = Integer.toString(task.maximumLevel);
            maxEmeralds = Integer.toString(task.maxEmeralds);
            enabled = task.enabled;
        }

        @Override
        protected void init() {
            beginLayout();
            int contentWidth = Math.min(760, width - 30);
            int left = (width - contentWidth) / 2;
            int gap = 22;
            int column = (contentWidth - gap) / 2;
            int right = left + column + gap;
            int labelWidth = 155;
            int y = 48;

            label("Task name", left, y + 6);
            editBox("Task name", name, left + labelWidth, y, contentWidth - labelWidth, 64,
                    value -> name = value);

            y += 30;
            label("Villager profession", left, y + 6);
            addRenderableWidget(CycleButton.builder(
                            value -> Component.literal(displayWord(value)), profession)
                    .withValues(PROFESSIONS)
                    .create(left + labelWidth, y, column - labelWidth, FIELD_HEIGHT,
                            Component.literal("Profession"), (button, value) -> profession = value));

            label("Trade direction", right, y + 6);
            addRenderableWidget(CycleButton.builder(
                            value -> Component.literal(displayWord(value)), direction)
                    .withValues(List.of("BUY", "SELL"))
                    .create(right + labelWidth, y, column - labelWidth, FIELD_HEIGHT,
                            Component.literal("Direction"), (button, value) -> direction = value));

            y += 30;
            label("Item name", left, y + 6);
            editBox("Item name", itemId, left + labelWidth, y, contentWidth - labelWidth, 128,
                    value -> itemId = value);

            y += 30;
            label("Total items", left, y + 6);
            editBox("Total items", quantity, left + labelWidth, y, column - labelWidth, 8,
                    value -> quantity = value);
            label("Items per villager", right, y + 6);
            editBox("Items per villager", itemsPerVillager, right + labelWidth, y,
                    column - labelWidth, 8, value -> itemsPerVillager = value);

            y += 30;
            label("Minimum villager level", left, y + 6);
            editBox("Minimum villager level", minimumLevel, left + labelWidth, y,
                    column - labelWidth, 4, value -> minimumLevel = value);
            label("Maximum villager level", right, y + 6);
            editBox("Maximum villager level", maximumLevel, right + labelWidth, y,
                    column - labelWidth, 4, value -> maximumLevel = value);

            y += 32;
            label("Maximum emerald cost", left, y + 6);
            editBox("Maximum emerald cost", maxEmeralds, left + labelWidth, y,
                    column - labelWidth, 8, value -> maxEmeralds = value);
            checkBox("Task enabled", enabled, right, y, value -> enabled = value);

            int actionY = height - 30;
            // The hint lines need 58 pixels below the last row. That row sits at y 200, so they
            // appear only when the height is at least 288.
            if (actionY - y >= 58) {
                label("Use 0 for unlimited total items or unlimited items per villager", left, y + 29);
                label("Normal item names and shortcuts such as gapples are accepted", left, y + 44);
            }
            if (!saveMessage.isEmpty()) {
                label(saveMessage, left, actionY - 17, WARNING);
            }
            button("Save Task", width / 2 - 135, actionY, 130, this::saveTask);
            button("Cancel", width / 2 + 5, actionY, 130, this::onClose);
        }

        /**
         * Writes into the draft, which is a copy for edits and a fresh task for adds, so a failed
         * validation never touches the config. A blank name becomes "New task", and unparsable
         * numbers keep the draft's previous values.
         */
        private void saveTask() {
            draft.enabled = enabled;
            draft.name = name == null || name.isBlank() ? "New task" : name.trim();
            draft.profession = profession;
            draft.direction = direction;
            draft.itemId = itemId;
            draft.quantity = parseInt(quantity, draft.quantity);
            draft.itemsPerVillager = parseInt(itemsPerVillager, draft.itemsPerVillager);
            draft.minimumLevel = parseInt(minimumLevel, draft.minimumLevel);
            draft.maximumLevel = parseInt(maximumLevel, draft.maximumLevel);
            draft.maxEmeralds = parseInt(maxEmeralds, draft.maxEmeralds);
            List<String> errors = VillagerTaskValidator.validationErrors(draft);
            if (!errors.isEmpty()) {
                saveMessage = errors.get(0);
                rebuildWidgets();
                return;
            }
            // The parent normalizes and stores the draft, then reopens itself.
            parentScreen.acceptEditor(taskIndex, draft);
        }
    }

    /**
     * Trims before parsing. Any runtime failure, including bad format or a null string, returns
     * the fallback: " 12 " gives 12, while "1.5" and "" give the fallback.
     */
    private static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the fallback for input that does not parse and for results that are not finite, so
     * "Infinity" and "NaN" give the fallback while "1e3" gives 1000.0.
     */
    private static double parseDouble(String value, double fallback) {
        try {
            double parsed = Double.parseDouble(value.trim());
            return Double.isFinite(parsed) ? parsed : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Whole values print without a decimal part, so 120.0 becomes "120", while 3.25 stays "3.25".
     */
    private static String number(double value) {
        if (value == Math.rint(value)) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    /**
     * Lowercases the value, turns underscores into spaces and capitalizes the first letter, so
     * "CUSTOM_WORKFLOW" becomes "Custom workflow". A null or blank value gives "Unknown".
     */
    private static String displayWord(String value) {
        if (value == null || value.isBlank()) {
            return "Unknown";
        }
        String formatted = value.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(formatted.charAt(0)) + formatted.substring(1);
    }
}
