// Stand-in for the game server the client talks to: it echoes chat, runs commands that open the
// chest-like menus a server shop uses, and answers clicks on those menus as the script set up.
package net.minecraft.client.multiplayer;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

public final class StandInServer {
    private record MenuDefinition(String title, int rows, Map<Integer, ItemStack> slots) {
    }

    private final Minecraft minecraft;
    private final Map<String, MenuDefinition> menus = new LinkedHashMap<>();
    private final Map<String, String> commands = new HashMap<>();
    private final Map<String, Runnable> clickActions = new HashMap<>();
    private final List<String> clicks = new ArrayList<>();
    private final Deque<Runnable> pending = new ArrayDeque<>();
    private final Map<ChestMenu, String> openMenus = new HashMap<>();
    private int nextContainerId = 1;

    public StandInServer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void defineMenu(String id, int rows, String title) {
        menus.put(id, new MenuDefinition(title, rows, new HashMap<>()));
    }

    public void setSlot(String id, int slot, ItemStack stack) {
        menus.get(id).slots().put(slot, stack);
    }

    public void onClickOpen(String id, int slot, String otherId) {
        clickActions.put(id + "#" + slot, () -> openMenu(otherId));
    }

    public void onClickGive(String id, int slot, ItemStack stack) {
        clickActions.put(id + "#" + slot, () -> minecraft.player.getInventory().add(stack.copy()));
    }

    public void bindCommand(String command, String menuId) {
        commands.put(command, menuId);
    }

    public List<String> clicks() {
        return clicks;
    }

    public int nextContainerId() {
        return nextContainerId++;
    }

    /** Opens a fresh copy of the menu, as a server does each time. */
    public void openMenu(String id) {
        MenuDefinition definition = menus.get(id);
        SimpleContainer container = new SimpleContainer(definition.rows() * 9);
        definition.slots().forEach((slot, stack) -> container.setItem(slot, stack.copy()));
        ChestMenu menu = new ChestMenu(nextContainerId(), minecraft.player.getInventory(), container,
                definition.rows());
        openMenus.put(menu, id);
        minecraft.player.containerMenu = menu;
        minecraft.gui.setScreen(new ContainerScreen(menu, minecraft.player.getInventory(),
                Component.literal(definition.title())));
    }

    void command(String command) {
        Minecraft.showStandIn("command: /" + command);
        String menuId = commands.get(command);
        if (menuId != null) {
            pending.add(() -> openMenu(menuId));
        }
    }

    /** Chat comes back to every client, the sender's own included, on the next tick. */
    void chat(String message) {
        Minecraft.showStandIn("chat: " + message);
        pending.add(() -> ClientReceiveMessageEvents.CHAT.invoker().onReceiveChatMessage(
                Component.literal("<" + minecraft.player.getGameProfile().name() + "> " + message),
                new PlayerChatMessage(message), minecraft.player.getGameProfile(),
                new ChatType.Bound(Component.literal("chat")), Instant.now()));
    }

    void click(ChestMenu menu, int slot, ContainerInput input) {
        clicks.add(input + " " + slot);
        // Clicks outside the container's own slots are logged but otherwise ignored, whereas a
        // vanilla server passes every slot click to the menu, so the player's own items can move.
        boolean containerSlot = slot >= 0 && slot < menu.getRowCount() * 9;
        if (!containerSlot) {
            return;
        }
        Runnable action = clickActions.get(openMenus.get(menu) + "#" + slot);
        // A pickup click runs only the scripted action and leaves the item in its slot, unlike
        // vanilla, where a pickup click lifts the stack onto the cursor.
        if (input == ContainerInput.PICKUP && action != null) {
            action.run();
        } else if (input == ContainerInput.QUICK_MOVE && menu.getSlot(slot).hasItem()) {
            ItemStack stack = menu.getSlot(slot).getItem();
            minecraft.player.getInventory().add(stack);
            if (stack.isEmpty()) {
                menu.getSlot(slot).set(ItemStack.EMPTY);
            }
        }
    }

    /** Runs what the server answered since the last tick. */
    public void deliverPending() {
        List<Runnable> due = new ArrayList<>(pending);
        pending.clear();
        due.forEach(Runnable::run);
    }
}
