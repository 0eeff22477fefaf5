// Stand-in for Minecraft's block type; each stand-in block has one state.
package net.minecraft.world.level.block;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public final class Block {
    private final String name;
    private final BlockState state;

    Block(String name, double collisionHeight, boolean sturdyTop, TagKey<Fluid> fluid) {
        this.name = name;
        this.state = new BlockState(this, collisionHeight, sturdyTop, fluid);
    }

    public BlockState defaultBlockState() {
        return state;
    }

    /**
     * Gives the bare name, unlike Minecraft's Block{namespace:id} form.
     */
    @Override
    public String toString() {
        return name;
    }
}
