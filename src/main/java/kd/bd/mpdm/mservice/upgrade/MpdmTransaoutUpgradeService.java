/*
 * Moves the single BOM type held on each transaction-out record into the multi-valued table
 * t_mpdm_transoutbomtypes, as one row per record. It runs only when that table is still completely
 * empty, so once it holds rows nothing more is inserted.
 */
package kd.bd.mpdm.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class MpdmTransaoutUpgradeService implements IUpgradeService {

	protected final static Log logger = LogFactory.getLog(MpdmTransaoutUpgradeService.class);

	public final static String INSERT_SQL = "insert into t_mpdm_transoutbomtypes "
			+ "(FPkId,FId,FBaseDataId)values(?,?,?)";

	/**
	 * Pool of pre-generated ids, refilled 1000 at a time by getPkId and kept between calls on the
	 * same instance.
	 */
	private Set<Long> ids = new HashSet<Long>(1024);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// 获取数据库连接
		DBRoute scmRoute = new DBRoute("scm");
		// 判断是否需要更新
		if (transTypesIsEmpty(scmRoute)) {
			// Only records with a non-null, non-zero fbomtype are read.
			DataSet oldTransDs = getOldTransType(scmRoute);
			// 需要更新的参数列表
			List<Object[]> params = buildInsertParams(oldTransDs);
			oldTransDs.close();
			// 批量跟新
			if (!params.isEmpty()) {
				DB.executeBatch(scmRoute, INSERT_SQL, params);
			}
		}
		result.setSuccess(true);
		result.setLog("data update successfully.");
		return result;
	}

	/**
	 * Builds one insert row per record: a new pk, the record's fid and its fbomtype as
	 * FBaseDataId.
	 */
	private List<Object[]> buildInsertParams(DataSet oldTransDs) {
		List<Object[]> params = new ArrayList<Object[]>(16);
		for (Row row : oldTransDs) {
			Long fpkid = getPkId();
			Long fid = row.getLong("fid");
			Long fbasedataid = row.getLong("fbomtype");
			params.add(new Object[] {fpkid, fid, fbasedataid});
		}
		return params;
	}

	/**
	 * Takes and removes one id from the pool, refilling it from DB.genLongIds when it is empty.
	 */
	private Long getPkId() {
		if (ids.isEmpty()) {
			long[] idArr = DB.genLongIds("t_mpdm_transoutbomtypes", 1000);
			for (long id : idArr) {
				ids.add(id);
			}
		}
		Iterator<Long> iterator = ids.iterator();
		Long id = iterator.next();
		iterator.remove();
		return id;
	}

	private DataSet getOldTransType(DBRoute scmRoute) {
		String sql = "select fbomtype,fid from t_mpdm_transactout "
				+ "where fbomtype != 0 and fbomtype is not null";
		DataSet tableSet = DB.queryDataSet(this.getClass().getName(), scmRoute, sql);
		return tableSet;
	}

	/**
	 * Returns true only when the table has no rows at all, which is the guard against a second
	 * copy.
	 */
	private boolean transTypesIsEmpty(DBRoute scmRoute) {
		String sql = "select FPkid from t_mpdm_transoutbomtypes";
		DataSet tableSet = DB.queryDataSet(this.getClass().getName(), scmRoute, sql);
		boolean isUpdate = tableSet.isEmpty();
		tableSet.close();
		return isUpdate;
	}
}
