// Stand-in for Baritone's settings (Baritone is not served by any registry): only the switches
// that BaritoneNavigator sets, with Baritone's defaults.
package baritone.api;

public final class Settings {
    public final Setting<Boolean> allowBreak = new Setting<>(true);
    public final Setting<Boolean> allowPlace = new Setting<>(true);
    public final Setting<Boolean> allowParkour = new Setting<>(false);
    public final Setting<Boolean> allowSprint = new Setting<>(true);
    public final Setting<Boolean> avoidance = new Setting<>(false);
    public final Setting<Boolean> assumeWalkOnLava = new Setting<>(false);

    public static final class Setting<T> {
        public T value;

        private Setting(T value) {
            this.value = value;
        }
    }
}
