// Stand-in for Minecraft's villager: profession, level, age and its trade offers. It stands still.
package net.minecraft.world.entity.npc.villager;

import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public final class Villager extends LivingEntity {
    private final String name;
    private final VillagerData data;
    private final boolean baby;
    private final MerchantOffers offers = new MerchantOffers();

    public Villager(Level level, String name, ResourceKey<VillagerProfession> profession, int villagerLevel, boolean baby) {
        super(level, UUID.nameUUIDFromBytes(("villager:" + name).getBytes()), 0.6, 1.95, 1.62F);
        this.name = name;
        this.data = new VillagerData(new Holder<>(profession), villagerLevel);
        this.baby = baby;
    }

    public VillagerData getVillagerData() {
        return data;
    }

    public boolean isBaby() {
        return baby;
    }

    public MerchantOffers getOffers() {
        return offers;
    }

    /** Stand-in only: the name the host script uses for this villager. */
    public String nameStandIn() {
        return name;
    }

    @Override
    public boolean isPickable() {
        return true;
    }
}
