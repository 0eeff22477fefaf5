// Stand-in for Minecraft's text component: plain literal text only, as the mod builds and reads it.
package net.minecraft.network.chat;

import java.util.Objects;

public final class Component {
    private final String text;

    private Component(String text) {
        this.text = Objects.requireNonNull(text, "text");
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Component component && component.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
