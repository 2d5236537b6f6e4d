/*
 * Tests PlanBusinessGroupSyncPlugin, which on bd_operatorgroup events keeps mirror records in
 * mpdm_demandgroup for groups of type JHZ. Also tests PlanBusinessGroupUpgradeService, which links
 * older mirrors to new operator groups. The setup method seeds an org, a department and a user
 * with one post. Each test writes the PlanOperatorGroupSync switch in mpdm_upgradsynconf, builds
 * groups with bdGroup, fires events with event and reads mirrors as row strings. The teardown
 * clears every table the tests touch.
 */
package kd.bd.mpdm.mservice.materialplan;

import static kd.bd.mpdm.mservice.Fixtures.clear;
import static kd.bd.mpdm.mservice.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

class PlanBusinessGroupTest {
    private final PlanBusinessGroupSyncPlugin plugin = new PlanBusinessGroupSyncPlugin();
    private DynamicObject org;
    private DynamicObject dept;
    private DynamicObject user;

    @BeforeEach
    void seedOperator() {
        org = save("bos_org", "number", "ORG01");
        dept = save("bos_adminorg", "number", "D01");
        // The user's only post is department D01 with position 计划员; the mirror entry is expected
        // to carry both.
        DynamicObjectCollection posts = new DynamicObjectCollection();
        posts.addNew().set("dpt", dept);
        posts.get(0).set("position", "计划员");
        user = save("bos_user", "number", "U01", "name", "张三", "entryentity", posts);
    }

    @AfterEach
    void clean() {
        clear("bos_org", "bos_adminorg", "bos_user", "mpdm_upgradsynconf", "bd_operatorgroup", "mpdm_demandgroup", "pom_mftorder");
    }

