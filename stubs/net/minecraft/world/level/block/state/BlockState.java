// Stand-in for Minecraft's block state: its collision height, a sturdy top face, and its fluid.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final VoxelShape shape;
    private final boolean sturdyTop;
    private final FluidState fluid;

    public BlockState(Block block, double collisionHeight, boolean sturdyTop, TagKey<Fluid> fluid) {
        this.block = block;
        this.shape = VoxelShape.ofHeight(collisionHeight);
        this.sturdyTop = sturdyTop;
        // The fluid state keeps only the tag, with no amount or source flag, unlike Minecraft's.
        this.fluid = fluid == null ? FluidState.EMPTY : new FluidState(fluid);
    }

    public boolean is(Block other) {
        return block == other;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return shape;
    }

    /** Full blocks are sturdy on every face; slabs only underneath. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return sturdyTop || !shape.isEmpty() && face == Direction.DOWN;
    }

    public FluidState getFluidState() {
        return fluid;
    }
}
