/*
 * Back-fills bd_operatorgroup during an upgrade from mpdm_demandgroup records that have no source
 * link, and sets the sync switch used by PlanBusinessGroupSyncPlugin. beforeExecuteSqlWithResult
 * hands executePlanBusinessGroupUggrade to ThreadPools.executeOnce under a fixed key. That method
 * collects the unlinked demand groups, sets the PlanOperatorGroupSync record's enable flag, and
 * creates one operator group per unlinked demand group with a fresh id that is written back as
 * srcopgroupid. clearCache is shared with the plugin and refreshes per-org base data caches,
 * logging failures instead of throwing them.
 */
package kd.bd.mpdm.mservice.materialplan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.BizLog;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

public class PlanBusinessGroupUpgradeService implements IUpgradeService
{
    /**
     * The returned UpgradeResult is always empty and carries nothing from the back-fill.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName)
    {
        ThreadPools.executeOnce("PlanBusinessGroupUpgradeService-execute", this::executePlanBusinessGroupUggrade);
        return new UpgradeResult();
    }

    public void executePlanBusinessGroupUggrade()
    {
        String mpdmBusinessGroupEntity = "mpdm_demandgroup";
        String bdBusinessGroupEntity = "bd_operatorgroup";
        String MPDM_UPGRADSYNCONF = "mpdm_upgradsynconf";
        String SYNC_NUMBER = "PlanOperatorGroupSync";

        Set<Long> mpdmBusIds = new HashSet<>(16);
        Set<Long> orgIDList = new HashSet<>(4);
        // Unlinked means srcopgroupid is 0 or null; these demand groups have no operator group
        // counterpart yet.
        QFilter qFilterSrc = new QFilter("srcopgroupid", "=", 0L);
        qFilterSrc.or("srcopgroupid", "is null", 0L);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), mpdmBusinessGroupEntity,
                "id,createorg", new QFilter[] { qFilterSrc }, null))
        {
            for (Row row : dataSet)
            {
                mpdmBusIds.add(row.getLong("id"));
                orgIDList.add(row.getLong("createorg"));
            }
        }

        // The switch depends on whether any demand group exists at all, linked or not; with none
        // it is "0" and the plugin ignores events.
        String isEnable = QueryServiceHelper.exists(mpdmBusinessGroupEntity, new QFilter[] {}) ? "1" : "0";
        QFilter qFilter = new QFilter("number", "=", SYNC_NUMBER);
        DynamicObject syncConfig =
                BusinessDataServiceHelper.loadSingle(MPDM_UPGRADSYNCONF, "id, enable", new QFilter[] { qFilter });
        if (syncConfig != null)
        {
            syncConfig.set("enable", isEnable);
            OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                    syncConfig.getDataEntityType().getName(), new DynamicObject[] { syncConfig }, OperateOption.create());
            // If the save operation fails, the config is written directly so the switch value
            // still persists.
            if (!saveResult.isSuccess())
            {
                SaveServiceHelper.update(syncConfig);
            }
        }

        if (!mpdmBusIds.isEmpty())
        {
            DynamicObject[] mpdmBusDatas = BusinessDataServiceHelper.load(mpdmBusIds.toArray(),
                    MetadataServiceHelper.getDataEntityType(mpdmBusinessGroupEntity));

            MainEntityType bdEntityType = MetadataServiceHelper.getDataEntityType(bdBusinessGroupEntity);
            List<String> pros = new ArrayList<>(16);
            pros.add("number");
            pros.add("name");
            pros.add("status");
            pros.add("creator");
            pros.add("modifier");
            pros.add("enable");
            pros.add("createtime");
            pros.add("modifytime");
            pros.add("createorg");
            pros.add("org");
            pros.add("ctrlstrategy");
            pros.add("operatorgrouptype");
            pros.add("description");

            List<DynamicObject> bdSaves = new ArrayList<>(mpdmBusDatas.length);
            // ids[i] becomes both the new operator group's id and the demand group's srcopgroupid,
            // which creates the link the plugin uses to match later changes.
            long[] ids = ORM.create().genLongIds(bdBusinessGroupEntity, mpdmBusDatas.length);
            for (int i = 0; i < mpdmBusDatas.length; i++)
            {
                DynamicObject mpdmBus = mpdmBusDatas[i];
                DynamicObject bdBus = BusinessDataServiceHelper.newDynamicObject(bdBusinessGroupEntity);
                for (String pro : pros)
                {
                    // Only properties defined on the operator group entity are copied, so a name
                    // it lacks is skipped instead of failing on set.
                    if (bdEntityType.getProperty(pro) != null)
                    {
                        bdBus.set(pro, mpdmBus.get(pro));
                    }
                }
                bdBus.set("id", ids[i]);
                mpdmBus.set("srcopgroupid", ids[i]);
                DynamicObjectCollection bdEntrys = bdBus.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection mpdmEntrys = mpdmBus.getDynamicObjectCollection("entryentity");
                for (DynamicObject mpdmEntry : mpdmEntrys)
                {
                    // Every demand-group row is copied, together with the operator's name and
                    // number and the group's number, name and type on each row.
                    DynamicObject bdEntry = bdEntrys.addNew();
                    DynamicObject operator = mpdmEntry.getDynamicObject("operator");
                    bdEntry.set("operator", operator);
                    if (operator != null)
                    {
                        bdEntry.set("operatorname", operator.get("name"));
                        bdEntry.set("operatornumber", operator.get("number"));
                    }
                    bdEntry.set("opergrpnumber", bdBus.get("number"));
                    bdEntry.set("opergrpname", bdBus.get("name"));
                    bdEntry.set("opergrptype", bdBus.get("operatorgrouptype"));
                }
                bdSaves.add(bdBus);
            }

            // Same fallback as for the config: a failed save operation is followed by a direct
            // save.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", bdBusinessGroupEntity,
                    bdSaves.toArray(new DynamicObject[0]), OperateOption.create());
            if (!saveResult.isSuccess())
            {
                SaveServiceHelper.save(bdSaves.toArray(new DynamicObject[0]));
            }

            // Demand groups are written after the operator groups, so their new srcopgroupid
            // values point to groups that were already saved.
            SaveServiceHelper.update(mpdmBusDatas);
            if (!orgIDList.isEmpty())
            {
                // The orgs come from createorg of the unlinked demand groups, and the caches are
                // cleared for the operator group entity.
                clearCache(bdBusinessGroupEntity, new ArrayList<>(orgIDList));
            }
        }
    }

    /**
     * 清除基础数据的缓存
     *
     * @param entity
     * @param orgIDList
     */
    public static void clearCache(String entity, List<Long> orgIDList)
    {
        // Clears the filter cache for each org and then refreshes the use range once for the whole
        // list; any exception is only logged, so a cache failure never aborts the sync or upgrade
        // that called it.
        try
        {
            // 刷新业务单元权限过滤
            BaseDataService baseDataService = new BaseDataService();
            for (Long useorgId : orgIDList)
            {
                baseDataService.clearBaseDataFilterCache(entity, useorgId);
            }
            BaseDataServiceHelper.refreshBaseDataUseRange(entity, orgIDList);
        } catch (Exception e)
        {
            BizLog.log(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
