/*
 * Static helpers for a client-side villager trading loop. Offer queries scan the open merchant
 * menu's offer list for the first trade of a wanted kind. Inventory queries count items, including
 * any already staged in the menu's two payment slots, to decide how many uses are affordable and
 * whether the result fits. Two actions then select an offer and quick-move its result. An offer
 * index from the queries is the same index that selectOffer expects, because both follow the
 * menu's offer order. Both actions do nothing unless the given menu is the player's currently open
 * container.
 */
package com.obnevio.villagerbot;

import java.util.Objects;
import java.util.OptionalInt;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.network.protocol.game.ServerboundSelectTradePacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public final class TradeHelper {
    /**
     * Slot indexes within MerchantMenu: two payment slots, then the result slot; the counting
     * helpers read the first two and takeOutput clicks the third.
     */
    public static final int MERCHANT_FIRST_INPUT_SLOT = 0;
    public static final int MERCHANT_SECOND_INPUT_SLOT = 1;
    public static final int MERCHANT_OUTPUT_SLOT = 2;

    private TradeHelper() {
    }

    // ---- Offer queries (use the merchant menu's offer list) ---------------

    public static OptionalInt findOfferIndex(MerchantMenu handler, Predicate<MerchantOffer> predicate) {
        Objects.requireNonNull(handler, "handler");
        Objects.requireNonNull(predicate, "predicate");
        MerchantOffers offers = handler.getOffers();
        // Scans in list order and returns the first passing index, so if several trades match, the
        // earliest one wins; an empty offer list gives an empty result.
        for (int index = 0; index < offers.size(); index++) {
            if (predicate.test(offers.get(index))) {
                return OptionalInt.of(index);
            }
        }
        return OptionalInt.empty();
    }

    public static OptionalInt findExperienceBottleOffer(MerchantMenu handler) {
        return findOfferIndex(handler, TradeHelper::isExperienceBottleOffer);
    }

    public static OptionalInt findUsableExperienceBottleOffer(MerchantMenu handler) {
        // Same match as findExperienceBottleOffer, but skips offers whose uses are exhausted.
        return findOfferIndex(handler,
                offer -> isExperienceBottleOffer(offer) && !offer.isOutOfStock());
    }

    public static OptionalInt findFletcherSaleOffer(MerchantMenu handler, Item material) {
        Objects.requireNonNull(material, "material");
        // A fletcher sale takes the material as its only cost and pays emeralds;
        // isFletcherSaleOffer gives the exact test.
        return findOfferIndex(handler, offer -> isFletcherSaleOffer(offer, material));
    }

    public static OptionalInt findUsableFletcherSaleOffer(MerchantMenu handler, Item material) {
        Objects.requireNonNull(material, "material");
        return findOfferIndex(handler,
                offer -> isFletcherSaleOffer(offer, material) && !offer.isOutOfStock());
    }

    /** A trade that gives {@code output}. */
    public static OptionalInt findUsableBuyOffer(MerchantMenu handler, Item output) {
        Objects.requireNonNull(output, "output");
        return findOfferIndex(handler, offer -> !offer.isOutOfStock() && isBuyOffer(offer, output));
    }

    /** A trade that takes {@code input} and gives emeralds. */
    public static OptionalInt findUsableSellOffer(MerchantMenu handler, Item input) {
        Objects.requireNonNull(input, "input");
        return findOfferIndex(handler, offer -> !offer.isOutOfStock() && isSellOffer(offer, input));
    }

    public static boolean isBuyOffer(MerchantOffer offer, Item output) {
        Objects.requireNonNull(offer, "offer");
        Objects.requireNonNull(output, "output");
        // Compares only the item type; the result's count and components are ignored.
        return isBuyItemMatch(offer.getResult().getItem(), output);
    }

    public static boolean isSellOffer(MerchantOffer offer, Item input) {
        Objects.requireNonNull(offer, "offer");
        Objects.requireNonNull(input, "input");
        return isSellItemMatch(
                offer.getCostA().getItem(),
                offer.getCostB().getItem(),
                offer.getResult().getItem(),
                input);
    }

    static boolean isBuyItemMatch(Item result, Item requestedOutput) {
        return result == requestedOutput;
    }

    static boolean isSellItemMatch(Item firstCost, Item secondCost, Item result, Item requestedInput) {
        // The input may sit in either cost slot; for example, cost A of paper, empty cost B and an
        // emerald result match a request for paper.
        return result == Items.EMERALD && (firstCost == requestedInput || secondCost == requestedInput);
    }

    public static int emeraldCostPerUse(MerchantOffer offer) {
        Objects.requireNonNull(offer, "offer");
        // Adds the counts of whichever cost stacks are emeralds, so a trade with no emerald cost
        // returns 0.
        int cost = 0;
        if (offer.getCostA().getItem() == Items.EMERALD) {
            cost += offer.getCostA().getCount();
        }
        if (offer.getCostB().getItem() == Items.EMERALD) {
            cost += offer.getCostB().getCount();
        }
        return cost;
    }

    public static boolean isExperienceBottleOffer(MerchantOffer offer) {
        Objects.requireNonNull(offer, "offer");
        // Only cost A is checked for emeralds; cost B may hold anything.
        return offer.getResult().getItem() == Items.EXPERIENCE_BOTTLE
                && offer.getCostA().getItem() == Items.EMERALD;
    }

    public static boolean isFletcherSaleOffer(MerchantOffer offer, Item material) {
        Objects.requireNonNull(offer, "offer");
        Objects.requireNonNull(material, "material");
        // An empty cost B is required, so two-item trades never count as a fletcher sale.
        return offer.getCostA().getItem() == material
                && offer.getCostB().isEmpty()
                && offer.getResult().getItem() == Items.EMERALD;
    }

    public static int inputCountPerUse(MerchantOffer offer, Item input) {
        Objects.requireNonNull(offer, "offer");
        Objects.requireNonNull(input, "input");
        // Sums both cost slots when both hold the item; for example, 20 in A and 5 in B gives 25
        // per use.
        int count = 0;
        if (offer.getCostA().getItem() == input) {
            count += offer.getCostA().getCount();
        }
        if (offer.getCostB().getItem() == input) {
            count += offer.getCostB().getCount();
        }
        return count;
    }

    static int confirmedSoldItemCount(int inputPerUse, int outputPerUse, int outputReceived) {
        // A non-positive argument means nothing can be confirmed, so the result is 0.
        if (inputPerUse <= 0 || outputPerUse <= 0 || outputReceived <= 0) {
            return 0;
        }
        // Turns the output actually received into whole uses, then into input consumed. With 20
        // input and 1 output per use, receiving 3 gives 60. A partial result still counts as one
        // use: with 2 output per use, receiving 1 gives 1/2 = 0, raised to 1, so the result is 20.
        return inputPerUse * Math.max(1, outputReceived / outputPerUse);
    }

    static boolean fitsPerVillagerLimit(int progress, int limit, int itemsPerUse) {
        // A limit of zero or less turns the check off, and no progress yet always passes, even
        // when one use would overshoot. Otherwise the next use must stay within the limit:
        // progress 48, limit 64 and 16 per use gives 64, which passes. A per-use count of 0 is
        // treated as 1.
        return limit <= 0 || progress <= 0 || progress + Math.max(1, itemsPerUse) <= limit;
    }

    // ---- Inventory queries (offer-free; usable while stocks are empty) -----

    public static int countItem(Inventory inventory, Item item) {
        Objects.requireNonNull(inventory, "inventory");
        Objects.requireNonNull(item, "item");
        int total = 0;
        // Matches by item type only, so stacks with different components are summed together.
        for (ItemStack stack : inventory.getNonEquipmentItems()) {
            if (stack.getItem() == item) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /** Counts stacks that match the template by item and all data components. */
    public static int countMatching(Inventory inventory, ItemStack template) {
        Objects.requireNonNull(inventory, "inventory");
        Objects.requireNonNull(template, "template");
        // An empty template returns 0 instead of matching empty slots.
        if (template.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (ItemStack stack : inventory.getNonEquipmentItems()) {
            if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(stack, template)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private static int countMatching(Inventory inventory, ItemCost cost) {
        int total = 0;
        for (ItemStack stack : inventory.getNonEquipmentItems()) {
            // ItemCost.test decides the match, so any component requirements on the cost apply,
            // not just the item type.
            if (!stack.isEmpty() && cost.test(stack)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /** Whether the inventory alone pays for at least one use; items already in the
     * trade input slots are not counted. */
    public static boolean canAfford(Inventory inventory, MerchantOffer offer) {
        return maxAffordableUses(inventory, offer) > 0;
    }

    /**
     * Unlike the overload above, this one also counts payment already staged in the menu's input
     * slots.
     */
    public static boolean canAfford(Inventory inventory, MerchantMenu handler, MerchantOffer offer) {
        return maxAffordableUses(inventory, handler, offer) > 0;
    }

    public static boolean canAffordExperienceBottle(Inventory inventory, MerchantOffer offer) {
        // A null menu means only the inventory is counted.
        return canAffordExperienceBottle(inventory, null, offer);
    }

    public static boolean canAffordExperienceBottle(
            Inventory inventory, MerchantMenu handler, MerchantOffer offer) {
        Objects.requireNonNull(inventory, "inventory");
        Objects.requireNonNull(offer, "offer");
        ItemStack first = offer.getCostA();
        // Accepts only a single-cost emerald trade that still has stock, and checks that there are
        // enough matching emeralds for one use.
        return !offer.isOutOfStock()
                && first.getItem() == Items.EMERALD
                && first.getCount() > 0
                && offer.getCostB().isEmpty()
                && countMatching(inventory, handler, offer.getItemCostA()) >= first.getCount();
    }

    public static int maxAffordableUses(Inventory inventory, MerchantOffer offer) {
        return maxAffordableUses(inventory, null, offer);
    }

    /**
     * Returns how many uses can be paid for, capped by the offer's remaining uses; a null menu
     * counts the inventory alone.
     */
    private static int maxAffordableUses(
            Inventory inventory, MerchantMenu handler, MerchantOffer offer) {
        Objects.requireNonNull(inventory, "inventory");
        Objects.requireNonNull(offer, "offer");
        if (offer.isOutOfStock()) {
            return 0;
        }
        ItemStack first = offer.getCostA();
        ItemStack second = offer.getCostB();
        ItemCost firstCost = offer.getItemCostA();
        ItemCost secondCost = offer.getItemCostB().orElse(null);
        if (!first.isEmpty() && first.getCount() > 0) {
            int affordable;
            // When both costs are the same item with the same components, they draw from one pool.
            // For example, 30 emeralds with costs of 10 and 5 gives 30 / 15 = 2 uses.
            if (!second.isEmpty() && ItemStack.isSameItemSameComponents(first, second)) {
                int costPerUse = first.getCount() + second.getCount();
                affordable = countMatching(inventory, handler, firstCost) / costPerUse;
            } else {
                affordable = countMatching(inventory, handler, firstCost) / first.getCount();
                if (!second.isEmpty()) {
                    // A second cost with a non-positive count or no ItemCost returns 0 instead of
                    // dividing by zero.
                    if (second.getCount() <= 0 || secondCost == null) {
                        return 0;
                    }
                    // With different costs, the scarcer one limits the result; for example, 10
                    // uses of A but 3 of B gives 3.
                    affordable = Math.min(
                            affordable,
                            countMatching(inventory, handler, secondCost) / second.getCount());
                }
            }
            // Clamped at 0 so an offer that reports more uses than its maximum never yields a
            // negative count.
            int remainingUses = Math.max(0, offer.getMaxUses() - offer.getUses());
            return Math.min(affordable, remainingUses);
        }
        return 0;
    }

    /** Includes MerchantMenu's staged trade-input slots, which are not inventory items yet. */
    private static int countMatching(Inventory inventory, MerchantMenu handler, ItemCost cost) {
        int total = countMatching(inventory, cost);
        if (handler == null) {
            return total;
        }
        // Only the two payment slots are read; the result slot holds output, not payment.
        for (int slot : new int[] {MERCHANT_FIRST_INPUT_SLOT, MERCHANT_SECOND_INPUT_SLOT}) {
            ItemStack payment = handler.getSlot(slot).getItem();
            if (!payment.isEmpty() && cost.test(payment)) {
                total += payment.getCount();
            }
        }
        return total;
    }

    public static int countAvailable(Inventory inventory, MerchantMenu handler, Item item) {
        // Matches by item type only; unlike the other counters, it dereferences the menu without a
        // null check, so it needs a non-null menu.
        int total = countItem(inventory, item);
        for (int slot : new int[] {MERCHANT_FIRST_INPUT_SLOT, MERCHANT_SECOND_INPUT_SLOT}) {
            ItemStack payment = handler.getSlot(slot).getItem();
            if (payment.getItem() == item) {
                total += payment.getCount();
            }
        }
        return total;
    }

    /** Space in the inventory's non-equipment slots for copies of {@code output}. */
    public static int freeCapacity(Inventory inventory, ItemStack output) {
        Objects.requireNonNull(inventory, "inventory");
        Objects.requireNonNull(output, "output");
        if (output.isEmpty()) {
            return 0;
        }
        // A slot can hold no more than the smaller limit; for example, an inventory limit of 64
        // and an item that stacks to 16 gives 16 per slot.
        int slotLimit = Math.min(inventory.getMaxStackSize(), output.getMaxStackSize());
        int capacity = 0;
        for (ItemStack stack : inventory.getNonEquipmentItems()) {
            if (stack.isEmpty()) {
                // An empty slot can take a full slot's worth.
                capacity += slotLimit;
            } else if (ItemStack.isSameItemSameComponents(stack, output)) {
                // A matching stack adds only its leftover space; for example, 40 in a slot limited
                // to 64 adds 24. Stacks of any other item add nothing.
                capacity += Math.max(0, Math.min(slotLimit, stack.getMaxStackSize()) - stack.getCount());
            }
        }
        return capacity;
    }

    public static boolean hasRoomForTradeOutput(Inventory inventory, MerchantOffer offer) {
        Objects.requireNonNull(offer, "offer");
        ItemStack output = offer.getResult();
        // Checks room for a single use's result only, not for repeated trades.
        return freeCapacity(inventory, output) >= output.getCount();
    }

    // ---- Actions ----------------------------------------------------------

    /** Selects the offer and moves the cost items into the merchant's input
     * slots, then tells the server about the selection. */
    public static boolean selectOffer(Minecraft client, MerchantMenu handler, int offerIndex) {
        Objects.requireNonNull(client, "client");
        Objects.requireNonNull(handler, "handler");
        ClientPacketListener connection = client.getConnection();
        // The bounds check keeps tryMoveItems and the packet from ever receiving an index outside
        // the offer list.
        if (!isActiveHandler(client, handler)
                || connection == null
                || offerIndex < 0
                || offerIndex >= handler.getOffers().size()) {
            return false;
        }
        // The client-side move happens before the packet is sent, so the local menu shows the
        // payment in place ahead of the server's reply.
        handler.setSelectionHint(offerIndex);
        handler.tryMoveItems(offerIndex);
        connection.send(new ServerboundSelectTradePacket(offerIndex));
        return true;
    }

    public static boolean takeOutput(Minecraft client, MerchantMenu handler) {
        Objects.requireNonNull(client, "client");
        Objects.requireNonNull(handler, "handler");
        MultiPlayerGameMode gameMode = client.gameMode;
        if (!isActiveHandler(client, handler)
                || gameMode == null
                || !handler.getSlot(MERCHANT_OUTPUT_SLOT).hasItem()) {
            return false;
        }
        // QUICK_MOVE with button 0 on the result slot shift-clicks the result into the inventory.
        // The method returns true once the click is sent, whether or not the server completes the
        // trade.
        gameMode.handleContainerInput(
                handler.containerId,
                MERCHANT_OUTPUT_SLOT,
                0,
                ContainerInput.QUICK_MOVE,
                client.player);
        return true;
    }

    private static boolean isActiveHandler(Minecraft client, MerchantMenu handler) {
        // An identity comparison, so a menu that has since been closed or replaced fails the
        // check.
        return client.player != null && client.player.containerMenu == handler;
    }
}
