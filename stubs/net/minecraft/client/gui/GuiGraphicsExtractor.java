// Stand-in for Minecraft's GuiGraphicsExtractor.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;

/**
 * Records the text drawn instead of painting pixels, so the launcher can print a screen.
 */
public class GuiGraphicsExtractor {
    private record Text(int x, int y, String text) {
    }

    private final List<Text> texts = new ArrayList<>();

    /** Fills carry no text, so nothing is recorded. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // An empty string draws nothing, so it must not leave a blank entry on a line.
        if (!text.isEmpty()) {
            texts.add(new Text(x, y, text));
        }
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        String plain = text.getString();
        text(font, plain, x - font.width(plain) / 2, y, color, true);
    }

    /**
     * Stand-in: runs the drawing and puts the prefix before the first text it draws, so a list can
     * mark its selected row on that row's own line.
     */
    public void withPrefix(String prefix, Runnable drawing) {
        int first = texts.size();
        drawing.run();
        if (texts.size() > first) {
            Text text = texts.get(first);
            texts.set(first, new Text(text.x, text.y, prefix + text.text));
        }
    }

    /** Stand-in: the drawn text top to bottom; texts at the same y are joined left to right. */
    public List<String> lines() {
        Map<Integer, List<String>> byY = new TreeMap<>();
        texts.stream()
                .sorted(Comparator.comparingInt(Text::x))
                .forEach(text -> byY.computeIfAbsent(text.y, y -> new ArrayList<>()).add(text.text));
        return byY.values().stream().map(line -> String.join("  ", line)).toList();
    }
}
