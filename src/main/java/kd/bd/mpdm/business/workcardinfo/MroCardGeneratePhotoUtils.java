package kd.bd.mpdm.business.workcardinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工卡快照
 */
public class MroCardGeneratePhotoUtils {
    private static final String MPDM_MROCARDROUTEHIS = "mpdm_mrocardroutehis";

    /**
     * 工卡表头字段，与工卡查询的字段一致
     */
    private static final String[] HEAD_PROS = {"number", "name", "cardname", "cardnum", "cardversion", "maintrade",
            "majorflag", "largemajordesc", "mulmajordesc", "group"};

    /**
     * 生成工卡的历史快照
     * @param card 工卡
     */
    public static void generateHistory(DynamicObject card) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(MPDM_MROCARDROUTEHIS);
        for (String pro : HEAD_PROS) {
            history.set(pro, card.get(pro));
        }
        history.set("srccard", card);
        history.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{history});
    }
}
