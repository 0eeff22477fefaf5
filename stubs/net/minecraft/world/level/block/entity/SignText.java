// Stand-in for Minecraft's text of one sign side: four lines.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class SignText {
    private final List<Component> messages;

    public SignText(List<Component> messages) {
        this.messages = List.copyOf(messages);
    }

    public static SignText of(String... lines) {
        List<Component> messages = new ArrayList<>();
        for (int index = 0; index < 4; index++) {
            messages.add(Component.literal(index < lines.length ? lines[index] : ""));
        }
        return new SignText(messages);
    }

    /** The filtered flag is ignored: the stand-in has no chat filter. */
    public List<Component> getMessages(boolean filtered) {
        return messages;
    }

    public SignText setMessage(int line, Component message) {
        List<Component> updated = new ArrayList<>(messages);
        updated.set(line, message);
        return new SignText(updated);
    }
}
