// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's kd.bos.servicehelper.QueryServiceHelper (not the platform itself):
 * queries the stand-in's store.
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        DataSet dataSet = ORM.query(entityName, selectFields, filters);
        return orderBys == null || orderBys.isBlank() ? dataSet : dataSet.orderBy(orderBys.split(","));
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.create().toPlainDynamicObjectCollection(ORM.query(entityName, selectFields, filters));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !ORM.find(entityName, filters).isEmpty();
    }
}
