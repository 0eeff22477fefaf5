package com.obnevio.villagerbot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Checks and tidies villager tasks, whether they come from the task editor, the emerald trade
 * screen, the AI assistant or a hand-edited config file. Only professions that trade are listed:
 * nitwits and unemployed villagers have no offers.
 */
final class VillagerTaskValidator {
    private static final List<ResourceKey<VillagerProfession>> PROFESSIONS = List.of(
            VillagerProfession.ARMORER, VillagerProfession.BUTCHER, VillagerProfession.CARTOGRAPHER,
            VillagerProfession.CLERIC, VillagerProfession.FARMER, VillagerProfession.FISHERMAN,
            VillagerProfession.FLETCHER, VillagerProfession.LEATHERWORKER, VillagerProfession.LIBRARIAN,
            VillagerProfession.MASON, VillagerProfession.SHEPHERD, VillagerProfession.TOOLSMITH,
            VillagerProfession.WEAPONSMITH);

    private VillagerTaskValidator() {
    }

    static List<String> supportedProfessions() {
        return PROFESSIONS.stream().map(key -> key.identifier().getPath()).toList();
    }

    /** Accepts "cleric", " Cleric " or "minecraft:cleric"; null when the text names no trader. */
    static ResourceKey<VillagerProfession> professionKey(String id) {
        Identifier parsed = id == null ? null : Identifier.tryParse(id.trim().toLowerCase(Locale.ROOT));
        return PROFESSIONS.stream()
                .filter(key -> key.identifier().equals(parsed))
                .findFirst()
                .orElse(null);
    }

    static String professionDisplayName(String id) {
        ResourceKey<VillagerProfession> key = professionKey(id);
        String name = key != null ? key.identifier().getPath() : id == null ? "" : id.trim();
        return name.isEmpty() ? "Unknown" : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Registry ids come first, so a stored id never depends on the friendlier name matching. Air
     * is the registry's answer for nothing and is never a tradeable item.
     */
    static Optional<Item> findItem(String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        Identifier id = Identifier.tryParse(text.trim().toLowerCase(Locale.ROOT));
        Optional<Item> byId = id == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(id);
        if (byId.isPresent()) {
            return byId.filter(item -> item != Items.AIR);
        }
        List<Item> named = ItemNameListParser.parse(text).orElse(List.of());
        return named.size() == 1 ? Optional.of(named.getFirst()) : Optional.empty();
    }

    /** For ids that normalize() wrote; anything else gives air, which matches no trade. */
    static Item resolveItem(String id) {
        return BuiltInRegistries.ITEM.getValue(id == null ? null : Identifier.tryParse(id));
    }

    static String itemDisplayName(String id) {
        return findItem(id)
                .map(item -> item.getName(item.getDefaultInstance()).getString())
                .orElse(id == null ? "" : id);
    }

    static boolean isBuy(VillagerTask task) {
        return task.direction != null && "BUY".equalsIgnoreCase(task.direction.trim());
    }

    /** The screens show the first message on its own, so each is a short sentence. */
    static List<String> validationErrors(VillagerTask task) {
        List<String> errors = new ArrayList<>();
        if (professionKey(task.profession) == null) {
            errors.add("Choose a trading villager profession");
        }
        if (findItem(task.itemId).isEmpty()) {
            errors.add("Item name not recognized");
        }
        boolean sell = task.direction != null && "SELL".equalsIgnoreCase(task.direction.trim());
        if (!isBuy(task) && !sell) {
            errors.add("Direction must be BUY or SELL");
        }
        if (task.quantity < 0) {
            errors.add("Total items cannot be negative");
        }
        if (task.itemsPerVillager < 0) {
            errors.add("Items per villager cannot be negative");
        }
        if (task.maxEmeralds < 0) {
            errors.add("Maximum emerald cost cannot be negative");
        }
        if (task.minimumLevel < 1 || task.minimumLevel > 5 || task.maximumLevel < 1 || task.maximumLevel > 5) {
            errors.add("Villager levels must be from 1 to 5");
        } else if (task.minimumLevel > task.maximumLevel) {
            errors.add("Minimum level cannot be above maximum level");
        }
        // The controller stops before a purchase that would pass the cap, so a cap of 0 would
        // pause the bot at its very first trade.
        if (isBuy(task) && task.maxEmeralds == 0) {
            errors.add("Buy tasks need a maximum emerald cost above 0");
        }
        return errors;
    }

    static boolean isValid(VillagerTask task) {
        return validationErrors(task).isEmpty();
    }

    /**
     * Leaves unknown professions and items as they are, so validationErrors still reports them,
     * but never leaves a negative count, which the controller's limit checks would misread.
     */
    static VillagerTask normalize(VillagerTask task) {
        task.name = task.name == null || task.name.isBlank() ? "New task" : task.name.trim();
        ResourceKey<VillagerProfession> profession = professionKey(task.profession);
        if (profession != null) {
            task.profession = profession.identifier().getPath();
        }
        task.direction = task.direction == null ? "BUY" : task.direction.trim().toUpperCase(Locale.ROOT);
        findItem(task.itemId).ifPresent(item -> task.itemId = BuiltInRegistries.ITEM.getKey(item).toString());
        task.quantity = Math.max(0, task.quantity);
        task.itemsPerVillager = Math.max(0, task.itemsPerVillager);
        task.maxEmeralds = Math.max(0, task.maxEmeralds);
        task.minimumLevel = Math.max(1, Math.min(5, task.minimumLevel));
        task.maximumLevel = Math.max(task.minimumLevel, Math.min(5, task.maximumLevel));
        return task;
    }
}
