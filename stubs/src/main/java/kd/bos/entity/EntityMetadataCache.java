// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the platform's kd.bos.entity.EntityMetadataCache (not the platform itself): one
 * BasedataEntityType per entity name, its properties read from entities.properties, which also maps
 * an entity whose records live in a table to that table.
 */
public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("entities.properties")) {
            PROPERTIES.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private EntityMetadataCache() {
    }

    /**
     * The table that entities.properties maps the entity to (entity.table=...), or null.
     */
    public static String tableOf(String entityName) {
        return PROPERTIES.getProperty(entityName + ".table");
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, name -> new BasedataEntityType(name,
                new HashSet<>(Arrays.asList(PROPERTIES.getProperty(name, "").split("\\s*,\\s*")))));
    }
}
