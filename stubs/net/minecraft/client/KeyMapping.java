// Stand-in for Minecraft's key mapping: a name, a key code compared as it is, queued clicks and
// the held state. Opening a screen releases every mapping, as in the game.
package net.minecraft.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    // By name, so the mappings of a fresh stand-in client replace the old ones.
    private static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();

    private final String name;
    private final int key;
    private final Category category;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.put(name, this);
    }

    public static void releaseAll() {
        ALL.values().forEach(mapping -> mapping.down = false);
    }

    public String getName() {
        return name;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Stand-in only: one press of the key while no screen is open. */
    public void clickStandIn() {
        clickCount++;
    }

    public boolean matches(KeyEvent event) {
        return event.key() == key;
    }

    public int keyCodeStandIn() {
        return key;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public boolean isDown() {
        return down;
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
