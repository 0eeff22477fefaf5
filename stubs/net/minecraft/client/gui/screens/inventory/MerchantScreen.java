// Stand-in for Minecraft's trading screen: lists the offers, then the payment and result slots.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;

public final class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) {
        super(menu, title);
    }

    @Override
    protected int containerSlots() {
        return 3;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (int index = 0; index < menu.getOffers().size(); index++) {
            // Offers show only as text lines here, while Minecraft draws each offer as a button
            // with item icons.
            graphics.text(font, "offer " + index + ": " + menu.getOffers().get(index), 200, 18 + index * 10,
                    0xFF404040, false);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
