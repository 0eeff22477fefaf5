// Stand-in for Minecraft's living entity: hurt time, arm swings and line of sight.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public abstract class LivingEntity extends Entity {
    public int hurtTime;
    private int swings;

    protected LivingEntity(Level level, UUID uuid, double width, double height, float eyeHeight) {
        super(level, uuid, width, height, eyeHeight);
    }

    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        swings++;
    }

    /** A block ray between the two pairs of eyes that hits nothing. */
    public boolean hasLineOfSight(Entity other) {
        return level.clip(new ClipContext(getEyePosition(), other.getEyePosition(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }
}
