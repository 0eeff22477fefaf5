// Stand-in for Minecraft's ObjectSelectionList.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Rows of itemHeight pixels, centred at getRowWidth() wide. Only the rows that fit the list's
 * height are drawn; the list scrolls just enough to keep the selected row among them.
 */
public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    private final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private E selected;
    private int firstShownRow;

    protected ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.literal(""));
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public void updateSizeAndPosition(int width, int height, int x, int y) {
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        scrollToSelected();
    }

    public void replaceEntries(Collection<E> newEntries) {
        entries.clear();
        for (E entry : newEntries) {
            entry.list = this;
            entries.add(entry);
        }
        // The old selection is no longer a row of this list.
        selected = null;
        firstShownRow = 0;
    }

    public void setSelected(E entry) {
        selected = entry;
        scrollToSelected();
    }

    public List<E> children() {
        return Collections.unmodifiableList(entries);
    }

    public int getRowWidth() {
        // Gives the full list width here, while Minecraft's list defaults to 220 pixels.
        return width;
    }

    private int shownRows() {
        return Math.max(1, height / itemHeight);
    }

    /**
     * Scrolls in whole rows, where Minecraft's list scrolls by pixels: with 4 rows shown and row 0
     * first, selecting row 6 makes row 3 first.
     */
    private void scrollToSelected() {
        int row = entries.indexOf(selected);
        if (row >= 0 && row < firstShownRow) {
            firstShownRow = row;
        } else if (row >= firstShownRow + shownRows()) {
            firstShownRow = row - shownRows() + 1;
        }
    }

    private int rowLeft() {
        return x + (width - getRowWidth()) / 2;
    }

    private int rowTop(int row) {
        return y + (row - firstShownRow) * itemHeight;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int last = Math.min(entries.size(), firstShownRow + shownRows());
        for (int row = firstShownRow; row < last; row++) {
            E entry = entries.get(row);
            int top = rowTop(row);
            boolean hovered = mouseX >= rowLeft() && mouseX < rowLeft() + getRowWidth()
                    && mouseY >= top && mouseY < top + itemHeight;
            if (entry == selected) {
                // Marks the selected row with a "> " prefix, where Minecraft draws a highlight box
                // around it.
                graphics.withPrefix("> ", () -> entry.extractContent(graphics, mouseX, mouseY, hovered, partialTick));
            } else {
                entry.extractContent(graphics, mouseX, mouseY, hovered, partialTick);
            }
        }
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        ObjectSelectionList<E> list;
        private boolean focused;

        public abstract Component getNarration();

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered,
                float partialTick);

        public int getContentX() {
            return list.rowLeft();
        }

        public int getContentY() {
            return list.rowTop(list.entries.indexOf(this));
        }

        @Override
        public void setFocused(boolean focused) {
            this.focused = focused;
        }

        @Override
        public boolean isFocused() {
            return focused;
        }
    }
}
