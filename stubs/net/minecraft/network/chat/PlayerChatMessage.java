// Stand-in for Minecraft's signed player chat message: only the signed text the mod reads.
package net.minecraft.network.chat;

public record PlayerChatMessage(String signedContent) {
}
