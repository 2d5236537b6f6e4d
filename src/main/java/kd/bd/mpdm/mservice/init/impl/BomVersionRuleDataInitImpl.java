/*
 * Maintains three default flags (FISDEFAULT, FISDEFAULTROUTE, FISDEFAULTPROGRAME) on one fixed
 * rule row of t_bd_bomversionrule on the sys route. For each flag it queries the other rows that
 * have the flag set to '1'. If none match, the fixed row gets '1'; otherwise it gets '0', so a
 * default already chosen elsewhere stays in place. The three blocks are independent, run in order,
 * and each closes its DataSet through try-with-resources.
 */
package kd.bd.mpdm.mservice.init.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 预置版本规则（fid 780605109909666816）：其他规则已设为默认时取消其默认标识，否则设为默认。
 */
public class BomVersionRuleDataInitImpl extends AbstractDataInitImpl {
    protected static final Log logger = LogFactory.getLog(BomVersionRuleDataInitImpl.class);

    @Override
    public void execInit(Long id) {
        logger.info("------------BomVersionRuleDataInitImpl init begin----------------");
        DBRoute sysDbroute = DBRoute.of("sys");
        StringBuilder sqlstr = new StringBuilder();
        Long defaulId;
        // 物料BOM
        sqlstr.append(" select fid from t_bd_bomversionrule where FISDEFAULT = '1' and fid <> 780605109909666816 ");
        // The query keys _01, _02 and _03 give each of the three queries its own label.
        try (DataSet defaultBomversionrule = DB.queryDataSet(BomVersionRuleDataInitImpl.class.getName() + "_01", sysDbroute, sqlstr.toString())) {
            // Reset at the start of every block so that a match from an earlier flag cannot carry
            // over. The loop keeps only the last fid, because all that matters is whether any row
            // matched.
            defaulId = 0L;
            for (Row r : defaultBomversionrule) {
                defaulId = r.getLong("fid");
            }
            // A null fid or the untouched 0 both count as no other default. Example: if another
            // rule already has FISDEFAULT = '1', the fixed row is set to '0'.
            if (defaulId == null || defaulId.equals(0L)) {
                DB.execute(sysDbroute, "update t_bd_bomversionrule set FISDEFAULT = '1' where fid = 780605109909666816 ");
            } else {
                DB.execute(sysDbroute, "update t_bd_bomversionrule set FISDEFAULT = '0' where fid = 780605109909666816 ");
            }
        }
        // 工艺BOM
        sqlstr.setLength(0);
        // The builder is cleared just before, so this block runs only the route-flag query.
        sqlstr.append(" select fid from t_bd_bomversionrule where FISDEFAULTROUTE = '1' and fid <> 780605109909666816 ");
        try (DataSet defaultBomversionrule = DB.queryDataSet(BomVersionRuleDataInitImpl.class.getName() + "_02", sysDbroute, sqlstr.toString())) {
            defaulId = 0L;
            for (Row r : defaultBomversionrule) {
                defaulId = r.getLong("fid");
            }
            if (defaulId == null || defaulId.equals(0L)) {
                DB.execute(sysDbroute, "update t_bd_bomversionrule set FISDEFAULTROUTE = '1' where fid = 780605109909666816 ");
            } else {
                DB.execute(sysDbroute, "update t_bd_bomversionrule set FISDEFAULTROUTE = '0' where fid = 780605109909666816 ");
            }
        }
        // 程控BOM
        sqlstr.setLength(0);
        sqlstr.append(" select fid from t_bd_bomversionrule where FISDEFAULTPROGRAME = '1' and fid <> 780605109909666816 ");
        try (DataSet defaultBomversionrule = DB.queryDataSet(BomVersionRuleDataInitImpl.class.getName() + "_03", sysDbroute, sqlstr.toString())) {
            defaulId = 0L;
            for (Row r : defaultBomversionrule) {
                defaulId = r.getLong("fid");
            }
            if (defaulId == null || defaulId.equals(0L)) {
                DB.execute(sysDbroute, "update t_bd_bomversionrule set FISDEFAULTPROGRAME = '1' where fid = 780605109909666816 ");
            } else {
                DB.execute(sysDbroute, "update t_bd_bomversionrule set FISDEFAULTPROGRAME = '0' where fid = 780605109909666816 ");
            }
        }
        logger.info("------------BomVersionRuleDataInitImpl init end----------------");
    }
}
