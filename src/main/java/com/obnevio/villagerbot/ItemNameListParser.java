package com.obnevio.villagerbot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Reads a list of item names as players type them, e.g. "sticks, rotten flesh  gapples". Names
 * are not delimited (both "rotten flesh" and "sticks flint" are plain words with spaces), so at
 * each word the longest run of words that names an item wins.
 */
final class ItemNameListParser {
    /** Short forms players use, to item paths; one whose item is missing is left out. */
    private static final Map<String, String> ALIASES = Map.of(
            "gapple", "golden_apple",
            "god apple", "enchanted_golden_apple",
            "notch apple", "enchanted_golden_apple",
            "enchanted gapple", "enchanted_golden_apple",
            "xp bottle", "experience_bottle",
            "exp bottle", "experience_bottle",
            "bottle o enchanting", "experience_bottle",
            "pearl", "ender_pearl");

    private ItemNameListParser() {
    }

    /** Empty when any word belongs to no name; an empty list for blank text. */
    static Optional<List<Item>> parse(String text) {
        List<String> words = text == null ? List.of() : Arrays.stream(text.toLowerCase(Locale.ROOT).split("[\\s,]+"))
                .filter(word -> !word.isEmpty())
                .toList();
        List<Item> items = new ArrayList<>();
        int start = 0;
        while (start < words.size()) {
            int matched = 0;
            for (int length = Math.min(Names.MAX_WORDS, words.size() - start); length > 0 && matched == 0; length--) {
                Item item = lookup(String.join(" ", words.subList(start, start + length)));
                if (item != null) {
                    items.add(item);
                    matched = length;
                }
            }
            if (matched == 0) {
                return Optional.empty();
            }
            start += matched;
        }
        return Optional.of(List.copyOf(items));
    }

    /** Plurals are undone on the last word only: "golden apples", "sweet berries", "glasses". */
    private static Item lookup(String phrase) {
        Item item = Names.TABLE.get(phrase);
        if (item == null && phrase.endsWith("ies")) {
            item = Names.TABLE.get(phrase.substring(0, phrase.length() - 3) + "y");
        }
        if (item == null && phrase.endsWith("es")) {
            item = Names.TABLE.get(phrase.substring(0, phrase.length() - 2));
        }
        if (item == null && phrase.endsWith("s")) {
            item = Names.TABLE.get(phrase.substring(0, phrase.length() - 1));
        }
        return item;
    }

    /**
     * Built on first use, when the item registry is complete. Ids go in first, so another item's
     * display name or an alias can never take over an id.
     */
    private static final class Names {
        static final Map<String, Item> TABLE = build();
        static final int MAX_WORDS = TABLE.keySet().stream()
                .mapToInt(name -> name.split(" ").length)
                .max()
                .orElse(1);

        private static Map<String, Item> build() {
            Map<String, Item> names = new HashMap<>();
            for (Identifier id : BuiltInRegistries.ITEM.keySet()) {
                Item item = BuiltInRegistries.ITEM.getValue(id);
                if (item != Items.AIR) {
                    names.put(id.toString(), item);
                    names.putIfAbsent(id.getPath(), item);
                    names.putIfAbsent(id.getPath().replace('_', ' '), item);
                }
            }
            for (Item item : BuiltInRegistries.ITEM) {
                if (item != Items.AIR) {
                    String displayName = item.getName(item.getDefaultInstance()).getString();
                    names.putIfAbsent(displayName.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " "), item);
                }
            }
            ALIASES.forEach((alias, path) -> BuiltInRegistries.ITEM
                    .getOptional(Identifier.withDefaultNamespace(path))
                    .ifPresent(item -> names.putIfAbsent(alias, item)));
            return Map.copyOf(names);
        }
    }
}