    /**
     * Writes one operator entry per invalidFlags value, each for the same user with that flag. The
     * group's name equals its number, and the group is enabled under the seeded org.
     */
    private DynamicObject bdGroup(String number, String type, String... invalidFlags) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (String invalid : invalidFlags) {
            DynamicObject entry = entries.addNew();
            entry.set("operator", user);
            entry.set("invalid", invalid);
        }
        return save("bd_operatorgroup", "number", number, "name", number, "operatorgrouptype", type, "createorg", org, "enable", "1", "entryentity", entries);
    }

    /**
     * Keys are the groups' pks as strings, and handleEvent must return the event's id, 7.
     */
    private void event(String operation, DynamicObject... groups) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject group : groups) {
            keys.add(group.getPkValue().toString());
        }
        assertEquals(7L, plugin.handleEvent(new EntityEvent(7L, "bd_operatorgroup", operation, keys)));
    }

    /**
     * Returns one string per mirror row in List.toString form, e.g. "[JHZ-2, 0]". fields is split
     * on commas only, so it must not contain spaces.
     */
    private static List<String> mirrors(String fields) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("test", "mpdm_demandgroup", fields, new QFilter[0], null)) {
            for (Row row : dataSet) {
                List<Object> values = new ArrayList<>();
                for (String field : fields.split(",")) {
                    values.add(row.get(field));
                }
                rows.add(values.toString());
            }
        }
        return rows;
    }

    @Test
    void jhzGroupSaveCreatesThenUpdatesItsMirror() {
        save("mpdm_upgradsynconf", "number", "PlanOperatorGroupSync", "enable", "1");
        // Of its two entries only the one with invalid "0" should be mirrored, giving a single row
        // with business area MRP.
        DynamicObject group = bdGroup("JHZ-1", "JHZ", "0", "1");

        event("save", group);
        String expected = "[" + group.getPkValue() + ", JHZ-1, " + user.getPkValue() + ", MRP, " + dept.getPkValue() + ", 计划员]";
        assertEquals(List.of(expected), mirrors("srcopgroupid,name,entryentity.operator,entryentity.businessarea,entryentity.dpt,entryentity.position"));

        // Saving the renamed, disabled group and firing save again must update the same mirror,
        // still one row, not create another.
        group.set("name", "计划组");
        group.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{group});
        event("save", group);
        assertEquals(List.of("[JHZ-1, 计划组, 0, " + user.getPkValue() + "]"), mirrors("number,name,enable,entryentity.operator"));
    }

    @Test
    void deleteRemovesUnreferencedMirrorsAndDisablesReferencedOnes() {
        save("mpdm_upgradsynconf", "number", "PlanOperatorGroupSync", "enable", "1");
        DynamicObject free = bdGroup("JHZ-1", "JHZ", "0");
        DynamicObject used = bdGroup("JHZ-2", "JHZ", "0");
        event("save", free, used);
        DynamicObject usedMirror = QueryServiceHelper.queryOne("mpdm_demandgroup", "id", new QFilter[]{new QFilter("srcopgroupid", "=", used.getPkValue())});
        // A DynamicObject carrying only the mirror's id is enough for the order to reference it.
        DynamicObject mirror = new DynamicObject("mpdm_demandgroup");
        mirror.set("id", usedMirror.get("id"));
        // A draft referencing the mirror counts as a reference.
        save("pom_mftorder", "status", "A", "demandgroup", mirror);

        // Deleting both removes JHZ-1's mirror but keeps JHZ-2's, which the order references, with
        // enable 0.
        event("delete", free, used);

        assertEquals(List.of("[JHZ-2, 0]"), mirrors("number,enable"));
    }

    @Test
    void nonJhzGroupsAndEventsWhileTheSwitchIsOffChangeNothing() {
        // With the switch off nothing is mirrored. After it is switched on, an XSZ group is still
        // not mirrored.
        DynamicObject sync = save("mpdm_upgradsynconf", "number", "PlanOperatorGroupSync", "enable", "0");
        event("save", bdGroup("JHZ-1", "JHZ", "0"));
        assertTrue(mirrors("id").isEmpty());

        sync.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{sync});
        event("save", bdGroup("XSZ-1", "XSZ", "0"));
        assertTrue(mirrors("id").isEmpty());
    }

    @Test
    void upgradeLinksUnlinkedMirrorsToNewBdGroupsAndSwitchesSyncOn() throws InterruptedException {
        DynamicObject sync = save("mpdm_upgradsynconf", "number", "PlanOperatorGroupSync", "enable", "0");
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.addNew().set("operator", user);
        // srcopgroupid 0 marks a mirror not yet linked to any operator group.
        save("mpdm_demandgroup", "number", "JHZ-OLD", "name", "老计划组", "operatorgrouptype", "JHZ", "createorg", 1001L, "org", 1001L,
                "enable", "1", "srcopgroupid", 0L, "entryentity", entries);

        new PlanBusinessGroupUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
        ThreadPools.awaitIdle();

        // The upgrade should create one operator group copying the mirror's number and name, with
        // operator number U01, entry group name and org 1001. It should link the mirror to that
        // group's id and switch sync on, leaving no mirror with srcopgroupid 0.
        DynamicObject bd = QueryServiceHelper.queryOne("bd_operatorgroup", "id,number,name,org,entryentity.operatornumber,entryentity.opergrpname",
                new QFilter[0]);
        assertEquals(List.of("JHZ-OLD", "老计划组", "U01", "老计划组"), List.of(bd.get("number"), bd.get("name"),
                bd.get("entryentity.operatornumber"), bd.get("entryentity.opergrpname")));
        assertEquals(1001L, bd.get("org"));
        assertEquals(List.of("[" + bd.get("id") + "]"), mirrors("srcopgroupid"));
        assertEquals("1", QueryServiceHelper.queryOne("mpdm_upgradsynconf", "enable", new QFilter[]{new QFilter("id", "=", sync.getPkValue())}).get("enable"));
        assertFalse(QueryServiceHelper.exists("mpdm_demandgroup", new QFilter[]{new QFilter("srcopgroupid", "=", 0L)}));
    }
}
