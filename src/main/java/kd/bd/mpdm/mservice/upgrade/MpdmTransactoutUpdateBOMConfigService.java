/*
 * Links each transaction-out record that has no BOM expand configuration yet to a configuration
 * whose BOM type set matches its own, creating new configurations where none matches. The upgrade
 * hook reads three data sets on the "scm" route: the transactions and their BOM types, the
 * existing configurations and their BOM types, and each BOM type's purpose. For every transaction
 * it reuses a config with an equal BOM type set, or queues the rows for a new config header, two
 * locale names and one entry per BOM type. It then runs the update and insert batches. The three
 * id-pool fields keep ids between calls on the same instance.
 */
package kd.bd.mpdm.mservice.upgrade;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.TimeServiceHelper;

public class MpdmTransactoutUpdateBOMConfigService implements IUpgradeService {

	protected final static Log logger = LogFactory.getLog(MpdmTransactoutUpdateBOMConfigService.class);

	/**
	 * Parameter order is the configuration id first, then the transaction's fid.
	 */
	public final static String updateSql = "update t_mpdm_transactout set fbomexpandconfig = ? where fid = ? ";

	public final static String INSERTHead_SQL =
			"insert into t_mpdm_bomexpandconfig "
			+ "(fid,fnumber,fenable,fstatus,fcreatorid,fcreatetime,fverconfig,freplacenorule)"
			+ "values(?,?,?,?,?,?,?,?)";

	public final static String INSERTHeadL_SQL = "insert into t_mpdm_bomexpandconfig_l " + "(FPkId,FId,flocaleid,fname)"
			+ "values(?,?,?,?)";

	public final static String INSERTEntry_SQL =
			"insert into t_mpdm_bomexpconfigentry "
			+ "(fid,fentryid,fpurpose,fbomtype,fpriority)"
			+ "values(?,?,?,?,?)";

	/**
	 * Pool of pre-generated header ids that getHeadPkId hands out one at a time; the two sets
	 * below do the same for locale rows and entry rows.
	 */
	private Set<Long> headids = new HashSet<Long>(1024);

	private Set<String> headlids = new HashSet<String>(1024);

