// Stand-in for Minecraft's item stack: an item, a count and its data components (a custom name
// here, as server menu buttons carry).
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private final DataComponentMap components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, DataComponentMap.EMPTY);
    }

    private ItemStack(Item item, int count, DataComponentMap components) {
        this.item = item == null ? Items.AIR : item;
        this.count = count;
        this.components = components;
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && first.components.equals(second.components);
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        count += amount;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public int getMaxStackSize() {
        // Always the item's default here; Minecraft reads the stack's max-stack-size component,
        // which can differ.
        return item.getDefaultMaxStackSize();
    }

    public DataComponentMap getComponents() {
        return components;
    }

    public Component getCustomName() {
        return components.customName() == null ? null : Component.literal(components.customName());
    }

    public Component getHoverName() {
        Component custom = getCustomName();
        return custom != null ? custom : item.getName(this);
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    public ItemStack copyWithCount(int newCount) {
        return isEmpty() ? EMPTY : new ItemStack(item, newCount, components);
    }

    /** Stand-in only: a copy carrying a custom name, as a server menu button does. */
    public ItemStack withStandInName(String name) {
        return new ItemStack(item, count, new DataComponentMap(name));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (components.customName() == null ? ""
                : " \"" + components.customName() + "\"");
    }

    @Override
    public int hashCode() {
        // Minecraft's ItemStack keeps Object's identity hashCode; this one hashes item, count and
        // components.
        return Objects.hash(item, count, components);
    }
}
