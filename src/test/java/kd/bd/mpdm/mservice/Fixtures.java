/*
 * Test helpers shared by the service tests: save entities, run SQL and read results on the scm
 * route, and empty tables or entities between tests. The static block lowers the java.util.logging
 * root threshold to WARNING once, when a test first calls a statically imported helper and loads
 * the class.
 */
package kd.bd.mpdm.mservice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds and reads data the way the host would, through the platform stand-in.
 */
public final class Fixtures {
    public static final DBRoute SCM = new DBRoute("scm");

    static {
        Logger.getLogger("").setLevel(Level.WARNING);
    }

    private Fixtures() {
    }

    /**
     * keyValues alternate field name and value; an odd count fails on the last i + 1 read.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    public static void sql(String sql, Object... params) {
        DB.execute(SCM, sql, params);
    }

    /**
     * The rows of a query, each as its values in column order.
     */
    public static List<List<Object>> rows(String sql, Object... params) {
        // Values are kept as the query returns them, so tests compare against matching Java types,
        // such as 2L for a count(*) in DataInitTest.
        List<List<Object>> rows = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("test", SCM, sql, params)) {
            String[] fields = dataSet.getRowMeta().getFieldNames();
            for (Row row : dataSet) {
                List<Object> values = new ArrayList<>();
                for (String field : fields) {
                    values.add(row.get(field));
                }
                rows.add(values);
            }
        }
        return rows;
    }

    public static Object value(String sql, Object... params) {
        List<List<Object>> rows = rows(sql, params);
        // First column of the first row, or null when no row matches, so a missing row and a null
        // column read the same.
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    /**
     * Empties the named tables (t_...) and entities.
     */
    public static void clear(String... names) {
        for (String name : names) {
            // Names starting with t_ in any case are deleted as tables through SQL; anything else
            // is taken as an entity number and deleted through DeleteServiceHelper with an empty
            // filter array.
            if (name.toLowerCase().startsWith("t_")) {
                DB.execute(SCM, "delete from " + name);
            } else {
                DeleteServiceHelper.delete(name, new QFilter[0]);
            }
        }
    }

    public static Date date(String day) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException(day, e);
        }
    }
}
