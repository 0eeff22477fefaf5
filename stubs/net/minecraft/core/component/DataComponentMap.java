// Stand-in for Minecraft's data component map: only a custom name is modelled.
package net.minecraft.core.component;

public record DataComponentMap(String customName) {
    public static final DataComponentMap EMPTY = new DataComponentMap(null);
}
