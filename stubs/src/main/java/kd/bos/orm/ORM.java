// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.ValueCompare;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's kd.bos.orm.ORM (not the platform itself). It also holds the stand-in's
 * in-memory entity store (entity -> objects in save order) and its queries: a query expands each
 * stored object into one row per combination of the entries of the collections that its fields or
 * filters name (an empty collection gives one row of nulls), keeps the rows the filters hold for and
 * projects the fields, a reference projecting to its pk. The store keeps and hands out copies. An
 * entity that entities.properties maps to a table is read from that table instead.
 */
public class ORM {
    private static final Map<String, List<DynamicObject>> STORE = new LinkedHashMap<>();

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        String[] fields = dataSet.getRowMeta().getFieldNames();
        DynamicObjectCollection objects = new DynamicObjectCollection();
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject();
            for (String field : fields) {
                object.set(field, row.get(field));
            }
            objects.add(object);
        }
        return objects;
    }

    /**
     * Copies of the stored objects of the entity for which some expanded row meets the filters.
     */
    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : readable(entityName)) {
            if (!rows(object, new String[0], filters).isEmpty()) {
                found.add(object.copy(entityName));
            }
        }
        return found;
    }

    public static synchronized DataSet query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        RowMeta meta = new RowMeta(fields);
        List<Row> rows = new ArrayList<>();
        for (DynamicObject object : readable(entityName)) {
            for (Object[] values : rows(object, fields, filters)) {
                rows.add(new Row(meta, values));
            }
        }
        return new DataSet(meta, rows);
    }

    /**
     * Stores a copy of the object, giving it and its entry rows ids where they have none.
     */
    public static synchronized void save(String entityName, DynamicObject object) {
        if (isEmptyId(object.getPkValue())) {
            object.set("id", DB.genLongId(entityName));
        }
        for (String name : object.propertyNames()) {
            if (object.get(name) instanceof DynamicObjectCollection) {
                for (DynamicObject entry : object.getDynamicObjectCollection(name)) {
                    if (isEmptyId(entry.getPkValue())) {
                        entry.set("id", DB.genLongId(entityName));
                    }
                }
            }
        }
        List<DynamicObject> objects = STORE.computeIfAbsent(entityName, k -> new ArrayList<>());
        DynamicObject copy = object.copy(entityName);
        for (int i = 0; i < objects.size(); i++) {
            if (ValueCompare.compare(objects.get(i).getPkValue(), object.getPkValue()) == 0) {
                objects.set(i, copy);
                return;
            }
        }
        objects.add(copy);
    }

    public static synchronized int remove(String entityName, QFilter[] filters) {
        List<DynamicObject> doomed = new ArrayList<>();
        for (DynamicObject object : stored(entityName)) {
            if (!rows(object, new String[0], filters).isEmpty()) {
                doomed.add(object);
            }
        }
        stored(entityName).removeAll(doomed);
        return doomed.size();
    }

    /**
     * Copies of every stored object, by entity.
     */
    public static synchronized Map<String, List<DynamicObject>> all() {
        Map<String, List<DynamicObject>> all = new LinkedHashMap<>();
        for (String entityName : STORE.keySet()) {
            all.put(entityName, find(entityName, new QFilter[0]));
        }
        return all;
    }

    private static List<DynamicObject> stored(String entityName) {
        return STORE.computeIfAbsent(entityName, k -> new ArrayList<>());
    }

    /**
     * The objects queries read: the stored ones or, for an entity mapped to a table, one per row of
     * the table, each column f<name> read as the property <name>.
     */
    private static List<DynamicObject> readable(String entityName) {
        String table = EntityMetadataCache.tableOf(entityName);
        if (table == null) {
            return stored(entityName);
        }
        List<DynamicObject> objects = new ArrayList<>();
        DataSet rows = DB.queryDataSet(ORM.class.getName(), DBRoute.meta, "select * from " + table);
        for (Row row : rows) {
            DynamicObject object = new DynamicObject(entityName);
            for (String column : rows.getRowMeta().getFieldNames()) {
                object.set(column.toLowerCase().substring(1), row.get(column));
            }
            objects.add(object);
        }
        return objects;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || ValueCompare.compare(id, 0L) == 0;
    }

    /**
     * The projected rows of one object that meet the filters.
     */
    private static List<Object[]> rows(DynamicObject object, String[] fields, QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>(List.of(fields));
        for (QFilter filter : filters) {
            filter.collectProperties(paths);
        }
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (object.get(head) instanceof DynamicObjectCollection && !entries.contains(head)) {
                entries.add(head);
            }
        }
        List<Map<String, DynamicObject>> combinations = new ArrayList<>();
        combinations.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            DynamicObjectCollection rows = object.getDynamicObjectCollection(entry);
            for (Map<String, DynamicObject> combination : combinations) {
                for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                    Map<String, DynamicObject> extended = new HashMap<>(combination);
                    extended.put(entry, row);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        List<Object[]> result = new ArrayList<>();
        for (Map<String, DynamicObject> combination : combinations) {
            boolean holds = true;
            for (QFilter filter : filters) {
                holds = holds && filter.test(path -> valueOf(object, combination, path));
            }
            if (holds) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = valueOf(object, combination, fields[i]);
                }
                result.add(values);
            }
        }
        return result;
    }

    private static Object valueOf(DynamicObject object, Map<String, DynamicObject> combination, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object value;
        if (combination.containsKey(head)) {
            DynamicObject entry = combination.get(head);
            value = entry == null ? null : (dot < 0 ? entry.getPkValue() : entry.get(path.substring(dot + 1)));
        } else {
            value = object.get(path);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof DynamicObjectCollection ? null : value;
    }
}
