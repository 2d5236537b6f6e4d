/*
 * Assembles, for each work card, its card route data plus its material requirements, tool
 * requirements and implementation experience, each read by a DataSet query filtered to enabled
 * records in status C. The data-returning entry points first read card rows into a map keyed by
 * card id and wrap each card's rows under "mrocardroute". They then run the three detail readers
 * and attach their rows under "cardmatcommand", "cardtooldemand" and "cardimpexperience", taking
 * the card id from the first "@@" segment of each detail key, so detail rows of cards the card
 * query did not return are dropped. The detail readers share one pattern: a key-to-header-id map
 * spots two different headers under one key and swaps that key's rows for a single error entry.
 * generatePhoto loads cards and passes each to a photo history generator.
 */
package kd.bd.mpdm.mservice.workcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.mpdm.business.workcardinfo.MroCardGeneratePhotoUtils;
import kd.bd.mpdm.mservice.api.workcard.IWorkCardDataService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Holds no instance state; every call builds its own filters, maps and data sets, and the fields
 * are static constants.
 */
public class WorkCardDataServiceImpl implements IWorkCardDataService {

    /**
     * Card route fields; every name becomes a key in the per-row maps. traderelation.fbasedataid
     * holds several values, so getWorkCardinfo collapses its rows with a group concatenation.
     */
    private static final String strsql = "id,number,name,cardname,cardnum,cardversion,maintrade,majorflag,largemajordesc"
            + ",largemajordesc_tag,mulmajordesc,group,traderelation.fbasedataid,relentryentity1.doctype,relentryentity1.docnum"
            + ",relentryentity1.docversion,relentryentity1.docsecltion,relentryentity1.docpart,relentryentity1.docparagraph"
            + ",relentryentity1.docpagenum,relentryentity1.docattachment,relentryentity1.docremark";
    /**
     * Same list without traderelation.fbasedataid, used as the group-by columns so that rows
     * differing only in that value merge into one.
     */
    private static final String strsql2 = "id,number,name,cardname,cardnum,cardversion,maintrade,majorflag,largemajordesc"
            + ",largemajordesc_tag,mulmajordesc,group,relentryentity1.doctype,relentryentity1.docnum"
            + ",relentryentity1.docversion,relentryentity1.docsecltion,relentryentity1.docpart,relentryentity1.docparagraph"
            + ",relentryentity1.docpagenum,relentryentity1.docattachment,relentryentity1.docremark";
    /**
     * Material requirement fields; header and entry fields together make the query yield one row
     * per entry line, and each name is copied as a map key into every returned row.
     */
    private static final String cardmatcommandsql = "id,workcard,workcard.number,materialmodelone,version,needmaterial,cabinconfig"
            + ",entryentity.entrytype,entryentity.entrymaterial,entryentity.entrymftmaterial"
            + ",entryentity.entryqty,entryentity.enrtyunit,entryentity.baseqty,entryentity.entrybaseunit"
            + ",entryentity.isrequireqtyset,entryentity.paramremark,entryentity.entryprofessiona,entryentity.docattachment"
            + ",entryentity.isentryqtylimit,entryentity.entrylimittop,entryentity.entrylimitlow"
            + ",entryentity.cabinconfigsen,entryentity.issuemode,entryentity.entryresptype,entryentity.entryownertype"
            + ",entryentity.validdate,entryentity.invaliddate";
    /**
     * Tool requirement fields; workcard.number is also read when building the duplicate message.
     */
    private static final String cardtooldemandsql = "id,workcard,workcard.number,entryentity.entrymaterial,entryentity.entrybaseunit"
            + ",entryentity.entrybaseqty,entryentity.enrtyunit,entryentity.entryqty,entryentity.toolsubgroup"
            + ",entryentity.entryownertype,entryentity.entryowner,entryentity.entrymandatory,entryentity.supplyorg"
            + ",entryentity.warehouse,entryentity.location,entryentity.entryhistoryusetime,entryentity.entryremark";
    /**
     * Implementation experience fields; cardnum is the card reference, and
     * entryentity.enginemodel.modeltrd is compared with the manufacturer argument.
     */
    private static final String cardimpexperiencesql = "id,cardnum,cardnum.number,entryentity.l1mpd,entryentity.lvtwo,entryentity.enginemodel,entryentity.enginemodel.modeltrd,entryentity.describe";
    private static final String MPDM_MROCardRoute = "mpdm_mrocardroute";
    private static final String MPDM_CARDMATCOMMAND = "mpdm_cardmatcommand";
    private static final String MPDM_CARDTOOLDEMAN = "mpdm_cardtooldemand";
    private static final String MPDM_CARDIMPEXPERIE = "mpdm_cardimpexperience";
    private static final Log logger = LogFactory.getLog(WorkCardDataServiceImpl.class);

