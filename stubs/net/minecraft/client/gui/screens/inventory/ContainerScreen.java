// Stand-in for Minecraft's chest-like container screen, as server shop menus use.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public final class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, title);
    }

    @Override
    protected int containerSlots() {
        return menu.getRowCount() * 9;
    }
}
