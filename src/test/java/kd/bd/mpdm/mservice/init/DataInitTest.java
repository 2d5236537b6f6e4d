/*
 * Checks the data-init jobs against seeded tables. It covers the bookkeeping AbstractDataInitImpl
 * writes to t_mpdm_datainitconfig for background and foreground runs, and how the BOM version rule
 * init sets the preset rule's default flags. It also covers how the calendar-set init copies a
 * plan calendar and builds settings for the org, workshop and work centre. Each test seeds through
 * Fixtures, and clean empties every touched table after each test so no rows carry over.
 */
package kd.bd.mpdm.mservice.init;

import static kd.bd.mpdm.mservice.Fixtures.clear;
import static kd.bd.mpdm.mservice.Fixtures.date;
import static kd.bd.mpdm.mservice.Fixtures.rows;
import static kd.bd.mpdm.mservice.Fixtures.sql;
import static kd.bd.mpdm.mservice.Fixtures.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.mservice.init.impl.AbstractDataInitImpl;
import kd.bd.mpdm.mservice.init.impl.BomVersionRuleDataInitImpl;
import kd.bd.mpdm.mservice.init.impl.CalendarSetDataInitImpl;
import kd.bos.instance.Instance;
import kd.bos.threads.ThreadPools;

class DataInitTest {
    /**
     * Id of the rule the BOM version rule init updates; HostExample seeds the same value.
     */
    private static final long PRESET = 780605109909666816L;
    private static final long ORG = 1001L;

    @AfterEach
    void clean() {
        clear("t_mpdm_datainitconfig", "t_bd_bomversionrule", "t_mrp_plancalendar", "t_mrp_plancalendarentry",
                "t_mrp_plancalendar_l", "t_org_org", "t_fmm_defaultorg", "t_mpdm_workshopsetup", "t_mpdm_workcentre", "t_mpdm_workcentre_l",
                "t_mpdm_calendar", "t_mpdm_calendarentry", "t_mpdm_calendar_l", "t_mpdm_calendar_u", "t_mpdm_calendarset",
                "t_mpdm_calendarsetentry", "t_mpdm_calendarset_l");
    }

    private void seedConfig(long id, int execCount) {
        sql("insert into t_mpdm_datainitconfig (fid, fexeccount) values (?, ?)", id, execCount);
    }

    /**
     * The three flags are, in column order, default for material BOMs, for routes and for
     * programs.
     */
    private void rule(long id, String material, String route, String program) {
        sql("insert into t_bd_bomversionrule (fid, fisdefault, fisdefaultroute, fisdefaultprograme) values (?, ?, ?, ?)", id, material, route, program);
    }

    @Test
    void backgroundRunsRecordSuccessEndTimeInstanceAndEachRaisesTheCount() throws InterruptedException {
        seedConfig(1L, 2);
        rule(PRESET, "0", "0", "0");

        new BomVersionRuleDataInitImpl().startInit(1L, true);
        // Waits for the background task before reading; without it the status could still be
        // unset.
        ThreadPools.awaitIdle();

        List<Object> status = rows("select fexecstatus, fexecresult, fexecresult_tag, fexeccount, fexecendtime from t_mpdm_datainitconfig where fid = ?", 1L).get(0);
        assertEquals("C", status.get(0));
        assertEquals("ok", status.get(1));
        assertTrue(status.get(2).toString().contains(Instance.getInstanceId()));
        assertEquals(3, status.get(3));
        assertNotNull(status.get(4));
        new BomVersionRuleDataInitImpl().startInit(1L, true);
        ThreadPools.awaitIdle();
        assertEquals(4, value("select fexeccount from t_mpdm_datainitconfig where fid = ?", 1L));
    }

    @Test
    void presetBomVersionRuleBecomesDefaultOnlyWhereNoOtherRuleIs() {
        rule(PRESET, "1", "0", "1");
        rule(2L, "1", "0", "0");

        // Foreground run with config id 1, which has no config row in this test; the rule flags
        // are still updated.
        new BomVersionRuleDataInitImpl().startInit(1L, false);

        // Another rule is default for material BOMs only: the preset gives way there and takes the other two.
        assertEquals(List.of("0", "1", "1"), rows("select fisdefault, fisdefaultroute, fisdefaultprograme from t_bd_bomversionrule where fid = ?", PRESET).get(0));
    }

