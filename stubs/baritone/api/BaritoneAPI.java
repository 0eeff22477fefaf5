// Stand-in for Baritone's API entry point (Baritone is not served by any registry): one primary
// Baritone that walks the Minecraft stand-in's local player toward its goal, a step each tick.
package baritone.api;

import baritone.api.pathing.goals.Goal;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class BaritoneAPI {
    private static final IBaritone PRIMARY = new IBaritone();
    private static final Provider PROVIDER = new Provider();
    // Bounds the route search, so a far or unreachable goal costs one small search a tick.
    private static final int SEARCH_LIMIT = 4096;
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };
    private static Settings settings = new Settings();

    private BaritoneAPI() {
    }

    public static Provider getProvider() {
        return PROVIDER;
    }

    public static Settings getSettings() {
        return settings;
    }

    /** Stand-in hook: fresh settings and no goal, as at game start. */
    public static void resetStandIn() {
        settings = new Settings();
        PRIMARY.goal = null;
    }

    /** Stand-in hook, once a client tick: one step of the local player along a route to the goal. */
    public static void tickStandIn() {
        Goal goal = PRIMARY.goal;
        LocalPlayer player = Minecraft.getInstance().player;
        ClientLevel level = Minecraft.getInstance().level;
        if (goal == null) return;
        BlockPos feet = player == null ? null : player.blockPosition();
        if (feet == null || level == null) {
            PRIMARY.goal = null;
            return;
        }
        if (goal.isInGoal(feet)) {
            // A goal is finished near the middle of the block reached, as a walker's last step ends.
            Vec3 toMiddle = Vec3.atBottomCenterOf(feet).subtract(player.position());
            Vec3 flat = new Vec3(toMiddle.x, 0, toMiddle.z);
            if (flat.lengthSqr() > 0.0025) {
                player.travel(flat, false, false);
            } else {
                PRIMARY.goal = null;
            }
            return;
        }
        BlockPos next = firstStep(level, feet, goal);
        Vec3 toward = Vec3.atBottomCenterOf(next == null ? goal.pos() : next).subtract(player.position());
        Vec3 direction = new Vec3(toward.x, 0, toward.z);
        if (direction.lengthSqr() < 1.0e-4) {
            // Straight above or below with no route: nothing left to walk.
            PRIMARY.goal = null;
            return;
        }
        BlockPos ahead = next != null ? new BlockPos(next.getX(), feet.getY(), next.getZ())
                : feet.relative(Direction.getApproximateNearest(direction.x, 0, direction.z));
        player.travel(direction, !open(level, ahead), settings.allowSprint.value);
    }

    /** Breadth-first over standable cells; the first cell of the shortest route, or null. */
    private static BlockPos firstStep(ClientLevel level, BlockPos start, Goal goal) {
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        cameFrom.put(start, start);
        queue.add(start);
        while (!queue.isEmpty() && cameFrom.size() < SEARCH_LIMIT) {
            BlockPos cell = queue.poll();
            if (goal.isInGoal(cell)) {
                while (!cameFrom.get(cell).equals(start)) cell = cameFrom.get(cell);
                return cell;
            }
            for (Direction direction : HORIZONTAL) {
                BlockPos next = neighbour(level, cell, direction);
                if (next != null && cameFrom.putIfAbsent(next, cell) == null) queue.add(next);
            }
        }
        return null;
    }

    /** The cell one step along direction: level, one up (with head room to jump) or one down. */
    private static BlockPos neighbour(ClientLevel level, BlockPos cell, Direction direction) {
        BlockPos side = cell.relative(direction);
        if (standable(level, side)) return side;
        if (open(level, cell.above(2)) && standable(level, side.above())) return side.above();
        if (open(level, side.above()) && standable(level, side.below())) return side.below();
        return null;
    }

    private static boolean standable(ClientLevel level, BlockPos feet) {
        return open(level, feet) && open(level, feet.above()) && !open(level, feet.below());
    }

    private static boolean open(ClientLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    public static final class Provider {
        private Provider() {
        }

        public IBaritone getPrimaryBaritone() {
            return PRIMARY;
        }
    }
}
