// Stand-in for Minecraft's player: profile, inventory and the open container menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    protected Player(Level level, GameProfile profile) {
        super(level, profile.id(), 0.6, 1.8, 1.62F);
        this.profile = profile;
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void closeContainer() {
        // Minecraft's base Player.closeContainer only switches back to the inventory menu; calling
        // removed here is extra.
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override
    public boolean isPickable() {
        return true;
    }
}
