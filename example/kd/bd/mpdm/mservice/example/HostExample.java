/*
 * Runs the module's data-init, upgrade and service jobs end to end in one process and prints what
 * each left behind. main inserts the shared org row first, then calls one method per job in a
 * fixed order. Each method inserts the rows or saves the entities its job reads, calls the job's
 * entry point, and waits with ThreadPools.awaitIdle where work may run off the calling thread. It
 * then prints the rows of interest on one line. All raw SQL goes through the scm route, and most
 * saved entities are created under org 1001. The helpers at the bottom build entities from
 * field/value pairs, run SQL and format query results.
 */
package kd.bd.mpdm.mservice.example;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bd.mpdm.mservice.init.impl.BomVersionRuleDataInitImpl;
import kd.bd.mpdm.mservice.init.impl.CalendarSetDataInitImpl;
import kd.bd.mpdm.mservice.manuversion.AutoSetManuVersionServiceImpl;
import kd.bd.mpdm.mservice.materialplan.MaterialPlanServiceImpl;
import kd.bd.mpdm.mservice.materialplan.PlanBusinessGroupSyncPlugin;
import kd.bd.mpdm.mservice.materialplan.PlanBusinessGroupUpgradeService;
import kd.bd.mpdm.mservice.upgrade.MpdmTransaoutUpgradeService;
import kd.bd.mpdm.mservice.upgrade.MpdmTransactoutUpdateBOMConfigService;
import kd.bd.mpdm.mservice.upgrade.MpdmTransactoutUpdateEqModelService;
import kd.bd.mpdm.mservice.upgrade.ProcessReportUpgradeServiceImpl;
import kd.bd.mpdm.mservice.workcard.WorkCardDataServiceImpl;
import kd.bd.mpdm.mservice.workcenter.ExcuteSQLSynWorkCenterResServiceImpl;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * The host's part, played here because the platform can't run: seeds a small sample through the
 * platform stand-in in stubs/, calls each job from the class the platform calls, waits for
 * background tasks as the host would, and prints what each job returned or wrote.
 */
public class HostExample {
    /**
     * Route for every raw statement and query in this class; the upgrade services below are also
     * called with the route name "scm".
     */
    private static final DBRoute SCM = new DBRoute("scm");
    /**
     * Org id used as creating, using and business org throughout; it equals the fid inserted into
     * t_org_org in main, which the calendar seed and the later entities refer to.
     */
    private static final long ORG = 1001L;

    public static void main(String[] args) throws Exception {
        // Lowers the java.util.logging root threshold to WARNING so info records sent through it
        // do not bury the printed results.
        Logger.getLogger("").setLevel(Level.WARNING);
        // The org row must exist before calendar() runs; DataInitTest shows the org's setting
        // numbered after this ORG01 number.
        sql("insert into t_org_org (fid, fnumber, fname, fparentid) values (?, ?, ?, ?)", ORG, "ORG01", "总部工厂", 0L);
        dataInit();
        calendar();
        manuVersion();
        materialPlan();
        planGroups();
        transactOut();
        processReport();
        workCards();
        workCentreResources();
    }

    /**
     * Seeds a preset BOM version rule with every default flag off and a second rule that is
     * already default for material BOMs, the situation DataInitTest checks. It then runs the rule
     * init in the background for config 1 and prints the config bookkeeping and the preset's
     * flags.
     */
    private static void dataInit() throws InterruptedException {
        // The same preset rule id that DataInitTest seeds and checks.
        long preset = 780605109909666816L;
        sql("insert into t_bd_bomversionrule (fid, fisdefault, fisdefaultroute, fisdefaultprograme) values (?, ?, ?, ?)", preset, "0", "0", "0");
        sql("insert into t_bd_bomversionrule (fid, fisdefault, fisdefaultroute, fisdefaultprograme) values (?, ?, ?, ?)", 2L, "1", "0", "0");
        // Config row 1 starts with run count 0; a background run writes status, result, count and
        // end time back to it, as DataInitTest asserts.
        sql("insert into t_mpdm_datainitconfig (fid, fexeccount) values (?, ?)", 1L, 0);
        // With runBackground true the work runs off this thread, so awaitIdle must come before the
        // config row is read or its status may still be unset.
        new BomVersionRuleDataInitImpl().startInit(1L, true);
        ThreadPools.awaitIdle();
        // ended tests the end time for non-null instead of printing it, so this line reads the
        // same on every run.
        print("data init status", rows("select fexecstatus, fexecresult, fexeccount, fexecendtime is not null as ended from t_mpdm_datainitconfig where fid = ?", 1L));
        print("BOM version rule defaults", rows("select fisdefault, fisdefaultroute, fisdefaultprograme from t_bd_bomversionrule where fid = ?", preset));
    }

