// Stand-in for the part of Minecraft's client that holds the open screen; opening one releases
// every held key mapping, as the game does.
package net.minecraft.client.gui;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    public static final int WIDTH = 480;
    public static final int HEIGHT = 270;

    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen next) {
        Screen previous = screen;
        screen = next;
        if (previous != null && previous != next) {
            previous.removed();
            if (next == null) {
                Minecraft.showStandIn("screen closed: " + previous.getTitle().getString());
            }
        }
        if (next != null) {
            KeyMapping.releaseAll();
            next.init(minecraft, WIDTH, HEIGHT);
            if (previous != next) {
                Minecraft.showStandIn("screen opened: " + next.getTitle().getString());
            }
        }
    }
}
