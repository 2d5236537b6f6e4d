/*
 * Fills in a missing material master id on rows of the given report tables, using the
 * manufacturing info each row's material points to. For each table it first collects the distinct
 * material/master pairs of rows holding 0 or null. It then runs one batch update for that table.
 */
package kd.bd.mpdm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工序汇报类单据：按物料生产信息补充物料主档id
 */
public class ProcessReportUpgradeServiceHelper {
    private static final Log logger = LogFactory.getLog(ProcessReportUpgradeServiceHelper.class);

    /**
     * 物料主档id为空或0的行，取其物料生产信息（t_bd_materialmftinfo）的物料主档id
     * @param tables 需要升级的表
     */
    public static void upgradeMaterialMasterid(String[] tables) {
        if (tables == null || tables.length == 0) {
            return;
        }
        DBRoute scmRoute = new DBRoute("scm");
        for (String table : tables) {
            // The inner join drops rows whose fmaterialid has no manufacturing info, so those keep
            // their 0 or null.
            String querySql = "select distinct a.fmaterialid, m.fmasterid from " + table
                    + " a inner join t_bd_materialmftinfo m on m.fid = a.fmaterialid where a.fmaterialmasterid = ? or a.fmaterialmasterid is null";
            List<Object[]> updateList = new ArrayList<>(128);
            try (DataSet dataSet = DB.queryDataSet(ProcessReportUpgradeServiceHelper.class.getName(), scmRoute, querySql, new Object[]{0L})) {
                for (Row row : dataSet) {
                    // Each parameter row is master, material, 0, matching the update's three
                    // placeholders; the update re-checks 0 or null so rows already filled are not
                    // overwritten.
                    updateList.add(new Object[]{row.getLong("fmasterid"), row.getLong("fmaterialid"), 0L});
                }
            }
            logger.info(table + " 物料主档id待更新：" + updateList.size());
            if (!updateList.isEmpty()) {
                String updateSql = "update " + table + " set fmaterialmasterid = ? where fmaterialid = ? and (fmaterialmasterid = ? or fmaterialmasterid is null)";
                DB.executeBatch(scmRoute, updateSql, updateList);
            }
        }
    }
}
