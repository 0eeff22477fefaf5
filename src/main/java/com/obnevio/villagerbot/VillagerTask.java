package com.obnevio.villagerbot;

/**
 * One entry of the villager task list, stored in the config as it is. Fields are mutable because
 * the task editor writes into a copy and the config loader fills them from JSON.
 */
public final class VillagerTask {
    public String name = "New task";
    /** Profession id in lower case, e.g. "cleric". */
    public String profession = "cleric";
    /** BUY (the villager's item for emeralds) or SELL (the item to the villager for emeralds). */
    public String direction = "BUY";
    public String itemId = "minecraft:experience_bottle";
    /** Items to trade in total; 0 means no limit. */
    public int quantity = 64;
    /** Items to trade with one villager before moving on; 0 means no limit. */
    public int itemsPerVillager = 0;
    public int minimumLevel = 1;
    public int maximumLevel = 5;
    /** The most emeralds a BUY task may spend in total. */
    public int maxEmeralds = 64;
    public boolean enabled = true;

    public VillagerTask copy() {
        VillagerTask copy = new VillagerTask();
        copy.name = name;
        copy.profession = profession;
        copy.direction = direction;
        copy.itemId = itemId;
        copy.quantity = quantity;
        copy.itemsPerVillager = itemsPerVillager;
        copy.minimumLevel = minimumLevel;
        copy.maximumLevel = maximumLevel;
        copy.maxEmeralds = maxEmeralds;
        copy.enabled = enabled;
        return copy;
    }
}
