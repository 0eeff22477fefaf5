package com.obnevio.villagerbot;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Pure block-grid check for leaving a hole by plain movement, driven by caller-supplied
 * predicates so no world access is needed here.
 */
final class HoleEscapePlanner {
    record Step(Direction direction, boolean jump) {}

    private HoleEscapePlanner() {
    }

    /**
     * A side to leave through right now: a walk where its feet and head blocks are passable, or a
     * jump onto a climbable block with two passable blocks over it and room above the player's
     * head. Among several, the one best aligned with preferredDirection (the first when null).
     */
    static Optional<Step> immediateStep(
            BlockPos feet,
            Predicate<BlockPos> passable,
            Predicate<BlockPos> climbableStep,
            Vec3 preferredDirection) {
        Step best = null;
        double bestAlignment = Double.NEGATIVE_INFINITY;
        for (Direction direction : new Direction[] {
                Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
        }) {
            BlockPos side = feet.relative(direction);
            Step step;
            if (passable.test(side) && passable.test(side.above())) {
                step = new Step(direction, false);
            } else if (climbableStep.test(side) && passable.test(side.above())
                    && passable.test(side.above(2)) && passable.test(feet.above(2))) {
                step = new Step(direction, true);
            } else {
                continue;
            }
            if (preferredDirection == null) {
                return Optional.of(step);
            }
            double alignment = preferredDirection.x * direction.getStepX()
                    + preferredDirection.z * direction.getStepZ();
            if (alignment > bestAlignment) {
                best = step;
                bestAlignment = alignment;
            }
        }
        return Optional.ofNullable(best);
    }
}
