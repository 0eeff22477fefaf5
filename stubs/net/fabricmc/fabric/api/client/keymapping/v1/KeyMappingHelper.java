// Stand-in for Fabric API's key mapping registration; the host looks mappings up by name.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        REGISTERED.add(keyMapping);
        return keyMapping;
    }

    /** Stand-in only: the mappings registered so far. */
    public static List<KeyMapping> registeredStandIn() {
        return REGISTERED;
    }

    /** Stand-in only: forget every mapping so each run starts fresh. */
    public static void clearStandIn() {
        REGISTERED.clear();
    }
}
