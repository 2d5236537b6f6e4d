// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in of the platform's kd.bos.dataentity.entity.DynamicObject (not the platform itself): a
 * data object holding its properties by name. A reference is a DynamicObject value, an entry a
 * DynamicObjectCollection value; get("a.b") follows references, unless "a.b" is a property of its
 * own (as on the plain objects made from query rows).
 */
public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0 || values.containsKey(name)) {
            return values.get(name);
        }
        Object head = values.get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public String getLocaleString(String name) {
        return getString(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            v = new DynamicObjectCollection();
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /**
     * The names of the properties set on this object (stand-in only, for the store's queries).
     */
    public Iterable<String> propertyNames() {
        return values.keySet();
    }

    /**
     * A deep copy, under the given entity name (stand-in only: the store keeps and hands out copies).
     */
    public DynamicObject copy(String asEntity) {
        DynamicObject copy = new DynamicObject(asEntity);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy(((DynamicObject) v).entityName);
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                for (DynamicObject entry : (DynamicObjectCollection) v) {
                    entries.add(entry.copy(entry.entityName));
                }
                v = entries;
            }
            copy.values.put(e.getKey(), v);
        }
        return copy;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public String toString() {
        return (entityName == null ? "" : entityName) + values;
    }
}
