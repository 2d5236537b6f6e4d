/*
 * Tests several upgrade services by seeding tables with raw SQL, running each service through
 * upgrade, and checking the tables with the Fixtures rows and value helpers. Every service gets
 * the same version arguments, but ProcessReportUpgradeServiceImpl behaves differently by SQL file
 * name. The teardown clears every table any test writes.
 */
package kd.bd.mpdm.mservice.upgrade;

import static kd.bd.mpdm.mservice.Fixtures.clear;
import static kd.bd.mpdm.mservice.Fixtures.rows;
import static kd.bd.mpdm.mservice.Fixtures.sql;
import static kd.bd.mpdm.mservice.Fixtures.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.mservice.workcenter.ExcuteSQLSynWorkCenterResServiceImpl;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.threads.ThreadPools;

class UpgradeServicesTest {
    /**
     * Assistant-data group id under which the equipment-model upgrade is expected to write, used
     * both to seed an existing entry and to filter results.
     */
    private static final long EQ_GROUP = 2020429999336603648L;

    @AfterEach
    void clean() {
        clear("t_mpdm_transactout", "t_mpdm_transoutbomtypes", "t_mpdm_bomtype", "t_mpdm_bomexpandconfig", "t_mpdm_bomexpandconfig_l",
                "t_mpdm_bomexpconfigentry", "t_mpdm_eqmodel", "t_mpdm_eqmodel_l", "t_bas_assistantdataentry", "t_bas_assistantdataentry_l",
                "t_org_org", "t_bd_materialmftinfo", "T_POM_MFTREPORTSUMMARY", "T_OM_PROCESSRPTENT", "T_SFC_PROCESSRPTENT",
                "T_PROP_MFTREPORTSUMMARY", "T_PROP_PROCESSRPTENT", "t_mpdm_workcentreentryb");
    }

    /**
     * Runs one upgrade step with fixed version arguments and the given SQL file name, then waits
     * on ThreadPools.awaitIdle before the test reads the tables.
     */
    private static void upgrade(IUpgradeService service, String sqlFile) throws InterruptedException {
        service.beforeExecuteSqlWithResult("1.5.270", "1", "scm", sqlFile);
        ThreadPools.awaitIdle();
    }

    /**
     * Every row starts with fbomexpandconfig 0, while fbomtype may be a real id, 0 or null.
     */
    private void transactOut(long id, String number, Long bomType) {
        sql("insert into t_mpdm_transactout (fid, fnumber, fbomtype, fbomexpandconfig) values (?, ?, ?, ?)", id, number, bomType, 0L);
    }

    @Test
    void transactOutBomTypesMoveIntoTheirTableOnce() throws InterruptedException {
        transactOut(1L, "TO-1", 11L);
        transactOut(2L, "TO-2", 0L);
        transactOut(3L, "TO-3", null);

        upgrade(new MpdmTransaoutUpgradeService(), "upgrade.sql");
        assertEquals(List.of(Arrays.asList(1L, 11L)), rows("select fid, fbasedataid from t_mpdm_transoutbomtypes"));

        transactOut(4L, "TO-4", 12L);
        upgrade(new MpdmTransaoutUpgradeService(), "upgrade.sql");
        assertEquals(1L, value("select count(*) from t_mpdm_transoutbomtypes"));
    }

