package kd.bd.mpdm.mservice.api.manuversion;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生产版本管理服务
 */
public interface IAutoSetManuVersionService {

    /**
     * 获取物料的生产版本, 支持批量获取
     * @param elems 参数为Map的List
     * @return 以业务组织为key, 值为 物料id -> 生产版本集合 的Map
     */
    Map<Object, Map<Object, Set<DynamicObject>>> getBatchManuVersion(List<Map<String, Object>> elems);
}
