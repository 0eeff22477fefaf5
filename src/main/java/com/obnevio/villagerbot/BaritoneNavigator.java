package com.obnevio.villagerbot;

import baritone.api.BaritoneAPI;
import baritone.api.IBaritone;
import baritone.api.Settings;
import baritone.api.pathing.goals.GoalBlock;
import baritone.api.pathing.goals.GoalNear;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;

/**
 * Paths through the primary Baritone with the bot's navigation choices, and gives the player's own
 * Baritone settings back when the bot stops. Calls while not enabled do nothing, so the player's
 * own use of Baritone is never cancelled or reconfigured.
 */
final class BaritoneNavigator {
    private final Map<Settings.Setting<Boolean>, Boolean> remembered = new HashMap<>();
    // Null while not enabled.
    private BotConfig.Navigation navigation;
    private boolean emergencyHoleEscape;
    private boolean waterObstacleCrossing;

    void enable(BotConfig.Navigation navigation) {
        if (this.navigation == null) {
            // Only the first enable remembers: a repeat would record the bot's own values.
            Settings settings = BaritoneAPI.getSettings();
            for (Settings.Setting<Boolean> setting : List.of(
                    settings.allowBreak, settings.allowPlace, settings.allowParkour,
                    settings.allowSprint, settings.avoidance, settings.assumeWalkOnLava)) {
                remembered.put(setting, setting.value);
            }
        }
        this.navigation = navigation;
        emergencyHoleEscape = false;
        waterObstacleCrossing = false;
        apply();
    }

    void disableAndRestore() {
        if (navigation == null) return;
        cancel();
        remembered.forEach((setting, value) -> setting.value = value);
        remembered.clear();
        navigation = null;
    }

    void pathTo(BlockPos target, int radius) {
        if (navigation == null) return;
        baritone().getCustomGoalProcess().setGoalAndPath(
                radius <= 0 ? new GoalBlock(target) : new GoalNear(target, radius));
    }

    boolean isPathing() {
        return navigation != null && baritone().getPathingBehavior().isPathing();
    }

    void cancel() {
        if (navigation != null) baritone().getPathingBehavior().cancelEverything();
    }

    void setEmergencyHoleEscape(boolean on) {
        if (navigation == null) return;
        emergencyHoleEscape = on;
        apply();
    }

    /** Returns whether the state changed, since only then the current path is stale. */
    boolean setWaterObstacleCrossing(boolean on) {
        if (navigation == null || on == waterObstacleCrossing) return false;
        waterObstacleCrossing = on;
        apply();
        return true;
    }

    private void apply() {
        Settings settings = BaritoneAPI.getSettings();
        // Digging or building out of a hole beats standing in it, whatever the player chose.
        settings.allowBreak.value = navigation.allowBreak || emergencyHoleEscape;
        settings.allowPlace.value = navigation.allowPlace || emergencyHoleEscape;
        // A short water gap is crossed by a jump; parkour stays as the player chose otherwise.
        settings.allowParkour.value = navigation.allowParkour || waterObstacleCrossing;
        settings.allowSprint.value = navigation.allowSprint;
        settings.avoidance.value = navigation.preferClearRoutes;
        settings.assumeWalkOnLava.value = navigation.allowLavaCrossing;
    }

    private static IBaritone baritone() {
        return BaritoneAPI.getProvider().getPrimaryBaritone();
    }
}
