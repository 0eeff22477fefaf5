// Stand-in for Minecraft's item constants: the vanilla items villagers trade and the mod names,
// with their display names and stack sizes, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air", "Air", 64);
    public static final Item EMERALD = register("emerald", "Emerald", 64);
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", "Bottle o' Enchanting", 64);
    public static final Item STICK = register("stick", "Stick", 64);
    public static final Item FLINT = register("flint", "Flint", 64);
    public static final Item FEATHER = register("feather", "Feather", 64);
    public static final Item STRING = register("string", "String", 64);
    public static final Item ARROW = register("arrow", "Arrow", 64);
    public static final Item BOW = register("bow", "Bow", 1);
    public static final Item CROSSBOW = register("crossbow", "Crossbow", 1);
    public static final Item TRIPWIRE_HOOK = register("tripwire_hook", "Tripwire Hook", 64);
    public static final Item ROTTEN_FLESH = register("rotten_flesh", "Rotten Flesh", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", "Gold Ingot", 64);
    public static final Item IRON_INGOT = register("iron_ingot", "Iron Ingot", 64);
    public static final Item DIAMOND = register("diamond", "Diamond", 64);
    public static final Item COAL = register("coal", "Coal", 64);
    public static final Item REDSTONE = register("redstone", "Redstone Dust", 64);
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", "Lapis Lazuli", 64);
    public static final Item GLOWSTONE = register("glowstone", "Glowstone", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", "Ender Pearl", 16);
    public static final Item TURTLE_SCUTE = register("turtle_scute", "Turtle Scute", 64);
    public static final Item GLASS_BOTTLE = register("glass_bottle", "Glass Bottle", 64);
    public static final Item NETHER_WART = register("nether_wart", "Nether Wart", 64);
    public static final Item GOLDEN_APPLE = register("golden_apple", "Golden Apple", 64);
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", "Enchanted Golden Apple", 64);
    public static final Item APPLE = register("apple", "Apple", 64);
    public static final Item WHEAT = register("wheat", "Wheat", 64);
    public static final Item POTATO = register("potato", "Potato", 64);
    public static final Item CARROT = register("carrot", "Carrot", 64);
    public static final Item BEETROOT = register("beetroot", "Beetroot", 64);
    public static final Item PUMPKIN = register("pumpkin", "Pumpkin", 64);
    public static final Item MELON = register("melon", "Melon", 64);
    public static final Item BREAD = register("bread", "Bread", 64);
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", "Pumpkin Pie", 64);
    public static final Item COOKIE = register("cookie", "Cookie", 64);
    public static final Item CAKE = register("cake", "Cake", 1);
    public static final Item GOLDEN_CARROT = register("golden_carrot", "Golden Carrot", 64);
    public static final Item GLISTERING_MELON_SLICE = register("glistering_melon_slice", "Glistering Melon Slice", 64);
    public static final Item FISHING_ROD = register("fishing_rod", "Fishing Rod", 1);
    public static final Item COD = register("cod", "Raw Cod", 64);
    public static final Item SALMON = register("salmon", "Raw Salmon", 64);
    public static final Item COOKED_COD = register("cooked_cod", "Cooked Cod", 64);
    public static final Item TROPICAL_FISH = register("tropical_fish", "Tropical Fish", 64);
    public static final Item PUFFERFISH = register("pufferfish", "Pufferfish", 64);
    public static final Item CHICKEN = register("chicken", "Raw Chicken", 64);
    public static final Item PORKCHOP = register("porkchop", "Raw Porkchop", 64);
    public static final Item RABBIT = register("rabbit", "Raw Rabbit", 64);
    public static final Item MUTTON = register("mutton", "Raw Mutton", 64);
    public static final Item BEEF = register("beef", "Raw Beef", 64);
    public static final Item COOKED_CHICKEN = register("cooked_chicken", "Cooked Chicken", 64);
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", "Cooked Porkchop", 64);
    public static final Item DRIED_KELP_BLOCK = register("dried_kelp_block", "Dried Kelp Block", 64);
    public static final Item SWEET_BERRIES = register("sweet_berries", "Sweet Berries", 64);
    public static final Item LEATHER = register("leather", "Leather", 64);
    public static final Item RABBIT_HIDE = register("rabbit_hide", "Rabbit Hide", 64);
    public static final Item SADDLE = register("saddle", "Saddle", 1);
    public static final Item CLAY_BALL = register("clay_ball", "Clay Ball", 64);
    public static final Item STONE = register("stone", "Stone", 64);
    public static final Item GRANITE = register("granite", "Granite", 64);
    public static final Item DIORITE = register("diorite", "Diorite", 64);
    public static final Item ANDESITE = register("andesite", "Andesite", 64);
    public static final Item QUARTZ = register("quartz", "Nether Quartz", 64);
    public static final Item TERRACOTTA = register("terracotta", "Terracotta", 64);
    public static final Item WHITE_WOOL = register("white_wool", "White Wool", 64);
    public static final Item SHEARS = register("shears", "Shears", 1);
    public static final Item PAINTING = register("painting", "Painting", 64);
    public static final Item PAPER = register("paper", "Paper", 64);
    public static final Item BOOK = register("book", "Book", 64);
    public static final Item ENCHANTED_BOOK = register("enchanted_book", "Enchanted Book", 1);
    public static final Item BOOKSHELF = register("bookshelf", "Bookshelf", 64);
    public static final Item INK_SAC = register("ink_sac", "Ink Sac", 64);
    public static final Item GLASS = register("glass", "Glass", 64);
    public static final Item COMPASS = register("compass", "Compass", 64);
    public static final Item MAP = register("map", "Empty Map", 64);
    public static final Item ITEM_FRAME = register("item_frame", "Item Frame", 64);
    public static final Item LANTERN = register("lantern", "Lantern", 64);
    public static final Item BELL = register("bell", "Bell", 64);
    public static final Item LAVA_BUCKET = register("lava_bucket", "Lava Bucket", 1);
    public static final Item IRON_SWORD = register("iron_sword", "Iron Sword", 1);
    public static final Item IRON_AXE = register("iron_axe", "Iron Axe", 1);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", "Iron Pickaxe", 1);
    public static final Item CHEST = register("chest", "Chest", 64);
    public static final Item OAK_SIGN = register("oak_sign", "Oak Sign", 16);

    private Items() {
    }

    /**
     * Each item here is made from a display name and stack size only; Minecraft builds items from
     * Item.Properties and takes their names from translation keys.
     */
    private static Item register(String path, String displayName, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(path), new Item(displayName, maxStackSize));
    }
}