    /**
     * Seeds a plan calendar for org 1001 with status C, enable 1 and default flag 1, with two
     * entries and a zh_CN name. It also seeds the org's default calendar 555 with class system 7,
     * a workshop on calendar 555 and a work centre on calendar 556. It then runs the calendar-set
     * init in the foreground and prints the copied calendar and the settings.
     */
    private static void calendar() {
        long planCalendar = 101L;
        // The expiring year/month pairs bound the copy's start and end; DataInitTest traces the
        // same rule for its own pair.
        sql("insert into t_mrp_plancalendar (fid, fnumber, fstatus, fenable, fisdefalt, fcreateorgid, forgid, fctrlstrategy, fexpiringyearfrom, fexpiringmonthfrom, fexpiringyearto, fexpiringmonthto)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", planCalendar, "PC01", "C", "1", "1", ORG, ORG, "", 2026, 1, 2026, 12);
        sql("insert into t_mrp_plancalendarentry (fentryid, fid, fseq, fworkdate, fdatetype) values (?, ?, ?, ?, ?)", 1L, planCalendar, 1, date("2026-01-01"), "2");
        sql("insert into t_mrp_plancalendarentry (fentryid, fid, fseq, fworkdate, fdatetype) values (?, ?, ?, ?, ?)", 2L, planCalendar, 2, date("2026-01-02"), "1");
        sql("insert into t_mrp_plancalendar_l (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?)", "L1", planCalendar, "zh_CN", "计划日历");
        // DataInitTest expects the org setting to hold the copied calendar at sequence 1 for
        // planning and this default calendar 555 at sequence 2 for production.
        sql("insert into t_fmm_defaultorg (fcreateorgid, fcalendar, fclasssysteam, fstatus, fenable) values (?, ?, ?, ?, ?)", ORG, 555L, 7L, "C", "1");
        sql("insert into t_mpdm_workshopsetup (fid, fnumber, fname, fcreateorgid, fcalendar, fclasssystem, fstatus, fenable) values (?, ?, ?, ?, ?, ?, ?, ?)", 2001L, "WS01", "一车间", ORG, 555L, 7L, "C", "1");
        // The work centre's calendar 556 differs from its workshop's 555, so the work centre
        // setting is expected to carry 556 rather than inherit 555.
        sql("insert into t_mpdm_workcentre (fid, fnumber, fcreateorgid, fcalendar, fworkshop, fstatus, fenable) values (?, ?, ?, ?, ?, ?, ?)", 3001L, "WC01", ORG, 556L, 2001L, "C", "1");
        sql("insert into t_mpdm_workcentre_l (fid, flocaleid, fname) values (?, ?, ?)", 3001L, "zh_CN", "加工中心");
        // Foreground run, so the prints can follow at once; config id 2 has no config row here, as
        // with the id DataInitTest uses.
        new CalendarSetDataInitImpl().startInit(2L, false);
        // The correlated subquery counts the copied entries of each calendar copied from plan
        // calendar 101; with two seeded entries DataInitTest expects 2.
        print("calendar", rows("select fnumber, fstartdate, fenddate, (select count(*) from t_mpdm_calendarentry e where e.fid = c.fid) as entries from t_mpdm_calendar c where fsrccalendarid = ?", planCalendar));
        print("calendar settings", rows("select s.fnumber, s.fobjecttype, e.fseq, e.fcalendarid, e.fiseffectproduct, e.fiseffectplan from t_mpdm_calendarset s"
                + " inner join t_mpdm_calendarsetentry e on e.fid = s.fid order by s.fobjecttype, e.fseq"));
    }

