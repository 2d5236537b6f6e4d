// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.servicehelper.org;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in of the platform's kd.bos.servicehelper.org.OrgUnitServiceHelper (not the platform
 * itself): the root org is the t_org_org row whose parent is 0.
 */
public final class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        try (DataSet ds = DB.queryDataSet("rootorg", DBRoute.of("sys"), "select fid from t_org_org where fparentid = ?", new Object[]{0L})) {
            return ds.hasNext() ? ds.next().getLong("fid") : 0L;
        }
    }
}
