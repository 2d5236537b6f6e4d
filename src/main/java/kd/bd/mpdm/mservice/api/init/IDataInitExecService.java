package kd.bd.mpdm.mservice.api.init;

/**
 * 数据初始化执行服务
 */
public interface IDataInitExecService {

    /**
     * 执行初始化
     * @param id 初始化配置id
     * @param runBackground 是否后台执行
     */
    void startInit(Long id, boolean runBackground);
}
