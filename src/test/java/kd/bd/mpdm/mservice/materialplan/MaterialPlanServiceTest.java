/*
 * Tests MaterialPlanServiceImpl against stored data. Entity existence is decided by rows in
 * T_META_ENTITYDESIGN. Audit and save operations run on mpdm_materialplan records.
 * materialPlanAttrSync writes new material attributes, skips some and reports failed saves. Each
 * test seeds through Fixtures and the teardown clears both tables; load re-reads a record so
 * assertions see what was persisted, not the in-memory object.
 */
package kd.bd.mpdm.mservice.materialplan;

import static kd.bd.mpdm.mservice.Fixtures.clear;
import static kd.bd.mpdm.mservice.Fixtures.save;
import static kd.bd.mpdm.mservice.Fixtures.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MaterialPlanServiceTest {
    private final MaterialPlanServiceImpl service = new MaterialPlanServiceImpl();

    @AfterEach
    void clean() {
        clear("T_META_ENTITYDESIGN", "mpdm_materialplan");
    }

    private static DynamicObject load(DynamicObject plan) {
        return BusinessDataServiceHelper.loadSingle(plan.getPkValue(), EntityMetadataCache.getDataEntityType("mpdm_materialplan"));
    }

    @Test
    void entityExistsOnlyWhenItsDesignIsStored() {
        // The design row's fnumber holds the entity key looked up by isExtistEntity; fid only
        // needs to be some id.
        sql("insert into T_META_ENTITYDESIGN (fid, fnumber) values (?, ?)", "0A1B2C", "mpdm_materialplan");

        assertTrue(service.isExtistEntity("mpdm_materialplan"));
        assertFalse(service.isExtistEntity("mpdm_nothing"));
    }

    @Test
    void operationsRunOnRecordsAndReportUnknownPks() {
        DynamicObject plan = save("mpdm_materialplan", "number", "MP-1", "status", "A");

        // Audits one real pk and 999, which has no record. Only the real pk succeeds, the first
        // error carries 999, and the real record's status moves from A to C.
        OperationResult audit = service.bizOperation("audit", "mpdm_materialplan", new Object[]{plan.getPkValue(), 999L});
        assertEquals(List.of(plan.getPkValue()), audit.getSuccessPkIds());
        assertEquals(999L, audit.getAllErrorOrValidateInfo().get(0).getPkValue());
        assertEquals("C", load(plan).getString("status"));

        // A freshly loaded copy is renamed and saved; reloading confirms the new name was written.
        DynamicObject changed = load(plan);
        changed.set("name", "计划信息");
        assertTrue(service.saveOperation("save", "mpdm_materialplan", new DynamicObject[]{changed}).isSuccess());
        assertEquals("计划信息", load(plan).getString("name"));
    }

    @Test
    void attributeSyncSavesNewAttributesSkipsBlankOr10060AndReportsFailedSaves() {
        // kept starts at 10060 with supply network 77 and is moved to 10030, which should clear
        // the network.
        DynamicObject kept = save("mpdm_materialplan", "number", "MP-1", "materialattr", "10060", "supplynetwork", 77L);
        DynamicObject blank = save("mpdm_materialplan", "number", "MP-2", "materialattr", "10040");
        DynamicObject to10060 = save("mpdm_materialplan", "number", "MP-3", "materialattr", "10040");
        DynamicObject duplicate = save("mpdm_materialplan", "number", "MP-4", "materialattr", "10040");
        // A second MP-4 record makes the sync's save of duplicate fail, so its error must name
        // MP-4.
        save("mpdm_materialplan", "number", "MP-4", "materialattr", "10040");
        // Inputs: a normal change, a blank value, a move to 10060, and a change whose save fails.
        Map<Long, String> attrs = new LinkedHashMap<>();
        attrs.put((Long) kept.getPkValue(), "10030");
        attrs.put((Long) blank.getPkValue(), " ");
        attrs.put((Long) to10060.getPkValue(), "10060");
        attrs.put((Long) duplicate.getPkValue(), "10030");

        // The result holds "successIds", a list of pks saved, and "errorMap", keyed by pk with a
        // message.
        Map<String, Object> result = service.materialPlanAttrSync(attrs);

        assertEquals(List.of(kept.getPkValue()), result.get("successIds"));
        DynamicObject saved = load(kept);
        assertEquals("10030", saved.getString("materialattr"));
        // Leaving the attribute 10060 clears the supply network.
        assertNull(saved.get("supplynetwork"));
        // Both the blank value and the move to 10060 are skipped, so these records keep 10040 and
        // appear in neither list.
        assertEquals("10040", load(blank).getString("materialattr"));
        assertEquals("10040", load(to10060).getString("materialattr"));
        Map<?, ?> errors = (Map<?, ?>) result.get("errorMap");
        assertEquals(List.of(duplicate.getPkValue()), List.copyOf(errors.keySet()));
        assertTrue(errors.get(duplicate.getPkValue()).toString().startsWith("计划信息同步物料属性保存失败："));
        assertTrue(errors.get(duplicate.getPkValue()).toString().contains("MP-4"));
    }
}
