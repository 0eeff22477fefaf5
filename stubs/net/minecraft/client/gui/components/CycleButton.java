// Stand-in for Minecraft's CycleButton.
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    private final Component name;
    private final Function<T, Component> stringifier;
    private final List<T> values;
    private final OnValueChange<T> listener;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, Function<T, Component> stringifier,
            List<T> values, T value, OnValueChange<T> listener) {
        super(x, y, width, height, name);
        this.name = name;
        this.stringifier = stringifier;
        this.values = values;
        this.listener = listener;
        this.value = value;
        showValue();
    }

    public static <T> Builder<T> builder(Function<T, Component> stringifier, T initialValue) {
        return new Builder<>(stringifier, initialValue);
    }

    public T getValue() {
        return value;
    }

    /** A start value outside the list moves to the first value, as indexOf gives -1. */
    @Override
    public void onPress() {
        // Always steps forward one value, while Minecraft's cycle button steps back when Shift is
        // held.
        value = values.get((values.indexOf(value) + 1) % values.size());
        showValue();
        listener.onValueChange(this, value);
    }

    private void showValue() {
        setMessage(Component.literal(name.getString() + ": " + stringifier.apply(value).getString()));
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(Minecraft.getInstance().font, "[" + getMessage().getString() + "]", x, textY(),
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
    }

    public static final class Builder<T> {
        private final Function<T, Component> stringifier;
        private final T initialValue;
        private List<T> values = List.of();

        private Builder(Function<T, Component> stringifier, T initialValue) {
            this.stringifier = stringifier;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name,
                OnValueChange<T> listener) {
            return new CycleButton<>(x, y, width, height, name, stringifier, values, initialValue, listener);
        }
    }
}
