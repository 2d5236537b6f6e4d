/*
 * Tests for WorkCardDataServiceImpl that store work cards and their material, tool and experience
 * bills, then read them back through the service. Each lookup returns a map keyed by the card pk
 * as a string, holding a map from part name to rows whose keys are dotted field paths. The tests
 * share stored entities, which are cleared after each test. They cover enabled-card selection,
 * error rows for duplicate material bills, experience matching by model and maker, the batch call,
 * and history snapshots.
 */
package kd.bd.mpdm.mservice.workcard;

import static kd.bd.mpdm.mservice.Fixtures.clear;
import static kd.bd.mpdm.mservice.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.mservice.api.workcard.IWorkCardDataService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Every bill is saved with createorg ORG, and every service call passes ORG, so the rows fall
 * inside the organisation being queried.
 */
class WorkCardDataServiceTest {
    private static final long ORG = 1001L;
    private final IWorkCardDataService service = new WorkCardDataServiceImpl();

    @AfterEach
    void clean() {
        // Clears each entity a test may write, history included, so counts such as the single row
        // checked by only do not pick up rows from an earlier test.
        clear("mpdm_mrocardroute", "mpdm_cardmatcommand", "mpdm_cardtooldemand", "mpdm_cardimpexperience", "mpdm_enginemodel", "mpdm_mrocardroutehis");
    }

