// Stand-in for Minecraft's blocks: the few kinds the stand-in world places.
package net.minecraft.world.level.block;

import net.minecraft.tags.FluidTags;

public final class Blocks {
    public static final Block AIR = new Block("air", 0, false, null);
    public static final Block STONE = new Block("stone", 1, true, null);
    /**
     * Bottom-half height only; this stub has no top or double slab states.
     */
    public static final Block SMOOTH_STONE_SLAB = new Block("slab", 0.5, false, null);
    public static final Block WATER = new Block("water", 0, false, FluidTags.WATER);
    public static final Block LAVA = new Block("lava", 0, false, FluidTags.LAVA);
    public static final Block OAK_SIGN = new Block("sign", 0, false, null);

    private Blocks() {
    }
}