    /**
     * Builds two materials, each with manufacturing info, a B-purpose and a C-purpose BOM and
     * three production versions. It then asks getBatchManuVersion for both at quantity 2 on a day
     * after all three begin dates and before their shared end date, with the version number as the
     * custom selection field. The result is reshaped into material number -> chosen version
     * numbers and printed beside the version labels for comparison.
     */
    private static void manuVersion() {
        DynamicObject piece = save("bd_measureunit", "number", "PCS");
        DynamicObject box = save("bd_measureunit", "number", "BOX");
        // One box is 12 pieces (numerator 12 over denominator 1); M1 gets box as manufacturing
        // unit and M2 gets piece, so only M1 has a conversion between base and manufacturing unit.
        save("bd_measureunitconv", "srcunit", box, "desunit", piece, "numerator", new BigDecimal("12"), "denominator", BigDecimal.ONE);
        DynamicObject bomTypeB = save("pdm_bomtype", "number", "B01", "purpose", "B");
        DynamicObject bomTypeC = save("pdm_bomtype", "number", "C01", "purpose", "C");
        // Label -> version, in insertion order so the printed key set lists versions as created;
        // each label shows the BOM purpose, begin month or quantity ceiling that sets it apart.
        Map<String, DynamicObject> versions = new LinkedHashMap<>();
        List<Map<String, Object>> requests = new ArrayList<>();
        for (String number : new String[]{"M1", "M2"}) {
            DynamicObject material = save("bd_material", "number", number, "baseunit", piece, "isuseauxpty", false, "createorg", ORG);
            DynamicObject info = save("bd_materialmftinfo", "masterid", material, "mftunit", "M1".equals(number) ? box : piece,
                    "isbompauxattmust", false, "ctrlstrategy", "5", "enable", "1", "status", "C", "createorg", ORG);
            DynamicObject bomB = save("pdm_mftbom", "number", number + "-BOM-B", "type", bomTypeB, "materialid", material, "createorg", ORG);
            DynamicObject bomC = save("pdm_mftbom", "number", number + "-BOM-C", "type", bomTypeC, "materialid", material, "createorg", ORG);
            // V1 uses the B-purpose BOM, V2 and V3 the C-purpose one; all start at quantity 1, V3
            // ends at 10 instead of 100, and the begin dates differ, so purpose, quantity range
            // and begin date each separate some pair of versions.
            versions.put(number + "-V1(B,2026-05)", version(number + "-V1", info, bomB, "2026-05-01", 100));
            versions.put(number + "-V2(C,2026-03)", version(number + "-V2", info, bomC, "2026-03-01", 100));
            versions.put(number + "-V3(C,qty<=10)", version(number + "-V3", info, bomC, "2026-04-01", 10));
            Map<String, Object> request = new HashMap<>();
            request.put("bizorg", ORG);
            request.put("material", material.getPkValue());
            request.put("bomdate", date("2026-06-15"));
            request.put("qty", new BigDecimal("2"));
            // Set.of is immutable; copying it into a HashSet gives whoever receives the request a
            // set that can be modified.
            request.put("custVersionSelectField", new HashSet<>(Set.of("number")));
            requests.add(request);
        }
        // The result maps business org -> material id -> versions; getOrDefault keeps the print
        // working if no entry comes back for ORG.
        Map<Object, Map<Object, Set<DynamicObject>>> result = new AutoSetManuVersionServiceImpl().getBatchManuVersion(requests);
        Map<Object, List<String>> chosen = new LinkedHashMap<>();
        // Looks up each material's number by its id so the printed map reads M1/M2, and collects
        // the chosen version numbers under it.
        result.getOrDefault(ORG, Map.of()).forEach((material, set) -> set.forEach(v -> chosen.computeIfAbsent(
                QueryServiceHelper.queryOne("bd_material", "number", new QFilter[]{new QFilter("id", "=", material)}).get("number"), k -> new ArrayList<>()).add(v.getString("number"))));
        System.out.println("production versions " + versions.keySet() + "; 2 asked for on 2026-06-15, M1 made in boxes of 12 -> chosen " + chosen);
    }

