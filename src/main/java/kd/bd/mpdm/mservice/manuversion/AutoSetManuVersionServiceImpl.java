/*
 * Picks production versions for batches of demand requests, grouped by business organization. For
 * each organization it loads material masters, production-info records and aux-property flex
 * fields, queries one DataSet of versions for the organization's production-info ids, and links
 * each version id to its BOM object. Each request is then matched against a copy of that DataSet
 * by production info, quantity, date and work center, and narrowed by configuration code,
 * aux-property values and BOM purpose; its top row is kept. The maps filled by the grouping step
 * are read by the filtering and assembly steps, so the call order in getBatchManuVersion must
 * hold.
 */
package kd.bd.mpdm.mservice.manuversion;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bd.mpdm.mservice.api.manuversion.IAutoSetManuVersionQueryExt;
import kd.bd.mpdm.mservice.api.manuversion.IAutoSetManuVersionService;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @description: 生产版本管理服务类实现
 */
public class AutoSetManuVersionServiceImpl implements IAutoSetManuVersionService {

    /**
     *系统日志
     */
    private static final Log logger = LogFactory.getLog(AutoSetManuVersionServiceImpl.class);

    /**
     * 获取物料的生产版本, 支持批量获取
     *
     * @param elems  参数为Map的List, map包括的key:
     *             Key |         备注
     *         --------------------------
     *        bizorg  | "业务组织id": Long, required
     *        material| "物料id" : Long, required
     *         bomdate| "bom生效时间": Date, required
     *         materialInfo| "物料生产信息id" : Long
     *        configure|  "配置码": Long
     *        auxproperty | "辅助属性": Long
     *        workcenter | "工作中心": Long
     *        qty | "需求数量": BigDecimal, required
     *        custVersionSelectField | "自定义生产版本的查询字段": Set<String>, 取第一个元素中的值
     * @return 以业务组织为key, 值为 物料id -> 生产版本集合 的Map
     */
    @Override
    @SuppressWarnings("all")
    public Map<Object, Map<Object, Set<DynamicObject>>> getBatchManuVersion(List<Map<String, Object>> elems) {

        // Org id to that org's accepted requests, in input order; filled during grouping and
        // walked request by request when filtering. Only requests carrying bizorg, material,
        // bomdate and qty reach it.
        Map<Object, List<Map<String, Object>>> midDataMap = new HashMap<>(16);
        // Org id to (material id to bd_material object). Stays empty for an org whose material
        // masters were not loaded, which makes getMftTransQty read the base unit through the
        // production info instead.
        Map<Object, Map<Object, Object>> materialMap = new HashMap<Object, Map<Object, Object>>(16);
        // Org id to (material id to the chosen bd_materialmftinfo object); used to find a
        // request's production info and, once inverted, to map versions back to material ids.
        Map<Object, Map<Object, Object>> materialInfoMap = new HashMap<>(16);
        // Org id to (aux property id to its flexfield name); empty for orgs where the material
        // masters were not loaded.
        Map<Object, Map<Object, Object>> auxProMap = new HashMap<>(16);
        // This call's first request map, which holds the custom select-field option.
        Map<String, Object> elemSelectFieldMap = new HashMap<>(16);
        logger.info("input params size = " + elems.size());

        // Only the first request is read for custVersionSelectField, so that option applies to
        // every organization in the batch.
        if (elems != null && elems.size() > 0) {
            elemSelectFieldMap = elems.get(0);
        }
        //处理业务组织及其辅助属性的集合
        Map<Object, Map<Long, Map<String, Object>>> flexResValues = dealBizAunxPro(elems);

        //组装数据, 生产切割成各业务组织对应的DataSet
        Map<Object, DataSet> batchManuVersionData = getBatchManuVersionData(elems, elemSelectFieldMap, midDataMap, materialMap, materialInfoMap, auxProMap);

        //过滤生产版本, 得到符合条件的生产版本dyns
        Map<Object, List<DynamicObject>> versionMap = filterManuVersion(batchManuVersionData, midDataMap, materialMap, materialInfoMap, flexResValues, auxProMap);
        // The per-org DataSets are closed once filtering is done, because filtering and BOM lookup
        // only read copies of them; the map is null when no request had all required keys.
        if (batchManuVersionData != null) {
            batchManuVersionData.values().forEach(DataSet::close);
        }

        //组装最后返回的格式 --> 业务组织--->物料--->生产版本, 得到的是以业务组织为key的data
        Map<Object, Map<Object, Set<DynamicObject>>> resMap = assembResData(materialInfoMap, versionMap);

        // Organizations with no matching version are absent from this map rather than mapped to an
        // empty one.
        return resMap;

    }

    /**
     * 处理业务组织及其辅助属性的集合
     *
     * @param elems
     * @return
     */
    private Map<Object, Map<Long, Map<String, Object>>> dealBizAunxPro(List<Map<String, Object>> elems) {
        //业务组织下的辅助属性集合
        Map<Object, Set<Object>> elemsMap = new HashMap<>(16);
        //业务组织下的物料集合
        Map<Object, Map<Object, Object>> materialAndAuxPropertyMap = new HashMap<>(16);
        // Collects the aux property ids of the requests per organization, so their stored values
        // can be loaded with one query per organization.
        for (Map<String, Object> elemMap : elems) {
            Object bizOrg = elemMap.get("bizorg");
            Object material = elemMap.get("material");
            Object auxProperty = elemMap.get("auxproperty");
            // Requests without both a material and an aux property add nothing, so an org where no
            // request has both gets no entry in the result.
            if (material == null || auxProperty == null) {
                continue;// 处理null
            }
            // Both branches do the same work, and the first one also creates the per-org
            // containers. A later request for the same material replaces the earlier aux property
            // in the material map, while the id set keeps every distinct id.
            if (!materialAndAuxPropertyMap.containsKey(bizOrg)) {//按组织来管理辅助属性
                Set<Object> auxPropertyIds = new HashSet<>(16);
                auxPropertyIds.add(auxProperty);
                Map<Object, Object> auxPropertyMap = new HashMap<>(16);
                auxPropertyMap.put(material, auxProperty);
                materialAndAuxPropertyMap.put(bizOrg, auxPropertyMap);
                elemsMap.put(bizOrg, auxPropertyIds);
            } else {
                Map<Object, Object> auxPropertyMap = materialAndAuxPropertyMap.get(bizOrg);
                auxPropertyMap.put(material, auxProperty);
                materialAndAuxPropertyMap.put(bizOrg, auxPropertyMap);
                Set<Object> auxPropertyIds = elemsMap.get(bizOrg);
                auxPropertyIds.add(auxProperty);
                elemsMap.put(bizOrg, auxPropertyIds);
            }
        }
        // Result: org id to (flex aux-property id to its decoded field-to-value map).
        Map<Object, Map<Long, Map<String, Object>>> flexResValues = new HashMap<>(16);
        for (Entry<Object, Set<Object>> entry : elemsMap.entrySet()) {//按组织分类辅助属性
            Object bizOrg = entry.getKey();
            Map<Long, Map<String, Object>> flexValues = new HashMap<>(16);
            Set<Object> auxPropertyIds = entry.getValue();
            // One load per organization, with all of that org's aux property ids in a single
            // in-filter.
            QFilter qFilter = new QFilter("id", "in", auxPropertyIds);
            DynamicObject[] rsDyns = BusinessDataServiceHelper.load("bd_flexauxprop", "id, value", new QFilter[]{qFilter});
            for (DynamicObject rs : rsDyns) {//处理辅助属性，转换成Map
                long id = rs.getLong("id");
                String json = rs.getString("value");
                // The value column holds JSON; it is parsed into a map from flex field name to
                // value, which later steps compare with the BOM aux-property maps key by key.
                Map<String, Object> values = JSON.parseObject(json, Map.class);
                flexValues.put(id, values);
            }
            flexResValues.put(bizOrg, flexValues);
        }
        return flexResValues;
    }