    @Test
    void failingInitWritesStatusDInBackgroundAndThrowsInForeground() throws InterruptedException {
        seedConfig(5L, 0);
        // A subclass whose execInit always throws exposes both failure paths of startInit.
        AbstractDataInitImpl failing = new AbstractDataInitImpl() {
            @Override
            public void execInit(Long id) {
                throw new IllegalStateException("配置缺失");
            }
        };

        // In the foreground the exception reaches the caller and no status is written, so
        // fexecstatus stays null on the seeded row.
        assertThrows(IllegalStateException.class, () -> failing.startInit(5L, false));
        assertNull(value("select fexecstatus from t_mpdm_datainitconfig where fid = ?", 5L));

        // In the background the exception is caught instead: status D, a result starting with the
        // error prefix, the message in the tag column, and the count raised from 0 to 1.
        failing.startInit(5L, true);
        ThreadPools.awaitIdle();
        List<Object> status = rows("select fexecstatus, fexecresult, fexecresult_tag, fexeccount from t_mpdm_datainitconfig where fid = ?", 5L).get(0);
        assertEquals("D", status.get(0));
        assertTrue(status.get(1).toString().startsWith("发生错误："));
        assertTrue(status.get(2).toString().contains("配置缺失"));
        assertEquals(1, status.get(3));
    }

