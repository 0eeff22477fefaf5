package com.obnevio.villagerbot;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Static helpers for server shop menus, which servers draw as chest screens whose item slots act as
 * buttons. Only the container part of the menu is searched or clicked: the player's inventory rows
 * below it hold the player's own items, and clicking those would move them rather than press
 * anything.
 */
final class OrderMenuHelper {
    private static final int COLUMNS = 9;

    private OrderMenuHelper() {
    }

    static ContainerScreen currentScreen(Minecraft client) {
        return client.gui.screen() instanceof ContainerScreen screen ? screen : null;
    }

    static boolean titleMatches(ContainerScreen screen, List<String> words) {
        return containsAny(screen.getTitle().getString(), words);
    }

    /**
     * A click while something is on the cursor would drop or swap that stack instead of pressing
     * the button.
     */
    static boolean cursorIsEmpty(ContainerScreen screen) {
        return screen.getMenu().getCarried().isEmpty();
    }

    /**
     * Servers often fill a menu over several packets, so callers compare fingerprints across ticks
     * to wait until it has settled, and to notice that a click changed the page.
     */
    static String fingerprint(ContainerScreen screen) {
        StringBuilder text = new StringBuilder(screen.getTitle().getString());
        ChestMenu menu = screen.getMenu();
        for (int slot = 0; slot < containerSize(menu); slot++) {
            ItemStack stack = menu.getSlot(slot).getItem();
            text.append('|');
            if (!stack.isEmpty()) {
                text.append(slot).append(':').append(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                        .append('x').append(stack.getCount()).append(':').append(name(stack));
            }
        }
        return text.toString();
    }

    static OptionalInt findNamedButton(ContainerScreen screen, List<String> words) {
        return findSlot(screen, stack -> containsAny(name(stack), words));
    }

    static OptionalInt findYourOrders(ContainerScreen screen, List<String> words) {
        return findNamedButton(screen, words);
    }

    static OptionalInt findIconButton(ContainerScreen screen, Item item) {
        return findSlot(screen, stack -> stack.is(item));
    }

    /**
     * Some servers show the item itself, others a renamed pane or head whose name says the item,
     * so the name is the fallback.
     */
    static OptionalInt findMaterialButton(ContainerScreen screen, Item item, List<String> keywords) {
        OptionalInt icon = findIconButton(screen, item);
        return icon.isPresent() ? icon : findNamedButton(screen, keywords);
    }

    /**
     * Example: sticks give "Stick" and "stick"; golden apples give "Golden Apple" and "golden
     * apple", plus whatever extra words the config keeps under "minecraft:golden_apple".
     */
    static List<String> keywordsFor(BotConfig.Orders orders, Item item) {
        Set<String> words = new LinkedHashSet<>();
        words.add(item.getName(item.getDefaultInstance()).getString());
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        words.add(id.getPath().replace('_', ' '));
        words.addAll(orders.itemKeywords.getOrDefault(id.toString(), List.of()));
        return List.copyOf(words);
    }

    /**
     * Confirmation pages put their confirm button in the middle of the grid. Ties go to the lower
     * slot, e.g. in a 2-row menu slot 4 beats slot 13.
     */
    static OptionalInt findCentralChestButton(ContainerScreen screen) {
        ChestMenu menu = screen.getMenu();
        double centreRow = (menu.getRowCount() - 1) / 2.0;
        double centreColumn = (COLUMNS - 1) / 2.0;
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int slot = 0; slot < containerSize(menu); slot++) {
            if (!menu.getSlot(slot).hasItem()) continue;
            double rows = slot / COLUMNS - centreRow;
            double columns = slot % COLUMNS - centreColumn;
            double distance = rows * rows + columns * columns;
            if (distance < bestDistance) {
                best = slot;
                bestDistance = distance;
            }
        }
        return best < 0 ? OptionalInt.empty() : OptionalInt.of(best);
    }

    /**
     * A delivered stack carries no extra components, while a button showing the same item usually
     * has a custom name; shift-clicking a button would do nothing useful.
     */
    static OptionalInt findCollectableStack(ContainerScreen screen, Item item) {
        ItemStack plain = item.getDefaultInstance();
        return findSlot(screen, stack -> ItemStack.isSameItemSameComponents(stack, plain));
    }

    static boolean clickMenuButton(Minecraft client, ContainerScreen screen, int slot) {
        return send(client, screen, slot, ContainerInput.PICKUP);
    }

    static boolean quickMoveStack(Minecraft client, ContainerScreen screen, int slot) {
        return send(client, screen, slot, ContainerInput.QUICK_MOVE);
    }

    /**
     * A true return means only that the click was sent, not that the server accepted it.
     */
    private static boolean send(Minecraft client, ContainerScreen screen, int slot, ContainerInput input) {
        ChestMenu menu = screen.getMenu();
        if (client.gameMode == null || client.player == null || slot < 0 || slot >= containerSize(menu)) {
            return false;
        }
        client.gameMode.handleContainerInput(menu.containerId, slot, 0, input, client.player);
        return true;
    }

    private static OptionalInt findSlot(ContainerScreen screen, Predicate<ItemStack> test) {
        ChestMenu menu = screen.getMenu();
        for (int slot = 0; slot < containerSize(menu); slot++) {
            ItemStack stack = menu.getSlot(slot).getItem();
            if (!stack.isEmpty() && test.test(stack)) return OptionalInt.of(slot);
        }
        return OptionalInt.empty();
    }

    private static int containerSize(ChestMenu menu) {
        return Math.min(menu.getRowCount() * COLUMNS, menu.slots.size());
    }

    private static String name(ItemStack stack) {
        return stack.getHoverName().getString();
    }

    /**
     * Blank words are skipped, since every text contains the empty string.
     */
    private static boolean containsAny(String text, List<String> words) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!word.isBlank() && lower.contains(word.trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
