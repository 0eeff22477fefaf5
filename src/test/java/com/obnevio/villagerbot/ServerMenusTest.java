/*
 * Drives the order-menu helper and the workflow instruction parser against a chest menu defined on
 * the connected server. Each test starts from the same freshly opened menu, so slot numbers in the
 * assertions refer to the layout built before it. The tests cover finding slots, sending clicks,
 * and parsing workflow instructions back and forth through describe.
 */
package com.obnevio.villagerbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.multiplayer.StandInServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerMenusTest {
    private Minecraft client;
    private StandInServer server;
    private ContainerScreen screen;

    /**
     * A 3-row order menu: a renamed "Your Orders" paper, an emerald button, a plain emerald stack,
     * a paper button named after sticks, and a chest one step from the grid's centre (slot 13).
     */
    @BeforeEach
    void openMenu() {
        client = Minecraft.resetStandIn();
        client.joinStandInWorld();
        server = client.getConnection().server();
        // Three rows give container slots 0 to 26, and slot 13 is the centre of the 9-wide grid.
        server.defineMenu("orders", 3, "Server ORDERS");
        server.setSlot("orders", 0, new ItemStack(Items.PAPER).withStandInName("Your Orders"));
        server.setSlot("orders", 2, new ItemStack(Items.EMERALD).withStandInName("Buy Emeralds"));
        server.setSlot("orders", 5, new ItemStack(Items.EMERALD, 12));
        server.setSlot("orders", 7, new ItemStack(Items.PAPER).withStandInName("64 Sticks"));
        server.setSlot("orders", 14, new ItemStack(Items.CHEST).withStandInName("Confirm"));
        server.openMenu("orders");
        screen = OrderMenuHelper.currentScreen(client);
    }

    @Test
    void findersSearchTheContainerByNameIconAndCentre() {
        // The lower-case keyword "orders" matches the title "Server ORDERS", so case is ignored,
        // and the blank keyword in the second list does not count as a match.
        assertTrue(OrderMenuHelper.titleMatches(screen, List.of("shop", "orders")));
        assertFalse(OrderMenuHelper.titleMatches(screen, List.of("shop", "")));
        assertTrue(OrderMenuHelper.cursorIsEmpty(screen));
        assertEquals(OptionalInt.of(0), OrderMenuHelper.findYourOrders(screen, List.of("your orders")));
        // "EMERALD" matches the name "Buy Emeralds" as a substring with case ignored.
        assertEquals(OptionalInt.of(2), OrderMenuHelper.findNamedButton(screen, List.of("EMERALD")));
        assertEquals(OptionalInt.of(2), OrderMenuHelper.findIconButton(screen, Items.EMERALD));
        // The named emerald button is not a delivered stack.
        assertEquals(OptionalInt.of(5), OrderMenuHelper.findCollectableStack(screen, Items.EMERALD));
        // Slot 14 is one step from the centre slot 13 and holds the only chest.
        assertEquals(OptionalInt.of(14), OrderMenuHelper.findCentralChestButton(screen));

        BotConfig.Orders orders = new BotConfig.Orders();
        orders.itemKeywords = Map.of("minecraft:golden_apple", List.of("gapple"));
        // The list holds the display name, then its lower-case form, then the aliases configured
        // for the item id.
        assertEquals(List.of("Golden Apple", "golden apple", "gapple"),
                OrderMenuHelper.keywordsFor(orders, Items.GOLDEN_APPLE));
        // No stick icon, so the button is found by the name.
        assertEquals(OptionalInt.of(7), OrderMenuHelper.findMaterialButton(screen, Items.STICK,
                OrderMenuHelper.keywordsFor(orders, Items.STICK)));
        // A feather in the player's inventory is not a menu button.
        client.player.getInventory().add(new ItemStack(Items.FEATHER));
        // The empty result shows that the icon search skips slots outside the container.
        assertEquals(OptionalInt.empty(), OrderMenuHelper.findIconButton(screen, Items.FEATHER));
    }

    @Test
    void clicksGoToContainerSlotsOnly() {
        String before = OrderMenuHelper.fingerprint(screen);
        // Two fingerprints taken with nothing changed must match; this is what lets a later change
        // be detected.
        assertEquals(before, OrderMenuHelper.fingerprint(screen));
        assertTrue(OrderMenuHelper.clickMenuButton(client, screen, 14));
        assertTrue(OrderMenuHelper.quickMoveStack(client, screen, 5));
        // Slot 27 is past the 27 container slots, so the click is refused and never reaches the
        // server's click log below.
        assertFalse(OrderMenuHelper.clickMenuButton(client, screen, 27));
        assertEquals(List.of("PICKUP 14", "QUICK_MOVE 5"), server.clicks());
        // The emeralds moved to the inventory, which the fingerprint must show.
        assertNotEquals(before, OrderMenuHelper.fingerprint(screen));
    }

    @Test
    void parsesEveryStepTypeAndDescribesItBack() {
        // Each row holds an instruction, the step type it should parse to and the value it should
        // carry. Both chat phrasings give SEND_CHAT, and steps without an argument carry an empty
        // value.
        String[][] cases = {
                {"type /shop", "SEND_CHAT", "/shop"},
                {"say hi", "SEND_CHAT", "hi"},
                {"Wait for menu Shop", "WAIT_FOR_SCREEN", "Shop"},
                {"click button Buy", "CLICK_BUTTON", "Buy"},
                {"click chest icon", "CLICK_ICON", "chest"},
                {"click requested item", "CLICK_REQUESTED_ITEM", ""},
                {"click center chest button", "CLICK_CENTER_BUTTON", ""},
                {"collect requested item", "COLLECT_REQUESTED_ITEM", ""},
                {"wait 1 second", "WAIT_SECONDS", "1"},
                {"wait 2.5 seconds", "WAIT_SECONDS", "2.5"},
                {"close the menu", "CLOSE_SCREEN", ""},
        };
        for (String[] c : cases) {
            BotConfig.ServerMenuStep step = WorkflowInstructionParser.parse(c[0]).orElseThrow();
            assertEquals(List.of(c[1], c[2], c[0]), List.of(step.type, step.value, step.instruction), c[0]);
            // With the stored instruction cleared, the reparse checks the text that describe
            // builds from type and value rather than the original wording.
            step.instruction = "";
            BotConfig.ServerMenuStep again = WorkflowInstructionParser
                    .parse(WorkflowInstructionParser.describe(step)).orElseThrow();
            assertEquals(List.of(c[1], c[2]), List.of(again.type, again.value), c[0]);
        }
        // Text that matches no instruction gives an empty result rather than a guessed step, and a
        // default step describes as an empty string.
        assertTrue(WorkflowInstructionParser.parse("dance around").isEmpty());
        assertEquals("", WorkflowInstructionParser.describe(new BotConfig.ServerMenuStep()));
    }
}
