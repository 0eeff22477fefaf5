// Stand-in for Minecraft's local player, with the stand-in's walking rules: about 0.2 blocks a
// tick, blocked by walls, up a half step freely and a full block while jumping, falling when
// nothing is under it, and walking into water.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LocalPlayer extends AbstractClientPlayer {
    private static final double HALF_WIDTH = 0.3;
    private static final double HEIGHT = 1.8;
    private static final double EPSILON = 1.0E-6;
    private static final int JUMP_TICKS = 10;

    private int airTicks;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public void sendOverlayMessage(Component message) {
        Minecraft.showStandIn("overlay: " + message.getString());
    }

    /** Closing any menu also closes the screen, as the client does. */
    @Override
    public void closeContainer() {
        super.closeContainer();
        Minecraft.getInstance().gui.setScreen(null);
    }

    /** Stand-in only: one tick of the held movement keys (or just falling when none is held). */
    public void tickStandIn(Options options) {
        if (hurtTime > 0) {
            hurtTime--;
        }
        double yaw = Math.toRadians(getYRot());
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 left = new Vec3(forward.z, 0, -forward.x);
        Vec3 direction = forward.scale(axis(options.keyUp.isDown(), options.keyDown.isDown()))
                .add(left.scale(axis(options.keyLeft.isDown(), options.keyRight.isDown())));
        if (direction.lengthSqr() > EPSILON) {
            direction = direction.normalize().scale(options.keyShift.isDown() ? 0.3 : 1.0);
        }
        travel(direction, options.keyJump.isDown(), options.keySprint.isDown());
    }

    private static int axis(boolean positive, boolean negative) {
        return (positive ? 1 : 0) - (negative ? 1 : 0);
    }

    /**
     * Stand-in only: one tick of walking along the horizontal direction; a direction shorter than
     * one block slows the step, so a walker does not overshoot a close goal.
     */
    public void travel(Vec3 direction, boolean jump, boolean sprint) {
        Vec3 start = position();
        boolean grounded = supportTop(y) != null;
        if (jump && grounded && airTicks == 0) {
            airTicks = JUMP_TICKS;
        }
        Vec3 horizontal = new Vec3(direction.x, 0, direction.z);
        double speed = (sprint ? 0.28 : 0.2) * (isInWater() ? 0.5 : 1.0) * Math.min(1.0, horizontal.length());
        Vec3 step = horizontal.lengthSqr() > EPSILON ? horizontal.normalize().scale(speed) : Vec3.ZERO;
        moveAxis(step.x, 0, jump);
        moveAxis(0, step.z, jump);
        if (airTicks > 0) {
            airTicks--;
        } else {
            fall(isInWater() ? 0.1 : 0.4);
        }
        onGround = supportTop(y) != null;
        deltaMovement = position().subtract(start);
    }

    private void moveAxis(double dx, double dz, boolean jump) {
        if (dx == 0 && dz == 0) {
            return;
        }
        double top = obstacleTop(x + dx, y, z + dz);
        if (top == Double.NEGATIVE_INFINITY) {
            setPos(x + dx, y, z + dz);
            return;
        }
        double rise = top - y;
        boolean climbable = rise <= 0.5 + EPSILON || jump && rise <= 1.0 + EPSILON;
        if (climbable && obstacleTop(x + dx, top, z + dz) == Double.NEGATIVE_INFINITY) {
            setPos(x + dx, top, z + dz);
        }
    }

    private void fall(double distance) {
        if (supportTop(y) != null) {
            return;
        }
        double landing = y - distance;
        for (BlockPos pos : blocksUnder(y - distance)) {
            VoxelShape shape = shapeAt(pos);
            double blockTop = shape.isEmpty() ? Double.NEGATIVE_INFINITY : shape.boxAt(pos).maxY;
            if (blockTop <= y + EPSILON && blockTop > landing) {
                landing = blockTop;
            }
        }
        setPos(x, landing, z);
    }

    /** The top of a shape the player stands on at that height, or null when nothing holds it. */
    private Double supportTop(double feetY) {
        for (BlockPos pos : blocksUnder(feetY - 0.01)) {
            VoxelShape shape = shapeAt(pos);
            if (!shape.isEmpty()) {
                double top = shape.boxAt(pos).maxY;
                if (Math.abs(top - feetY) < 0.01) {
                    return top;
                }
            }
        }
        return null;
    }

    private Iterable<BlockPos> blocksUnder(double lowestY) {
        return BlockPos.betweenClosed(
                BlockPos.containing(x - HALF_WIDTH + EPSILON, lowestY, z - HALF_WIDTH + EPSILON),
                BlockPos.containing(x + HALF_WIDTH - EPSILON, y - 0.01, z + HALF_WIDTH - EPSILON));
    }

    /** The highest shape top the player's box would overlap there, or -infinity when it is free. */
    private double obstacleTop(double atX, double atY, double atZ) {
        AABB box = new AABB(atX - HALF_WIDTH, atY + EPSILON, atZ - HALF_WIDTH,
                atX + HALF_WIDTH, atY + HEIGHT, atZ + HALF_WIDTH);
        double top = Double.NEGATIVE_INFINITY;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            VoxelShape shape = shapeAt(pos);
            if (!shape.isEmpty() && shape.boxAt(pos).intersects(box)) {
                top = Math.max(top, shape.boxAt(pos).maxY);
            }
        }
        return top;
    }

    private VoxelShape shapeAt(BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos);
    }
}
