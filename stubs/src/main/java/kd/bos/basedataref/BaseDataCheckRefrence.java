// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.basedataref;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.ValueCompare;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.ORM;

/**
 * Stand-in of the platform's kd.bos.basedataref.BaseDataCheckRefrence (not the platform itself): a
 * pk is referenced when a stored object of another entity holds it as a reference, in its header or
 * an entry row. Drafts (status A) count only with setDraftValidReference(true).
 */
public class BaseDataCheckRefrence {
    private boolean draftValidReference;

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] pks) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> entity : ORM.all().entrySet()) {
            if (entity.getKey().equals(type.getName())) {
                continue;
            }
            for (DynamicObject object : entity.getValue()) {
                if (draftValidReference || !"A".equals(object.getString("status"))) {
                    collectRefs(object, type.getName(), pks, result);
                }
            }
        }
        return result;
    }

    private void collectRefs(DynamicObject object, String typeName, Object[] pks, Map<Object, BaseDataCheckRefrenceResult> result) {
        for (String name : object.propertyNames()) {
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    collectRefs(entry, typeName, pks, result);
                }
            } else if (value instanceof DynamicObject && typeName.equals(((DynamicObject) value).getEntityName())) {
                for (Object pk : pks) {
                    if (ValueCompare.compare(pk, ((DynamicObject) value).getPkValue()) == 0) {
                        result.put(pk, new BaseDataCheckRefrenceResult());
                    }
                }
            }
        }
    }
}
