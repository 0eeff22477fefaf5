// Stand-in for Minecraft's sign side.
package net.minecraft.world.level.block.entity;

public enum SignTextSlot {
    FRONT, BACK
}
