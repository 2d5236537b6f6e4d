/*
 * Before the upgrade's SQL file runs, this starts a one-time background task that fills work
 * centre entry resources from their resource numbers, and it returns a fresh result at once
 * without waiting. The task runs the sync in its own new transaction and marks that transaction
 * for rollback when the sync does not report success.
 */
package kd.bd.mpdm.mservice.workcenter;

import kd.bd.mpdm.mservice.workcenter.service.SyncWorkCenterResDataService;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;

/**
 * 同步工作中心资源到资源字段
 */
public class ExcuteSQLSynWorkCenterResServiceImpl implements IUpgradeService {
    /**
     * 在执行sql文件前调用，异步处理工作中心资源历史数据。
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Running on a thread pool keeps the upgrade step from blocking on the scan of all
        // entries.
        ThreadPools.executeOnce("ExcuteSQLBOMLogServiceImpl", new Runnable() {
            @Override
            public void run() {
                // 自定义出独立事务，方法执行完进行提交或者回滚。
                try (TXHandle h = TX.requiresNew()) {
                    // If handleHistoryData throws, this fresh object is what the finally block
                    // checks to decide on rollback.
                    UpgradeResult upgradeResult = new UpgradeResult();
                    try {
                        upgradeResult = SyncWorkCenterResDataService.handleHistoryData();
                    } finally {
                        if (!upgradeResult.isSuccess()) {
                            h.markRollback();
                        }
                    }
                }
            }
        });
        // This result is built before the task finishes, so it does not carry the sync's outcome.
        return new UpgradeResult();
    }
}
