// Stand-in for Baritone's path goal (Baritone is not served by any registry). Both methods are
// the stand-in's own: BaritoneAPI.tickStandIn uses them to search and to stop.
package baritone.api.pathing.goals;

import net.minecraft.core.BlockPos;

public interface Goal {
    /** Whether a player whose feet are in this block has arrived. */
    boolean isInGoal(BlockPos feet);

    /** The block the goal is built around; walked straight toward when no route is found. */
    BlockPos pos();
}