    /**
     * Returns card id string, then section name, then rows. Cards are those in cardId that are
     * enabled and in status C. Detail sections are filtered by org, models, manufacturer and cabin
     * configuration, and a card with no matching detail rows has no key for that section.
     */
    @Override
    public Map<String, Map<String, List<Map<String, Object>>>> getWorkCardDataNew(Set<Long> cardId, Long modelone, Long modeltwo, String manuFacturer, Long orgid, Long cabinconfigId) {
        Map<String, Map<String, List<Map<String, Object>>>> resultMap = new HashMap<>(16);

        logger.info("入参cardId"+cardId.toString()+"modelone:"+modelone+",modeltwo:"+modeltwo+",manuFacturer:"+manuFacturer);
        logger.info("入参orgid:"+orgid+",cabinconfigId:"+cabinconfigId);
        // The card query decides which cards appear at all; the detail loops below attach data
        // only to cards already in resultMap.
        QFilter qf2 = new QFilter("id", "in", cardId);
        qf2.and(new QFilter("enable", "=", "1"));
        qf2.and(new QFilter("status", "=", "C"));
        logger.info("WorkCardDataServiceImpl---qf2:"+qf2.toString());
        Map<String, List<Map<String, Object>>> cardData = getWorkCardinfo(qf2, MPDM_MROCardRoute, strsql);
        logger.info("WorkCardDataServiceImpl---cardData:"+cardData.toString());
        // Each card gets its own section map, which the detail loops fill in place.
        for (Entry<String, List<Map<String, Object>>> rcard:cardData.entrySet()) {
            Map<String, List<Map<String, Object>>> subcard = new HashMap<>(16);
            subcard.put("mrocardroute", rcard.getValue());
            resultMap.put(rcard.getKey(), subcard);
        }
        Map<String, List<Map<String, Object>>> commandData = getMatcommand(cardId, orgid, modelone, cabinconfigId,MPDM_CARDMATCOMMAND, cardmatcommandsql);
        logger.info("WorkCardDataServiceImpl---commandData:"+commandData.toString());
        for (Entry<String, List<Map<String, Object>>> cdata:commandData.entrySet()) {
            String key=cdata.getKey();
            // Material keys look like 100@@5@@0 (card, model, cabin configuration). The first
            // segment matches resultMap's keys, and because the query pins model and cabin
            // configuration, each card gets at most one material key here.
            String[] split = key.split("@@");
            if(resultMap.containsKey(split[0])){
                Map<String, List<Map<String, Object>>> map = resultMap.get(split[0]);
                map.put("cardmatcommand", cdata.getValue());
            }
        }

        Map<String, List<Map<String, Object>>> toolData = getToolData(cardId, orgid, MPDM_CARDTOOLDEMAN, cardtooldemandsql);
        logger.info("WorkCardDataServiceImpl---toolData:"+toolData.toString());
        for (Entry<String, List<Map<String, Object>>> cdata:toolData.entrySet()) {
            String key=cdata.getKey();
            // Tool keys are bare card ids, so split returns the whole key as its first element.
            String[] split = key.split("@@");
            if(resultMap.containsKey(split[0])){
                Map<String, List<Map<String, Object>>> map = resultMap.get(split[0]);
                map.put("cardtooldemand", cdata.getValue());
            }
        }

        Map<String, List<Map<String, Object>>> impexperieData = getImpexperieData(cardId, orgid, modelone, modeltwo, manuFacturer,MPDM_CARDIMPEXPERIE, cardimpexperiencesql);
        logger.info("WorkCardDataServiceImpl---impexperieData:"+impexperieData.toString());
        for (Entry<String, List<Map<String, Object>>> cdata:impexperieData.entrySet()) {
            String key=cdata.getKey();
            String[] split = key.split("@@");
            if(resultMap.containsKey(split[0])){
                Map<String, List<Map<String, Object>>> map = resultMap.get(split[0]);
                // Experience keys also carry the entry's model levels, so one card can have
                // several keys, such as 100@@0@@0@@M and 100@@5@@0@@M. addAll joins them into one
                // list rather than letting the last key overwrite the others.
                map.computeIfAbsent("cardimpexperience", k -> new ArrayList<>()).addAll(cdata.getValue());
            }
        }
        logger.info("WorkCardDataServiceImpl---resultMap:"+resultMap.toString());
        return resultMap;
    }

