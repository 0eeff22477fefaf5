// Stand-in for Minecraft's Checkbox.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    @FunctionalInterface
    public interface OnValueChange {
        void onValueChange(Checkbox box, boolean value);
    }

    private final Font font;
    private final OnValueChange listener;
    private boolean selected;

    private Checkbox(int x, int y, int width, Component message, Font font, boolean selected,
            OnValueChange listener) {
        super(x, y, width, 20, message);
        this.font = font;
        this.selected = selected;
        this.listener = listener;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() {
        return selected;
    }

    @Override
    public void onPress() {
        selected = !selected;
        if (listener != null) {
            listener.onValueChange(this, selected);
        }
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Shows the box as "[x] " or "[ ] " text and cuts the line to the width, where Minecraft
        // draws a box sprite beside the label.
        String text = (selected ? "[x] " : "[ ] ") + getMessage().getString();
        graphics.text(font, font.plainSubstrByWidth(text, width), x, textY(), 0xFFFFFFFF, true);
    }

    public static final class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private boolean selected;
        private OnValueChange listener;
        private int maxWidth = Integer.MAX_VALUE;

        private Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange listener) {
            this.listener = listener;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        /** As wide as the box and label need, but never past maxWidth. */
        public Checkbox build() {
            int width = Math.min(maxWidth, font.width("[x] " + message.getString()));
            return new Checkbox(x, y, width, message, font, selected, listener);
        }
    }
}