    /**
     * 组装生产版本
     *
     * @param materialInfoMap
     * @param versionMap
     * @return
     */
    private Map<Object, Map<Object, Set<DynamicObject>>> assembResData(Map<Object, Map<Object, Object>> materialInfoMap,
                                                                       Map<Object, List<DynamicObject>> versionMap) {
        // Result shape: org id to (material id to set of versions); the HashSet drops a version
        // reported twice for one material.
        Map<Object, Map<Object, Set<DynamicObject>>> resMap = new HashMap<>(16);

        // Built first because version rows carry the production-info id, not the material id.
        Map<Object, Map<Object, Object>> materialInfoAndMaster = new HashMap<Object, Map<Object, Object>>(16);

        //转换物料生产信息Map的key,物料生产信息Id --》物料Id
        for (Entry<Object, Map<Object, Object>> entry : materialInfoMap.entrySet()) {
            // For each org, inverts material id to info object into info pk to material id.
            // Example: {100 -> info 501} becomes {501 -> 100}.
            Object materialInfoKey = entry.getKey();
            Map<Object, Object> materialInfoAndMasterMap = new HashMap<>(16);
            Map<Object, Object> tmpMap = materialInfoMap.get(materialInfoKey);
            for (Entry<Object, Object> entries : tmpMap.entrySet()) {
                Object material = entries.getKey();
                DynamicObject materialInfoDyn = (DynamicObject) tmpMap.get(material);
                materialInfoAndMasterMap.put(materialInfoDyn.getPkValue(), material);
            }
            materialInfoAndMaster.put(materialInfoKey, materialInfoAndMasterMap);
        }

        // Walks the versions kept per org; only orgs present in versionMap appear in the result.
        for (Entry<Object, List<DynamicObject>> entry : versionMap.entrySet()) {//得到的是以业务组织为key的data
            Object versionKey = entry.getKey();
            Map<Object, Set<DynamicObject>> tmp = new HashMap<>(16);
            List<DynamicObject> versionDyns = versionMap.get(versionKey);
            for (DynamicObject versionDyn : versionDyns) {
                // A version's material field holds the production-info pk, the same value the
                // filter "material = materialid" compared it with.
                Object material = versionDyn.get("material");
                Map<Object, Object> materTmpMap = materialInfoAndMaster.get(versionKey);
                // Versions whose production info has no mapped material are dropped. Example:
                // version V1 with material 501 and map {501 -> 100} is placed in tmp under key
                // 100.
                if (materTmpMap.get(material) != null) {
                    Object key = materTmpMap.get(material);
                    if (key != null) {
                        if (tmp.get(materTmpMap.get(material)) == null) {
                            Set<DynamicObject> versionSet = new HashSet<>(16);
                            versionSet.add(versionDyn);
                            tmp.put(materTmpMap.get(material), versionSet);
                        } else {
                            Set<DynamicObject> versionSet = tmp.get(materTmpMap.get(material));
                            versionSet.add(versionDyn);
                            tmp.put(materTmpMap.get(material), versionSet);
                        }
                    }
                }
            }
            resMap.put(versionKey, tmp);
        }
        return resMap;
    }

