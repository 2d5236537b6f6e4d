/*
 * Scans every work centre entry that has a resource number, keeps the ones whose number is all
 * digits, and batch-writes the parsed number into the resource field. Rows whose resource is
 * already set to a non-zero value are left alone. Once the method completes, it reports success.
 */
package kd.bd.mpdm.mservice.workcenter.service;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.UpgradeResult;

public class SyncWorkCenterResDataService {
    private static final Log logger = LogFactory.getLog(SyncWorkCenterResDataService.class);
    /**
     * Accepts only strings made of ASCII digits.
     */
    private static String regx = "^[0-9]*$";

    // 同步工作中心资源
    public static UpgradeResult handleHistoryData() {
        UpgradeResult result = new UpgradeResult();
        logger.info("开始处理工作中心资源历史数据...");
        long startTime = System.currentTimeMillis();

        String querySql = "select fentryid as entryid, fresourcenumber as resourcenumber from t_mpdm_workcentreentryb where fresourcenumber is not null";
        DataSet dataSet = DB.queryDataSet(SyncWorkCenterResDataService.class.getName(), DBRoute.of("scm"), querySql);
        List<Object[]> updateList = new ArrayList<>(128);
        // The dataset is closed here even if reading a row fails.
        try (dataSet) {
            if (dataSet != null && dataSet.hasNext()) {
                while (dataSet.hasNext()) {
                    Row rowData = dataSet.next();
                    long entryid = rowData.getLong("entryid");
                    String resourcenumber = rowData.getString("resourcenumber");
                    // Values such as "1005" pass and become 1005, while "R-01" is skipped.
                    if (StringUtils.isNotBlank(resourcenumber) && Pattern.matches(regx, resourcenumber)) {
                        // A digit string too large for a long makes parseLong throw, which ends
                        // the method before any update runs.
                        long resource = Long.parseLong(resourcenumber);
                        // The element order must match the update's placeholders: resource first,
                        // then entry id.
                        updateList.add(new Object[]{resource, entryid});
                    }
                }
            }
        }
        logger.info("数据量：" + updateList.size());
        if (!updateList.isEmpty()) {
            // The guard on fresource keeps values that are already set, so running this again does
            // not overwrite them.
            String updateSql = "update t_mpdm_workcentreentryb set fresource = ? where fentryid = ? and (fresource = 0 or fresource is null)";
            DB.executeBatch(DBRoute.of("scm"), updateSql, updateList);
        }
        long endTime = System.currentTimeMillis();
        logger.info("总耗时：" + (endTime - startTime) + "毫秒；");
        // 成功
        result.setLog("succuss");
        // Success is set no matter how many rows were updated, including none.
        result.setSuccess(true);
        return result;
    }
}