    /**
     * Plan calendar 101 has a null control strategy and expires from month 2 of one year to month
     * 2 of the next. The workshop uses class system 8 unlike the org's 7, and the work centre's
     * calendar 556 differs from the workshop's 555.
     */
    private void seedCalendarSources() {
        sql("insert into t_org_org (fid, fnumber, fname, fparentid) values (?, ?, ?, ?)", ORG, "ORG01", "工厂", 0L);
        sql("insert into t_mrp_plancalendar (fid, fnumber, fstatus, fenable, fisdefalt, fcreateorgid, forgid, fctrlstrategy, fexpiringyearfrom, fexpiringmonthfrom, fexpiringyearto, fexpiringmonthto)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 101L, "PC01", "C", "1", "1", ORG, ORG, null, 2026, 2, 2027, 2);
        sql("insert into t_mrp_plancalendarentry (fentryid, fid, fseq, fworkdate, fdatetype) values (?, ?, ?, ?, ?)", 1L, 101L, 1, date("2026-02-01"), "2");
        sql("insert into t_mrp_plancalendarentry (fentryid, fid, fseq, fworkdate, fdatetype) values (?, ?, ?, ?, ?)", 2L, 101L, 2, date("2026-02-02"), "1");
        sql("insert into t_mrp_plancalendar_l (fpkid, fid, flocaleid, fname) values (?, ?, ?, ?)", "L1", 101L, "zh_CN", "计划日历");
        sql("insert into t_fmm_defaultorg (fcreateorgid, fcalendar, fclasssysteam, fstatus, fenable) values (?, ?, ?, ?, ?)", ORG, 555L, 7L, "C", "1");
        sql("insert into t_mpdm_workshopsetup (fid, fnumber, fname, fcreateorgid, fcalendar, fclasssystem, fstatus, fenable) values (?, ?, ?, ?, ?, ?, ?, ?)", 2001L, "WS01", "一车间", ORG, 555L, 8L, "C", "1");
        sql("insert into t_mpdm_workcentre (fid, fnumber, fcreateorgid, fcalendar, fworkshop, fstatus, fenable) values (?, ?, ?, ?, ?, ?, ?)", 3001L, "WC01", ORG, 556L, 2001L, "C", "1");
        sql("insert into t_mpdm_workcentre_l (fid, flocaleid, fname) values (?, ?, ?)", 3001L, "zh_CN", "加工中心");
    }

    @Test
    void calendarInitCopiesPlanCalendarAndBuildsSettingsByOrgWorkshopAndWorkCentre() {
        // In the expected settings the workshop carries its own class system 8 while the work
        // centre carries 0.
        seedCalendarSources();

        new CalendarSetDataInitImpl().startInit(9L, false);

        List<Object> calendar = rows("select fid, fnumber, fctrlstrategy, fstartdate, fenddate, fisdefalt from t_mpdm_calendar where fsrccalendarid = ?", 101L).get(0);
        Object calendarId = calendar.get(0);
        // The copy's number is the source number with a PLAN_ prefix, and its control strategy is
        // 5 though the source's is null.
        assertEquals(List.of("PLAN_PC01", "5"), calendar.subList(1, 3));
        // The start is midnight on the first day of the from-month and the end is 23:59:59 on the
        // last day of the to-month, the 28th for month 2 of a non-leap year.
        assertEquals(Timestamp.valueOf("2026-02-01 00:00:00"), calendar.get(3));
        assertEquals(Timestamp.valueOf("2027-02-28 23:59:59"), calendar.get(4));
        // The copy is not default (0) although the source plan calendar is (1).
        assertEquals("0", calendar.get(5));
        assertEquals(2L, value("select count(*) from t_mpdm_calendarentry where fid = ?", calendarId));
        assertEquals("计划日历", value("select fname from t_mpdm_calendar_l where fid = ?", calendarId));
        assertEquals(ORG, value("select fuseorgid from t_mpdm_calendar_u where fdataid = ?", calendarId));
        // One setting per object: the org's holds the copied calendar for planning, then its default calendar for production.
        assertEquals(List.of(
                List.of("A_ORG01", "A", ORG, 1, calendarId, "0", "1", 7L),
                List.of("A_ORG01", "A", ORG, 2, 555L, "1", "0", 7L),
                List.of("B_WS01", "B", 2001L, 1, 555L, "1", "0", 8L),
                List.of("C_WC01", "C", 3001L, 1, 556L, "1", "0", 0L)),
                rows("select s.fnumber, s.fobjecttype, case s.fobjecttype when 'A' then s.forgid when 'B' then s.fworkshopid else s.fworkcenterid end,"
                        + " e.fseq, e.fcalendarid, e.fiseffectproduct, e.fiseffectplan, e.fclasssystemid from t_mpdm_calendarset s"
                        + " inner join t_mpdm_calendarsetentry e on e.fid = s.fid order by s.fobjecttype, e.fseq"));
        // The name is compared from its third character on, so only the work centre name it ends
        // with is checked.
        assertEquals("加工中心", value("select s.fname from t_mpdm_calendarset s where s.fobjecttype = 'C'").toString().substring(2));
    }

    @Test
    void existingOrgSettingGetsNextSequenceAndNoSecondProductionEffect() {
        sql("insert into t_org_org (fid, fnumber, fname, fparentid) values (?, ?, ?, ?)", ORG, "ORG01", "工厂", 0L);
        sql("insert into t_fmm_defaultorg (fcreateorgid, fcalendar, fclasssysteam, fstatus, fenable) values (?, ?, ?, ?, ?)", ORG, 555L, 7L, "C", "1");
        sql("insert into t_mpdm_calendarset (fid, fnumber, fobjecttype, forgid, fworkshopid, fworkcenterid) values (?, ?, ?, ?, ?, ?)", 900L, "A_OLD", "A", ORG, 0L, 0L);
        sql("insert into t_mpdm_calendarsetentry (fentryid, fid, fseq, fcalendarid, fiseffectproduct, fiseffectplan) values (?, ?, ?, ?, ?, ?)", 901L, 900L, 3, 444L, "1", "0");

        new CalendarSetDataInitImpl().startInit(9L, false);

        // No second setting is created, and calendar 555 is appended at the next sequence, 3 + 1 =
        // 4, with neither production nor planning effect, because production is already taken.
        assertEquals(1L, value("select count(*) from t_mpdm_calendarset"));
        assertEquals(List.of(4, "0", "0"), rows("select fseq, fiseffectproduct, fiseffectplan from t_mpdm_calendarsetentry where fcalendarid = ?", 555L).get(0));
    }
}