    /**
     * 按业务组织组织出不同业务组织下的需要过滤的生产版本集合
     *
     * @param elems
     * @param elemSelectFieldMap
     * @param midDataMap
     * @param materialMap
     * @param materialInfoMap
     * @param auxProMap
     * @return
     */
    private Map<Object, DataSet> getBatchManuVersionData(List<Map<String, Object>> elems,
                                                         Map<String, Object> elemSelectFieldMap,
                                                         Map<Object, List<Map<String, Object>>> midDataMap,
                                                         Map<Object, Map<Object, Object>> materialMap,
                                                         Map<Object, Map<Object, Object>> materialInfoMap,
                                                         Map<Object, Map<Object, Object>> auxProMap) {
        // Filled by assembleAndDealMaterialInfoData with org id to chosen production-info ids;
        // these ids are what the version query filters on.
        Map<Object, Set<Object>> elemsMap = new HashMap<>(16);
        Map<Object, DataSet> resMap = new HashMap<Object, DataSet>(16);
        //组织物料生产信息、物料、辅助属性、物料集合
        assembleAndDealMaterialInfoData(elems, midDataMap, elemsMap, materialMap, materialInfoMap, auxProMap);

        // Empty when no request had bizorg, material, bomdate and qty; the caller then receives
        // null instead of a map.
        if (elemsMap.isEmpty()) {
            return null;
        }

        // When custom fields are given, they are merged with the required fields in
        // getVerisonSelectFields; otherwise a fixed list is used, which also holds the supply
        // organization, warehouse and location fields.
        String selectField = "";
        if (elemSelectFieldMap.get("custVersionSelectField") != null) {//自定义生产版本字段
            selectField = getVerisonSelectFields(elemSelectFieldMap);
        } else {
            selectField = initVersionSelectFields();
        }
        for (Entry<Object, Set<Object>> entry : elemsMap.entrySet()) {
            Object orgId = entry.getKey();
            Set<Object> materialIds = elemsMap.get(orgId);
            logger.info("业务组织id = " + orgId + " , 物料生产信息id：size = " + materialIds);
            // Starts from the platform base-data filter for pdm_manuversion and this org, then
            // keeps only status C, enable 1 and versions whose material is one of the org's
            // production-info ids.
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_manuversion", (Long) orgId);
            qFilter.and(new QFilter("status", "=", "C"));
            qFilter.and(new QFilter("enable", "=", "1"));
            qFilter.and(new QFilter("material", "in", materialIds));
            // The DataSet stays open in resMap, is copied for each request during filtering, and
            // is closed in getBatchManuVersion.
            DataSet manuVersionDatas = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getBatchManuVersionData",
                    "pdm_manuversion", selectField, qFilter.toArray(), null);
            resMap.put(orgId, manuVersionDatas);
            Set<Object> verisionIds = new HashSet<>(16);
            // Iterates a copy so the stored DataSet is not consumed; the collected ids are only
            // logged.
            for (Row row : manuVersionDatas.copy()) {
                verisionIds.add(row.get("id"));
            }
            logger.info("org = " + orgId + " ,manuVersionId = " + verisionIds);
        }
        return resMap;
    }

    /**
     * Groups requests by organization and fills the four shared maps plus elemsMap. For each org
     * it decides whether to load material masters or to use the given production-info ids
     * directly, then picks one production-info record per material.
     */
    private void assembleAndDealMaterialInfoData(List<Map<String, Object>> elems,
                                                 Map<Object, List<Map<String, Object>>> midDataMap,
                                                 Map<Object, Set<Object>> elemsMap,
                                                 Map<Object, Map<Object, Object>> materialMap,
                                                 Map<Object, Map<Object, Object>> materialInfoMap,
                                                 Map<Object, Map<Object, Object>> auxProMap) {
        /* isSearchMaterialMap : 是否去查询物料, 判断标准: 业务组织下任一参数是否传入辅助属性
         * 如果是,则去查询物料, true, 反之 false
         */
        Map<Object, Boolean> isSearchMaterialMap = new HashMap<>(16);

        //物料相关存储集合
        Map<Object, Set<Object>> orgAndMaterialMap = new HashMap<>(16);

        //按业务组织区分的物料生产信息集合
        Map<Object, Set<Object>> orgAndMaterialInfoMap = new HashMap<>(16);

        // 按业务组织存储物料, 用于组装后续的数据，避免反复创建对象占用资源
        for (Map<String, Object> elemMap : elems) {
            // Requests lacking bizorg, material, bomdate or qty are skipped entirely and never
            // reach filtering; materialInfo, configure and auxproperty stay optional.
            Object bizOrg = elemMap.get("bizorg");
            Object material = elemMap.get("material");
            Object materialInfo = elemMap.get("materialInfo");
            Object bomdate = elemMap.get("bomdate");
            Object qty = elemMap.get("qty");

            if (bizOrg == null || material == null || bomdate == null || qty == null) {
                continue;
            }

            // On the org's first request the sets are created; orgAndMaterialInfoMap gets an entry
            // only when a production-info id is present, so it may have no entry for an org.
            if (!orgAndMaterialMap.containsKey(bizOrg)) {//按业务组织区分物料Id、物料生产信息Id
                Set<Object> materialIds = new HashSet<>(16);
                Set<Object> materialInfoIds = new HashSet<>(16);
                materialIds.add(material);
                if (materialInfo != null) {
                    materialInfoIds.add(materialInfo);
                    orgAndMaterialInfoMap.put(bizOrg, materialInfoIds);
                }

                // Set by the org's first request; a later request with an aux property turns it on.
                if (elemMap.get("auxproperty") != null) { // 只要有辅助属性就查询物料
                    // True makes the second loop load material masters and aux flex fields for
                    // this org.
                    isSearchMaterialMap.put(bizOrg, true);
                } else {
                    isSearchMaterialMap.put(bizOrg, false);
                }

                orgAndMaterialMap.put(bizOrg, materialIds);

                // Requests keep input order within each org, and filterManuVersion handles them in
                // that order.
                List<Map<String, Object>> elemMidList = new ArrayList<>(16);//暂存参数
                elemMidList.add(elemMap);
                midDataMap.put(bizOrg, elemMidList); // 暂存
            } else {
                Set<Object> materialIds = orgAndMaterialMap.get(bizOrg);
                Set<Object> materialInfoIds = orgAndMaterialInfoMap.get(bizOrg);
                if (materialInfo != null) {
                    // The set is absent when none of the org's earlier requests carried a
                    // production-info id.
                    if (materialInfoIds == null) {
                        materialInfoIds = new HashSet<>(16);
                    }
                    materialInfoIds.add(materialInfo);
                    orgAndMaterialInfoMap.put(bizOrg, materialInfoIds);
                }
                materialIds.add(material);
                orgAndMaterialMap.put(bizOrg, materialIds);
                // Never reset to false, so a single request with an aux property makes the whole
                // org load material masters.
                if (elemMap.get("auxproperty") != null) { // 只要有辅助属性就查询物料
                    isSearchMaterialMap.put(bizOrg, true);
                }

                List<Map<String, Object>> hisMidElemList = midDataMap.get(bizOrg);
                hisMidElemList.add(elemMap);
                midDataMap.put(bizOrg, hisMidElemList); // 暂存
            }
        }

        // 按 orgAndMaterialMap 查询物料、辅助属性、物料生产信息并组装数据
        for (Entry<Object, Set<Object>> entry : orgAndMaterialMap.entrySet()) {//因为可能存在跨业务组织，所以需要循环查询处理
            // One pass per organization, because the production-info, aux-property and version
            // queries are all scoped to one org.
            Object org = entry.getKey();
            // 组装数据
            Map<Object, Object> materialAndInfo = new HashMap<>(16);
            Map<Object, Object> materialAndAux = new HashMap<>(16);
            //辅助属性临时集合
            Map<Object, Object> auxProTmpMap = new HashMap<>(16);
            // Production-info ids chosen for this org; they become the org's entry in elemsMap and
            // so the version query's filter.
            Set<Object> materialInfoIds = new HashSet<>(16);

            Set<Object> materialIds = orgAndMaterialMap.get(org);
            Set<Object> materialInfoPks = orgAndMaterialInfoMap.get(org);
            Boolean isSearchMaterial = isSearchMaterialMap.get(org);

            // True means production-info records are loaded by the given ids; false means they are
            // searched by master id within the org.
            boolean isMaterialInfo = true;
            // The material master is loaded when no production-info ids were given or a request
            // had an aux property; otherwise the given production-info ids are used
            // directly, and the material map for the org stays empty. Auto-unboxing never meets
            // null here because both maps get an entry together.
            if (materialInfoPks == null || materialInfoPks.size() == 0 || isSearchMaterial) {
                logger.info("查询物料id的size = " + materialIds.size());
                // Loads the masters with base unit and aux entries; each is keyed by its pk in
                // materialAndAux for unit conversion and aux checks.
                QFilter materialFilter = new QFilter("id", "in", materialIds);
                DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material", "id, baseunit, isuseauxpty, auxptyentry, auxptyentry.auxpty, auxptyentry.isaffectplan",
                        new QFilter[]{materialFilter});
                Set<Object> auxProIds = new HashSet<>(16);
                for (DynamicObject material : materials) {
                    materialAndAux.put(material.getPkValue(), material);
                    // Only materials flagged isuseauxpty contribute aux property ids.
                    if (material.getBoolean("isuseauxpty")) {//启用了辅助属性
                        DynamicObjectCollection auxptyEntrys = material.getDynamicObjectCollection("auxptyentry");
                        for (DynamicObject auxptyEntry : auxptyEntrys) {
                            auxProIds.add(auxptyEntry.getDynamicObject("auxpty").getPkValue());
                        }
                    }
                }
                // auxProIds may be empty when no loaded material uses aux properties; the
                // flexfield map then stays empty.
                QFilter qFilter = new QFilter("id", "in", auxProIds);
                DataSet auxProperty = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_auxproperty",
                        "id,flexfield", new QFilter[]{qFilter}, null);
                // Maps each aux property id to its flexfield name, the key used inside the
                // flex-value JSON maps.
                for (Row row : auxProperty) {
                    auxProTmpMap.put(row.get("id"), row.get("flexfield"));
                }
                auxProperty.close();
                // Switches to searching production info by master ids, so any production-info ids
                // given for this org are not used.
                isMaterialInfo = false;
            }

            QFilter qFilter;
            if (isMaterialInfo) {
                // Uses the caller's ids as they stand, with no org, enable or status condition.
                qFilter = new QFilter("id", "in", materialInfoPks);
            } else {
                // Searches production info of the requested masters within the org, limited to
                // enable 1 and status C.
                qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", (Long) org);
                qFilter.and("masterid", "in", materialIds);
                qFilter.and("enable", "=", "1");
                qFilter.and("status", "=", "C");
            }
            // 物料生产信息
            DynamicObject[] materialInfo = BusinessDataServiceHelper.load("bd_materialmftinfo",
                    "id,masterid,mftunit,isbompauxattmust,ctrlstrategy", new QFilter[]{qFilter});

            // Two passes give rows with ctrlstrategy "7" first claim on their master id. If
            // several such rows share a master, the last one loaded stays in materialAndInfo,
            // since put replaces the earlier entry, but every such row's id still goes into
            // materialInfoIds.
            for (DynamicObject dyn : materialInfo) {//控制策略为7的物料生产信息优先
                Object ctrlstrategy = dyn.get("ctrlstrategy");
                if ("7".equals(ctrlstrategy)) {
                    materialInfoIds.add(dyn.get("id"));
                    Object masterid = dyn.getDynamicObject("masterid").getPkValue();
                    materialAndInfo.put(masterid, dyn);
                }
            }

            // Fills masters still without a record; among several other rows for one master the
            // first one loaded is kept and the rest stay out of both collections. Example: rows A
            // (strategy 7) and B for master 100 give 100 -> A.
            for (DynamicObject dyn : materialInfo) {
                Object masterid = dyn.getDynamicObject("masterid").getPkValue();
                if (materialAndInfo.get(masterid) == null) {
                    materialInfoIds.add(dyn.get("id"));
                    materialAndInfo.put(masterid, dyn);
                }
            }
            // All four maps get an entry for every org in orgAndMaterialMap, even when empty, so
            // later lookups by org find a map.
            auxProMap.put(org, auxProTmpMap); //key业务组织；value 辅助属性
            elemsMap.put(org, materialInfoIds); //key业务组织；value 物料生产信息id
            materialInfoMap.put(org, materialAndInfo);//key业务组织；value 物料生产信息
            materialMap.put(org, materialAndAux);// key业务组织；value 物料
        }

    }

    /**
     * 对生产版本进行过滤，一次过滤主要通过DataSet的方式进行
     * 如果出现issue，则初步定位要定位到该方法 && 查询字段, && 过滤 && 排序 && 升序降序
     *
     * @param batchManuVersionDataMap
     * @param elems
     * @param materialMap
     * @param materialInfoMap
     * @param flexValues
     * @param auxProMap
     * @return
     */
    private Map<Object, List<DynamicObject>> filterManuVersion(
            Map<Object, DataSet> batchManuVersionDataMap,
            Map<Object, List<Map<String, Object>>> elems,
            Map<Object, Map<Object, Object>> materialMap,
            Map<Object, Map<Object, Object>> materialInfoMap,
            Map<Object, Map<Long, Map<String, Object>>> flexValues,
            Map<Object, Map<Object, Object>> auxProMap) {

        // Result: org id to the top version row found for each request, in request order; requests
        // with no match add nothing.
        Map<Object, List<DynamicObject>> versionMap = new HashMap<>(16);

        // The org keys of the grouped requests decide which DataSets get BOM lookups.
        Set<Object> midDataSet = elems.keySet();
        //生产版本id<->Bom的dyn, 查询Bom的DynamicObject的集合
        Map<Object, Map<Object, Object>> versionIdAndBomDyn = assembleBomData(batchManuVersionDataMap, midDataSet);
        logger.info("versionIdAndBomDyn size: " + versionIdAndBomDyn.size());

        long startdate = System.currentTimeMillis();
        logger.info("开始生产版本的二次过滤");
        for (Entry<Object, List<Map<String, Object>>> entry : elems.entrySet()) {
            //按业务组织进行过滤
            try (AlgoContext context = Algo.newContext()) {
                // All per-org lookups happen once before the request loop, and each org's work
                // runs inside its own algorithm context.
                Object orgId = entry.getKey();
                Map<Object, Object> auxProIdMap = auxProMap.get(orgId);
                Map<Object, Object> materialAndOrgMap = materialMap.get(orgId);//得到业务组织所有的物料
                Map<Long, Map<String, Object>> flexValuesMap = flexValues.get(orgId);
                Map<Object, Object> materialInfoAndOrgMap = materialInfoMap.get(orgId);//得到业务组织所有的物料生产信息
                Map<Object, Object> versionIdAndBom = versionIdAndBomDyn.get(orgId);
                List<Map<String, Object>> dataList = elems.get(orgId);
                for (Map<String, Object> dataMaps : dataList) {//此为组织内的具体参数:物料,物料生产信息,物料生产信息
                    StringBuilder filterStr = new StringBuilder(200);

                    // A request whose material has no chosen production info is skipped and yields
                    // no version.
                    DynamicObject materialInfo = (DynamicObject) materialInfoAndOrgMap.get(dataMaps.get("material"));////通过物料得到物料生产信息
                    if (materialInfo == null) {
                        continue; // 找不到对应的物料生产信息时跳过本次循环
                    }

                    Object configure = dataMaps.get("configure");
                    Object auxProperty = dataMaps.get("auxproperty");
                    // The quantity is converted using the units on the production info and the
                    // material before the range checks.
                    BigDecimal qtyTransDec = getMftTransQty(materialAndOrgMap, materialInfoAndOrgMap, dataMaps);
                    // A zero result may carry a scale and print as "0E-10" or "0.0000"; both are
                    // replaced by plain BigDecimal.ZERO before going into the filter params.
                    if ("0E-10".equals(qtyTransDec.toString()) || "0.0000".equals(qtyTransDec.toString())) {
                        qtyTransDec = BigDecimal.ZERO;
                    }

                    // The request's bomdate must fall within each version's begindate to enddate
                    // range.
                    Date expBomDat = (Date) dataMaps.get("bomdate"); // 期望日期

                    Map<String, Object> params = new HashMap<>(16);

                    DynamicObject materiaInfo = (DynamicObject) materialInfoAndOrgMap.get(dataMaps.get("material"));////通过物料得到物料生产信息
                    if (materiaInfo != null) {
                        params.put("materialid", materiaInfo.getPkValue());
                    } else {
                        logger.info("未找到物料生产信息");
                        params.put("materialid", 0L);
                    }

                    // The filter expression names parameters (materialid, qty, expendbomtime,
                    // workcenterid) whose values come from params; the version's material is
                    // compared with the production-info pk.
                    filterStr.append(" material = materialid");

                    params.put("qty", qtyTransDec);
                    // Both bounds are inclusive: with qty 50, a version for 50..100 matches, and
                    // so does one for 0..50.
                    filterStr.append(" and beginqty <= qty");
                    filterStr.append(" and endqty >= qty");

                    params.put("expendbomtime", expBomDat);
                    filterStr.append(" and begindate <= expendbomtime");
                    filterStr.append(" and enddate >= expendbomtime");

                    // Hook for subclasses to append conditions and parameters; the base method
                    // adds nothing.
                    dealSecondaryFileds(filterStr, params, dataMaps);

                    // 插件
                    PluginProxy<IAutoSetManuVersionQueryExt> newExtPlugin = AutoSetManuVersionQueryDataHelper.genExtPluginProxy();
                    // An extension plugin, when present, may rewrite filterStr and params for this
                    // request before the work-center condition is added.
                    if (newExtPlugin != null) {
                        newExtPlugin.callReplace(queryExt -> {
                            queryExt.setFilterManuVersion(filterStr, params, dataMaps);
                            return null;
                        });
                    }

                    // The work-center condition is kept as its own string so it can be cut exactly
                    // off the end of filterStr later.
                    String workcenterStr = " and workcenter = workcenterid";
                    Object workCenter = dataMaps.get("workcenter");
                    if (workCenter == null) {
                        // A missing work center becomes 0L, so the first try only matches versions
                        // whose workcenter equals 0L.
                        workCenter = 0L;
                    }
                    params.put("workcenterid", workCenter);

                    filterStr.append(workcenterStr);

                    DataSet batchManuVersionData = batchManuVersionDataMap.get(orgId);
                    // Filters a copy so the shared per-org DataSet can be reused by the next
                    // request.
                    DataSet filterDataSet = batchManuVersionData.copy().filter(filterStr.toString(), params);
                    StringBuilder beforeSb = new StringBuilder();
                    logger.info("params :" + params.toString());
                    logger.info(beforeSb.append("before add workcenter filterStr: ").append(filterStr).toString());

                    // With no match, the 30-character work-center suffix is removed from the end
                    // by length and the filter rerun, so a work-center match is preferred but not
                    // required.
                    if (!filterDataSet.hasNext()) { // 未匹配到时, 去除工作中心条件重试一次
                        filterStr.delete(filterStr.length() - workcenterStr.length(), filterStr.length());
                        filterDataSet = batchManuVersionData.copy().filter(filterStr.toString(), params);
                        StringBuilder afterSb = new StringBuilder();
                        logger.info(afterSb.append("after remove workcenter filterStr: ").append(filterStr).toString());
                    }

                    //根据配置详单、辅助属性、物料生产信息、用料清单得到生产版本
                    DataSet verisonDataSet = versionSecondFiltration(versionIdAndBom, configure, auxProperty,
                            filterDataSet, materialAndOrgMap, materialInfoAndOrgMap, flexValuesMap, auxProIdMap);

                    //组装生产版本dyn
                    DynamicObjectCollection verisonDys = ORM.create().toPlainDynamicObjectCollection(verisonDataSet);
                    verisonDataSet.close();

                    // Only the first row is kept; every non-empty result of
                    // versionSecondFiltration is ordered by begindate desc, then audittime desc,
                    // so it is the latest version.
                    if (verisonDys.size() > 0) {
                        if (versionMap.get(orgId) == null) {//如果orgId下已经不存在生产版本dyn了,那么创建一个list存放
                            List<DynamicObject> verisonDyList = new ArrayList<>(16);
                            verisonDyList.add(verisonDys.get(0));
                            versionMap.put(orgId, verisonDyList);
                        } else {
                            List<DynamicObject> hisVersions = versionMap.get(orgId);
                            hisVersions.add(verisonDys.get(0));
                            versionMap.put(orgId, hisVersions);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends this org's request loop; versions already added for it are
                // kept and the other orgs still run.
                logger.error("生产版本DataSet报错：" + e);
            }
        }
        long costTime = System.currentTimeMillis() - startdate;
        logger.info("生产版本的二次过滤总耗时：" + costTime + "ms");

        return versionMap;
    }

    /**
     * 查询生产版本对应的用料清单
     *
     * @param batchManuVersionDataMap
     * @param midDataSet
     */
    private Map<Object, Map<Object, Object>> assembleBomData(Map<Object, DataSet> batchManuVersionDataMap, Set<Object> midDataSet) {
        // Result: org id to (version id to BOM object).
        Map<Object, Map<Object, Object>> versionIdAndBomDyn = new HashMap<>(16); //业务组织对应 生产版本Id<->BomDyn
        // Orgs come from the grouped requests, and each one is expected to have a DataSet in the
        // map.
        for (Object orgId : midDataSet) {
            DataSet verisonsData = batchManuVersionDataMap.get(orgId);
            DataSet verisonsCopyData = verisonsData.copy();
            Map<Object, Object> versionIdAndBomMaps = new HashMap<>(16);//verisionId对应BomId
            Set<Object> bomIds = new HashSet<>(16);//verisonData对应的BomId
            // Reads a copy so the stored DataSet stays readable for filtering.
            while (verisonsCopyData.hasNext()) {
                Row row = verisonsCopyData.next();
                Object verisionId = row.get("id");// 批量获取指定组织的所有物料下的版本，按指定组织放入Map
                bomIds.add(row.get("bom"));
                versionIdAndBomMaps.put(verisionId, row.get("bom"));
            }
            // BOMs are loaded once per org, within the base-data filter for pdm_mftbom and that
            // org.
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", (Long) orgId);
            qFilter.and("id", "in", bomIds);
            DynamicObject[] bomDyns = BusinessDataServiceHelper.load("pdm_mftbom", initBomSelectFields(), new QFilter[]{qFilter});
            for (DynamicObject bomDyn : bomDyns) {
                Object pkValue = bomDyn.getPkValue();
                // Replaces each matching BOM id with the loaded object; several versions may share
                // one BOM, so every entry is checked. Example: {V1 -> 9, V2 -> 9} becomes {V1 ->
                // bom9, V2 -> bom9}.
                for (Entry<Object, Object> entry : versionIdAndBomMaps.entrySet()) {
                    Object verisionId = entry.getKey();
                    if (versionIdAndBomMaps.get(verisionId) != null) {//针对复用原则,存在可能一个verisionId对应的是同一个bomDyn
                        if (versionIdAndBomMaps.get(verisionId).equals(pkValue)) {
                            versionIdAndBomMaps.put(verisionId, bomDyn);
                        }
                    }
                }
            }
            versionIdAndBomDyn.put(orgId, versionIdAndBomMaps);
        }
        return versionIdAndBomDyn;
    }

    /**
     * 计算单位转换后的物料数量
     *
     * @param materialAndOrgMap
     * @param materialInfoAndOrgMap
     * @param dataMaps
     * @return
     */
    private BigDecimal getMftTransQty(Map<Object, Object> materialAndOrgMap, Map<Object, Object> materialInfoAndOrgMap, Map<String, Object> dataMaps) {
        // Material ids must be Long here, as the cast requires.
        Long materialId = (Long) dataMaps.get("material");
        DynamicObject baseunit = new DynamicObject();
        DynamicObject materialInfo = (DynamicObject) materialInfoAndOrgMap.get(materialId);//通过物料得到物料生产信息
        // The material map is filled only when the org loaded material masters; otherwise the base
        // unit comes from the production info's masterid.
        if (materialAndOrgMap != null && materialAndOrgMap.size() > 0) {
            DynamicObject materialDyn = (DynamicObject) materialAndOrgMap.get(materialId);//通过物料Id，得到物料内容;
            baseunit = materialDyn.getDynamicObject("baseunit");
        } else {
            baseunit = materialInfo.getDynamicObject("masterid").getDynamicObject("baseunit");
        }
        // A qty that is not a BigDecimal counts as zero.
        BigDecimal qtyDec = BigDecimal.ZERO;
        Object qty = dataMaps.get("qty");
        if (qty instanceof BigDecimal) {
            qtyDec = (BigDecimal) dataMaps.get("qty");// 物料基本数量
        }
        logger.info("物料物料基本数量 qtyTransDec ：" + qtyDec);
        DynamicObject mftunit = materialInfo.getDynamicObject("mftunit");// 物料生产信息-生产单位
        // Passes the production unit first and the base unit second, with the material id.
        BigDecimal qtyTransDec = UnitConvertHelper.calculateNewQty(qtyDec, (Long) mftunit.getPkValue(), (Long) baseunit.getPkValue(), materialId, new StringBuilder());// 进行计算得到转换后的数量
        logger.info("单位转换后的物料生产信息数量 qtyTransDec ：" + qtyTransDec);
        return qtyTransDec;
    }

    /**
     * 根据配置码、辅助属性对生产版本进行二次过滤
     *
     * @param versionIdAndBom   生产版本id<->bom
     * @param configure  配置详单的条件
     * @param auxProperty 物料的辅助属性
     * @param filterDataSet 过滤后的生产版本的集合
     * @param materialMap 物料
     * @param materialInfoMap 物料生产信息
     * @param flexValues 辅助属性所有的值
     * @param auxProIdMap 辅助属性的id对应flexfield的map
     * @return
     */
    private DataSet versionSecondFiltration(Map<Object, Object> versionIdAndBom, Object configure, Object auxProperty,
                                            DataSet filterDataSet, Map<Object, Object> materialMap, Map<Object, Object> materialInfoMap,
                                            Map<Long, Map<String, Object>> flexValues, Map<Object, Object> auxProIdMap) {

        // At most one flag is set. None is set when the first-pass DataSet is empty or when only
        // an aux property is given, and both cases fall to the final else branch.
        boolean noConfigureNoAux = false;
        boolean configureOnly = false;
        boolean configureAndAux = false;

        // 0L means "not given" for both inputs, the same as null.
        if (auxProperty != null && auxProperty.equals(0L)) {
            auxProperty = null;
        }

        if (configure != null && configure.equals(0L)) {
            configure = null;
        }
        // bomDyns keeps one BOM object per first-pass version, in row order, duplicates included.
        List<DynamicObject> bomDyns = new ArrayList<>(16);
        List<Object> bomLogIds = new ArrayList<>(16); // 一次过滤后的生产版本id的集合
        // Reads a copy so filterDataSet can still be filtered and returned by the branches below.
        DataSet verisonCopyData = filterDataSet.copy();
        while (verisonCopyData.hasNext()) {
            Row verisonCopyRow = verisonCopyData.next();
            Object id = verisonCopyRow.get("id");
            bomLogIds.add(id);
            DynamicObject bomDyn = (DynamicObject) versionIdAndBom.get(id);
            if (configure == null && auxProperty == null) {
                noConfigureNoAux = true;
            } else if (configure != null && auxProperty == null) {
                configureOnly = true;
            } else if (configure != null && auxProperty != null) {//当配置详单，辅助属性都有值的时候
                configureAndAux = true;
            }
            bomDyns.add(bomDyn);
        }
        logger.info("verisonBomId = " + bomLogIds.toString());
        // bomAuxProvalues is reassigned for each parsed JSON; auxProFlexAndId ends up mapping each
        // BOM id to the flex-value map of its aux property.
        Map<?, ?> bomAuxProvalues = new HashMap<>(16);
        Map<Object, Object> auxProFlexAndId = new HashMap<>(16);//bomId和辅助属性值对应Map
        if (auxProperty != null) {
            Set<Object> auxPropertyIds = new HashSet<>(16);
            Map<Object, Object> bomIdAndAuxProperty = new HashMap<>(16);
            for (DynamicObject bomDyn : bomDyns) {// 遍历用料清单
                bomDyn.getDynamicObject("materialid").getPkValue();
                // BOMs without an aux property are left out of auxProFlexAndId.
                DynamicObject bomAuxProperty = bomDyn.getDynamicObject("auxproperty");
                if (bomAuxProperty != null) {
                    Object pkValue = bomAuxProperty.getPkValue();

                    auxPropertyIds.add(pkValue);

                    // Groups BOM ids by aux property id so one parsed value map can be shared by
                    // every BOM using it.
                    if (bomIdAndAuxProperty.get(pkValue) == null) {
                        Set<Object> bomIds = new HashSet<>(16);
                        bomIds.add(bomDyn.getPkValue());
                        bomIdAndAuxProperty.put(pkValue, bomIds);
                    } else {
                        Set<Object> bomIds = (Set<Object>) bomIdAndAuxProperty.get(pkValue);
                        bomIds.add(bomDyn.getPkValue());
                        bomIdAndAuxProperty.put(pkValue, bomIds);
                    }

                }
            }
            QFilter auxFilter = new QFilter("id", "in", auxPropertyIds);
            // All aux property values are loaded in one query; each JSON becomes a field-name to
            // value map.
            DynamicObject[] auxproDyns = BusinessDataServiceHelper.load("bd_flexauxprop", "id, value", new QFilter[]{auxFilter});
            for (DynamicObject auxproDyn : auxproDyns) {
                if (auxproDyn != null) {
                    String json = auxproDyn.getString("value");
                    bomAuxProvalues = JSON.parseObject(json, Map.class);

                    // Each loaded id came from bomIdAndAuxProperty's keys, so its BOM set is found
                    // there.
                    Set<Object> bomIdsOfAux = (Set<Object>) bomIdAndAuxProperty.get(auxproDyn.getPkValue());
                    for (Object bomId : bomIdsOfAux) {
                        auxProFlexAndId.put(bomId, bomAuxProvalues);
                    }
                }
            }

        }

        // 建立内存数据集
        RowMeta rowMeta = RowMetaFactory.createRowMeta(bomFields, bomTypes);
        // Builds an in-memory DataSet of the BOM rows with the bomFields columns, so BOMs can be
        // filtered and sorted by purpose and configuration code.
        DataSetBuilder dataSetBuilder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        bomDyns.forEach(bomDyn -> dataSetBuilder.append(createNewRow(bomDyn)));
        DataSet bomDataSet = dataSetBuilder.build();

        if (noConfigureNoAux) {// 辅助属性和配置详单为null时,
            // No configuration and no aux property: purpose priority alone picks the BOMs.
            return filterResVersionData(bomDataSet.orderBy(new String[]{"type.purpose desc"}), filterDataSet);
        } else if (configureOnly) { // 辅助属性为null时，生产版本根据BOM的版本条件进行取值
            // Prefers BOMs with purpose C and the requested configuration code, and falls back to
            // all BOMs with purpose B.
            Map<String, Object> param = new HashMap<String, Object>(2);
            param.put("bompurpose", "C");
            param.put("config", configure);
            // Filters a copy, leaving bomDataSet intact for the fallback.
            DataSet midData = bomDataSet.copy().filter("type.purpose = bompurpose and configuredcode = config", param);
            if (!midData.hasNext()) {
                param.clear();
                param.put("bompurpose", "B");
                // The fallback filters bomDataSet itself, which is closed right after.
                midData = bomDataSet.filter("type.purpose = bompurpose", param);
            }
            bomDataSet.close();
            return filterResVersionData(midData, filterDataSet);
        } else if (configureAndAux) {//当配置详单，辅助属性都有值的时候
            Map<String, Object> param = new HashMap<String, Object>(2);
            param.put("bompurpose", "C");
            param.put("config", configure);
            // Same purpose fallback as the configuration-only branch; aux properties then narrow
            // the result further.
            DataSet midData = bomDataSet.copy().filter("type.purpose = bompurpose and configuredcode = config", param); // 优先取有配置码的用料清单
            if (!midData.hasNext()) {
                param.clear();// 没有则取无配置码的用料清单
                param.put("bompurpose", "B");
                // Filters a copy here because bomDataSet is read again below for the material id.
                midData = bomDataSet.copy().filter("type.purpose = bompurpose", param);
            }
            DataSet versionData = filterResVersionData(midData, filterDataSet);// 找出有效的生产版本
            // If the purpose step leaves no version, that empty result is returned as it is.
            if (!versionData.copy().hasNext()) { //根据配置信息，用料清单没有找出有效bom
                return versionData;
            }

            Object materialid = 0L;
            // The material is taken from the first BOM row; it stays 0L when there is no row, and
            // createNewRow also writes 0L for a BOM without material.
            for (Row row : bomDataSet.copy().top(1)) {
                materialid = row.get("materialid");
            }

            bomDataSet.close();

            // Looked up in the org's material masters; absent when the masters were not loaded or
            // the id is 0L.
            DynamicObject material = (DynamicObject) materialMap.get(materialid);
            if (material == null) { // 没有物料无法判空物料上辅助属性的信息
                Map<String, Object> invalidParam = new HashMap<String, Object>(16);
                invalidParam.put("invalidId", 0L);
                // Filtering on id equal to 0L is used here to return the versions as an empty
                // match.
                return versionData.filter("id = invalidId", invalidParam);
            }

            boolean isAffectPlan = false;
            List<String> auxptyKeys = new ArrayList<>(16);

            // Only aux entries flagged isaffectplan count; their flexfield names become the keys
            // on which BOM and demand values are compared.
            if (material.getBoolean("isuseauxpty")) {//启用了辅助属性
                DynamicObjectCollection auxptyEntrys = material.getDynamicObjectCollection("auxptyentry");//辅助属性集合
                for (DynamicObject auxptyEntry : auxptyEntrys) {
                    boolean isaffectplan = auxptyEntry.getBoolean("isaffectplan");
                    if (isaffectplan) {//是否生产寻源
                        // The flexfield name comes from the org's aux-property map and is null
                        // when that aux property was not loaded there.
                        String flexfield = (String) auxProIdMap.get(auxptyEntry.getDynamicObject("auxpty").getPkValue());
                        auxptyKeys.add(flexfield);
                    }
                }
            }

            // 从 bom 主子表中读取辅助属性
            Set<Object> bomIds = new HashSet<>(16);
            // bomIds collects the BOMs matching demand on the keys; after the first match it and
            // tmpSet are the same set, so clearing one clears the other.
            Map<String, Object> flexBizValues = new HashMap<>(16);
            Object flexBizValue = 0L;
            Map<Object, Object> bomAuxPros = new HashMap<>(16);
            Set<Object> tmpSet = new HashSet<>(16);
            for (String auxptyKey : auxptyKeys) {
                // Set for any planning key even when no flex values exist, so isAffectPlan only
                // records that keys were found.
                isAffectPlan = true;
                // With no flex values for the org, the loop only marks isAffectPlan and matches
                // nothing.
                if (flexValues == null || flexValues.size() == 0) {
                    continue;
                }
                // The demand's value map for this request's aux property, copied so the retainAll
                // below does not change the shared map.
                flexBizValues = new HashMap<>(flexValues.get(auxProperty));// 需求上辅助属性的值;
                // For the current key, each BOM gets its value, or 0L when absent. Example: key f1
                // with BOM 9 {f1: x} and BOM 10 {} gives {9: x, 10: 0L}.
                for (Entry<Object, Object> entry : auxProFlexAndId.entrySet()) {
                    Map value = (Map) entry.getValue();
                    if (value.get(auxptyKey) == null) {
                        bomAuxPros.put(entry.getKey(), 0L);
                    } else {
                        bomAuxPros.put(entry.getKey(), value.get(auxptyKey));
                    }
                }
                // values() is a live view of bomAuxPros, which also keeps entries written for
                // earlier keys.
                Collection<Object> bomAuxProKeys = bomAuxPros.values();
                flexBizValue = flexBizValues.get(auxptyKey);// 需求上辅助属性的值
                // When the demand has no value for the key, 0L stands for unset; with exactly one
                // key, the BOMs also unset on it are chosen.
                if (flexBizValue == null) { // 没有辅助属性字段, 那么找出整行都没有辅助属性字段的bom, 如果有两个维度
                    flexBizValue = 0L;
                    if (auxptyKeys.size() == 1 && bomAuxProKeys.contains(flexBizValue)) {//证明bom中存在没有辅助属性
                        bomIds.clear();
                        for (Entry<Object, Object> entry : bomAuxPros.entrySet()) {
                            if (entry.getValue().equals(flexBizValue)) {//证明bom中存在没有辅助属性
                                tmpSet.add(entry.getKey());
                            }
                        }
                        bomIds = tmpSet;
                    }
                } else {
                    // If no BOM carries the demand's value, bomIds is emptied and the loop stops,
                    // leaving no BOM to match.
                    if (!bomAuxProKeys.contains(flexBizValue)) {// bom中不存在链接这个辅助属性，因此结束循环
                        bomIds.clear();
                        break;
                    }
                    // Otherwise the BOMs whose value equals the demand's are collected. Example:
                    // demand f1 = x with {9: x, 10: 0L} selects BOM 9.
                    Map<Object, Object> bomAuxTmpPros = new HashMap<>(16);
                    for (Entry<Object, Object> entry : bomAuxPros.entrySet()) {
                        if (flexBizValue.equals(entry.getValue())) {// bom中根据辅助属性可以找到bom
                            bomIds.clear();
                            bomAuxTmpPros.put(entry.getKey(), entry.getValue());
                        }
                    }
                    bomAuxTmpPros.keySet().forEach(s -> tmpSet.add(s));
                    bomIds = tmpSet;
                }
            }

            // 物料生产信息控制批量维度
            DynamicObject materialInf = (DynamicObject) materialInfoMap.get(materialid);// 通过物料取得物料生产信息;
            // Found by the BOM's material id in the org's production-info map.
            boolean isBompauxattmust = materialInf.getBoolean("isbompauxattmust");// 是否必填
            // Exact matching applies only when the production info requires BOM aux attributes and
            // at least one planning key exists; otherwise this branch returns no version.
            if (isBompauxattmust && isAffectPlan) { //是必填, 与 bom 辅助属性完全匹配
                Set<Object> matchBomIds = new HashSet<>(16);
                for (Object bomId : bomIds) {
                    // Copies the BOM's value map, then keeps only planning keys on both sides;
                    // retainAll on a keySet view removes entries from the map itself.
                    Map matchBomId = new HashMap((Map) auxProFlexAndId.get(bomId));
                    Set matchBomKeys = matchBomId.keySet();
                    matchBomKeys.retainAll(auxptyKeys);
                    Set flexBizKeys = flexBizValues.keySet();
                    flexBizKeys.retainAll(auxptyKeys);

                    // A BOM passes if its planning values equal the demand's or it has no planning
                    // keys. Example: keys [f1] trim BOM {f1: x, f2: y} to {f1: x}, which equals
                    // demand {f1: x}.
                    if (matchBomId.size() <= auxptyKeys.size() && (matchBomId.equals(flexBizValues) || matchBomKeys.size() == 0)) {
                        matchBomIds.add(bomId);
                    }
                }
                Map<String, Object> params = new HashMap<>(16);
                params.put("bomid", matchBomIds);
                // Keeps versions that use a passing BOM, latest begindate and then latest
                // audittime first.
                DataSet res = versionData.filter("bom in bomid", params).orderBy(new String[]{"begindate desc", "audittime desc"});
                versionData.close();
                return res;
            } else {//不是必填的, 返回空结果
                Map<String, Object> invalidParam = new HashMap<String, Object>(16);
                invalidParam.put("invalidId", 0L);
                return versionData.filter("id = invalidId", invalidParam);
            }
        } else {
            // Reached with an aux property but no configuration code, or with an empty first-pass
            // result; the checks mirror the branch above but start from the first-pass versions,
            // with no purpose step.
            Object materialid = 0L;
            for (Row row : bomDataSet.copy().top(1)) {
                materialid = row.get("materialid");
            }
            DynamicObject material = (DynamicObject) materialMap.get(materialid);
            if (material == null) { // 没有物料无法判空物料上辅助属性的信息
                Map<String, Object> invalidParam = new HashMap<String, Object>(16);
                invalidParam.put("invalidId", 0L);
                // When the material cannot be found, the first-pass versions are filtered to id 0L
                // and returned as an empty match.
                return filterDataSet.filter("id = invalidId", invalidParam);
            }

            boolean isAffectPlan = false;
            List<String> auxptyKeys = new ArrayList<>(16);

            if (material.getBoolean("isuseauxpty")) {//启用了辅助属性
                DynamicObjectCollection auxptyEntrys = material.getDynamicObjectCollection("auxptyentry");//辅助属性集合
                for (DynamicObject auxptyEntry : auxptyEntrys) {
                    boolean isaffectplan = auxptyEntry.getBoolean("isaffectplan");
                    if (isaffectplan) {//是否生产寻源
                        String flexfield = (String) auxProIdMap.get(auxptyEntry.getDynamicObject("auxpty").getPkValue());
                        auxptyKeys.add(flexfield);
                    }
                }
            }

            // 从 bom 主子表中读取辅助属性
            Set<Object> bomIds = new HashSet<>(16);
            Map<String, Object> flexBizValues = new HashMap<>(16);
            Object flexBizValue = 0L;
            Map<Object, Object> bomAuxPros = new HashMap<>(16);
            Set<Object> tmpSet = new HashSet<>(16);
            for (String auxptyKey : auxptyKeys) {
                isAffectPlan = true;
                if (flexValues == null || flexValues.size() == 0) {
                    continue;
                }
                flexBizValues = new HashMap<>(flexValues.get(auxProperty));// 需求上辅助属性的值;

                for (Entry<Object, Object> entry : auxProFlexAndId.entrySet()) {
                    Map value = (Map) entry.getValue();
                    if (value.get(auxptyKey) == null) {
                        bomAuxPros.put(entry.getKey(), 0L);
                    } else {
                        bomAuxPros.put(entry.getKey(), value.get(auxptyKey));
                    }
                }
                Collection<Object> bomAuxProKeys = bomAuxPros.values();
                flexBizValue = flexBizValues.get(auxptyKey);// 需求上辅助属性的值
                if (flexBizValue == null) { // 没有辅助属性字段, 那么找出整行都没有辅助属性字段的bom, 如果有两个维度
                    flexBizValue = 0L;
                    if (auxptyKeys.size() == 1 && bomAuxProKeys.contains(flexBizValue)) {//证明bom中存在没有辅助属性
                        bomIds.clear();
                        for (Entry<Object, Object> entry : bomAuxPros.entrySet()) {
                            if (entry.getValue().equals(flexBizValue)) {//证明bom中存在没有辅助属性
                                tmpSet.add(entry.getKey());
                            }
                        }
                        bomIds = tmpSet;
                    }
                } else {
                    if (!bomAuxProKeys.contains(flexBizValue)) {// bom中不存在链接这个辅助属性，因此结束循环
                        bomIds.clear();
                        break;
                    }
                    Map<Object, Object> bomAuxTmpPros = new HashMap<>(16);
                    for (Entry<Object, Object> entry : bomAuxPros.entrySet()) {
                        if (flexBizValue.equals(entry.getValue())) {// bom中根据辅助属性可以找到bom
                            bomIds.clear();
                            bomAuxTmpPros.put(entry.getKey(), entry.getValue());
                        }
                    }
                    bomAuxTmpPros.keySet().forEach(s -> tmpSet.add(s));
                    bomIds = tmpSet;
                }
            }

            // 物料生产信息控制批量维度
            DynamicObject materialInf = (DynamicObject) materialInfoMap.get(materialid);// 通过物料取得物料生产信息;
            boolean isBompauxattmust = materialInf.getBoolean("isbompauxattmust");// 是否必填

            // Unlike the branch above, when exact matching is not required the BOM purpose
            // priority decides here instead of returning nothing.
            if (isBompauxattmust && isAffectPlan) { //是必填, 与 bom 辅助属性完全匹配
                Set<Object> matchBomIds = new HashSet<>(16);
                for (Object bomId : bomIds) {
                    Map matchBomId = new HashMap((Map) auxProFlexAndId.get(bomId));
                    Set matchBomKeys = matchBomId.keySet();
                    matchBomKeys.retainAll(auxptyKeys);
                    Set flexBizKeys = flexBizValues.keySet();
                    flexBizKeys.retainAll(auxptyKeys);

                    if (matchBomId.size() <= auxptyKeys.size() && (matchBomId.equals(flexBizValues) || matchBomKeys.size() == 0)) {
                        matchBomIds.add(bomId);
                    }
                }
                Map<String, Object> params = new HashMap<>(16);
                params.put("bomid", matchBomIds);
                DataSet res = filterDataSet.filter("bom in bomid", params).orderBy(new String[]{"begindate desc", "audittime desc"});
                filterDataSet.close();
                return res;
            } else {//不是必填的, 不需要与bom的辅助属性完全匹配, 按bom用途取生产版本
                // Falls back to the same purpose ranking as the no-configuration, no-aux case.
                return filterResVersionData(bomDataSet.orderBy(new String[]{"type.purpose desc"}), filterDataSet);
            }
        }
    }

    /**
     * 获取所有BOM
     * 按用途 C、B、A 的优先级获取有效BOM
     * 按有效BOM过滤生产版本并排序
     *
     * @param bomCopyData
     * @param filterDataSet 过滤后的生产版本的集合
     * @return
     */
    private DataSet filterResVersionData(DataSet bomCopyData, DataSet filterDataSet) {
        // Groups BOM ids by purpose value, then uses only the highest one present among C, B and
        // A; any other purpose is ignored. Example: BOMs {1: C, 2: B} keep only BOM 1.
        Map<Object, Set<Object>> bomIdMaps = new HashMap<>(16);
        for (Row row : bomCopyData) {
            Object typePurpose = row.get("type.purpose");
            if (bomIdMaps.get(typePurpose) == null) {
                Set<Object> purPoseSet = new HashSet<>(16);
                purPoseSet.add(row.get("id"));
                bomIdMaps.put(typePurpose, purPoseSet);
            } else {
                Set<Object> purPoseSet = bomIdMaps.get(typePurpose);
                purPoseSet.add(row.get("id"));
                bomIdMaps.put(typePurpose, purPoseSet);
            }
        }
        Set<Object> bomIds = new HashSet<>(16);
        if (bomIdMaps.get("C") != null) {
            bomIds = bomIdMaps.get("C");
        } else if (bomIdMaps.get("B") != null) {
            bomIds = bomIdMaps.get("B");
        } else if (bomIdMaps.get("A") != null) {
            bomIds = bomIdMaps.get("A");
        }
        logger.info("生产版本Bom：" + bomIdMaps.entrySet().toString());
        Map<String, Object> params = new HashMap<>(16);
        params.put("bomid", bomIds);
        // Versions are filtered by the chosen BOM ids and sorted by begindate desc, then audittime
        // desc; filterDataSet is closed after the copy is taken.
        DataSet res = filterDataSet.copy().filter("bom in bomid", params).orderBy(new String[]{"begindate desc", "audittime desc"});
        filterDataSet.close();
        return res;
    }

    /**
     * 构造bom数据集的数据结构元数据
     */
    public static final String[] bomFields = {"id", "type.purpose", "version.effectdate", "auditdate",
            "configuredcode", "auxproperty", "materialid"};

    /**
     * Column types pair with bomFields by position, and createNewRow fills values in the same
     * order, so all three must change together.
     */
    public static final DataType[] bomTypes = {DataType.LongType, DataType.StringType, DataType.DateType, DataType.DateType,
            DataType.LongType, DataType.LongType, DataType.LongType};

    /**
     * 创建新Row对象
     *
     * @param row
     * @return
     */
    private Object[] createNewRow(DynamicObject row) {
        // Turns one BOM object into a row; a missing configuration code, aux property or material
        // becomes 0L, which is the value the "configuredcode = config" filter and the material
        // lookup then see.
        long id = row.getLong("id");
        String purpose = row.getString("type.purpose");
        Date effectdate = row.getDate("version.effectdate");
        Date auditdate = row.getDate("auditdate");

        DynamicObject config = row.getDynamicObject("configuredcode");
        Object configuredcode = config == null ? 0L : config.getPkValue();

        DynamicObject auxPro = row.getDynamicObject("auxproperty");
        Object auxproperty = auxPro == null ? 0L : auxPro.getPkValue();

        DynamicObject materialId = row.getDynamicObject("materialid");
        Object materialid = materialId == null ? 0L : materialId.getPkValue();

        // 顺序为 fields 的顺序
        Object[] values = new Object[bomFields.length];
        values[0] = id;
        values[1] = purpose;
        values[2] = effectdate;
        values[3] = auditdate;
        values[4] = configuredcode;
        values[5] = auxproperty;
        values[6] = materialid;
        return values;
    }

    /**
     * 初始化生产版本查询字段
     * @return
     */
    private String initVersionSelectFields() {
        // Fixed field list used when no custom fields are given; it holds every column the filter
        // and sort steps reference, such as beginqty, endqty, begindate, enddate, workcenter, bom
        // and audittime.
        StringBuilder sels = new StringBuilder();

        sels.append("id");
        sels.append(",material");
        sels.append(",bom");
        sels.append(",processroute");
        sels.append(",workcenter");
        sels.append(",supstockorgid");
        sels.append(",supwarehouseid");
        sels.append(",suplocationid");
        sels.append(",person");

        sels.append(",beginqty");
        sels.append(",endqty");
        sels.append(",begindate");
        sels.append(",enddate");
        sels.append(",audittime");

        return sels.toString();
    }

    /**
     * 获取查询字段
     * @param param
     * @return
     */
    private String getVerisonSelectFields(Map<String, Object> param) {
        StringBuilder sb = new StringBuilder();
        // Adds the required fields to the caller's own set, so the request map is changed; the set
        // drops duplicates.
        Set<String> custSelectFieldsSet = (Set) param.get("custVersionSelectField");
        custSelectFieldsSet.add("id");
        custSelectFieldsSet.add("material");
        custSelectFieldsSet.add("bom");
        custSelectFieldsSet.add("processroute");
        custSelectFieldsSet.add("workcenter");
        custSelectFieldsSet.add("person");
        custSelectFieldsSet.add("beginqty");
        custSelectFieldsSet.add("endqty");
        custSelectFieldsSet.add("begindate");
        custSelectFieldsSet.add("enddate");
        custSelectFieldsSet.add("audittime");
        for (String field : custSelectFieldsSet) {
            sb.append(field).append(",");
        }
        // Drops the trailing comma; field order follows the set's iteration order.
        String fields = sb.substring(0, sb.length() - 1);
        return fields;
    }

    /**
     * 初始化bom查询字段集合
     *
     * @return
     */
    private String initBomSelectFields() {
        // Fields loaded for each BOM; createNewRow reads the nested type.purpose and
        // version.effectdate values from the loaded type and version.
        StringBuilder sels = new StringBuilder();
        sels.append("id");
        sels.append(",type");
        sels.append(",materialid");
        sels.append(",configuredcode");
        sels.append(",auxproperty");
        sels.append(",version");
        sels.append(",auditdate");
        return sels.toString();
    }

    /**
     * 处理二级参数
     */
    protected void dealSecondaryFileds(StringBuilder filterStr, Map<String, Object> params, Map<String, Object> dataMaps) {
    }

}
