// Stand-in for Baritone's goal of any block within a range (Baritone is not served by any
// registry).
package baritone.api.pathing.goals;

import net.minecraft.core.BlockPos;

public record GoalNear(BlockPos pos, int range) implements Goal {
    @Override
    public boolean isInGoal(BlockPos feet) {
        // Height counts too, so a player still down in a hole is not near a target at its rim.
        int dx = feet.getX() - pos.getX();
        int dy = feet.getY() - pos.getY();
        int dz = feet.getZ() - pos.getZ();
        return dx * dx + dy * dy + dz * dz <= range * range;
    }
}
