/*
 * Copies a work card into a new mpdm_mrocardroutehis record: the HEAD_PROS fields, the trade
 * relation and reference document entries field by field, a link back to the card and the current
 * time, then saves it. Each call adds another history record and leaves earlier ones unchanged.
 */
package kd.bd.mpdm.business.workcardinfo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
            "majorflag", "largemajordesc", "largemajordesc_tag", "mulmajordesc", "group"};

    /**
     * 工卡参考文件分录字段，与工卡查询的字段一致
     */
    private static final String[] REL_ENTRY_PROS = {"doctype", "docnum", "docversion", "docsecltion", "docpart",
            "docparagraph", "docpagenum", "docattachment", "docremark"};

    /**
     * 生成工卡的历史快照
     * @param card 工卡
     */
    public static void generateHistory(DynamicObject card) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject(MPDM_MROCARDROUTEHIS);
        for (String pro : HEAD_PROS) {
            history.set(pro, card.get(pro));
        }
        // Trade relations copy only fbasedataid per entry, while reference documents copy every
        // field in REL_ENTRY_PROS.
        copyEntries(card, history, "traderelation", new String[]{"fbasedataid"});
        copyEntries(card, history, "relentryentity1", REL_ENTRY_PROS);
        // srccard links the snapshot to the card it was taken from.
        history.set("srccard", card);
        history.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{history});
    }

    /**
     * Appends one history entry per card entry in the same order and sets only the listed fields;
     * an empty card collection adds nothing.
     */
    private static void copyEntries(DynamicObject card, DynamicObject history, String entryName, String[] pros) {
        DynamicObjectCollection historyEntries = history.getDynamicObjectCollection(entryName);
        for (DynamicObject entry : card.getDynamicObjectCollection(entryName)) {
            DynamicObject historyEntry = historyEntries.addNew();
            for (String pro : pros) {
                historyEntry.set(pro, entry.get(pro));
            }
        }
    }
}
