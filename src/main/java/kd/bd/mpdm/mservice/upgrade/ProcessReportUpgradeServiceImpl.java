/*
 * Hands the material master-id upgrade for one SQL script to a helper, in the background. A static
 * map ties each script file name to the tables it affects, and the hook passes those tables to the
 * helper in a one-time task.
 */
package kd.bd.mpdm.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.business.upgrade.ProcessReportUpgradeServiceHelper;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

public class ProcessReportUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ProcessReportUpgradeServiceImpl.class);
    /**
     * Script file name → tables the helper should process; one script can cover several tables.
     */
    private static Map<String, String[]> tableReflex = new HashMap<>(16);

    static {
        tableReflex.put("kd_1.5.270_pom_upgrade_matsterid_oy.sql", new String[]{"T_POM_MFTREPORTSUMMARY"});
        tableReflex.put("kd_1.5.270_om_upgrade_matsterid_oy.sql", new String[]{"T_OM_PROCESSRPTENT"});
        tableReflex.put("kd_1.5.270_sfc_upgrade_matsterid_oy.sql", new String[]{"T_SFC_PROCESSRPTENT"});
        tableReflex.put("kd_1.5.270_prop_upgrade_matsterid_oy.sql", new String[]{"T_PROP_MFTREPORTSUMMARY", "T_PROP_PROCESSRPTENT"});
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The work runs on a thread pool under a fixed task name, so the hook returns before the
        // helper finishes, and any exception it throws is only logged.
        ThreadPools.executeOnce("ProcessReportUpgradeServiceImpl", ()->{
            try {
                if (StringUtils.isNotEmpty(sqlFileName)) {
                    // A file name that is not a key yields null, and that null is passed on to the
                    // helper.
                    String[] tables = tableReflex.get(sqlFileName);
                    ProcessReportUpgradeServiceHelper.upgradeMaterialMasterid(tables);
                }
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        });
        // An UpgradeResult is returned right away with no success flag or log set, whatever the
        // background task does.
        return new UpgradeResult();
    }
}
