// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's kd.bos.servicehelper.basedata.BaseDataServiceHelper (not the platform
 * itself): base data is visible to the org that created it; there is no use-range cache.
 */
public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static void refreshBaseDataUseRange(String entityName, List<Long> orgIds) {
    }
}
