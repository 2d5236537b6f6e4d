/*
 * Copies equipment models from the "scm" tables into assistant-data entries on the "basedata"
 * route. The zh_CN name of each model becomes a header row and a locale row, both keyed by the
 * model's fid. Rows whose fid already exists as an entry in the fixed group are dropped before the
 * inserts, so a re-run does not insert them again. The root org id stored as the creating org is
 * fetched with retries and falls back to a fixed value.
 */
package kd.bd.mpdm.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class MpdmTransactoutUpdateEqModelService implements IUpgradeService {

	protected final static Log logger = LogFactory.getLog(MpdmTransactoutUpdateEqModelService.class);

	public final static String INSERTHeadL_SQL = "insert into t_bas_assistantdataentry_l " + "(FPkId,fentryid,flocaleid,fname,ffullname)"
			+ "values(?,?,?,?,?)";

	public final static String INSERTHead_SQL = "INSERT INTO t_bas_assistantdataentry "
			+ "(fentryid,fmasterid,fgroupid,fnumber,fstatus,fseq,fenable,flevel,flongnumber,fisleaf,fparent,fname,ffullname,fcreateorgid,fctrlstrategy) "
			+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// 获取数据库连接
		DBRoute scmRoute = new DBRoute("scm");
		DBRoute basedataRoute = new DBRoute("basedata");
		DataSet oldEqmodeDs = getEqmodelData(scmRoute);
		if (!oldEqmodeDs.isEmpty()) {
			Set<Long> eqmodeIds = new HashSet<Long>();
			// 需要更新的参数列表
			Map<Long, Object[]> eqmodeHeadparams = new HashMap<Long, Object[]>(16);
			// Both maps are keyed by model fid, so removing one fid drops that model's header and
			// locale rows together.
			Map<Long, Object[]> eqmodeHeadLparams = new HashMap<Long, Object[]>(16);
			Long rootOrgId = 0L;
			// Makes up to 10 attempts, sleeping 2 s after each exception, and stops as soon as a
			// positive id comes back; the worst case waits about 20 s.
			for (int i = 0; (rootOrgId == null || rootOrgId <= 0) && i < 10; i++) {
				try {
					rootOrgId = OrgUnitServiceHelper.getRootOrgId();
				} catch (Exception ex) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						logger.error(e);
					}
				}
			}
			// If every attempt failed or gave null or 0, the fixed fallback id is used instead.
			if (rootOrgId == null || rootOrgId == 0) {
				rootOrgId = 100000L;
			}
			for (Row row : oldEqmodeDs) {
				Long pkValue = row.getLong("FID");
				String pkid = row.getString("FPKID");
				String number = row.getString("FNUMBER");
				String status = row.getString("FSTATUS");
				String enable = row.getString("FENABLE");
				String name = row.getString("FNAME");
				eqmodeIds.add(row.getLong("FID"));
				// The fid serves as entry id, master id and parent-less key; values follow
				// INSERTHead_SQL's column order, with the number repeated as the long number.
				eqmodeHeadparams.put(pkValue,
						new Object[] {pkValue, pkValue, 2020429999336603648l, number, status, 0, enable, 1, number, "1", 0,
								name, name, rootOrgId, "6"});

				// The locale row reuses the source locale row's FPKID as its own key.
				eqmodeHeadLparams.put(pkValue, new Object[] {pkid, pkValue, "zh_CN", name, name});
			}
			oldEqmodeDs.close();
			// 判断插入的数据是否已经存在于基础资料表中
			Set<Long> entryIds = getAssistantdata(basedataRoute);
			// Skips any model whose fid is already an entry in the target group, which keeps the
			// copy idempotent.
			Iterator<Long> iterator = eqmodeIds.iterator();
			while (iterator.hasNext()) {
				Long next = iterator.next();
				if (entryIds.contains(next)) {
					eqmodeHeadparams.remove(next);
					eqmodeHeadLparams.remove(next);
				}
			}
			// 没有数据需要更新 退出
			if (eqmodeIds.isEmpty()) {
				result.setSuccess(true);
				result.setLog("no data need update.");
				return result;
			}
			if (!eqmodeHeadparams.isEmpty()) {
				List<Object[]> params = new ArrayList<Object[]>(eqmodeHeadparams.values());
				DB.executeBatch(basedataRoute, INSERTHead_SQL, params);
			}
			if (!eqmodeHeadLparams.isEmpty()) {
				List<Object[]> params = new ArrayList<Object[]>(eqmodeHeadLparams.values());
				DB.executeBatch(basedataRoute, INSERTHeadL_SQL, params);
			}
		} else {
			oldEqmodeDs.close();
		}
		result.setSuccess(true);
		result.setLog("data update successfully.");
		return result;
	}

	/**
	 * Collects every entry id under the same fixed group id that the inserts use.
	 */
	private Set<Long> getAssistantdata(DBRoute basedataRoute) {
		String sql = "select fentryid from t_bas_assistantdataentry where fgroupid = 2020429999336603648";
		Set<Long> entryIds = new HashSet<Long>(16);
		try (DataSet tableSet = DB.queryDataSet(this.getClass().getName(), basedataRoute, sql)) {
			while (tableSet.hasNext()) {
				Row next = tableSet.next();
				entryIds.add(next.getLong("fentryid"));
			}
		}
		return entryIds;
	}

	/**
	 * The inner join with the zh_CN filter yields one row per model, and a model without a zh_CN
	 * name is not copied.
	 */
	private DataSet getEqmodelData(DBRoute scmRoute) {
		String sql = "select entry.FID,entry.FENABLE,entry.FMASTERID,entry.FSTATUS,entry.FNUMBER,"
				+ "entry.FNUMBER,entryl.FPKID,entryl.FLOCALEID,entryl.FNAME from "
				+ "t_mpdm_eqmodel entry inner join "
				+ "t_mpdm_eqmodel_l entryl on entry.fid=entryl.fid where entryl.flocaleid ='zh_CN'";
		DataSet tableSet = DB.queryDataSet(this.getClass().getName(), scmRoute, sql);
		return tableSet;
	}
}
