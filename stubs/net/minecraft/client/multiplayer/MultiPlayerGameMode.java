// Stand-in for Minecraft's interaction manager: using villagers and signs, and container clicks
// answered as the server would.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.gui.screens.inventory.SignEditScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public final class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Using a villager that has trades opens its trade screen. */
    public void interact(Player player, Entity entity, EntityHitResult hit, InteractionHand hand) {
        // Minecraft only sends an interaction packet and lets the server open the menu; here the
        // trade screen opens at once.
        if (!(entity instanceof Villager villager) || villager.getOffers().isEmpty()) {
            return;
        }
        MerchantMenu menu = new MerchantMenu(minecraft.getConnection().server().nextContainerId(),
                player.getInventory(), villager.getOffers());
        player.containerMenu = menu;
        minecraft.gui.setScreen(new MerchantScreen(menu, player.getInventory(),
                Component.literal(villager.nameStandIn())));
    }

    /** Using a sign that is not waxed opens its editor for the side the player stands on. */
    public void useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (minecraft.level.getBlockEntity(hit.getBlockPos()) instanceof SignBlockEntity sign && !sign.isWaxed()) {
            minecraft.gui.setScreen(new SignEditScreen(sign, sign.getSlotPlayerIsFacing(player) == SignTextSlot.FRONT));
        }
    }

    /**
     * Minecraft applies each click to the menu on the client; here only a quick move from merchant
     * slot 2 or a chest click does anything.
     */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        if (player.containerMenu.containerId != containerId) {
            return;
        }
        Minecraft.showStandIn("click " + input + " " + slot);
        if (player.containerMenu instanceof MerchantMenu merchant) {
            if (input == ContainerInput.QUICK_MOVE && slot == 2) {
                merchant.quickMoveResult(player);
            }
        } else if (player.containerMenu instanceof ChestMenu chest) {
            minecraft.getConnection().server().click(chest, slot, input);
        }
    }
}
