// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's kd.bos.servicehelper.BusinessDataServiceHelper (not the platform
 * itself): loads copies of the objects in the stand-in's store; a change counts once saved.
 */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /**
     * Here and in loadSingle, selectProperties is ignored and every stored property loads; the
     * platform loads only the named ones.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> found = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject object = loadSingle(pk, type);
            if (object != null) {
                found.add(object);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        List<DynamicObject> found = ORM.find(type.getName(), new QFilter[]{new QFilter("id", "=", pk)});
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = ORM.find(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject object : ORM.find(entityName, filters)) {
            objects.put(object.getPkValue(), object);
        }
        return objects;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
