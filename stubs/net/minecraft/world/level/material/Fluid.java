// Stand-in for Minecraft's fluid type; fluids are told apart by their tag.
package net.minecraft.world.level.material;

public final class Fluid {
    private Fluid() {
    }
}
