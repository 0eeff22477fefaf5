// Stand-in for Minecraft's player inventory: the 36 main slots (no armour or offhand here).
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public final class Inventory extends SimpleContainer {
    public Inventory() {
        super(36);
    }

    public List<ItemStack> getNonEquipmentItems() {
        return java.util.stream.IntStream.range(0, getContainerSize()).mapToObj(this::getItem).toList();
    }

    /** Merges into matching stacks first, then empty slots; false when something was left over. */
    public boolean add(ItemStack stack) {
        // Minecraft's add tries the selected hotbar slot and the offhand before the other slots;
        // here slots go in index order.
        int remaining = stack.getCount();
        int limit = Math.min(getMaxStackSize(), stack.getMaxStackSize());
        for (int pass = 0; pass < 2 && remaining > 0; pass++) {
            for (int slot = 0; slot < getContainerSize() && remaining > 0; slot++) {
                ItemStack current = getItem(slot);
                if (pass == 0 && !current.isEmpty() && ItemStack.isSameItemSameComponents(current, stack)) {
                    int moved = Math.min(remaining, limit - current.getCount());
                    if (moved > 0) {
                        current.grow(moved);
                        remaining -= moved;
                    }
                } else if (pass == 1 && current.isEmpty()) {
                    int moved = Math.min(remaining, limit);
                    setItem(slot, stack.copyWithCount(moved));
                    remaining -= moved;
                }
            }
        }
        stack.setCount(remaining);
        return remaining == 0;
    }

    /** Whether the whole stack would fit. */
    public boolean canHold(ItemStack stack) {
        int limit = Math.min(getMaxStackSize(), stack.getMaxStackSize());
        int room = 0;
        for (ItemStack current : getNonEquipmentItems()) {
            if (current.isEmpty()) {
                room += limit;
            } else if (ItemStack.isSameItemSameComponents(current, stack)) {
                room += Math.max(0, limit - current.getCount());
            }
        }
        return room >= stack.getCount();
    }

    /** Takes up to count matching items out; returns how many were taken. */
    public int removeMatching(Predicate<ItemStack> matches, int count) {
        int taken = 0;
        for (int slot = 0; slot < getContainerSize() && taken < count; slot++) {
            ItemStack current = getItem(slot);
            if (!current.isEmpty() && matches.test(current)) {
                int moved = Math.min(count - taken, current.getCount());
                current.shrink(moved);
                taken += moved;
                if (current.isEmpty()) {
                    setItem(slot, ItemStack.EMPTY);
                }
            }
        }
        return taken;
    }
}
