// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.entity;

import java.util.Set;

/**
 * Stand-in of the platform's kd.bos.entity.MainEntityType (not the platform itself): an entity's
 * name and the property names that stubs' entities.properties lists for it.
 */
public class MainEntityType {
    private final String name;
    private final Set<String> properties;

    MainEntityType(String name, Set<String> properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public String getProperty(String propertyName) {
        // This returns the name, not a property object as the platform does.
        return properties.contains(propertyName) ? propertyName : null;
    }
}
