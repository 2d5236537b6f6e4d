/*
 * Provides plan-information services. It checks whether an entity design exists in
 * T_META_ENTITYDESIGN, runs a named operation on ids or on loaded objects, and syncs material
 * attributes onto mpdm_materialplan records. The sync loads plans by id, writes each new attribute
 * and saves the changed records in one call. It returns the saved ids under successIds and an
 * id-to-message map under errorMap.
 */
package kd.bd.mpdm.mservice.materialplan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.mservice.api.materialplan.IMatertialPlanService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 计划信息服务类
 */
public class MaterialPlanServiceImpl implements IMatertialPlanService {

    /**
     * 查询指定动态实体是否存在
     * @param entityId 实体编码
     * @return 存在返回true
     */
    public boolean isExtistEntity(String entityId){
        String oql = "select fid from T_META_ENTITYDESIGN where fnumber = ?";
        // Parameterised query on the metadata route; try-with-resources closes the DataSet,
        // including on the early returns.
        try (DataSet dataSet = DB.queryDataSet(MaterialPlanServiceImpl.class.getSimpleName(), DBRoute.meta, oql, new Object[]{entityId})) {
            // Only the first row is examined: a non-blank fid returns true, a blank one returns
            // false, and no rows at all falls through to false.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fid = row.getString("fid");
                if (StringUtils.isNotBlank(fid)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * 单据业务操作执行
     * @param operationKey 操作名称
     * @param entityNumber 操作实体的编码
     * @param ids 操作的主键数组
     */
    public OperationResult bizOperation(String operationKey, String entityNumber, Object[] ids){
        // Uses default options and returns the helper's result as is, so callers check isSuccess
        // themselves.
        OperateOption option = OperateOption.create();
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
        return result;
    }


    /**
     * 对单据进行保存操作
     * @param operationKey 操作名称
     * @param entityNumber 操作实体的编码
     * @param dataEntities 操作的数据
     * @return 操作结果
     */
    public OperationResult saveOperation(String operationKey, String entityNumber, DynamicObject[] dataEntities){
        // Runs whatever operationKey is passed against the supplied objects, not only save.
        OperateOption option = OperateOption.create();
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
        return result;
    }

    @Override
    public Map<String,Object> materialPlanAttrSync(Map<Long, String> updateMaterialIdAttrMap) {
        Map<String,Object> result = new HashMap<>(2);
        //物料属性数据更新错误信息
        Map<Long,String> errorMap = new HashMap<>(updateMaterialIdAttrMap.size());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("mpdm_materialplan");
        // Only ids that are keys of the map are loaded; each record's target attribute is looked
        // up by its id below.
        DynamicObject[] datas = BusinessDataServiceHelper.load(updateMaterialIdAttrMap.keySet().toArray(new Object[0]), dataEntityType);
        List<DynamicObject> updateDatas = new ArrayList<>(16);
        for (DynamicObject data : datas) {
            String materialattr = data.getString("materialattr");
            //物料属性为10060时清空供应网络
            if("10060".equals(materialattr)){
                data.set("supplynetwork",null);
            }
            Long id = data.getLong("id");
            String newMaterialattr = updateMaterialIdAttrMap.get(id);
            // Records with a blank target or the 10060 target stay out of the save list. A
            // supplynetwork cleared above is therefore saved only when the record also receives a
            // new attribute.
            if(StringUtils.isBlank(newMaterialattr) || "10060".equals(newMaterialattr)){
                continue;
            }
            data.set("materialattr",newMaterialattr);
            updateDatas.add(data);
        }

        // A single save call covers every changed record.
        OperationResult or = OperationServiceHelper.executeOperate("save", "mpdm_materialplan", updateDatas.toArray(new DynamicObject[0]), OperateOption.create());
        List<Object> successPkIds = or.getSuccessPkIds();
        result.put("successIds",successPkIds);
        if(!or.isSuccess()){
            StringBuilder error = new StringBuilder();
            // This header becomes the prefix of per-record messages; the overall message is
            // appended only when it is non-blank.
            error.append(ResManager.loadKDString("计划信息同步物料属性保存失败：", "PlanOrderHelper_9", "mpscmm-msplan-business", new Object[0]));
            if(StringUtils.isNotBlank(or.getMessage())){
                error.append(or.getMessage());
            }
            List<IOperateInfo> allErrors = or.getAllErrorOrValidateInfo();
            // Without per-record details, every id sent to save and not in successPkIds gets the
            // overall message; ids skipped before saving are not reported.
            if (null == allErrors || allErrors.size() == 0) {
                String errorStr = or.getMessage();
                for(DynamicObject data : updateDatas){
                    Long id = data.getLong("id");
                    if(successPkIds.contains(id)){
                        continue;
                    }
                    errorMap.put(id,errorStr);
                }
            } else {
                // Errors whose pk was saved are skipped. An id's first message is header + overall
                // message + this message + "\n\r", and later messages for the same id are appended
                // after it. Example: errors A then B on id 7 give header+overall+A\n\rB\n\r.
                for (IOperateInfo info : allErrors) {
                    Object pkValue = info.getPkValue();
                    if(successPkIds.contains(pkValue)){
                        continue;
                    }
                    // Pk values are converted through their string form, so they must be numeric.
                    Long errorId = Long.valueOf(pkValue.toString());
                    StringBuilder infoerror = new StringBuilder();
                    String errorMessage = errorMap.get(errorId);
                    if(StringUtils.isNotBlank(errorMessage)){
                        errorMap.put(errorId,infoerror.append(errorMessage).append(info.getMessage()).append("\n\r").toString());
                        continue;
                    }
                    errorMap.put(errorId,infoerror.append(error).append(info.getMessage()).append("\n\r").toString());
                }
            }
        }
        // errorMap is always returned and stays empty when the save succeeded.
        result.put("errorMap",errorMap);
        return result;
    }
}
