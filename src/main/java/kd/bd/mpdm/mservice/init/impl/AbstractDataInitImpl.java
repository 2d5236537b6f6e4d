/*
 * Runs a data-initialisation task either inline or on a background thread, and in the background
 * case records the outcome in t_mpdm_datainitconfig on the scm route. startInit hands off to
 * execInit, which is empty here and is overridden by each concrete initialiser. Only the
 * background path catches exceptions. It then reads the current execcount and writes the status,
 * end time, result, tag and incremented count back to the config row.
 */
package kd.bd.mpdm.mservice.init.impl;

import java.util.Date;

import kd.bd.mpdm.mservice.api.init.IDataInitExecService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

public class AbstractDataInitImpl implements IDataInitExecService {
    /**
     * Placeholder order must match the array built in setInitEndStatus: status, end time, result,
     * result tag, count, then the row id.
     */
    private static final String UPDATESQL_END_STATUS = " update t_mpdm_datainitconfig set fexecstatus = ?,fexecendtime = ?,fexecresult = ?,fexecresult_tag = ?,fexeccount = ? where fid = ?";

    public static final DBRoute scmDBRoute = new DBRoute("scm");
    private static final String KEY_APPLYNAME = "bd-mpdm-mservice";
    private static final String ENTITY_INIT = "mpdm_datainitconfig";

    @Override
    public void startInit(Long id, boolean runBackground) {
        if (runBackground) {
            ThreadPools.executeOnce("mmc_datainit_" + id, new Runnable() {
                @Override
                public void run() {
                    // The defaults describe success: status "C", result "ok", and a tag naming the
                    // current instance. The catch block overwrites all three.
                    String execStatus = "C";
                    String instanceId = Instance.getInstanceId();
                    String execId = String.format(
                            ResManager.loadKDString("执行实例：%1$s",
                                    "MpdmDataInitExecTask_3", KEY_APPLYNAME, new Object[0]),
                            instanceId);
                    String execResult = "ok";
                    try {
                        AbstractDataInitImpl.this.execInit(id);
                    } catch (Exception e) {
                        execStatus = "D";
                        // On failure the tag becomes the full stack trace and the result wraps
                        // that same trace, so only the result is later cut to 240 characters.
                        execId = ExceptionUtils.getExceptionStackTraceMessage(e);
                        execResult = String.format(
                                ResManager.loadKDString("发生错误：%1$s", "MpdmDataInitExecTask_2",
                                        KEY_APPLYNAME, new Object[0]),
                                execId);
                    }
                    // The count is read after execInit returns and raised by one for both
                    // outcomes, so a stored 3 is written back as 4.
                    setInitEndStatus(id, execStatus, execResult, execId, AbstractDataInitImpl.this.getExecCount(id) + 1);
                }
            });
        } else {
            // A foreground run writes no status row, and any exception reaches the caller.
            this.execInit(id);
        }
    }

    private void setInitEndStatus(Long id, String execStatus, String execResult, String execId, int execCount) {
        // Only the result text is capped: a 300-character message keeps its first 240 characters.
        if (execResult != null && execResult.length() > 240) {
            execResult = execResult.substring(0, 240);
        }
        DB.execute(scmDBRoute, UPDATESQL_END_STATUS, new Object[]{execStatus, new Date(), execResult, execId, execCount, id});
    }

    private int getExecCount(Long id) {
        DynamicObject newData = QueryServiceHelper.queryOne(ENTITY_INIT, "execcount", new QFilter[]{new QFilter("id", "=", id)});
        return newData.getInt("execcount");
    }

    /**
     * Empty hook that subclasses override with the actual work; startInit reaches it through
     * dynamic dispatch.
     */
    public void execInit(Long id) {

    }
}
