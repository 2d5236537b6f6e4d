// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.entity;

import java.util.Set;

/**
 * Stand-in of the platform's kd.bos.entity.BasedataEntityType (not the platform itself).
 */
public class BasedataEntityType extends MainEntityType {
    BasedataEntityType(String name, Set<String> properties) {
        super(name, properties);
    }
}
