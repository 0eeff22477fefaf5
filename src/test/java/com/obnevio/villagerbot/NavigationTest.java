/*
 * Checks the hole escape planner's choice of one move out of the block at FEET, and the
 * navigator's handling of the global Baritone settings. Planner cases list exactly which positions
 * are passable or climbable. Navigator cases check that settings are saved on enable, changed for
 * emergencies and water crossings, and put back on disable, and that a path reaches its goal
 * around a wall.
 */
package com.obnevio.villagerbot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import baritone.api.BaritoneAPI;
import baritone.api.Settings;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class NavigationTest {
    private static final BlockPos FEET = new BlockPos(0, 64, 0);

    private static Optional<HoleEscapePlanner.Step> step(
            Set<BlockPos> passable, Set<BlockPos> climbable, Vec3 preferred) {
        return HoleEscapePlanner.immediateStep(FEET, passable::contains, climbable::contains,
                preferred);
    }

    @Test
    void walksOutOnlyWhereFeetAndHeadAreFree() {
        // North has room for the feet only.
        Set<BlockPos> passable = Set.of(FEET.north(), FEET.east(), FEET.east().above());
        // East is chosen with no jump because its feet and head blocks are both passable, while
        // north has only the feet block.
        assertEquals(Optional.of(new HoleEscapePlanner.Step(Direction.EAST, false)),
                step(passable, Set.of(), null));
    }

    @Test
    void jumpsOntoAClimbableStep() {
        // FEET.above(2) gives headroom for the jump, and the two blocks above the climbable south
        // block give room to stand on it.
        Set<BlockPos> passable = Set.of(FEET.above(2), FEET.south().above(), FEET.south().above(2));
        assertEquals(Optional.of(new HoleEscapePlanner.Step(Direction.SOUTH, true)),
                step(passable, Set.of(FEET.south()), null));
    }

    @Test
    void noStepWithoutRoomAboveTheHead() {
        // Without FEET.above(2) the jump has no headroom, so no step is returned.
        Set<BlockPos> passable = Set.of(FEET.west().above(), FEET.west().above(2));
        assertTrue(step(passable, Set.of(FEET.west()), null).isEmpty());
    }

    @Test
    void prefersTheSideFacingTheTarget() {
        Set<BlockPos> passable = Set.of(FEET.east(), FEET.east().above(),
                FEET.west(), FEET.west().above());
        // The preferred vector points mostly toward negative x, which is west, so west wins
        // although east is also open.
        assertEquals(Direction.WEST,
                step(passable, Set.of(), new Vec3(-3, 0, 1)).orElseThrow().direction());
        assertEquals(Direction.EAST, step(passable, Set.of(), null).orElseThrow().direction());
    }

    @Test
    void navigatorAppliesConfigAndEscapeThenRestoresThePlayersSettings() {
        BaritoneAPI.resetStandIn();
        Settings settings = BaritoneAPI.getSettings();
        // These player values differ from the config below, so the restore at the end can tell the
        // two apart.
        settings.allowBreak.value = true;
        settings.allowSprint.value = false;
        settings.assumeWalkOnLava.value = true;
        BotConfig.Navigation config = new BotConfig.Navigation();
        config.allowBreak = false;
        config.allowPlace = false;
        config.allowSprint = true;
        BaritoneNavigator navigator = new BaritoneNavigator();
        // Before enable, a water-crossing request reports no change.
        assertFalse(navigator.setWaterObstacleCrossing(true));
        navigator.enable(config);
        // A second enable must not save the config's values as the player's, or the restore would
        // leave allowBreak false.
        navigator.enable(config);
        assertFalse(settings.allowBreak.value);
        assertTrue(settings.allowSprint.value);
        navigator.setEmergencyHoleEscape(true);
        assertTrue(settings.allowBreak.value && settings.allowPlace.value);
        navigator.setEmergencyHoleEscape(false);
        assertFalse(settings.allowBreak.value || settings.allowPlace.value);
        assertTrue(navigator.setWaterObstacleCrossing(true));
        assertFalse(navigator.setWaterObstacleCrossing(true));
        navigator.disableAndRestore();
        assertTrue(settings.allowBreak.value);
        assertFalse(settings.allowSprint.value);
        // assumeWalkOnLava is absent from the config, yet it keeps the player's true value through
        // the whole cycle.
        assertTrue(settings.assumeWalkOnLava.value);
    }

    @Test
    void pathToWalksAroundAWallToTheGoal() {
        Minecraft.resetStandIn();
        BaritoneAPI.resetStandIn();
        Minecraft client = Minecraft.getInstance();
        client.joinStandInWorld();
        // Builds a stone wall five blocks wide and two high at x 2, short of the goal at x 5.
        for (int z = -2; z <= 2; z++) {
            for (int y = 64; y <= 65; y++) {
                client.level.setBlockAndUpdate(new BlockPos(2, y, z),
                        Blocks.STONE.defaultBlockState());
            }
        }
        BaritoneNavigator navigator = new BaritoneNavigator();
        navigator.enable(new BotConfig.Navigation());
        BlockPos goal = new BlockPos(5, 64, 0);
        navigator.pathTo(goal, 0);
        // The 400-tick cap ends a stuck path, so the assertion fails instead of the test hanging.
        for (int tick = 0; tick < 400 && navigator.isPathing(); tick++) {
            client.tickStandIn();
        }
        assertEquals(goal, client.player.blockPosition());
    }
}
