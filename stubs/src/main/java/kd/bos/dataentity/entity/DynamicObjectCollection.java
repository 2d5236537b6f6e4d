// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in of the platform's kd.bos.dataentity.entity.DynamicObjectCollection (not the platform
 * itself): the rows of an entry.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    public DynamicObject addNew() {
        // The new row has no entity name, unlike the platform's, which takes the entry's type.
        DynamicObject entry = new DynamicObject();
        add(entry);
        return entry;
    }
}
