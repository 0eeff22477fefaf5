package com.obnevio.villagerbot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Decides what to type on a sign: the reply goes under the text already there, wrapped to the
 * sign's line width, so the player's message stays readable above it.
 */
final class SignTextPlanner {
    record LineEdit(int line, String text) {}

    record Plan(List<LineEdit> edits, String[] updatedLines) {}

    private SignTextPlanner() {
    }

    static Plan plan(String[] lines, String reply, ToIntFunction<String> width, int maxWidth) {
        String[] updated = lines.clone();
        int first = lines.length;
        while (first > 0 && lines[first - 1].isBlank()) first--;
        List<String> wrapped = wrap(reply, width, maxWidth);
        List<LineEdit> edits = new ArrayList<>();
        // Lines that do not fit are dropped whole, so the sign never ends in half a word.
        for (int index = 0; index < wrapped.size() && first + index < lines.length; index++) {
            updated[first + index] = wrapped.get(index);
            edits.add(new LineEdit(first + index, wrapped.get(index)));
        }
        return new Plan(List.copyOf(edits), updated);
    }

    private static List<String> wrap(String text, ToIntFunction<String> width, int maxWidth) {
        List<String> result = new ArrayList<>();
        String current = "";
        for (String word : text.strip().split("\\s+")) {
            if (word.isEmpty()) continue;
            String joined = current.isEmpty() ? word : current + " " + word;
            if (width.applyAsInt(joined) <= maxWidth) {
                current = joined;
                continue;
            }
            if (!current.isEmpty()) result.add(current);
            current = word;
            while (width.applyAsInt(current) > maxWidth) {
                int end = fitting(current, width, maxWidth);
                result.add(current.substring(0, end));
                current = current.substring(end);
            }
        }
        if (!current.isEmpty()) result.add(current);
        return result;
    }

    private static int fitting(String word, ToIntFunction<String> width, int maxWidth) {
        // At least one character goes on each line, so a word wider than the sign still ends.
        int end = word.offsetByCodePoints(0, 1);
        while (end < word.length()) {
            int next = word.offsetByCodePoints(end, 1);
            if (width.applyAsInt(word.substring(0, next)) > maxWidth) break;
            end = next;
        }
        return end;
    }
}