    /**
     * Saves a production version with status C and enable 1 for the given manufacturing info and
     * BOM, valid for quantities 1 through endQty from begin to a fixed end date, with audit time
     * equal to begin.
     */
    private static DynamicObject version(String number, DynamicObject info, DynamicObject bom, String begin, int endQty) {
        return save("pdm_manuversion", "number", number, "material", info, "bom", bom, "workcenter", 0L, "beginqty", BigDecimal.ONE,
                "endqty", new BigDecimal(endQty), "begindate", date(begin), "enddate", date("2027-12-31"), "audittime", date(begin),
                "status", "C", "enable", "1", "createorg", ORG);
    }

    /**
     * Registers mpdm_materialplan in the entity design table for the isExtistEntity check, then
     * saves plans for the audit and attribute-sync calls. MP-4 is saved twice, so two plans share
     * a number and p3 holds the first of them.
     */
    private static void materialPlan() {
        MaterialPlanServiceImpl service = new MaterialPlanServiceImpl();
        sql("insert into T_META_ENTITYDESIGN (fid, fnumber) values (?, ?)", "0A1B2C", "mpdm_materialplan");
        System.out.println("isExtistEntity: mpdm_materialplan=" + service.isExtistEntity("mpdm_materialplan") + ", mpdm_nothing=" + service.isExtistEntity("mpdm_nothing"));
        DynamicObject p1 = save("mpdm_materialplan", "number", "MP-1", "materialattr", "10040", "status", "A");
        DynamicObject p2 = save("mpdm_materialplan", "number", "MP-2", "materialattr", "10040", "status", "A");
        DynamicObject p3 = save("mpdm_materialplan", "number", "MP-4", "materialattr", "10040", "status", "A");
        save("mpdm_materialplan", "number", "MP-4", "materialattr", "10040", "status", "A");
        // 999 matches no saved plan; the print reads get(0) of the error list, so it relies on the
        // audit reporting at least one error.
        OperationResult audit = service.bizOperation("audit", "mpdm_materialplan", new Object[]{p1.getPkValue(), 999L});
        System.out.println("audit " + p1.getPkValue() + " and 999: success=" + audit.getSuccessPkIds() + ", status of MP-1 now "
                + BusinessDataServiceHelper.loadSingle(p1.getPkValue(), p1.getDataEntityType()).getString("status") + ", error: "
                + audit.getAllErrorOrValidateInfo().get(0).getPkValue() + " " + audit.getAllErrorOrValidateInfo().get(0).getMessage());
        Map<Long, String> attrs = new LinkedHashMap<>();
        // Three sync cases: p1 a plain change, p2 an empty attribute, p3 a plan whose number
        // another plan shares; successIds and errorMap show how each was handled.
        attrs.put((Long) p1.getPkValue(), "10030");
        attrs.put((Long) p2.getPkValue(), "");
        attrs.put((Long) p3.getPkValue(), "10030");
        Map<String, Object> sync = service.materialPlanAttrSync(attrs);
        System.out.println("material attribute sync " + attrs + ": successIds=" + sync.get("successIds") + ", errorMap=" + sync.get("errorMap"));
        // Reads every plan ordered by id to show which attributes actually changed.
        System.out.println("material attributes now: " + rowsOf(QueryServiceHelper.queryDataSet("ex", "mpdm_materialplan", "id,number,materialattr", new QFilter[0], "id")));
    }

