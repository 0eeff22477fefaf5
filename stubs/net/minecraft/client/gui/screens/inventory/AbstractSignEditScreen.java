// Stand-in for Minecraft's sign editor: Down/Enter and Up move between the four lines, Ctrl+A then
// Backspace clears a line, typed characters are added while they fit, and closing writes the lines
// back to the sign.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import org.lwjgl.glfw.GLFW;

public abstract class AbstractSignEditScreen extends Screen {
    private final SignBlockEntity sign;
    private final SignTextSlot side;
    private final String[] lines = new String[4];
    private int line;
    private boolean lineSelected;
    private boolean written;

    protected AbstractSignEditScreen(SignBlockEntity sign, boolean front) {
        super(Component.literal("Edit Sign Message"));
        this.sign = sign;
        this.side = front ? SignTextSlot.FRONT : SignTextSlot.BACK;
        for (int index = 0; index < 4; index++) {
            lines[index] = sign.getText(side).getMessages(false).get(index).getString();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        switch (event.key()) {
            case GLFW.GLFW_KEY_ESCAPE -> onClose();
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_ENTER -> line = (line + 1) & 3;
            case GLFW.GLFW_KEY_UP -> line = (line - 1) & 3;
            // Always removes the line's last character, while Minecraft's editor deletes before
            // its text cursor.
            case GLFW.GLFW_KEY_BACKSPACE -> lines[line] = lineSelected || lines[line].isEmpty() ? ""
                    : lines[line].substring(0, lines[line].length() - 1);
            default -> {
            }
        }
        lineSelected = event.key() == GLFW.GLFW_KEY_A && event.hasControlDown();
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        String typed = Character.toString(event.codepoint());
        String updated = (lineSelected ? "" : lines[line]) + typed;
        lineSelected = false;
        if (font.width(updated) <= sign.getMaxTextLineWidth()) {
            lines[line] = updated;
        }
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 40, 0xFFFFFFFF);
        for (int index = 0; index < 4; index++) {
            graphics.text(font, (index == line ? "> " : "  ") + lines[index], width / 2 - 45, 70 + index * 10,
                    0xFF000000, false);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        if (!written) {
            written = true;
            // Writes the lines straight into the sign, while Minecraft's editor sends them to the
            // server in a sign update packet when the screen is removed.
            sign.setText(side, SignText.of(lines));
            Minecraft.showStandIn("sign " + sign.getBlockPos() + " " + side.name().toLowerCase(java.util.Locale.ROOT)
                    + " written: " + String.join("|", lines));
        }
        super.onClose();
    }
}
