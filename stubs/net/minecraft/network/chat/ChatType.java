// Stand-in for Minecraft's chat type; the mod only passes its bound parameters along.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {
    }

    public record Bound(Component name) {
    }
}
