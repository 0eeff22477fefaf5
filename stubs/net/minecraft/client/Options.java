// Stand-in for Minecraft's options: the movement key mappings the mod holds down.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

public final class Options {
    private static final KeyMapping.Category MOVEMENT = KeyMapping.Category.register(
            Identifier.withDefaultNamespace("movement"));

    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, MOVEMENT);
}
