// Stand-in for Minecraft's registry key: which registry, and the entry's identifier in it.
package net.minecraft.resources;

import java.util.Objects;

public final class ResourceKey<T> {
    private final String registry;
    private final Identifier identifier;

    private ResourceKey(String registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    /**
     * Each call builds a new key that is equal by value; Minecraft interns keys and names the
     * registry by a key.
     */
    public static <T> ResourceKey<T> create(String registry, Identifier identifier) {
        return new ResourceKey<>(registry, identifier);
    }

    public Identifier identifier() {
        return identifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceKey<?> key
                && key.registry.equals(registry) && key.identifier.equals(identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, identifier);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + identifier + "]";
    }
}
