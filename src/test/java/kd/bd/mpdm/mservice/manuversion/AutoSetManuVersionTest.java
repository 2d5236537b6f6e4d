/*
 * Tests batch selection of manufacturing versions. Each test seeds units, BOM types, materials,
 * production info, BOMs and versions through Fixtures.save, then builds request maps. It passes
 * them to getBatchManuVersion through choose, which turns the returned ids back into material and
 * version numbers. The setup method writes PCS and BOX units with a BOX-to-PCS conversion, plus
 * one BOM type of purpose B and one of purpose C, and the teardown clears every entity the helpers
 * write. Expected results compare material numbers to lists of chosen version numbers for org
 * 1001.
 */
package kd.bd.mpdm.mservice.manuversion;

import static kd.bd.mpdm.mservice.Fixtures.clear;
import static kd.bd.mpdm.mservice.Fixtures.date;
import static kd.bd.mpdm.mservice.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.mservice.api.manuversion.IAutoSetManuVersionService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class AutoSetManuVersionTest {
    /**
     * Every seeded record uses this as createorg and every request uses it as bizorg, and choose
     * reads only this org's entry of the result.
     */
    private static final long ORG = 1001L;
    private final IAutoSetManuVersionService service = new AutoSetManuVersionServiceImpl();
    private DynamicObject piece;
    private DynamicObject box;
    private DynamicObject purposeB;
    private DynamicObject purposeC;

    @BeforeEach
    void seedUnitsAndBomTypes() {
        piece = save("bd_measureunit", "number", "PCS");
        box = save("bd_measureunit", "number", "BOX");
        // One BOX is 12 PCS (numerator 12 over denominator 1), which the first test needs because
        // M1's production unit is BOX.
        save("bd_measureunitconv", "srcunit", box, "desunit", piece, "numerator", new BigDecimal("12"), "denominator", BigDecimal.ONE);
        purposeB = save("pdm_bomtype", "purpose", "B");
        purposeC = save("pdm_bomtype", "purpose", "C");
    }

    @AfterEach
    void clean() {
        // Clears every entity any helper or test writes, so one test's versions never take part in
        // the next test's selection.
        clear("bd_measureunit", "bd_measureunitconv", "pdm_bomtype", "bd_material", "bd_materialmftinfo", "pdm_mftbom",
                "pdm_manuversion", "bd_auxproperty", "bd_flexauxprop", "bd_configuredcode");
    }

    /**
     * With an aux property, the material gets one aux entry flagged isaffectplan and isuseauxpty
     * is true; with null, the entry list stays empty and isuseauxpty is false.
     */
    private DynamicObject material(String number, DynamicObject auxpty) {
        DynamicObjectCollection auxptyEntries = new DynamicObjectCollection();
        if (auxpty != null) {
            DynamicObject entry = auxptyEntries.addNew();
            entry.set("auxpty", auxpty);
            entry.set("isaffectplan", true);
        }
        return save("bd_material", "number", number, "baseunit", piece, "isuseauxpty", auxpty != null, "auxptyentry", auxptyEntries, "createorg", ORG);
    }

    /**
     * auxMust becomes isbompauxattmust, which the aux-property tests switch on or off. The record
     * is always enabled, has status C and uses control strategy 5.
     */
    private DynamicObject info(DynamicObject material, DynamicObject mftUnit, boolean auxMust) {
        return save("bd_materialmftinfo", "masterid", material, "mftunit", mftUnit, "isbompauxattmust", auxMust,
                "ctrlstrategy", "5", "enable", "1", "status", "C", "createorg", ORG);
    }

    /**
     * Tests pass null for the configured code or aux property when a case doesn't need them.
     */
    private DynamicObject bom(DynamicObject material, DynamicObject type, DynamicObject configure, DynamicObject aux) {
        return save("pdm_mftbom", "type", type, "materialid", material, "configuredcode", configure, "auxproperty", aux, "createorg", ORG);
    }

    /**
     * The begin date is both the validity start and the audit time, so a later begin also means a
     * later audit, which is how the tests make one version "newer". The quantity range runs from 1
     * to endQty and validity ends 2027-12-31.
     */
    private void version(String number, DynamicObject info, DynamicObject bom, long workcenter, String begin, int endQty) {
        save("pdm_manuversion", "number", number, "material", info, "bom", bom, "workcenter", workcenter, "beginqty", BigDecimal.ONE,
                "endqty", new BigDecimal(endQty), "begindate", date(begin), "enddate", date("2027-12-31"), "audittime", date(begin),
                "status", "C", "enable", "1", "createorg", ORG);
    }

    /**
     * The base request asks for qty 2 on BOM date 2026-06-15, which falls inside every seeded
     * version's dates. more holds alternating key/value pairs, so request(m, "workcenter", 5L)
     * adds workcenter=5, and an odd-length more would fail on more[i + 1].
     */
    private Map<String, Object> request(DynamicObject material, Object... more) {
        Map<String, Object> request = new HashMap<>();
        request.put("bizorg", ORG);
        request.put("material", material.getPkValue());
        request.put("bomdate", date("2026-06-15"));
        request.put("qty", new BigDecimal("2"));
        for (int i = 0; i < more.length; i += 2) {
            request.put((String) more[i], more[i + 1]);
        }
        return request;
    }

    /**
     * Material number -> the numbers of the versions chosen for it.
     */
    @SafeVarargs
    private Map<String, List<String>> choose(Map<String, Object>... requests) {
        // Sorted by material number. Map equality ignores order, so assertions don't depend on it.
        Map<String, List<String>> chosen = new TreeMap<>();
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size.
        Map<Object, Map<Object, Set<DynamicObject>>> result = service.getBatchManuVersion(new ArrayList<>(Arrays.asList(requests)));
        // The result maps org to material id to chosen versions. A missing org gives an empty map,
        // and a material whose version set is empty never reaches chosen, so it is absent from the
        // expected maps.
        result.getOrDefault(ORG, Map.of()).forEach((material, versions) -> versions.forEach(v -> chosen.computeIfAbsent(
                number("bd_material", material), k -> new ArrayList<>()).add(number("pdm_manuversion", v.get("id")))));
        return chosen;
    }

    /**
     * Looks up the number of an existing id. An id with no row would make queryOne return nothing
     * and getString fail.
     */
    private static String number(String entity, Object id) {
        return QueryServiceHelper.queryOne(entity, "number", new QFilter[]{new QFilter("id", "=", id)}).getString("number");
    }

    /**
     * Expected: V1 on the purpose-B BOM is newest but never chosen. M2 gets V3, the newest
     * purpose-C version whose 1..10 range holds qty 2. M1 falls back to V2. M3 gets nothing.
     */
    @Test
    void eachMaterialGetsNewestFittingVersionOnPurposeCBomAfterUnitConversion() {
        List<Map<String, Object>> requests = new ArrayList<>();
        for (String number : new String[]{"M1", "M2", "M3"}) {
            DynamicObject material = material(number, null);
            // M1 is made in boxes of 12: 2 asked for are 24, past V3's upper qty of 10.
            DynamicObject info = info(material, "M1".equals(number) ? box : piece, false);
            DynamicObject bomB = bom(material, purposeB, null, null);
            DynamicObject bomC = bom(material, purposeC, null, null);
            version(number + "-V1", info, bomB, 0L, "2026-05-01", 100);
            version(number + "-V2", info, bomC, 0L, "2026-03-01", 100);
            version(number + "-V3", info, bomC, 0L, "2026-04-01", 10);
            requests.add(request(material));
        }
        // M3's request has no quantity, and the expected map has no M3 entry.
        requests.get(2).remove("qty");

        assertEquals(Map.of("M1", List.of("M1-V2"), "M2", List.of("M2-V3")), choose(requests.toArray(new Map[0])));
    }

    @Test
    void workCentreVersionIsPreferredAndAnyWorkCentreIsTakenWhenItHasNone() {
        DynamicObject material = material("M1", null);
        DynamicObject info = info(material, piece, false);
        DynamicObject bomC = bom(material, purposeC, null, null);
        version("W5", info, bomC, 5L, "2026-03-01", 100);
        version("W7", info, bomC, 7L, "2026-04-01", 100);

        assertEquals(Map.of("M1", List.of("W5")), choose(request(material, "workcenter", 5L)));
        assertEquals(Map.of("M1", List.of("W7")), choose(request(material, "workcenter", 9L)));
    }

    @Test
    void configureCodePicksItsPurposeCBomElsePurposeBBoms() {
        DynamicObject material = material("M1", null);
        DynamicObject info = info(material, piece, false);
        DynamicObject codeX = save("bd_configuredcode", "number", "X");
        DynamicObject codeY = save("bd_configuredcode", "number", "Y");
        version("VX", info, bom(material, purposeC, codeX, null), 0L, "2026-01-01", 100);
        version("VY", info, bom(material, purposeC, codeY, null), 0L, "2026-03-01", 100);
        version("VB", info, bom(material, purposeB, null, null), 0L, "2026-02-01", 100);

        assertEquals(Map.of("M1", List.of("VX")), choose(request(material, "configure", codeX.getPkValue())));
        assertEquals(Map.of("M1", List.of("VB")), choose(request(material, "configure", 999L)));
    }

    /**
     * Seeds versions RED (the newer) and BLUE on BOMs of the purpose for a material whose aux property
     * f1 plans and must match, and asks for blue.
     */
    private Map<String, Object> blueRequest(DynamicObject purpose, Object... more) {
        DynamicObject material = material("M1", save("bd_auxproperty", "flexfield", "f1"));
        DynamicObject info = info(material, piece, true);
        DynamicObject red = save("bd_flexauxprop", "value", "{\"f1\":\"red\"}");
        DynamicObject blue = save("bd_flexauxprop", "value", "{\"f1\":\"blue\"}");
        version("RED", info, bom(material, purpose, null, red), 0L, "2026-04-01", 100);
        version("BLUE", info, bom(material, purpose, null, blue), 0L, "2026-03-01", 100);
        Map<String, Object> request = request(material, more);
        // Asks for BLUE's own flex aux record, so choosing BLUE over the newer RED shows the aux
        // match outranks recency. The put comes after request(), so it overrides any auxproperty
        // passed in more.
        request.put("auxproperty", blue.getPkValue());
        return request;
    }

    @Test
    void requiredAuxPropertyMustMatchTheBomsValues() {
        assertEquals(Map.of("M1", List.of("BLUE")), choose(blueRequest(purposeC)));
    }

    @Test
    void auxRequestAfterOneGivingOnlyProductionInfoStillMatchesAuxProperty() {
        DynamicObject plain = material("M0", null);
        DynamicObject plainInfo = info(plain, piece, false);
        version("V0", plainInfo, bom(plain, purposeC, null, null), 0L, "2026-03-01", 100);

        // The plain request carrying materialInfo comes first, and the aux request after it must
        // still be matched on its aux property.
        assertEquals(Map.of("M0", List.of("V0"), "M1", List.of("BLUE")),
                choose(request(plain, "materialInfo", plainInfo.getPkValue()), blueRequest(purposeC)));
    }

    @Test
    void configureAndAuxOnMaterialWithoutRequiredAuxGetNoVersionAndLeaveTheOrgsOtherRequests() {
        DynamicObject code = save("bd_configuredcode", "number", "X");
        DynamicObject red = save("bd_flexauxprop", "value", "{\"f1\":\"red\"}");
        DynamicObject m1 = material("M1", save("bd_auxproperty", "flexfield", "f1"));
        version("V1", info(m1, piece, false), bom(m1, purposeC, code, red), 0L, "2026-03-01", 100);
        DynamicObject m2 = material("M2", null);
        version("V2", info(m2, piece, false), bom(m2, purposeC, null, null), 0L, "2026-03-01", 100);

        // M1's production info does not make aux attributes required, yet its request gives both a
        // configure code and an aux property. The expected result has no M1 entry while M2, in the
        // same org, still gets V2.
        assertEquals(Map.of("M2", List.of("V2")),
                choose(request(m1, "configure", code.getPkValue(), "auxproperty", red.getPkValue()), request(m2)));
    }

    @Test
    void configureCodeWithoutItsBomFallsBackToPurposeBAndStillMatchesAuxProperty() {
        // Both versions sit on purpose-B BOMs and code 999 has no BOM, so selection falls back to
        // purpose B and must still prefer BLUE over the newer RED.
        assertEquals(Map.of("M1", List.of("BLUE")), choose(blueRequest(purposeB, "configure", 999L)));
    }

    @Test
    void requestsSharingAnAuxPropertyEachMatchOnTheirOwnPlanningKeys() {
        // Both requests point at this one record holding f1=red and f2=big. Each material plans on
        // a single key, f1 or f2, so each must match only on its own key.
        DynamicObject shared = save("bd_flexauxprop", "value", "{\"f1\":\"red\",\"f2\":\"big\"}");
        List<Map<String, Object>> requests = new ArrayList<>();
        for (String pair : new String[]{"f1:red", "f2:big"}) {
            String key = pair.split(":")[0];
            // Material numbers come out as Mf1 and Mf2, and version numbers as Vf1 and Vf2.
            DynamicObject material = material("M" + key, save("bd_auxproperty", "flexfield", key));
            DynamicObject aux = save("bd_flexauxprop", "value", "{\"" + key + "\":\"" + pair.split(":")[1] + "\"}");
            version("V" + key, info(material, piece, true), bom(material, purposeC, null, aux), 0L, "2026-03-01", 100);
            requests.add(request(material, "auxproperty", shared.getPkValue()));
        }

        assertEquals(Map.of("Mf1", List.of("Vf1"), "Mf2", List.of("Vf2")), choose(requests.toArray(new Map[0])));
    }

    @Test
    void registeredQueryExtensionAddsItsFilter() {
        DynamicObject material = material("M1", null);
        DynamicObject info = info(material, piece, false);
        DynamicObject bomC = bom(material, purposeC, null, null);
        version("OLD", info, bomC, 0L, "2026-03-01", 100);
        version("NEW", info, bomC, 0L, "2026-04-01", 100);
        // NEW's id is needed because ExcludeVersionQueryExt filters on id; excluding the newer NEW
        // leaves OLD.
        Object newest = QueryServiceHelper.queryOne("pdm_manuversion", "id", new QFilter[]{new QFilter("number", "=", "NEW")}).get("id");

        assertEquals(Map.of("M1", List.of("OLD")), choose(request(material, "excludeVersion", newest)));
    }
}
