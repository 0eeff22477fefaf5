// Stand-in for Minecraft's item type: a registry id, a display name and a stack size.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class Item {
    private final String displayName;
    private final int maxStackSize;

    public Item(String displayName, int maxStackSize) {
        this.displayName = displayName;
        this.maxStackSize = maxStackSize;
    }

    public Component getName(ItemStack stack) {
        return Component.literal(displayName);
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public String toString() {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(this).getPath();
    }
}
