// Stand-in for Minecraft's merchant offer: one or two costs, a result, and uses left.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public final class MerchantOffer {
    private final ItemCost costA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses) {
        this.costA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
    }

    /**
     * Gives the base count only: this stub has no demand or special price, while Minecraft's
     * getCostA and satisfiedBy both use the adjusted count.
     */
    public ItemStack getCostA() {
        return costA.itemStack();
    }

    public ItemStack getCostB() {
        return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    public ItemCost getItemCostA() {
        return costA;
    }

    public Optional<ItemCost> getItemCostB() {
        return costB;
    }

    public ItemStack getResult() {
        return result;
    }

    public int getUses() {
        return uses;
    }

    public int getMaxUses() {
        return maxUses;
    }

    public boolean isOutOfStock() {
        return uses >= maxUses;
    }

    public void increaseUses() {
        uses++;
    }

    /** Whether the two payment stacks cover one use. */
    public boolean satisfiedBy(ItemStack first, ItemStack second) {
        return costA.test(first) && first.getCount() >= costA.count()
                && costB.map(cost -> cost.test(second) && second.getCount() >= cost.count()).orElse(true);
    }

    @Override
    public String toString() {
        return getCostA() + costB.map(cost -> " + " + cost.itemStack()).orElse("") + " -> " + result
                + " (" + uses + "/" + maxUses + ")";
    }
}
