/*
 * Mirrors operator groups of type "JHZ" from bd_operatorgroup into mpdm_demandgroup copies, which
 * are linked back through srcopgroupid, whenever an entity event reports changes to the source
 * groups. On enable, disable or save, handleEvent loads the changed source groups, updates the
 * linked copies or creates missing ones with pre-generated ids, and then removes copies of keys
 * that no longer match; on delete it only removes copies. updateOpGroup copies the header fields
 * and rebuilds the entry rows, while deletePlanOperatorBySrcId disables referenced copies instead
 * of deleting them. Nothing runs unless the mpdm_upgradsynconf record numbered
 * PlanOperatorGroupSync is enabled, and PlanBusinessGroupUpgradeService.clearCache refreshes the
 * org caches afterwards.
 */
package kd.bd.mpdm.mservice.materialplan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PlanBusinessGroupSyncPlugin implements IEventServicePlugin
{
    /**
     * Returns the event id on every path; events for other entities, events with no business keys,
     * or events arriving while the sync switch is off change nothing.
     */
    @Override
    public Object handleEvent(KDBizEvent evt)
    {
        String mpdmBusinessGroupEntity = "mpdm_demandgroup";
        String bdBusinessGroupEntity = "bd_operatorgroup";
        String MPDM_UPGRADSYNCONF = "mpdm_upgradsynconf";
        String SYNC_NUMBER = "PlanOperatorGroupSync";

        if (evt instanceof EntityEvent)
        {
            EntityEvent entityEvent = (EntityEvent) evt;
            String entityNumber = entityEvent.getEntityNumber();
            if (!bdBusinessGroupEntity.equals(entityNumber))
            {
                return evt.getEventId();
            }

            String operation = entityEvent.getOperation();
            List<String> bussinessKeys = entityEvent.getBusinesskeys();
            // The switch is the enable flag of the config record, which the upgrade service sets
            // to 1 only if demand groups existed when it ran.
            if (bussinessKeys.isEmpty() || !QueryServiceHelper.exists(MPDM_UPGRADSYNCONF,
                    new QFilter[] { new QFilter("number", "=", SYNC_NUMBER)
                            .and("enable", "=", "1") }))
            {
                return evt.getEventId();
            }

            // Keys are parsed as longs, so a non-numeric key throws NumberFormatException; after
            // loading, this set keeps only the keys that matched no JHZ group.
            Set<Long> ids = new HashSet<>(bussinessKeys.size());
            for (String bussinessKey : bussinessKeys)
            {
                ids.add(Long.parseLong(bussinessKey));
            }
            QFilter qFilter = new QFilter("id", "in", ids);
            qFilter.and("operatorgrouptype", "=", "JHZ");

            // selectHead is both part of the load list and, split further down, the list of header
            // fields copied onto the copy, so a field added here is loaded and copied alike.
            String selectHead = "number,name,status,enable,creator,modifier,createtime,modifytime,createorg,org,ctrlstrategy,operatorgrouptype,description";
            String selectFields = String.format("id,%s,entryentity.id,entryentity.operator", selectHead);

            // The source side also needs entryentity.invalid to filter rows, and the copy side
            // needs srcopgroupid plus the entry fields that updateOpGroup writes.
            String selectBdFields = String.format("%s,entryentity.invalid", selectFields);
            String selectMpdmFields =
                    String.format("%s,srcopgroupid,entryentity.businessarea,entryentity.dpt,entryentity.position", selectFields);
            switch (operation)
            {
                case "enable":
                case "disable":
                case "save":
                {
                    Set<Long> orgIDList = new HashSet<>(4);
                    Set<Long> origIds = new HashSet<>(16);
                    Map<Long, DynamicObject> bdId2OpGroup = new HashMap<>(16);
                    DynamicObject[] bdOpGroups =
                            BusinessDataServiceHelper.load(bdBusinessGroupEntity, selectBdFields, new QFilter[] { qFilter });
                    for (DynamicObject bdOpGroup : bdOpGroups)
                    {
                        origIds.add(bdOpGroup.getLong("id"));
                        bdId2OpGroup.put(bdOpGroup.getLong("id"), bdOpGroup);
                        orgIDList.add(bdOpGroup.getLong("createorg.id"));
                        // Removing each loaded id leaves the keys whose group is missing or no
                        // longer JHZ; for keys {1,2,3} where group 2 changed type, ids ends as {2}
                        // and the copy of 2 is removed at the end.
                        ids.remove(bdOpGroup.getLong("id"));
                    }
                    if (!origIds.isEmpty())
                    {
                        Map<DynamicObject, DynamicObject> updateOpGroups = new HashMap<>(16);
                        QFilter srcFilter = new QFilter("srcopgroupid", "in", origIds);
                        DynamicObject[] mpdmOpGroups =
                                BusinessDataServiceHelper.load(mpdmBusinessGroupEntity, selectMpdmFields, new QFilter[] { srcFilter });
                        for (DynamicObject mpdmOpGroup : mpdmOpGroups)
                        {
                            Long srcopgroupid = mpdmOpGroup.getLong("srcopgroupid");
                            // remove splits the map: matched sources go to updateOpGroups, and
                            // whatever stays in bdId2OpGroup has no copy yet and is created below;
                            // a second copy with the same srcopgroupid finds nothing and is left
                            // untouched.
                            DynamicObject bdOpGroup = bdId2OpGroup.remove(srcopgroupid);
                            if (bdOpGroup != null)
                            {
                                updateOpGroups.put(bdOpGroup, mpdmOpGroup);
                            }
                        }
                        String[] pros = selectHead.split(",");
                        int size = bdId2OpGroup.size();
                        List<DynamicObject> saveDatas = new ArrayList<>(size);
                        if (size > 0)
                        {
                            // One id per new copy is reserved in a single call and consumed in
                            // iteration order through k.
                            long[] mpdmOpIds = ORM.create().genLongIds(mpdmBusinessGroupEntity, size);
                            int k = 0;
                            for (DynamicObject bdOpGroup : bdId2OpGroup.values())
                            {
                                DynamicObject mpdmOpGroup = BusinessDataServiceHelper.newDynamicObject(mpdmBusinessGroupEntity);
                                updateOpGroup(pros, bdOpGroup, mpdmOpGroup);
                                // srcopgroupid is the link that later events and deletions use to
                                // find this copy.
                                mpdmOpGroup.set("srcopgroupid", bdOpGroup.getLong("id"));
                                mpdmOpGroup.set("id", mpdmOpIds[k++]);
                                saveDatas.add(mpdmOpGroup);
                            }
                        }
                        List<DynamicObject> updateDatas = new ArrayList<>(size);
                        for (Map.Entry<DynamicObject, DynamicObject> entry : updateOpGroups.entrySet())
                        {
                            DynamicObject bdOpGroup = entry.getKey();
                            DynamicObject mpdmOpGroup = entry.getValue();
                            updateOpGroup(pros, bdOpGroup, mpdmOpGroup);
                            updateDatas.add(mpdmOpGroup);
                        }
                        if (!saveDatas.isEmpty())
                        {
                            // New copies go through the save operation first; if it fails they are
                            // written directly with SaveServiceHelper.save. Updated copies are
                            // only written directly.
                            OperationResult saveResult = OperationServiceHelper.executeOperate("save", mpdmBusinessGroupEntity,
                                    saveDatas.toArray(new DynamicObject[0]), OperateOption.create());
                            if (!saveResult.isSuccess())
                            {
                                SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
                            }
                        }
                        if (!updateDatas.isEmpty())
                        {
                            SaveServiceHelper.save(updateDatas.toArray(new DynamicObject[0]));
                        }
                        if (!orgIDList.isEmpty())
                        {
                            // The orgs come from createorg of each loaded source group, and their
                            // caches are refreshed for the copy entity.
                            PlanBusinessGroupUpgradeService.clearCache(mpdmBusinessGroupEntity, new ArrayList<>(orgIDList));
                        }
                    }

                    // Runs for enable, disable and save too, so copies of keys that stopped
                    // matching the JHZ filter are removed or disabled.
                    deletePlanOperatorBySrcId(ids, mpdmBusinessGroupEntity);
                    break;
                }
                case "delete":
                {
                    deletePlanOperatorBySrcId(ids, mpdmBusinessGroupEntity);
                    break;
                }

                default:
                    break;
            }
        }
        return evt.getEventId();
    }

    /**
     * Finds the copies whose srcopgroupid is in ids, disables those that are referenced elsewhere,
     * and deletes the rest.
     */
    private void deletePlanOperatorBySrcId(Set<Long> ids, String mpdmBusinessGroupEntity)
    {
        List<Object> pks = new ArrayList<>(ids.size());
        QFilter srcFilter = new QFilter("srcopgroupid", "in", ids);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), mpdmBusinessGroupEntity,
                "id", new QFilter[] { srcFilter }, null))
        {
            for (Row row : dataSet)
            {
                pks.add(row.get("id"));
            }
        }
        // 判断是否被引用
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        checker.setDraftValidReference(true);
        Set<Long> refIds = new HashSet<>(8);
        MainEntityType mpdmEntityType = MetadataServiceHelper.getDataEntityType(mpdmBusinessGroupEntity);
        Map<Object, BaseDataCheckRefrenceResult> checkResult =
                checker.checkRef((BasedataEntityType) mpdmEntityType, pks.toArray());
        if (!checkResult.isEmpty())
        {
            for (Object refId : checkResult.keySet())
            {
                // The result keys are the ids of referenced copies, converted to long through
                // their string form.
                refIds.add(Long.parseLong(refId.toString()));
            }
        }

        if (!refIds.isEmpty())
        {
            DynamicObject[] mpdmDatas = BusinessDataServiceHelper.load(refIds.toArray(), mpdmEntityType);
            for (DynamicObject mpdmData : mpdmDatas)
            {
                mpdmData.set("enable", "0");
            }
            SaveServiceHelper.update(mpdmDatas);
        }
        // The same filter is reused with the referenced ids excluded; for copies 10 and 11 where
        // only 10 is referenced, 10 gets enable 0 and only 11 is deleted.
        srcFilter.and("id", "not in", refIds);
        DeleteServiceHelper.delete(mpdmBusinessGroupEntity, new QFilter[] { srcFilter });
    }

    /**
     * Copies each named header field as-is, then replaces all entry rows with rows built from the
     * source, so rows are never merged with earlier ones.
     */
    private void updateOpGroup(String[] pros, DynamicObject bdOpGroup, DynamicObject mpdmOpGroup)
    {
        for (String pro : pros)
        {
            pro = pro.trim();
            mpdmOpGroup.set(pro, bdOpGroup.get(pro));
        }

        DynamicObjectCollection bdEntrys = bdOpGroup.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection mpdmEntrys = mpdmOpGroup.getDynamicObjectCollection("entryentity");
        mpdmEntrys.clear();
        for (DynamicObject bdEntry : bdEntrys)
        {
            DynamicObject operator = bdEntry.getDynamicObject("operator");
            boolean invalid = bdEntry.getBoolean("invalid");
            // Rows marked invalid are skipped, so the copy lists only valid operators.
            if (!invalid)
            {
                DynamicObject mpdmEntry = mpdmEntrys.addNew();
                mpdmEntry.set("operator", operator);
                // Every copied row gets business area "MRP".
                mpdmEntry.set("businessarea", "MRP");

                // 部门和岗位
                if (operator != null)
                {
                    // The operator is reloaded by primary key with its own entity type, one query
                    // per row, so that its own entryentity can be read for department and
                    // position.
                    operator = BusinessDataServiceHelper.loadSingle(operator.getPkValue(), MetadataServiceHelper.getDataEntityType(operator.getDataEntityType().getName()));
                    DynamicObjectCollection userCol = operator.getDynamicObjectCollection("entryentity");
                    if (null == userCol || userCol.size() == 0) {
                        // An operator with no entry rows keeps its copied row, just without dpt
                        // and position.
                        continue;
                    }
                    // Only the first entry row of the operator supplies dpt and position.
                    DynamicObject cuser = userCol.get(0);
                    Object position = cuser.getLocaleString("position");
                    DynamicObject dpt = cuser.get("dpt") != null ? cuser.getDynamicObject("dpt") : null;
                    mpdmEntry.set("dpt", dpt);
                    mpdmEntry.set("position", position);
                }
            }
        }
    }
}
