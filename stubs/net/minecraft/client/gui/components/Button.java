// Stand-in for Minecraft's Button.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress action;

    protected Button(int x, int y, int width, int height, Component message, OnPress action) {
        super(x, y, width, height, message);
        this.action = action;
    }

    public static Builder builder(Component message, OnPress action) {
        return new Builder(message, action);
    }

    @Override
    public void onPress() {
        if (active) {
            action.onPress(this);
        }
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws "[label]" at the left edge, where Minecraft draws a button sprite with a centred
        // label.
        graphics.text(Minecraft.getInstance().font, "[" + getMessage().getString() + "]", x, textY(),
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress action;
        private int x;
        private int y;
        /**
         * Without bounds() the size stays 0 by 0, while Minecraft's builder defaults to 150 by 20.
         */
        private int width;
        private int height;

        private Builder(Component message, OnPress action) {
            this.message = message;
            this.action = action;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, action);
        }
    }
}