    /**
     * 查询物料需求
     * @param cardId
     * @param orgid
     * @param modelone
     * @param cabinconfigId
     * @param sql
     * @return
     */
    private Map<String, List<Map<String, Object>>> getMatcommand(Set<Long> cardId, Long orgid, Long modelone, Long cabinconfigId,String entityNum,String sql) {
        // Narrows to the cards' newest-version material headers visible to orgid for exactly this
        // model and cabin configuration, enabled and in status C. A cabinconfigId of 0, as the
        // overloads pass, matches only headers whose cabin configuration is 0.
        QFilter cardmatcommandqf = new QFilter("workcard", "in", cardId);
        cardmatcommandqf.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_cardmatcommand", orgid));
        cardmatcommandqf.and("materialmodelone", "=", modelone);
        cardmatcommandqf.and("isnewversion", "=", "1");
        cardmatcommandqf.and("cabinconfig", "=", cabinconfigId);
        cardmatcommandqf.and(new QFilter("enable", "=", "1"));
        cardmatcommandqf.and(new QFilter("status", "=", "C"));
        logger.info("WorkCardDataServiceImpl---batch--cardmatcommandqf:"+cardmatcommandqf.toString());
        Map<String, List<Map<String, Object>>> resMap = new HashMap<>();
        // Maps unionKey to the first header id seen under it. This tells repeated entry lines of
        // one header apart from a second header under the same key.
        Map<String, String> unionMap = new HashMap<>();
        // Field names copied from each row into its map, in the query's own order.
        String[] split = sql.split(",");
        // 判断重复标识
        boolean flag = true;
        StringBuilder errorStr = new StringBuilder();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("servicequerymatcommand", entityNum,
                sql, new QFilter[] { cardmatcommandqf }, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String id = row.getString("id");
                String workcard = row.getString("workcard");
                String modelmpdone = row.getString("materialmodelone");
                String workcardnumber = row.getString("workcard.number");
                String cabinconfig = row.getString("cabinconfig");
                // For example, card 100, model 5 and cabin configuration 0 give 100@@5@@0, which
                // is also the key of the returned map.
                String unionKey = workcard + "@@" + modelmpdone + "@@" + cabinconfig;
                if (unionMap.containsKey(unionKey)) {
                    String unionid = unionMap.get(unionKey);
                    // The same id means another entry line of the first header. A different id
                    // means two headers match one card, model and cabin configuration, which is
                    // reported as non-unique.
                    if (!unionid.equals(id)) {
                        flag = false;
                        errorStr.append(String.format(ResManager.loadKDString("工卡%1$s,型号%2$s的物料需求不唯一，请检查数据。",
                                "WorkCardDataServiceImpl_2", "bd-mpdm-mservice",
                                new Object[0]), workcardnumber, modelmpdone));// 工卡%1,型号%2的物料需求不唯一，请检查数据。
                    }
                } else {
                    unionMap.put(unionKey, id);
                }
                Map<String, Object> tempMap = new HashMap<>(16);
                // With no conflict, every selected field is copied and the map is appended to the
                // key's list. For example, header A with two entry lines under 100@@5@@0 gives a
                // list of two maps.
                if (flag) {
                    for (String str : split) {
                        tempMap.put(str, row.get(str));
                    }
                    if (resMap.containsKey(unionKey)) {
                        List<Map<String, Object>> tempList = resMap.get(unionKey);
                        tempList.add(tempMap);
                        resMap.put(unionKey, tempList);
                    } else {
                        List<Map<String, Object>> matList = new ArrayList<>(10);
                        matList.add(tempMap);
                        resMap.put(unionKey, matList);
                    }
                } else {
                    // On a conflict the key's whole list is replaced by one map holding only
                    // errorinfo, discarding the rows gathered so far. Header A's two lines
                    // followed by a row of header B leave [{errorinfo=...}]. flag and errorStr are
                    // reset so the next row is judged on its own.
                    List<Map<String, Object>> matList = new ArrayList<>(10);
                    tempMap.put("errorinfo", errorStr.toString());
                    matList.add(tempMap);
                    resMap.put(unionKey, matList);
                    flag = true;
                    errorStr = new StringBuilder();
                }
            }
        }
        // Keys that never conflicted hold full row maps; conflicting keys hold the error entry and
        // any rows appended after it.
        return resMap;
    }

    /**
     * Reads implementation experience rows for the cards under orgid whose entry engine model's
     * manufacturer equals manuFacturer. Each model level matches either the given value or 0, so 0
     * acts as an any-model entry: with modelone 5 and modeltwo 7, entries (5,7), (5,0), (0,7) and
     * (0,0) all pass.
     */
    private Map<String, List<Map<String, Object>>> getImpexperieData(Set<Long> cardId, Long orgid, Long modelone, Long modeltwo, String manuFacturer,String entityNum,String sql) {
        // 实施经验
        QFilter impexperieqf = new QFilter("cardnum", "in", cardId);
        impexperieqf.and(new QFilter("enable", "=", "1"));
        impexperieqf.and(new QFilter("status", "=", "C"));
        impexperieqf.and(new QFilter("entryentity.enginemodel.modeltrd", "=", manuFacturer));
        impexperieqf.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_cardimpexperience", orgid));
        // Both or-groups are added with and, so an entry must satisfy the model-one and the
        // model-two condition together.
        QFilter impexperieqf2 = new QFilter("entryentity.l1mpd", "=", modelone).or(new QFilter("entryentity.l1mpd", "=", 0L));
        QFilter impexperieqf3 = new QFilter("entryentity.lvtwo", "=", modeltwo).or(new QFilter("entryentity.lvtwo", "=", 0L));
        impexperieqf.and(impexperieqf2);
        impexperieqf.and(impexperieqf3);
        logger.info("WorkCardDataServiceImpl---batch--impexperieqf:"+impexperieqf.toString());
        Map<String, List<Map<String, Object>>> resMap = new HashMap<>(16);
        // Maps the four-part key to the first header id seen, exactly as in getMatcommand.
        Map<String, String> unionMap = new HashMap<>(16);
        String[] split = sql.split(",");
        StringBuilder errorStr = new StringBuilder();
        // 判断重复标识
        boolean flag = true;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("servicequeryimpexperie", entityNum,
                sql, new QFilter[] { impexperieqf }, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String id = row.getString("id");
                String workcard = row.getString("cardnum");
                String modelonestr = row.getString("entryentity.l1mpd");
                String modeltwostr = row.getString("entryentity.lvtwo");
                String modeltrd = row.getString("entryentity.enginemodel.modeltrd");
                // The key includes model one, model two and the manufacturer of the entry, so a
                // wildcard entry (0) and an exact-model entry of the same card get separate keys.
                String unionKey = workcard + "@@" + modelonestr + "@@" + modeltwostr+ "@@" + modeltrd;
                if (unionMap.containsKey(unionKey)) {
                    String unionid = unionMap.get(unionKey);
                    if (!unionid.equals(id)) {
                        // The card number is read only when a duplicate is reported. The message
                        // names the card alone, not the model values in the key.
                        String workcardnumber = row.getString("cardnum.number");
                        flag = false;
                        errorStr.append(String.format(ResManager.loadKDString("工卡%1$s,的实施经验不唯一，请检查数据。",
                                "WorkCardDataServiceImpl_1", "bd-mpdm-mservice",
                                new Object[0]), workcardnumber));// 工卡%1,的实施经验不唯一，请检查数据。
                    }
                } else {
                    unionMap.put(unionKey, id);
                }
                Map<String, Object> tempMap = new HashMap<>(16);
                if (flag) {
                    for (String str : split) {
                        tempMap.put(str, row.get(str));
                    }
                    if (resMap.containsKey(unionKey)) {
                        List<Map<String, Object>> tempList = resMap.get(unionKey);
                        tempList.add(tempMap);
                        resMap.put(unionKey, tempList);
                    } else {
                        List<Map<String, Object>> matList = new ArrayList<>(10);
                        matList.add(tempMap);
                        resMap.put(unionKey, matList);
                    }
                } else {
                    // A conflicting key's rows are replaced by a lone errorinfo map, and the flag
                    // and message are reset for the next row, as in getMatcommand.
                    List<Map<String, Object>> matList = new ArrayList<>(10);
                    tempMap.put("errorinfo", errorStr.toString());
                    matList.add(tempMap);
                    resMap.put(unionKey, matList);
                    flag = true;
                    errorStr = new StringBuilder();
                }
            }
        }
        return resMap;
    }

    /**
     * Reads tool requirement rows for the cards under orgid, enabled and in status C, with no
     * model or cabin filter. A card is therefore expected to have one tool header, and a second
     * header for the same card replaces that card's rows with an error entry.
     */
    private Map<String, List<Map<String, Object>>> getToolData(Set<Long> cardId, Long orgid,String entityNum,String sql) {
        // 工具需求
        QFilter tooldemanqf = new QFilter("workcard", "in", cardId);
        tooldemanqf.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_cardtooldemand", orgid));
        tooldemanqf.and(new QFilter("enable", "=", "1"));
        tooldemanqf.and(new QFilter("status", "=", "C"));
        logger.info("WorkCardDataServiceImpl---batch--tooldemanqf:"+tooldemanqf.toString());
        Map<String, List<Map<String, Object>>> resMap = new HashMap<>(16);
        Map<String, String> unionMap = new HashMap<>(16);
        String[] split = sql.split(",");
        // 判断重复标识
        boolean flag = true;
        StringBuilder errorStr = new StringBuilder();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("servicequerytool", entityNum,
                sql, new QFilter[] { tooldemanqf }, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String id = row.getString("id");
                String workcard = row.getString("workcard");
                // Tools are keyed by the card id alone, so any two headers for one card conflict
                // whatever else differs.
                if (unionMap.containsKey(workcard)) {
                    String unionid = unionMap.get(workcard);
                    if (!unionid.equals(id)) {
                        flag = false;
                        errorStr.append(String.format(ResManager.loadKDString("工卡%1$s,的工具需求不唯一，请检查数据。",
                                "WorkCardDataServiceImpl_0", "bd-mpdm-mservice",
                                new Object[0]), row.getString("workcard.number")));// 工卡%1,的工具需求不唯一，请检查数据。
                    }
                } else {
                    unionMap.put(workcard, id);
                }
                Map<String, Object> tempMap = new HashMap<>(16);
                if (flag) {
                    for (String str : split) {
                        tempMap.put(str, row.get(str));
                    }
                    // Rows of one header accumulate in that card's list in query order.
                    if (resMap.containsKey(workcard)) {
                        List<Map<String, Object>> tempList = resMap.get(workcard);
                        tempList.add(tempMap);
                        resMap.put(workcard, tempList);
                    } else {
                        List<Map<String, Object>> matList = new ArrayList<>(10);
                        matList.add(tempMap);
                        resMap.put(workcard, matList);
                    }
                } else {
                    // The replacement list holds only errorinfo; earlier tool rows of the card are
                    // discarded.
                    List<Map<String, Object>> matList = new ArrayList<>(10);
                    tempMap.put("errorinfo", errorStr.toString());
                    matList.add(tempMap);
                    resMap.put(workcard, matList);
                    flag = true;
                    errorStr = new StringBuilder();
                }
            }
        }
        return resMap;
    }

    /**
     * Runs the card query, then groups by every field except traderelation.fbasedataid and joins
     * that field's values with commas. A card therefore yields one row per distinct combination of
     * the other fields, the relentryentity1 document fields among them, rather than one row per
     * trade relation value.
     */
    private Map<String, List<Map<String, Object>>> getWorkCardinfo(QFilter qf2, String entityNum,String sql) {
        Map<String, List<Map<String, Object>>> resultMap = new HashMap<>(16);
        // 工卡
        String[] split = sql.split(",");
        DataSet dSet = QueryServiceHelper.queryDataSet("servicequerycard", entityNum,
                sql, new QFilter[] { qf2 }, "");
        // groupConcat writes its result under the same column name, so the copy loop below reads
        // the joined string, such as 11,12, by the original field name.
        DataSet dataSet = dSet.groupBy(strsql2.split(",")).groupConcat("traderelation.fbasedataid",
                "traderelation.fbasedataid", ",").finish();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String id = row.getString("id");
            Map<String, Object> tempMap = new HashMap<>(16);
            // split comes from the full list, which includes traderelation.fbasedataid, so the
            // joined value is copied along with the grouped fields.
            for (String str : split) {
                // 大修项目描述＜关联字段＞，前台显示的是文本框，属性为多行文本时，
                // 实际应该用后面加_tag的字段，否则只能取到第一个字段的值
                if ("largemajordesc".equals(str)) {
                    tempMap.put(str, row.get("largemajordesc_tag"));
                } else {
                    tempMap.put(str, row.get(str));
                }
            }
            // A card with several document entry lines ends up with several maps in its list.
            if (resultMap.containsKey(id)) {
                List<Map<String, Object>> tempList = resultMap.get(id);
                tempList.add(tempMap);
                resultMap.put(id, tempList);
            } else {
                List<Map<String, Object>> matList = new ArrayList<>(10);
                matList.add(tempMap);
                resultMap.put(id, matList);
            }
        }
        // The source set is closed only after the grouped set has been fully read.
        dSet.close();
        dataSet.close();
        return resultMap;
    }

    /**
     * Same as the six-argument version with cabin configuration 0, so only material requirements
     * whose cabin configuration is 0 are returned.
     */
    @Override
    public Map<String, Map<String, List<Map<String, Object>>>> getWorkCardDataNew(Set<Long> cardId, Long modelone, Long modeltwo, String manuFacturer, Long orgid) {
        Map<String, Map<String, List<Map<String, Object>>>> workCardData = getWorkCardDataNew(cardId, modelone, modeltwo, manuFacturer, orgid, 0L);
        return workCardData;
    }

    /**
     * Ignores the string model arguments and cabinconfigId and passes 0 for both models and the
     * cabin configuration. Material requirements must then have model 0 and cabin configuration 0,
     * and experience entries match only where both levels are 0.
     */
    @Override
    public Map<String, Map<String, List<Map<String, Object>>>> getWorkCardData(Set<Long> cardId, String modelone, String modeltwo, String manuFacturer, Long orgid, Long cabinconfigId) {
        Map<String, Map<String, List<Map<String, Object>>>> workCardData = getWorkCardDataNew(cardId, 0L, 0L, manuFacturer, orgid, 0L);
        return workCardData;
    }

    /**
     * Same delegation as the six-argument string overload.
     */
    @Override
    public Map<String, Map<String, List<Map<String, Object>>>> getWorkCardData(Set<Long> cardId, String modelone, String modeltwo, String manuFacturer, Long orgid) {
        Map<String, Map<String, List<Map<String, Object>>>> workCardData = getWorkCardDataNew(cardId, 0L, 0L, manuFacturer, orgid, 0L);
        return workCardData;
    }

    /**
     * 单ORG下批量调用
     * @param paramList 可为空
     *  cardId:必填
     * @param orgid --当前组织
     * @return
     */
    @Override
    public Map<String, Map<String, List<Map<String, Object>>>> getBatchWorkCardData(List<Map<String, Object>> paramList, Long orgid) {
        // Each map in paramList must carry a Set<Long> under cardId, and may carry modelone,
        // modeltwo, cabinconfigId (Long) and manuFacturer (String).
        Map<String, Map<String, List<Map<String, Object>>>> resultMap = new HashMap<>(16);
        Set<Long> cardId = new HashSet<>(16);
        // All requested card ids are gathered first, so card rows come from a single query for the
        // whole batch.
        for (Map<String, Object> single:paramList) {
            Set<Long> mrocardroute = (Set<Long>) single.get("cardId");
            cardId.addAll(mrocardroute);
        }
        QFilter qf2 = new QFilter("id", "in", cardId);
        qf2.and(new QFilter("enable", "=", "1"));
        qf2.and(new QFilter("status", "=", "C"));
        logger.info("WorkCardDataServiceImpl---batch--qf2:"+qf2.toString());
        Map<String, List<Map<String, Object>>> cardData =  getWorkCardinfo(qf2,MPDM_MROCardRoute,strsql);
        logger.info("WorkCardDataServiceImpl---batch--cardData:"+cardData.toString());
        for (Entry<String, List<Map<String, Object>>> rcard:cardData.entrySet()) {
            Map<String, List<Map<String, Object>>> subcard = new HashMap<>(16);
            subcard.put("mrocardroute", rcard.getValue());
            resultMap.put(rcard.getKey(), subcard);
        }
        // Detail data is then queried once per parameter map, each with its own models,
        // manufacturer and cabin configuration, and merged into the shared resultMap.
        for (Map<String, Object> single:paramList) {
            Set<Long> mrocardroute = (Set<Long>) single.get("cardId");
            Long modelone = (Long) single.get("modelone");
            Long modeltwo = (Long) single.get("modeltwo");
            String manuFacturer = (String) single.get("manuFacturer");
            Long cabinconfigId = (Long) single.get("cabinconfigId");
            logger.info("batch--入参cardId"+mrocardroute.toString()+"modelone:"+modelone+",modeltwo:"+modeltwo+",manuFacturer:"+manuFacturer);
            logger.info("batch--入参orgid:"+orgid+",cabinconfigId:"+cabinconfigId);
            Map<String, List<Map<String, Object>>> commandData = getMatcommand(mrocardroute, orgid, modelone, cabinconfigId,MPDM_CARDMATCOMMAND, cardmatcommandsql);
            logger.info("WorkCardDataServiceImpl---batch--commandData:"+commandData.toString());
            for (Entry<String, List<Map<String, Object>>> cdata:commandData.entrySet()) {
                String key=cdata.getKey();
                String[] split = key.split("@@");
                if(resultMap.containsKey(split[0])){
                    Map<String, List<Map<String, Object>>> map = resultMap.get(split[0]);
                    // put replaces, so when two parameter maps name the same card the later map's
                    // material rows win; tool rows below behave the same way.
                    map.put("cardmatcommand", cdata.getValue());
                }
            }

            Map<String, List<Map<String, Object>>> toolData = getToolData(mrocardroute, orgid, MPDM_CARDTOOLDEMAN, cardtooldemandsql);
            logger.info("WorkCardDataServiceImpl---batch--toolData:"+toolData.toString());
            for (Entry<String, List<Map<String, Object>>> cdata:toolData.entrySet()) {
                String key=cdata.getKey();
                String[] split = key.split("@@");
                if(resultMap.containsKey(split[0])){
                    Map<String, List<Map<String, Object>>> map = resultMap.get(split[0]);
                    map.put("cardtooldemand", cdata.getValue());
                }
            }

            Map<String, List<Map<String, Object>>> impexperieData = getImpexperieData(mrocardroute, orgid, modelone, modeltwo, manuFacturer,MPDM_CARDIMPEXPERIE, cardimpexperiencesql);
            logger.info("WorkCardDataServiceImpl---batch--impexperieData:"+impexperieData.toString());
            for (Entry<String, List<Map<String, Object>>> cdata:impexperieData.entrySet()) {
                String key=cdata.getKey();
                String[] split = key.split("@@");
                if(resultMap.containsKey(split[0])){
                    Map<String, List<Map<String, Object>>> map = resultMap.get(split[0]);
                    // Experience rows accumulate instead, so a card named in two parameter maps
                    // gets the rows of both queries in one list, repeats included.
                    map.computeIfAbsent("cardimpexperience", k -> new ArrayList<>()).addAll(cdata.getValue());
                }
            }
            logger.info("WorkCardDataServiceImpl---resultMap:"+resultMap.toString());
        }

        return resultMap;
    }

    @Override
    public void generatePhoto(Set<Long> cardidSet) {
        logger.info("WorkCardDataServiceImpl---generatePhoto:"+cardidSet.toString());
        // An empty set skips the load and does nothing.
        if (!cardidSet.isEmpty()) {
            QFilter qf = new QFilter("id", "in", cardidSet);
            // Cards are loaded through the cache and keyed by id; processing follows the map's
            // iteration order.
            Map<Object, DynamicObject> cardMap = BusinessDataServiceHelper.loadFromCache("mpdm_mrocardroute", new QFilter[] {qf});
            logger.info("WorkCardDataServiceImpl---generatePhoto---data:"+cardMap.toString());
            for (Entry<Object, DynamicObject> mmap : cardMap.entrySet()) {
                DynamicObject card = mmap.getValue();
                // Each card object is passed whole to the history generator, one call per loaded
                // card.
                MroCardGeneratePhotoUtils.generateHistory(card);
            }
        }
    }

}
