/*
 * Block-grid checks for getting past water, done entirely through predicates the caller supplies,
 * with no direct world access. One method reports whether any of the four sides at foot level
 * opens onto water. The other picks a jump of one or two blocks across water toward a preferred
 * heading, requiring headroom along the way and a supported landing. It returns the best-aligned
 * horizontal direction that has such a gap.
 */
package com.obnevio.villagerbot;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

final class WaterObstaclePlanner {
    /**
     * The direction of the jump and how many blocks of water must be cleared, either 1 or 2.
     */
    record Gap(Direction direction, int waterBlocks) {}

    private WaterObstaclePlanner() {
    }

    static boolean hasWaterOpening(
            BlockPos feet,
            Predicate<BlockPos> isWater,
            Predicate<BlockPos> solidWall) {
        for (Direction direction : new Direction[] {
                Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
        }) {
            BlockPos side = feet.relative(direction);
            // A side counts when it is not a solid wall and has water either at foot level or one
            // block down, so a ledge above water also counts.
            if (!solidWall.test(side) && (isWater.test(side) || isWater.test(side.below()))) {
                return true;
            }
        }
        return false;
    }

    static Optional<Gap> safeGapToward(
            BlockPos feet,
            Predicate<BlockPos> isWater,
            Predicate<BlockPos> dryClear,
            Predicate<BlockPos> solidSupport,
            Vec3 preferredDirection) {
        // The jump must start from solid ground, with the feet block and the block two above it
        // clear and dry.
        if (preferredDirection == null
                || !solidSupport.test(feet.below())
                || !dryClear.test(feet)
                || !dryClear.test(feet.above(2))) {
            return Optional.empty();
        }
        Vec3 horizontal = new Vec3(preferredDirection.x, 0, preferredDirection.z);
        // A heading with almost no horizontal part, such as straight up or down, gives no gap.
        if (horizontal.lengthSqr() <= 1.0E-6) {
            return Optional.empty();
        }
        horizontal = horizontal.normalize();
        Gap best = null;
        // A direction must align better than 0.5, that is, within 60 degrees of the heading, and
        // each accepted gap raises the bar. For example, a heading of (1, 0, 1) gives east and
        // south 0.707 each; once east yields a gap, south no longer beats it.
        double bestAlignment = 0.5;
        for (Direction direction : new Direction[] {
                Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
        }) {
            double alignment = horizontal.dot(new Vec3(direction.getStepX(), 0, direction.getStepZ()));
            if (alignment <= bestAlignment) {
                continue;
            }
            for (int length = 1; length <= 2; length++) {
                BlockPos gap = feet.relative(direction, length);
                // Each gap column needs water at that block or the block below it; dry ground ends
                // the search in this direction.
                if (!isWater.test(gap) && !isWater.test(gap.below())) {
                    break;
                }
                // A gap block that is not water must be clear and dry, and the two blocks above it
                // must be clear for headroom.
                if (!isWater.test(gap) && !dryClear.test(gap)
                        || !dryClear.test(gap.above()) || !dryClear.test(gap.above(2))) {
                    break;
                }
                BlockPos landing = feet.relative(direction, length + 1);
                // A landing needs three clear blocks stacked up and solid support below.
                if (!dryClear.test(landing) || !dryClear.test(landing.above())
                        || !dryClear.test(landing.above(2)) || !solidSupport.test(landing.below())) {
                    // No landing here yet; try a wider gap.
                    continue;
                }
                BlockPos beyond = landing.relative(direction);
                // The landing is accepted only if the next block onward is not clear, or is clear
                // but has support under it; either way, the search in this direction stops after
                // one landing.
                if (!dryClear.test(beyond) || solidSupport.test(beyond.below())) {
                    best = new Gap(direction, length);
                    bestAlignment = alignment;
                }
                break;
            }
        }
        return Optional.ofNullable(best);
    }
}