    @Test
    void transactOutReusesAMatchingConfigAndSharesOneNewConfigPerBomTypeSet() throws InterruptedException {
        // Config 21 is enabled with entry A/11. Config 23 is disabled with entry B/12, so it must
        // not be reused.
        sql("insert into t_mpdm_bomtype (fid, fpurpose) values (?, ?), (?, ?)", 11L, "A", 12L, "B");
        sql("insert into t_mpdm_bomexpandconfig (fid, fnumber, fenable, fstatus) values (?, ?, ?, ?), (?, ?, ?, ?)", 21L, "CFG-A", "1", "C", 23L, "CFG-OFF", "0", "C");
        sql("insert into t_mpdm_bomexpconfigentry (fentryid, fid, fpurpose, fbomtype, fpriority) values (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
                22L, 21L, "A", 11L, 1, 24L, 23L, "B", 12L, 1);
        // TO-1's type 11 matches CFG-A. TO-2 and TO-3 both have type 12, which only the disabled
        // config covers, so they must share one new config.
        long[][] bomTypes = {{1L, 11L}, {2L, 12L}, {3L, 12L}};
        for (long[] row : bomTypes) {
            // Long numbers check that the new config's number keeps the first 22 characters,
            // "TRANSACTOUT-NUMBER-LON", followed by six digits.
            transactOut(row[0], "TRANSACTOUT-NUMBER-LONGER-THAN-22-" + row[0], 0L);
            sql("insert into t_mpdm_transoutbomtypes (fpkid, fid, fbasedataid) values (?, ?, ?)", 100L + row[0], row[0], row[1]);
        }

        upgrade(new MpdmTransactoutUpdateBOMConfigService(), "upgrade.sql");

        assertEquals(21L, value("select fbomexpandconfig from t_mpdm_transactout where fid = ?", 1L));
        Object created = value("select fbomexpandconfig from t_mpdm_transactout where fid = ?", 2L);
        assertEquals(created, value("select fbomexpandconfig from t_mpdm_transactout where fid = ?", 3L));
        List<Object> config = rows("select fnumber, fenable, fstatus from t_mpdm_bomexpandconfig where fid = ?", created).get(0);
        assertTrue(config.get(0).toString().matches("TRANSACTOUT-NUMBER-LON\\d{6}"), config.toString());
        assertEquals(List.of("1", "C"), config.subList(1, 3));
        // The new config gets a single entry copying purpose B, type 12, priority 1, and name rows
        // for zh_CN and zh_TW.
        assertEquals(List.of(List.of("B", 12L, 1)), rows("select fpurpose, fbomtype, fpriority from t_mpdm_bomexpconfigentry where fid = ?", created));
        assertEquals(List.of("zh_CN", "zh_TW"), rows("select flocaleid from t_mpdm_bomexpandconfig_l where fid = ? order by flocaleid", created)
                .stream().map(r -> r.get(0)).toList());
    }

    @Test
    void equipmentModelsBecomeAssistantDataUnlessAlreadyThere() throws InterruptedException {
        // Org 1001 is expected as the create org of each assistant-data entry written.
        sql("insert into t_org_org (fid, fnumber, fname, fparentid) values (?, ?, ?, ?)", 1001L, "ORG01", "工厂", 0L);
        for (long id : new long[]{31L, 32L}) {
            sql("insert into t_mpdm_eqmodel (fid, fmasterid, fnumber, fstatus, fenable) values (?, ?, ?, ?, ?)", id, id, "EQ-" + id, "C", "1");
            sql("insert into t_mpdm_eqmodel_l (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?), (?, ?, ?, ?)",
                    "CN" + id, id, "zh_CN", "机型" + id, "EN" + id, id, "en_US", "Model " + id);
        }
        // Model 32 already has an entry in the group, so it must stay untouched, with its nulls
        // and its name 已有, and gain no name row.
        sql("insert into t_bas_assistantdataentry (fentryid, fgroupid, fnumber, fname) values (?, ?, ?, ?)", 32L, EQ_GROUP, "EQ-32", "已有");

        upgrade(new MpdmTransactoutUpdateEqModelService(), "upgrade.sql");

        // Model 31 is copied with master id, number, Chinese name, org 1001 and control strategy
        // 6; only its zh_CN name row is written although en_US exists.
        assertEquals(List.of(List.of(31L, 31L, "EQ-31", "机型31", 1001L, "6"), Arrays.asList(32L, null, "EQ-32", "已有", null, null)),
                rows("select fentryid, fmasterid, fnumber, fname, fcreateorgid, fctrlstrategy from t_bas_assistantdataentry where fgroupid = ? order by fentryid", EQ_GROUP));
        assertEquals(List.of(List.of("CN31", 31L, "zh_CN", "机型31")), rows("select fpkid, fentryid, flocaleid, fname from t_bas_assistantdataentry_l"));
    }

