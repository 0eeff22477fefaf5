// Stand-in for Minecraft's projectile helpers: the entity ray hit only.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity in the search box whose box the segment enters within the distance. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB search,
                                                     Predicate<Entity> filter, double maxDistanceSquared) {
        EntityHitResult best = null;
        double bestDistance = maxDistanceSquared;
        for (Entity entity : shooter.level().getEntities(shooter, search, filter)) {
            AABB box = entity.getBoundingBox();
            Optional<Vec3> hit = box.contains(from) ? Optional.of(from) : box.clip(from, to);
            if (hit.isPresent() && from.distanceToSqr(hit.get()) <= bestDistance) {
                best = new EntityHitResult(entity, hit.get());
                bestDistance = from.distanceToSqr(hit.get());
            }
        }
        return best;
    }
}
