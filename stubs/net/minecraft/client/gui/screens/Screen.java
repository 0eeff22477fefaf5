// Stand-in for Minecraft's Screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called each time the screen is shown, so a screen shown again lays itself out afresh. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        setFocused(null);
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(widgets);
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** Called when another screen (or none) replaces this one. */
    public void removed() {
    }

    public Component getTitle() {
        return title;
    }

    public Font getFont() {
        return font;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) {
            if (widget.visible) {
                widget.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    protected void extractTransparentBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    /** Stand-in: the lines this screen draws, top to bottom, with the mouse off the screen. */
    public List<String> describe() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        extractBackground(graphics, -1, -1, 0.0F);
        extractRenderState(graphics, -1, -1, 0.0F);
        return graphics.lines();
    }

    /**
     * Stand-in: focuses and presses the active button, checkbox or cycle button whose text is the
     * given text, else the first whose text contains it, ignoring case (so "Run" presses a Run
     * button, not a "Run ... automatically" checkbox before it). The press may rebuild or replace
     * the screen, so the focus is set first.
     */
    public boolean clickWidget(String text) {
        String wanted = text.toLowerCase(Locale.ROOT);
        List<AbstractWidget> pressable = widgets.stream().filter(widget -> widget.active
                && (widget instanceof Button || widget instanceof Checkbox || widget instanceof CycleButton<?>))
                .toList();
        AbstractWidget chosen = pressable.stream()
                .filter(widget -> widget.getMessage().getString().equalsIgnoreCase(text)).findFirst()
                .orElseGet(() -> pressable.stream().filter(widget -> widget.getMessage().getString()
                        .toLowerCase(Locale.ROOT).contains(wanted)).findFirst().orElse(null));
        if (chosen == null) {
            return false;
        }
        setFocused(chosen);
        chosen.onPress();
        return true;
    }

    /** Stand-in: focuses the edit box with that narration (ignoring case) and sets its value. */
    public boolean typeInto(String narration, String text) {
        for (AbstractWidget widget : widgets) {
            if (widget instanceof EditBox box && box.getMessage().getString().equalsIgnoreCase(narration)) {
                setFocused(box);
                box.setValue(text);
                return true;
            }
        }
        return false;
    }

    /** Stand-in: a left click (or double click) on row index of the first selection list. */
    public boolean clickRow(int index, boolean doubleClick) {
        for (AbstractWidget widget : widgets) {
            if (widget instanceof ObjectSelectionList<?> list) {
                if (index < 0 || index >= list.children().size()) {
                    return false;
                }
                ObjectSelectionList.Entry<?> entry = list.children().get(index);
                setFocused(list);
                return entry.mouseClicked(
                        new MouseButtonEvent(entry.getContentX(), entry.getContentY(), 0), doubleClick);
            }
        }
        return false;
    }
}
