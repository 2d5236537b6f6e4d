package kd.bd.mpdm.mservice.api.manuversion;

import java.util.Map;

/**
 * 生产版本查询扩展点 MPDM_AUTOSETMANUVERSION_QUERY
 */
public interface IAutoSetManuVersionQueryExt {

    /**
     * 追加生产版本的过滤条件
     * @param filterStr 过滤条件
     * @param paramsMap 过滤参数
     * @param dataMaps 本次请求的参数
     */
    void setFilterManuVersion(StringBuilder filterStr, Map<String, Object> paramsMap, Map<String, Object> dataMaps);
}