    /**
     * Builds one entry row per array; each array alternates field name and value.
     */
    private static DynamicObjectCollection entries(Object[]... rows) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (Object[] keyValues : rows) {
            DynamicObject entry = entries.addNew();
            // Steps by two over name/value pairs; an odd-length array throws
            // ArrayIndexOutOfBoundsException on the missing value.
            for (int i = 0; i < keyValues.length; i += 2) {
                entry.set((String) keyValues[i], keyValues[i + 1]);
            }
        }
        return entries;
    }

    /**
     * Saves a card with status C, one traderelation row per trade id, and one relentryentity1 row
     * with docnum AMM-32; enable is "1" or "0".
     */
    private static DynamicObject card(String number, String enable, Long... tradeIds) {
        DynamicObjectCollection trades = new DynamicObjectCollection();
        for (Long tradeId : tradeIds) {
            trades.addNew().set("fbasedataid", tradeId);
        }
        return save("mpdm_mrocardroute", "number", number, "name", number, "cardversion", "V2", "largemajordesc", "大修",
                "largemajordesc_tag", "大修项目说明", "group", "G1", "enable", enable, "status", "C", "traderelation", trades,
                "relentryentity1", entries(new Object[]{"docnum", "AMM-32"}));
    }

    /**
     * Saves an enabled, audited material bill for the card and model, with cabinconfig 0 and one
     * entry row of the given quantity.
     */
    private static void command(DynamicObject card, long model, String qty) {
        save("mpdm_cardmatcommand", "workcard", card, "materialmodelone", model, "cabinconfig", 0L, "isnewversion", "1",
                "enable", "1", "status", "C", "createorg", ORG, "entryentity", entries(new Object[]{"entryqty", new BigDecimal(qty)}));
    }

    /**
     * Each call also saves a fresh engine model whose modeltrd is GE, so only lookups with maker
     * GE can match this experience.
     */
    private static void experience(DynamicObject card, long modelOne, String text) {
        save("mpdm_cardimpexperience", "cardnum", card, "enable", "1", "status", "C", "createorg", ORG, "entryentity",
                entries(new Object[]{"l1mpd", modelOne, "lvtwo", 0L, "enginemodel", save("mpdm_enginemodel", "modeltrd", "GE"), "describe", text}));
    }

    /**
     * Fails with the rows printed unless exactly one row came back, then returns the field from
     * that row.
     */
    private static Object only(List<Map<String, Object>> rows, String field) {
        assertEquals(1, rows.size(), rows.toString());
        return rows.get(0).get(field);
    }

    @Test
    void enabledAuditedCardsComeWithTheirMaterialToolAndExperienceParts() {
        DynamicObject card = card("WC-1", "1", 11L, 12L);
        DynamicObject disabled = card("WC-2", "0", 13L);
        command(card, 0L, "4");
        save("mpdm_cardtooldemand", "workcard", card, "enable", "1", "status", "C", "createorg", ORG,
                "entryentity", entries(new Object[]{"entryqty", BigDecimal.ONE}));
        experience(card, 0L, "先检查再更换");
        Set<Long> ids = Set.of((Long) card.getPkValue(), (Long) disabled.getPkValue());

        // Calls both overloads of both lookups, with and without the trailing 0L, and the loop
        // requires identical results from all four.
        List<Map<String, Map<String, List<Map<String, Object>>>>> answers = List.of(
                service.getWorkCardDataNew(ids, 0L, 0L, "GE", ORG, 0L), service.getWorkCardDataNew(ids, 0L, 0L, "GE", ORG),
                service.getWorkCardData(ids, "A320", "CFM", "GE", ORG, 0L), service.getWorkCardData(ids, "A320", "CFM", "GE", ORG));
        for (Map<String, Map<String, List<Map<String, Object>>>> answer : answers) {
            assertEquals(Set.of(card.getPkValue().toString()), answer.keySet());
            Map<String, List<Map<String, Object>>> parts = answer.get(card.getPkValue().toString());
            assertEquals(Set.of("mrocardroute", "cardmatcommand", "cardtooldemand", "cardimpexperience"), parts.keySet());
            // Trade ids 11 and 12 come back as the single string "11,12" in one card row, not as
            // two rows.
            assertEquals("11,12", only(parts.get("mrocardroute"), "traderelation.fbasedataid"));
            // The value comes from largemajordesc_tag, not from the plain largemajordesc "大修".
            assertEquals("大修项目说明", only(parts.get("mrocardroute"), "largemajordesc"));
            assertEquals(new BigDecimal("4"), only(parts.get("cardmatcommand"), "entryentity.entryqty"));
            assertEquals(BigDecimal.ONE, only(parts.get("cardtooldemand"), "entryentity.entryqty"));
            assertEquals("先检查再更换", only(parts.get("cardimpexperience"), "entryentity.describe"));
        }
    }

    @Test
    void twoMaterialBillsForOneCardAndModelGiveAnErrorRow() {
        DynamicObject card = card("WC-1", "1", 11L);
        command(card, 5L, "4");
        // Two bills for the same card and model 5 make the material part a single error row
        // instead of either quantity.
        command(card, 5L, "6");

        Map<String, List<Map<String, Object>>> parts = service.getWorkCardDataNew(Set.of((Long) card.getPkValue()), 5L, 0L, "GE", ORG)
                .get(card.getPkValue().toString());

        assertEquals("工卡WC-1,型号5的物料需求不唯一，请检查数据。", only(parts.get("cardmatcommand"), "errorinfo"));
    }

    @Test
    void experienceWithModelZeroMatchesAnyModelAndOthersOnlyTheirOwn() {
        DynamicObject card = card("WC-1", "1", 11L);
        experience(card, 0L, "通用经验");
        experience(card, 6L, "六型经验");
        Set<Long> ids = Set.of((Long) card.getPkValue());

        // Asking for model 5 returns only the model-0 experience, since the model-6 row does not
        // match.
        Map<String, List<Map<String, Object>>> forModel5 = service.getWorkCardDataNew(ids, 5L, 0L, "GE", ORG).get(card.getPkValue().toString());
        assertEquals("通用经验", only(forModel5.get("cardimpexperience"), "entryentity.describe"));
        // For model 6, the model-0 row and the model-6 row both come back; a TreeSet compares them
        // without relying on row order.
        Map<String, List<Map<String, Object>>> forModel6 = service.getWorkCardDataNew(ids, 6L, 0L, "GE", ORG).get(card.getPkValue().toString());
        TreeSet<Object> both = new TreeSet<>();
        forModel6.get("cardimpexperience").forEach(row -> both.add(row.get("entryentity.describe")));
        assertEquals(new TreeSet<>(Set.of("通用经验", "六型经验")), both);
        // Maker PW matches neither engine model, so the card answer has no cardimpexperience key
        // at all.
        Map<String, List<Map<String, Object>>> otherMaker = service.getWorkCardDataNew(ids, 0L, 0L, "PW", ORG).get(card.getPkValue().toString());
        assertFalse(otherMaker.containsKey("cardimpexperience"));
    }

    @Test
    void batchCallAnswersEachParameterMapWithItsModels() {
        DynamicObject first = card("WC-1", "1", 11L);
        DynamicObject second = card("WC-2", "1", 12L);
        command(first, 5L, "4");
        command(second, 7L, "6");
        List<Map<String, Object>> params = new ArrayList<>();
        // Each parameter map pairs one card with its own model: WC-1 with 5, WC-2 with 7. The
        // answer for each card must show only that card's bill, 4 and 6.
        for (Object[] p : new Object[][]{{first, 5L}, {second, 7L}}) {
            Map<String, Object> map = new HashMap<>();
            map.put("cardId", Set.of((Long) ((DynamicObject) p[0]).getPkValue()));
            map.put("modelone", p[1]);
            map.put("modeltwo", 0L);
            map.put("manuFacturer", "GE");
            map.put("cabinconfigId", 0L);
            params.add(map);
        }

        Map<String, Map<String, List<Map<String, Object>>>> answer = service.getBatchWorkCardData(params, ORG);

        assertEquals(new BigDecimal("4"), only(answer.get(first.getPkValue().toString()).get("cardmatcommand"), "entryentity.entryqty"));
        assertEquals(new BigDecimal("6"), only(answer.get(second.getPkValue().toString()).get("cardmatcommand"), "entryentity.entryqty"));
    }

    @Test
    void photoSavesOneHistoryPerCard() {
        DynamicObject first = card("WC-1", "1", 11L);
        DynamicObject second = card("WC-2", "1", 12L);

        // An empty id set must save no history rows.
        service.generatePhoto(Set.of());
        assertFalse(QueryServiceHelper.exists("mpdm_mrocardroutehis", new QFilter[0]));

        service.generatePhoto(Set.of((Long) first.getPkValue(), (Long) second.getPkValue()));
        Set<String> history = new TreeSet<>();
        // Try-with-resources closes the DataSet after reading.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("test", "mpdm_mrocardroutehis",
                "number,cardversion,largemajordesc,largemajordesc_tag,traderelation.fbasedataid,relentryentity1.docnum,srccard,createtime", new QFilter[0], null)) {
            for (Row row : dataSet) {
                assertNotNull(row.get("createtime"));
                history.add(row.get("number") + "/" + row.get("cardversion") + "/" + row.get("largemajordesc") + "/" + row.get("largemajordesc_tag") + "/"
                        + row.get("traderelation.fbasedataid") + "/" + row.get("relentryentity1.docnum") + "/" + row.get("srccard"));
            }
        }
        // Each card gets one history row that copies its header, tag, trade id and docnum, with
        // srccard holding the source card's pk.
        assertEquals(Set.of("WC-1/V2/大修/大修项目说明/11/AMM-32/" + first.getPkValue(), "WC-2/V2/大修/大修项目说明/12/AMM-32/" + second.getPkValue()), history);
    }
}
