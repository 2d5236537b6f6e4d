package kd.bd.mpdm.mservice.api.materialplan;

import java.util.Map;

/**
 * 计划信息服务
 */
public interface IMatertialPlanService {

    /**
     * 计划信息同步物料属性
     * @param updateMaterialIdAttrMap 计划信息id -> 物料属性
     * @return successIds, errorMap
     */
    Map<String, Object> materialPlanAttrSync(Map<Long, String> updateMaterialIdAttrMap);
}
