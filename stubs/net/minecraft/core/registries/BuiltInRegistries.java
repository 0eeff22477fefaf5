// Stand-in for Minecraft's built-in registries: the item registry only.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>(Identifier.withDefaultNamespace("air"));

    static {
        // Loading Items fills the registry, so any access to ITEM sees every item. Only the
        // field is read: while Items is itself loading, it may still be null here.
        Object loaded = Items.AIR;
    }

    private BuiltInRegistries() {
    }
}
