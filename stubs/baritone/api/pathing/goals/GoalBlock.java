// Stand-in for Baritone's single-block goal (Baritone is not served by any registry).
package baritone.api.pathing.goals;

import net.minecraft.core.BlockPos;

public record GoalBlock(BlockPos pos) implements Goal {
    @Override
    public boolean isInGoal(BlockPos feet) {
        // A block off in height still counts: standing on a slab or in water shifts the feet block.
        return feet.getX() == pos.getX() && feet.getZ() == pos.getZ()
                && Math.abs(feet.getY() - pos.getY()) <= 1;
    }
}
