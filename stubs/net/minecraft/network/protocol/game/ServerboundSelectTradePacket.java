// Stand-in for Minecraft's packet that selects a trade offer.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSelectTradePacket(int item) implements Packet<Object> {
}
