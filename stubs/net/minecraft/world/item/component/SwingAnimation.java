// Stand-in for Minecraft's swing animation component; the mod only passes the default.
package net.minecraft.world.item.component;

public record SwingAnimation(String type, int duration) {
    public static final SwingAnimation DEFAULT = new SwingAnimation("whack", 6);
}