	private Set<Long> entryids = new HashSet<Long>(1024);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// 获取数据库连接
		DBRoute scmRoute = new DBRoute("scm");
		// Only transactions whose fbomexpandconfig is still 0 are read, so records linked on an
		// earlier run are skipped.
		DataSet oldTransDs = getTransData(scmRoute);
		if (!oldTransDs.isEmpty()) {
			DataSet bomExpandDs = getBomExpandData(scmRoute);
			Map<Long, Set<Long>> bomtypeSetMap = new HashMap<Long, Set<Long>>(16);
			// Groups the existing configurations into config fid → set of BOM type ids, one row
			// per entry.
			for (Row row : bomExpandDs) {
				Long pkValue = row.getLong("fid");
				Long fbomtype = row.getLong("fbomtype");
				Set<Long> bomtypeSet = bomtypeSetMap.get(pkValue);
				if (bomtypeSet == null) {
					bomtypeSet = new HashSet<Long>();
				}
				bomtypeSet.add(fbomtype);
				// The put is needed on every row, because a newly created set is not in the map
				// until it is put there.
				bomtypeSetMap.put(pkValue, bomtypeSet);
			}
			bomExpandDs.close();
			Map<Long, Set<Long>> tranbomtypeSetMap = new HashMap<Long, Set<Long>>(16);
			Set<Long> bomTypeSet = new HashSet<Long>();
			Map<Long, String> tranNumberMap = new HashMap<Long, String>(16);
			// Builds transaction fid → set of its BOM types, plus fid → number for naming new
			// configs; bomTypeSet only serves the emptiness check below.
			for (Row row : oldTransDs) {
				bomTypeSet.add(row.getLong("fbasedataid"));
				Long pkValue = row.getLong("fid");
				tranNumberMap.put(pkValue, row.getString("fnumber"));
				Set<Long> bomtypeSet = tranbomtypeSetMap.get(pkValue);
				if (bomtypeSet == null) {
					bomtypeSet = new HashSet<Long>();
				}
				bomtypeSet.add(row.getLong("fbasedataid"));
				tranbomtypeSetMap.put(pkValue, bomtypeSet);
			}
			oldTransDs.close();
			// 没有数据需要更新 退出
			if (bomTypeSet.isEmpty()) {
				result.setSuccess(true);
				result.setLog("no data need update.");
				return result;
			}

			// A BOM type missing from t_mpdm_bomtype gives a null purpose in the entry insert.
			Map<Long, String> bomtypepurpose = new HashMap<Long, String>(16);
			DataSet bOMTypeDs = getBOMTypeData(scmRoute);
			for (Row row : bOMTypeDs) {
				bomtypepurpose.put(row.getLong("fid"), row.getString("fpurpose"));
			}
			bOMTypeDs.close();

			// 需要更新的参数列表
			List<Object[]> updateparams = new ArrayList<Object[]>(16);
			List<Object[]> insertHeadparams = new ArrayList<Object[]>(16);
			List<Object[]> insertHeadLparams = new ArrayList<Object[]>(16);
			List<Object[]> insertEntryparams = new ArrayList<Object[]>(16);
			// 根据BOM类型组合找到相同的模板赋值给主表 id，若不相同新建
			for (Map.Entry<Long, Set<Long>> m : tranbomtypeSetMap.entrySet()) {
				// Equal size plus containsAll means the two sets are equal, so only an exact BOM
				// type combination counts as a match, not a superset; the first match found is
				// used.
				Set<Long> transbomTypeIDSet = m.getValue();
				int intlabel = 0;
				Long transid = m.getKey();
				for (Map.Entry<Long, Set<Long>> mbomtype : bomtypeSetMap.entrySet()) {
					Set<Long> bomtypeSet = mbomtype.getValue();
					// 需要先把长度比较
					if (transbomTypeIDSet.size() == bomtypeSet.size()) {
						if (bomtypeSet.containsAll(transbomTypeIDSet)) {
							// 组合成更新sql 赋值给updateparams
							updateparams.add(new Object[] {mbomtype.getKey(), m.getKey()});
							intlabel = 1; // 已找到相同的模板
							break;
						}
					}
				}
				// 没有找到已经有的
				if (intlabel == 0) {
					// 根据不同的BOM类型组合组装成不同的字典
					// 1. 组装主表
					// 新编码：原编码 + 当前时间(HHmmss)
					Date now = TimeServiceHelper.now();
					// The new number is the first 22 characters of the transaction number plus the
					// current time, e.g. "TR001" at 14:30:05 gives "TR001143005".
					SimpleDateFormat s = new SimpleDateFormat("HHmmss");
					// 取老数据前22
					String numberNew = StringUtils.substring(tranNumberMap.get(transid), 0, 22) + s.format(now);
					Long headid = getHeadPkId();
					// Values follow INSERTHead_SQL's column order, and the number also serves as
					// the name for both locales.
					insertHeadparams.add(new Object[] {headid, numberNew, "1", "C", 1, now, "A", "B"});

					String headlidCN = getHeadLPkId();
					insertHeadLparams.add(new Object[] {headlidCN, headid, "zh_CN", numberNew});

					String headlidTW = getHeadLPkId();
					insertHeadLparams.add(new Object[] {headlidTW, headid, "zh_TW", numberNew});

					// 2.组装子表
					int i = 1;
					// Priorities run 1, 2, 3… in the set's iteration order, which is not sorted.
					for (Long transbomTypeID : transbomTypeIDSet) {
						Long entryid = getEntryPkId();
						insertEntryparams.add(
								new Object[] {headid, entryid, bomtypepurpose.get(transbomTypeID), transbomTypeID, i++});
					}
					// 组合成更新sql 赋值给updateparams
					updateparams.add(new Object[] {headid, m.getKey()});
					// Registering the new config lets later transactions with the same BOM type
					// combination reuse it instead of creating a duplicate.
					bomtypeSetMap.put(headid, transbomTypeIDSet);
				}
			}
			// Each batch runs only when it has rows; the transaction updates run before the config
			// rows they point to are inserted.
			if (!updateparams.isEmpty()) {
				DB.executeBatch(scmRoute, updateSql, updateparams);
			}
			if (!insertHeadparams.isEmpty()) {
				DB.executeBatch(scmRoute, INSERTHead_SQL, insertHeadparams);
			}
			if (!insertHeadLparams.isEmpty()) {
				DB.executeBatch(scmRoute, INSERTHeadL_SQL, insertHeadLparams);
			}
			if (!insertEntryparams.isEmpty()) {
				DB.executeBatch(scmRoute, INSERTEntry_SQL, insertEntryparams);
			}
		} else {
			oldTransDs.close();
		}
		result.setSuccess(true);
		result.setLog("data update successfully.");
		return result;
	}

	/**
	 * When the pool is empty it fetches 1000 ids from DB.genLongIds, then removes and returns one
	 * so that no id is handed out twice in this instance.
	 */
	private Long getHeadPkId() {
		if (headids.isEmpty()) {
			long[] idArr = DB.genLongIds("t_mpdm_bomexpandconfig", 1000);
			for (long id : idArr) {
				headids.add(id);
			}
		}
		Iterator<Long> iterator = headids.iterator();
		Long id = iterator.next();
		iterator.remove();
		return id;
	}

	/**
	 * Works like getHeadPkId but with string ids for the locale table.
	 */
	private String getHeadLPkId() {
		if (headlids.isEmpty()) {

			String[] idArr = DB.genStringIds("t_mpdm_bomexpandconfig_l", 1000);
			for (String id : idArr) {
				headlids.add(id);
			}
		}
		Iterator<String> iterator = headlids.iterator();
		String id = iterator.next();
		iterator.remove();
		return id;
	}

	private Long getEntryPkId() {
		if (entryids.isEmpty()) {
			long[] idArr = DB.genLongIds("t_mpdm_bomexpconfigentry", 1000);
			for (long id : idArr) {
				entryids.add(id);
			}
		}
		Iterator<Long> iterator = entryids.iterator();
		Long id = iterator.next();
		iterator.remove();
		return id;
	}

	private DataSet getBOMTypeData(DBRoute scmRoute) {
		String sql = "select fid,fpurpose from  t_mpdm_bomtype";
		DataSet tableSet = DB.queryDataSet(this.getClass().getName(), scmRoute, sql);
		return tableSet;
	}

	/**
	 * Only configurations with fstatus 'C' and fenable '1' are candidates for reuse.
	 */
	private DataSet getBomExpandData(DBRoute scmRoute) {
		String sql = "select head.fid,fbomtype,fentryid "
				+ "from t_mpdm_bomexpconfigentry entry inner join "
				+ "t_mpdm_bomexpandconfig head on head.fid=entry.fid where head.fstatus='C' and head.fenable='1'";
		DataSet tableSet = DB.queryDataSet(this.getClass().getName(), scmRoute, sql);
		return tableSet;
	}

	private DataSet getTransData(DBRoute scmRoute) {
		String sql =
				"select fnumber,fbomexpandconfig,entry.fid,fbasedataid from  "
				+ "t_mpdm_transoutbomtypes entry inner join "
				+ "t_mpdm_transactout head on entry.fid=head.fid where head.fbomexpandconfig = 0";
		DataSet tableSet = DB.queryDataSet(this.getClass().getName(), scmRoute, sql);
		return tableSet;
	}
}
