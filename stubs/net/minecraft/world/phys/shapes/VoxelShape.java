// Stand-in for Minecraft's collision shape: empty, or one box from the block's floor up to a height.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private static final VoxelShape EMPTY = new VoxelShape(0);

    private final double height;

    private VoxelShape(double height) {
        this.height = height;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape ofHeight(double height) {
        return height <= 0 ? EMPTY : new VoxelShape(height);
    }

    public boolean isEmpty() {
        return height <= 0;
    }

    public double max(Direction.Axis axis) {
        if (isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        return axis == Direction.Axis.Y ? height : 1.0;
    }

    /** Stand-in only: the shape's box placed at a block position. */
    public AABB boxAt(BlockPos pos) {
        return new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + height, pos.getZ() + 1);
    }
}
