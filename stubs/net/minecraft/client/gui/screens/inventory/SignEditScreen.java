// Stand-in for Minecraft's standing-sign editor.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.level.block.entity.SignBlockEntity;

public final class SignEditScreen extends AbstractSignEditScreen {
    public SignEditScreen(SignBlockEntity sign, boolean front) {
        super(sign, front);
    }
}
