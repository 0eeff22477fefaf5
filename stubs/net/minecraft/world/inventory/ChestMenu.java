// Stand-in for Minecraft's chest-like menu: rows of container slots, then the player's 36 slots.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public final class ChestMenu extends AbstractContainerMenu {
    private final int rows;
    private final SimpleContainer container;

    public ChestMenu(int containerId, Inventory inventory, SimpleContainer container, int rows) {
        super(containerId);
        this.rows = rows;
        this.container = container;
        // No check that the container has rows times 9 slots, unlike Minecraft's ChestMenu.
        for (int slot = 0; slot < rows * 9; slot++) {
            addSlot(new Slot(container, slot, 0, 0));
        }
        addInventorySlots(inventory);
    }

    public int getRowCount() {
        return rows;
    }
}