    /**
     * Seeds a user in a department, a sync-switch row with enable 0 and an old JHZ demand group
     * holding that user. It runs the plan group upgrade and prints bd_operatorgroup, the old
     * group's srcopgroupid and the switch. It then saves a new JHZ operator group and feeds the
     * plugin a save event and a delete event for it, printing the demand group linked by
     * srcopgroupid after each.
     */
    private static void planGroups() throws InterruptedException {
        DynamicObject dept = save("bos_adminorg", "number", "D01", "name", "计划部");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "U01");
        user.set("name", "张三");
        // The department and position on the user's entry are what the mirrored demand group
        // entries are later printed with.
        DynamicObject userEntry = user.getDynamicObjectCollection("entryentity").addNew();
        userEntry.set("dpt", dept);
        userEntry.set("position", "计划员");
        SaveServiceHelper.save(new DynamicObject[]{user});
        save("mpdm_upgradsynconf", "number", "PlanOperatorGroupSync", "enable", "0");
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("mpdm_demandgroup");
        old.set("number", "JHZ-OLD");
        old.set("name", "老计划组");
        old.set("operatorgrouptype", "JHZ");
        old.set("createorg", ORG);
        old.set("enable", "1");
        old.getDynamicObjectCollection("entryentity").addNew().set("operator", user);
        SaveServiceHelper.save(new DynamicObject[]{old});
        // Same version, route and script arguments as the other upgrade calls here; awaitIdle
        // follows in case the service hands work to a pool.
        new PlanBusinessGroupUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
        ThreadPools.awaitIdle();
        System.out.println("bd_operatorgroup now: " + rowsOf(QueryServiceHelper.queryDataSet("ex", "bd_operatorgroup", "id,number,entryentity.operatornumber", new QFilter[0], null))
                + "; JHZ-OLD srcopgroupid=" + QueryServiceHelper.queryOne("mpdm_demandgroup", "srcopgroupid", new QFilter[]{new QFilter("number", "=", "JHZ-OLD")}).get("srcopgroupid")
                + "; sync switch=" + QueryServiceHelper.queryOne("mpdm_upgradsynconf", "enable", new QFilter[0]).get("enable"));

        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bd_operatorgroup");
        group.set("number", "JHZ-NEW");
        group.set("name", "新计划组");
        group.set("operatorgrouptype", "JHZ");
        // createorg is a saved bos_org with id ORG here, not the bare id used for the other
        // entities.
        group.set("createorg", save("bos_org", "id", ORG, "number", "ORG01"));
        group.set("enable", "1");
        group.getDynamicObjectCollection("entryentity").addNew().set("operator", user);
        SaveServiceHelper.save(new DynamicObject[]{group});
        PlanBusinessGroupSyncPlugin plugin = new PlanBusinessGroupSyncPlugin();
        // Each event carries the group id as a string in its id list.
        plugin.handleEvent(new EntityEvent(1L, "bd_operatorgroup", "save", List.of(group.getPkValue().toString())));
        System.out.println("demand group after save event: " + rowsOf(QueryServiceHelper.queryDataSet("ex", "mpdm_demandgroup",
                "number,enable,srcopgroupid,entryentity.businessarea,entryentity.dpt,entryentity.position", new QFilter[]{new QFilter("srcopgroupid", "=", group.getPkValue())}, null)));
        plugin.handleEvent(new EntityEvent(2L, "bd_operatorgroup", "delete", List.of(group.getPkValue().toString())));
        // After the delete event the print checks whether any demand group still points at the
        // group through srcopgroupid.
        System.out.println("demand group after delete event: mirror exists=" + QueryServiceHelper.exists("mpdm_demandgroup", new QFilter[]{new QFilter("srcopgroupid", "=", group.getPkValue())}));
    }

    /**
     * Runs three transaction-out upgrade services, each after the rows it reads are seeded and
     * each followed by one print. The prints show t_mpdm_transoutbomtypes, then transaction-outs
     * joined to their BOM expand configs, then assistant data entries in one group. No awaitIdle
     * is used in this step.
     */
    private static void transactOut() {
        // Purposes A and B; TO-001 uses type 11 (A), TO-002 type 12 (B), and both start with
        // expand config 0.
        sql("insert into t_mpdm_bomtype (fid, fpurpose) values (?, ?)", 11L, "A");
        sql("insert into t_mpdm_bomtype (fid, fpurpose) values (?, ?)", 12L, "B");
        sql("insert into t_mpdm_transactout (fid, fnumber, fbomtype, fbomexpandconfig) values (?, ?, ?, ?)", 1L, "TO-001", 11L, 0L);
        sql("insert into t_mpdm_transactout (fid, fnumber, fbomtype, fbomexpandconfig) values (?, ?, ?, ?)", 2L, "TO-002", 12L, 0L);
        new MpdmTransaoutUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
        print("transaction-out BOM types", rows("select fid, fbasedataid from t_mpdm_transoutbomtypes order by fid"));
        // One config with fenable 1 and fstatus C whose entry ranks type 11 (purpose A) at
        // priority 1; the inner joins print only transaction-outs whose config id matches a config
        // with entries.
        sql("insert into t_mpdm_bomexpandconfig (fid, fnumber, fenable, fstatus) values (?, ?, ?, ?)", 21L, "CFG-A", "1", "C");
        sql("insert into t_mpdm_bomexpconfigentry (fentryid, fid, fpurpose, fbomtype, fpriority) values (?, ?, ?, ?, ?)", 22L, 21L, "A", 11L, 1);
        new MpdmTransactoutUpdateBOMConfigService().beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
        print("BOM expand configs", rows("select t.fnumber, c.fnumber as config, e.fbomtype from t_mpdm_transactout t inner join t_mpdm_bomexpandconfig c on c.fid = t.fbomexpandconfig"
                + " inner join t_mpdm_bomexpconfigentry e on e.fid = c.fid order by t.fnumber"));
        // Assistant data group the third print filters on.
        long group = 2020429999336603648L;
        for (long id : new long[]{31L, 32L}) {
            sql("insert into t_mpdm_eqmodel (fid, fmasterid, fnumber, fstatus, fenable) values (?, ?, ?, ?, ?)", id, id, "EQ-" + id, "C", "1");
            sql("insert into t_mpdm_eqmodel_l (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?)", "EQL" + id, id, "zh_CN", "机型" + id);
        }
        // Model 32 already has an entry in the group, with a different name, while model 31 has
        // none, so the print shows both cases.
        sql("insert into t_bas_assistantdataentry (fentryid, fgroupid, fnumber, fname) values (?, ?, ?, ?)", 32L, group, "EQ-32", "已有机型");
        new MpdmTransactoutUpdateEqModelService().beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
        print("equipment model assistant data", rows("select fentryid, fnumber, fname, fcreateorgid from t_bas_assistantdataentry where fgroupid = ? order by fentryid", group));
    }

    /**
     * Seeds manufacturing info 41 whose master is 51, and three report tables that point at
     * material 41: two PROP tables holding master 0 and null, and a POM table holding 0. The print
     * label expects the POM value to stay 0; ProcessReportUpgradeServiceHelper sets such 0 or null
     * values to the info's master.
     */
    private static void processReport() throws InterruptedException {
        sql("insert into t_bd_materialmftinfo (fid, fmasterid) values (?, ?)", 41L, 51L);
        sql("insert into T_PROP_MFTREPORTSUMMARY (fid, fmaterialid, fmaterialmasterid) values (?, ?, ?)", 1L, 41L, 0L);
        // null here and 0 in the other tables cover both cases the helper's query selects
        // (fmaterialmasterid = 0 or null).
        sql("insert into T_PROP_PROCESSRPTENT (fentryid, fmaterialid, fmaterialmasterid) values (?, ?, ?)", 1L, 41L, null);
        sql("insert into T_POM_MFTREPORTSUMMARY (fid, fmaterialid, fmaterialmasterid) values (?, ?, ?)", 1L, 41L, 0L);
        new ProcessReportUpgradeServiceImpl().beforeExecuteSqlWithResult("1.5.270", "1", "scm", "kd_1.5.270_prop_upgrade_matsterid_oy.sql");
        ThreadPools.awaitIdle();
        print("material master ids (PROP, PROP ENT, POM untouched)", rows("select (select fmaterialmasterid from T_PROP_MFTREPORTSUMMARY) as prop,"
                + " (select fmaterialmasterid from T_PROP_PROCESSRPTENT) as propent, (select fmaterialmasterid from T_POM_MFTREPORTSUMMARY) as pom"));
    }

    /**
     * Saves a work card with two trade relations and one reference document, plus a material
     * command, a tool demand and an mpdm_cardimpexperience record pointing at it. It reads them
     * back through getWorkCardDataNew and getBatchWorkCardData, then takes a history snapshot with
     * generatePhoto.
     */
    private static void workCards() {
        DynamicObject card = BusinessDataServiceHelper.newDynamicObject("mpdm_mrocardroute");
        // Covers every head field MroCardGeneratePhotoUtils copies into the history, plus enable
        // and status, so the snapshot printed at the end has values.
        for (String[] kv : new String[][]{{"number", "WC-001"}, {"name", "起落架检查"}, {"cardname", "起落架检查"}, {"cardnum", "C-001"},
                {"cardversion", "V2"}, {"maintrade", "机械"}, {"majorflag", "1"}, {"largemajordesc", "大修"}, {"largemajordesc_tag", "大修项目说明"},
                {"mulmajordesc", "多专业"}, {"group", "G1"}, {"enable", "1"}, {"status", "C"}}) {
            card.set(kv[0], kv[1]);
        }
        card.getDynamicObjectCollection("traderelation").addNew().set("fbasedataid", 11L);
        card.getDynamicObjectCollection("traderelation").addNew().set("fbasedataid", 12L);
        card.getDynamicObjectCollection("relentryentity1").addNew().set("docnum", "AMM-32");
        SaveServiceHelper.save(new DynamicObject[]{card});
        DynamicObject command = BusinessDataServiceHelper.newDynamicObject("mpdm_cardmatcommand");
        // materialmodelone and cabinconfig 0 line up with the modelone and cabinconfigId 0 passed
        // to the reads below.
        for (Object[] kv : new Object[][]{{"workcard", card}, {"materialmodelone", 0L}, {"cabinconfig", 0L}, {"isnewversion", "1"},
                {"enable", "1"}, {"status", "C"}, {"createorg", ORG}}) {
            command.set((String) kv[0], kv[1]);
        }
        command.getDynamicObjectCollection("entryentity").addNew().set("entryqty", new BigDecimal("4"));
        SaveServiceHelper.save(new DynamicObject[]{command});
        DynamicObject tool = save("mpdm_cardtooldemand", "workcard", card, "enable", "1", "status", "C", "createorg", ORG);
        tool.getDynamicObjectCollection("entryentity").addNew().set("entryqty", new BigDecimal("1"));
        SaveServiceHelper.save(new DynamicObject[]{tool});
        DynamicObject experience = save("mpdm_cardimpexperience", "cardnum", card, "enable", "1", "status", "C", "createorg", ORG);
        DynamicObject expEntry = experience.getDynamicObjectCollection("entryentity").addNew();
        // l1mpd, lvtwo 0 and engine model trade GE line up with the model and manufacturer
        // arguments of the reads below.
        expEntry.set("l1mpd", 0L);
        expEntry.set("lvtwo", 0L);
        expEntry.set("enginemodel", save("mpdm_enginemodel", "modeltrd", "GE"));
        expEntry.set("describe", "先检查再更换");
        SaveServiceHelper.save(new DynamicObject[]{experience});

        WorkCardDataServiceImpl service = new WorkCardDataServiceImpl();
        Set<Long> cards = Set.of((Long) card.getPkValue());
        // The result is keyed by card id as a string, then by part name such as mrocardroute or
        // cardimpexperience, each holding rows keyed by field path like traderelation.fbasedataid.
        Map<String, Map<String, List<Map<String, Object>>>> data = service.getWorkCardDataNew(cards, 0L, 0L, "GE", ORG);
        Map<String, List<Map<String, Object>>> one = data.get(card.getPkValue().toString());
        System.out.println("work card parts: " + new TreeSet<>(one.keySet()) + ", trade relation ids "
                + one.get("mrocardroute").get(0).get("traderelation.fbasedataid") + ", experience: " + one.get("cardimpexperience").get(0).get("entryentity.describe"));
        // One map per card query, carrying the same arguments as the call above plus
        // cabinconfigId.
        Map<String, Object> params = new HashMap<>();
        params.put("cardId", cards);
        params.put("modelone", 0L);
        params.put("modeltwo", 0L);
        params.put("manuFacturer", "GE");
        params.put("cabinconfigId", 0L);
        Map<String, Map<String, List<Map<String, Object>>>> batch = service.getBatchWorkCardData(List.of(params), ORG);
        System.out.println("batch work cards: " + batch.keySet() + ", material qty " + batch.get(card.getPkValue().toString()).get("cardmatcommand").get(0).get("entryentity.entryqty"));
        service.generatePhoto(cards);
        // Reads mpdm_mrocardroutehis, the entity MroCardGeneratePhotoUtils saves snapshots to.
        System.out.println("work card history: " + rowsOf(QueryServiceHelper.queryDataSet("ex", "mpdm_mrocardroutehis", "number,cardversion,srccard", new QFilter[0], null)));
    }

    /**
     * Three resource entries: numeric number 1001 with resource 0, non-numeric R-01 with a null
     * resource, and numeric 2002 already on resource 5; the print after the upgrade shows which
     * gained or kept a resource id.
     */
    private static void workCentreResources() throws InterruptedException {
        sql("insert into t_mpdm_workcentreentryb (fentryid, fresourcenumber, fresource) values (?, ?, ?)", 1L, "1001", 0L);
        sql("insert into t_mpdm_workcentreentryb (fentryid, fresourcenumber, fresource) values (?, ?, ?)", 2L, "R-01", null);
        sql("insert into t_mpdm_workcentreentryb (fentryid, fresourcenumber, fresource) values (?, ?, ?)", 3L, "2002", 5L);
        new ExcuteSQLSynWorkCenterResServiceImpl().beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
        ThreadPools.awaitIdle();
        print("work centre resources", rows("select fentryid, fresourcenumber, fresource from t_mpdm_workcentreentryb order by fentryid"));
    }

    /**
     * Creates the entity, sets alternating field/value pairs and saves it; keyValues must hold
     * pairs, since the i + 1 read on an odd count runs past the end.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    private static void sql(String sql, Object... params) {
        DB.execute(SCM, sql, params);
    }

    private static String rows(String sql, Object... params) {
        return rowsOf(DB.queryDataSet("example", SCM, sql, params));
    }

    /**
     * Renders each row as lowercase field=value pairs joined by spaces, inside List.toString
     * brackets; a row with FID 1 and FBASEDATAID 11 prints as [fid=1 fbasedataid=11].
     */
    private static String rowsOf(DataSet dataSet) {
        List<String> rows = new ArrayList<>();
        String[] fields = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(field.toLowerCase() + "=" + row.get(field));
            }
            rows.add(String.join(" ", values));
        }
        return rows.toString();
    }

    private static void print(String label, String rows) {
        System.out.println(label + ": " + rows);
    }

    /**
     * Parses a yyyy-MM-dd day to midnight in the default time zone; a malformed string becomes an
     * IllegalArgumentException carrying it.
     */
    private static Date date(String day) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException(day, e);
        }
    }
}