    @Test
    void processReportMasterIdsAreFilledOnlyInTheTablesOfTheSqlFile() throws InterruptedException {
        sql("insert into t_bd_materialmftinfo (fid, fmasterid) values (?, ?)", 41L, 51L);
        // Summary row 1 has master 0 and row 2 has 99; the entry row has null; the POM summary has
        // 0. Production info 41 has master 51.
        sql("insert into T_PROP_MFTREPORTSUMMARY (fid, fmaterialid, fmaterialmasterid) values (?, ?, ?), (?, ?, ?)", 1L, 41L, 0L, 2L, 41L, 99L);
        sql("insert into T_PROP_PROCESSRPTENT (fentryid, fmaterialid, fmaterialmasterid) values (?, ?, ?)", 1L, 41L, null);
        sql("insert into T_POM_MFTREPORTSUMMARY (fid, fmaterialid, fmaterialmasterid) values (?, ?, ?)", 1L, 41L, 0L);

        // An unrecognised SQL file name must change nothing.
        upgrade(new ProcessReportUpgradeServiceImpl(), "kd_1.5.270_unknown.sql");
        assertEquals(0L, value("select fmaterialmasterid from T_PROP_MFTREPORTSUMMARY where fid = ?", 1L));

        // With the prop file, 0 and null masters become 51 from production info 41 while 99 stays,
        // and T_POM_MFTREPORTSUMMARY, not covered by this file, keeps 0.
        upgrade(new ProcessReportUpgradeServiceImpl(), "kd_1.5.270_prop_upgrade_matsterid_oy.sql");
        assertEquals(List.of(List.of(1L, 51L), List.of(2L, 99L)), rows("select fid, fmaterialmasterid from T_PROP_MFTREPORTSUMMARY order by fid"));
        assertEquals(51L, value("select fmaterialmasterid from T_PROP_PROCESSRPTENT"));
        assertEquals(0L, value("select fmaterialmasterid from T_POM_MFTREPORTSUMMARY"));
    }

    private void resource(long id, String number, Long resource) {
        sql("insert into t_mpdm_workcentreentryb (fentryid, fresourcenumber, fresource) values (?, ?, ?)", id, number, resource);
    }

    @Test
    void workCentreResourcesTakeAllDigitNumbersWhereUnset() throws InterruptedException {
        // Unset (0 or null) resources with all-digit numbers take that number, so 1 gets 1001 and
        // 4 gets 3003. R-01 stays null, and the already set 5 is kept.
        resource(1L, "1001", 0L);
        resource(2L, "R-01", null);
        resource(3L, "2002", 5L);
        resource(4L, "3003", null);

        upgrade(new ExcuteSQLSynWorkCenterResServiceImpl(), "upgrade.sql");

        assertEquals(Arrays.asList(1001L, null, 5L, 3003L), rows("select fresource from t_mpdm_workcentreentryb order by fentryid").stream().map(r -> r.get(0)).toList());
    }

    @Test
    void workCentreResourceSyncRollsBackWhenItFails() throws InterruptedException {
        // 9999 breaks the added check constraint while 1001 would pass. Both rows staying 0 shows
        // the whole sync is rolled back.
        resource(1L, "1001", 0L);
        resource(2L, "9999", 0L);
        sql("alter table t_mpdm_workcentreentryb add constraint ck_resource check (fresource < 5000)");
        try {
            upgrade(new ExcuteSQLSynWorkCenterResServiceImpl(), "upgrade.sql");
        } finally {
            // Dropped in finally so the constraint never outlives this test.
            sql("alter table t_mpdm_workcentreentryb drop constraint ck_resource");
        }

        assertEquals(List.of(0L, 0L), rows("select fresource from t_mpdm_workcentreentryb order by fentryid").stream().map(r -> r.get(0)).toList());
    }
}
