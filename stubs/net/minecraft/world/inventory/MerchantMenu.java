// Stand-in for Minecraft's trading menu: payment slots 0 and 1, result slot 2, then the player's
// 36 slots. The result shows whenever the payment covers the selected (or any) offer.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public final class MerchantMenu extends AbstractContainerMenu {
    private final SimpleContainer trade = new SimpleContainer(3);
    private final Inventory inventory;
    private final MerchantOffers offers;
    private int selection = -1;

    public MerchantMenu(int containerId, Inventory inventory, MerchantOffers offers) {
        super(containerId);
        this.inventory = inventory;
        this.offers = offers;
        for (int slot = 0; slot < 3; slot++) {
            addSlot(new Slot(trade, slot, 0, 0));
        }
        addInventorySlots(inventory);
    }

    public MerchantOffers getOffers() {
        return offers;
    }

    public void setSelectionHint(int index) {
        selection = index;
        updateResult();
    }

    /** Puts the payment back, then fills the payment slots with the offer's cost items. */
    public void tryMoveItems(int offerIndex) {
        if (offerIndex < 0 || offerIndex >= offers.size()) {
            return;
        }
        // Minecraft stops if a payment stack cannot go back and fills only when both payment slots
        // end empty; here filling always follows.
        returnPayment();
        MerchantOffer offer = offers.get(offerIndex);
        fillPayment(0, offer.getItemCostA());
        offer.getItemCostB().ifPresent(cost -> fillPayment(1, cost));
        updateResult();
    }

    private void fillPayment(int slot, ItemCost cost) {
        int wanted = cost.item().getDefaultMaxStackSize();
        int taken = inventory.removeMatching(cost::test, wanted);
        if (taken > 0) {
            trade.setItem(slot, new ItemStack(cost.item(), taken));
        }
    }

    private void returnPayment() {
        for (int slot = 0; slot < 2; slot++) {
            ItemStack payment = trade.getItem(slot);
            if (!payment.isEmpty()) {
                inventory.add(payment);
                trade.setItem(slot, payment.isEmpty() ? ItemStack.EMPTY : payment);
            }
        }
    }

    private MerchantOffer currentOffer() {
        // Only this slot order is tried; Minecraft also retries with the two payment stacks
        // swapped.
        ItemStack first = trade.getItem(0);
        ItemStack second = trade.getItem(1);
        if (selection >= 0 && selection < offers.size()) {
            MerchantOffer selected = offers.get(selection);
            if (!selected.isOutOfStock() && selected.satisfiedBy(first, second)) {
                return selected;
            }
        }
        return offers.stream().filter(offer -> !offer.isOutOfStock() && offer.satisfiedBy(first, second))
                .findFirst().orElse(null);
    }

    private void updateResult() {
        MerchantOffer offer = currentOffer();
        trade.setItem(2, offer == null ? ItemStack.EMPTY : offer.getResult().copy());
    }

    /** Stand-in for the server's answer to a shift-click on the result: one use of the trade. */
    public void quickMoveResult(Player player) {
        MerchantOffer offer = currentOffer();
        if (offer == null) {
            return;
        }
        ItemStack result = offer.getResult().copy();
        if (!player.getInventory().canHold(result)) {
            return;
        }
        player.getInventory().add(result);
        trade.getItem(0).shrink(offer.getItemCostA().count());
        offer.getItemCostB().ifPresent(cost -> trade.getItem(1).shrink(cost.count()));
        for (int slot = 0; slot < 2; slot++) {
            if (trade.getItem(slot).isEmpty()) {
                trade.setItem(slot, ItemStack.EMPTY);
            }
        }
        // Here only the use count grows; Minecraft raises it through the merchant's notifyTrade,
        // which also rewards experience.
        offer.increaseUses();
        updateResult();
    }

    /** Closing the menu gives the payment back to the inventory. */
    @Override
    public void removed(Player player) {
        returnPayment();
        trade.setItem(2, ItemStack.EMPTY);
    }
}
