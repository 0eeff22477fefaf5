// Stand-in for Minecraft's level: the flat stand-in world (solid below y 64, air above) plus
// placed blocks, sign block entities and entities, with block ray casts.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter {
    public static final int GROUND_TOP = 64;

    private final Map<BlockPos, BlockState> placed = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = placed.get(pos);
        if (state != null) {
            return state;
        }
        return (pos.getY() < GROUND_TOP ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Always returns true and sends no neighbour or client updates, unlike Minecraft, which
     * returns false when the state is unchanged or the position lies outside the world.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        placed.put(pos, state);
        blockEntities.remove(pos);
        return true;
    }

    /** Stand-in only: places a block together with its block entity (a sign). */
    public void setBlockEntityStandIn(BlockPos pos, BlockState state, BlockEntity entity) {
        setBlockAndUpdate(pos, state);
        blockEntities.put(pos, entity);
    }

    public void addEntityStandIn(Entity entity) {
        entities.add(entity);
    }

    public void removeEntityStandIn(Entity entity) {
        entity.discard();
        entities.remove(entity);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        return entities.stream()
                .filter(entity -> entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity))
                .toList();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return entities.stream()
                .filter(type::isInstance)
                .map(type::cast)
                .filter(entity -> entity.getBoundingBox().intersects(box) && predicate.test(entity))
                .toList();
    }

    /** Walks the blocks along the segment, nearest first, and stops at the first shape it enters. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        int[] cell = {floor(from.x), floor(from.y), floor(from.z)};
        double[] start = {from.x, from.y, from.z};
        double[] step = {delta.x, delta.y, delta.z};
        double[] next = new double[3];
        double[] span = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(step[axis]) < 1.0E-12) {
                next[axis] = Double.MAX_VALUE;
                span[axis] = Double.MAX_VALUE;
            } else {
                double boundary = step[axis] > 0 ? cell[axis] + 1 : cell[axis];
                next[axis] = (boundary - start[axis]) / step[axis];
                span[axis] = Math.abs(1.0 / step[axis]);
            }
        }
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            Optional<Vec3> hit = shapeFor(context, pos).isEmpty() ? Optional.empty()
                    : shapeFor(context, pos).boxAt(pos).clip(from, to);
            if (hit.isPresent()) {
                Vec3 back = from.subtract(hit.get());
                return new BlockHitResult(hit.get(), Direction.getApproximateNearest(back.x, back.y, back.z),
                        pos, false);
            }
            int axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            if (next[axis] > 1.0) {
                break;
            }
            cell[axis] += step[axis] > 0 ? 1 : -1;
            next[axis] += span[axis];
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getApproximateNearest(back.x, back.y, back.z),
                BlockPos.containing(to));
    }

    /**
     * The block mode of the context is ignored: the collision shape is always used, and
     * SOURCE_ONLY never counts a fluid. Minecraft instead picks the collider, outline or visual
     * shape by mode, and hits source fluids under SOURCE_ONLY. A fluid counts as a full-height
     * block here, while Minecraft uses the fluid's own surface height.
     */
    private VoxelShape shapeFor(ClipContext context, BlockPos pos) {
        FluidState fluid = getFluidState(pos);
        boolean fluidHit = context.fluid() == ClipContext.Fluid.ANY && !fluid.isEmpty()
                || context.fluid() == ClipContext.Fluid.WATER && fluid.is(FluidTags.WATER);
        return fluidHit ? VoxelShape.ofHeight(1.0) : getBlockState(pos).getCollisionShape(this, pos);
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }
}
