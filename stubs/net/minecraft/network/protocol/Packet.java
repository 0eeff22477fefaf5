// Stand-in for Minecraft's network packet marker.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
