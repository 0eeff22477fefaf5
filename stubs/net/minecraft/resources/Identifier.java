// Stand-in for Minecraft's namespaced identifier ("namespace:path").
package net.minecraft.resources;

import java.util.Objects;

public final class Identifier {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
    }

    /** Null when the text is not a valid identifier; a bare path gets the default namespace. */
    public static Identifier tryParse(String text) {
        if (text == null) {
            return null;
        }
        int colon = text.indexOf(':');
        // Text starting with a colon is rejected here, while Minecraft reads ":path" with the
        // default namespace.
        String namespace = colon < 0 ? DEFAULT_NAMESPACE : text.substring(0, colon);
        String path = colon < 0 ? text : text.substring(colon + 1);
        return validNamespace(namespace) && validPath(path) ? new Identifier(namespace, path) : null;
    }

    public static Identifier parse(String text) {
        Identifier identifier = tryParse(text);
        if (identifier == null) {
            throw new IllegalArgumentException("Invalid identifier: " + text);
        }
        return identifier;
    }

    private static boolean validNamespace(String namespace) {
        return namespace != null && !namespace.isEmpty() && namespace.matches("[a-z0-9_.-]+");
    }

    private static boolean validPath(String path) {
        // An empty path is rejected here, while Minecraft's path check accepts it.
        return path != null && !path.isEmpty() && path.matches("[a-z0-9_./-]+");
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier identifier
                && identifier.namespace.equals(namespace) && identifier.path.equals(path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
