// Stand-in for Minecraft's Font.
package net.minecraft.client.gui;

/**
 * Every character is 6 pixels wide, as the design fixes, so layouts and trimming are predictable.
 */
public class Font {
    private static final int CHARACTER_WIDTH = 6;

    public final int lineHeight = 9;

    public Font() {
    }

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHARACTER_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int fitting = Math.max(0, maxWidth / CHARACTER_WIDTH);
        int length = text.codePointCount(0, text.length());
        return length <= fitting ? text : text.substring(0, text.offsetByCodePoints(0, fitting));
    }
}
