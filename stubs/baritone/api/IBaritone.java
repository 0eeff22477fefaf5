// Stand-in for Baritone's IBaritone (Baritone is not served by any registry): the custom goal
// process and the pathing behaviour of the primary Baritone, sharing one goal. BaritoneAPI walks
// the player toward that goal.
package baritone.api;

import baritone.api.pathing.goals.Goal;

public final class IBaritone {
    Goal goal;
    private final CustomGoalProcess customGoalProcess = new CustomGoalProcess();
    private final PathingBehavior pathingBehavior = new PathingBehavior();

    IBaritone() {
    }

    public CustomGoalProcess getCustomGoalProcess() {
        return customGoalProcess;
    }

    public PathingBehavior getPathingBehavior() {
        return pathingBehavior;
    }

    public final class CustomGoalProcess {
        public void setGoalAndPath(Goal goal) {
            IBaritone.this.goal = goal;
        }
    }

    public final class PathingBehavior {
        public boolean isPathing() {
            return goal != null;
        }

        public void cancelEverything() {
            goal = null;
        }
    }
}
