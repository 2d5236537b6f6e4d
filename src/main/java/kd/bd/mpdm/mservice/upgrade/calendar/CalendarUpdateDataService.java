/*
 * Copies plan calendars into the production calendar table and then builds calendar-setting
 * records that tie calendars to organizations, workshops and work centers. exec fixes the order:
 * copy plan calendars not yet copied (header, entries, language rows, use-org rows), recompute
 * start and end dates of every calendar from its expiring year and month columns, preload existing
 * setting headers and effect flags into two maps, then add setting entries by calendar, by default
 * org, by workshop and by work center. createCalendarSetData updates both maps, so later steps
 * reuse headers made earlier and skip effect flags a resource already holds.
 */
package kd.bd.mpdm.mservice.upgrade.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 日历-数据迁移
 */
public class CalendarUpdateDataService {
	/**
	 * Parameters are bound as start date, end date, calendar id, in the order
	 * updateBeginAndEndDate builds each row.
	 */
	public static final String updateSql ="update t_mpdm_calendar set fstartdate = ?,fenddate = ? where fid = ? ";
	/**
	 * Route for the calendar, plan calendar, default-org, workshop and work center tables; almost
	 * every query and batch here uses it.
	 */
	public static final DBRoute scmRoute = new DBRoute("scm");
    /**
     * Used only by getOrgNumberName, to read organization number and name from t_org_org.
     */
    public static final DBRoute sysRoute = new DBRoute("sys");	
	private static final Log log = LogFactory.getLog(CalendarUpdateDataService.class);
	
	/**
	 * The order is required: calendars copied first then get their dates in updateBeginAndEndDate,
	 * the caches must be filled before any setting entry is written, and the org ids returned by
	 * the calendar step are excluded from the default-org step.
	 */
	public void exec() {
		/**
		 * 1.引入计划日历
		 * 2.更新开始和结束日期
		 * 3.生成日历设置数据
		 */
		Set<Long> newCalenderIdSet = this.syncFromPlanCalendar();
		this.updateBeginAndEndDate();
		//资源ID, 类型, 设置ID 缓存
		Map<String, Long> cacheHeadMap = new HashMap<String,Long>(16);
		//资源ID-效用, 设置ID 缓存
		Map<String, Long> containEffectMap = new HashMap<String,Long>(16);
		// The two maps are passed to every later step and mutated there, so each step sees headers
		// and effect flags written by the steps before it.
		this.initCacheHeadMap(cacheHeadMap, containEffectMap);
		//按日历ID回写数据
		Set<Long> defOrgIdSet = this.createSetDataByCalenderId(newCalenderIdSet, cacheHeadMap, containEffectMap);
		//按默认组织回写数据
		this.createSetDataByOrgId(defOrgIdSet, cacheHeadMap, containEffectMap);
		//按车间回写数据
		this.createSetDataByWorkShopId(cacheHeadMap, containEffectMap);
		//按工作中心回写数据
		this.createSetDataByWorkCenterId(cacheHeadMap, containEffectMap);
	}
	
	/**
	 * 初始化缓存
	 * @param cacheHeadMap
	 * @param containEffectMap
	 */
	public void initCacheHeadMap(Map<String, Long> cacheHeadMap,Map<String, Long> containEffectMap) {
		// The left join yields one row per setting entry, and one row with null flags for a header
		// with no entries, so the same header key may be put several times with the same fid.
		String sqlHead = "select a.fworkcenterid ,a.fworkshopid ,a.forgid ,a.fobjecttype ,a.fid,b.fiseffectproduct,b.fiseffectplan from t_mpdm_calendarset a left join t_mpdm_calendarsetentry b on a.fid = b.fid ";
		try (DataSet ds = DB.queryDataSet(CalendarUpdateDataService.class.getName()+"_050",scmRoute,sqlHead);)
		{
			for (Row arow:ds) {
				Long fworkcenterid = arow.getLong("fworkcenterid");
				Long fworkshopid = arow.getLong("fworkshopid");
				Long forgid = arow.getLong("forgid");
				Long fid = arow.getLong("fid");
				String fobjecttype = arow.getString("fobjecttype");
				// Object type picks the resource id: "C" uses the work center, "B" the workshop,
				// any other value the org; for example type B with workshop 1001 gives the key
				// "B_1001".
				Long bizDataId = "C".equals(fobjecttype)?fworkcenterid:("B".equals(fobjecttype)?fworkshopid:forgid);
				cacheHeadMap.put(fobjecttype+"_"+bizDataId, fid);
				Object fiseffectproduct = arow.get("fiseffectproduct");
				// A flag counts only when its text form is "1"; the effect key holds the resource
				// id without the object type, with suffix _A for product and _B for plan.
				if(fiseffectproduct!=null&&"1".equals(fiseffectproduct.toString())) {
					containEffectMap.put(bizDataId+"_A", fid);
				}
				Object fiseffectplan = arow.get("fiseffectplan");
				if(fiseffectplan!=null&&"1".equals(fiseffectplan.toString())) {
					containEffectMap.put(bizDataId+"_B", fid);
				}
			}
		} 
	}
	
	/**
	 * 按默认组织回写
	 * @param defOrgIdSet
	 * @param cacheHeadMap
	 * @param containEffectMap
	 */
	public void createSetDataByOrgId(Set<Long> defOrgIdSet,Map<String, Long> cacheHeadMap,Map<String, Long> containEffectMap) {
		 // The localized label is passed on as source and ends up in the remark of the language
		 // row of any header created for this step.
		 String source=ResManager.loadKDString("生产组织属性","CalendarUpdateDataService_3", "bd-mpdm-mservice");
		 // genIds always starts with "0", so the NOT IN list below stays valid even when no org
		 // was collected.
		 String ids = genIds(defOrgIdSet);
		 // Picks audited (status C), enabled default-org records that have a calendar, skips orgs
		 // already given a product-effective calendar by createSetDataByCalenderId, and skips orgs
		 // whose calendar already sits in a type A setting entry.
		 String sqlHead = "select fcreateorgid,fcalendar,fclasssysteam from t_fmm_defaultorg a where a.fstatus = 'C' and a.fenable = '1' and a.fcalendar > 0 and a.fcreateorgid not in("+ids+")  and not exists(select b.fid from t_mpdm_calendarset b inner join t_mpdm_calendarsetentry c on b.fid = c.fid where b.fobjecttype = 'A' and b.forgid = a.fcreateorgid and c.fcalendarid = a.fcalendar ) ";
		 try (DataSet ds = DB.queryDataSet(CalendarUpdateDataService.class.getName()+"_051",scmRoute,sqlHead);)
		{
			 for (Row arow:ds) {
				 Long calendarId  = arow.getLong("fcalendar");
				 Long createorgId  = arow.getLong("fcreateorgid");
				 Long classSystemId  = arow.getLong("fclasssysteam");
				 // Default-org calendars are marked product-effective only; createCalendarSetData
				 // still drops the flag if the org already holds it.
				 this.createCalendarSetData(cacheHeadMap, "A", calendarId, createorgId, 0l, 0l, true, false, false, classSystemId, source, containEffectMap);
			 }
		} 
	}
	
	/**
	 * 按车间回写
	 * @param cacheHeadMap
	 * @param containEffectMap
	 */
	public void createSetDataByWorkShopId(Map<String, Long> cacheHeadMap,Map<String, Long> containEffectMap) {
		 String source=ResManager.loadKDString("车间属性","CalendarUpdateDataService_4", "bd-mpdm-mservice");
		 // Same filter pattern as the org step, but keyed on workshop id with object type B.
		 String sqlHead = "select fid,fcreateorgid,fcalendar,fclasssystem from t_mpdm_workshopsetup a where a.fstatus = 'C' and a.fenable = '1' and fcalendar > 0 and not exists(select b.fid from t_mpdm_calendarset b inner join t_mpdm_calendarsetentry c on b.fid = c.fid where b.fobjecttype = 'B' and b.fworkshopid = a.fid and c.fcalendarid = a.fcalendar ) ";
		 try ( DataSet ds = DB.queryDataSet(CalendarUpdateDataService.class.getName()+"_052",scmRoute,sqlHead);)
		{
			 for (Row arow:ds) {
				 Long calendarId  = arow.getLong("fcalendar");
				 Long workShopId  = arow.getLong("fid");
				 Long createorgId  = arow.getLong("fcreateorgid");
				 Long classSystemId  = arow.getLong("fclasssystem");
				 // The work center id is passed as 0 because a type B setting is looked up by the
				 // workshop id.
				 this.createCalendarSetData(cacheHeadMap, "B", calendarId, createorgId, workShopId, 0l, true, false, false, classSystemId, source, containEffectMap);
			 }
		} 
	}
	
	/**
	 * 按工作中心回写
	 * @param cacheHeadMap
	 * @param containEffectMap
	 */
	public void createSetDataByWorkCenterId(Map<String, Long> cacheHeadMap,Map<String, Long> containEffectMap) {
		 String source=ResManager.loadKDString("工作中心","CalendarUpdateDataService_5", "bd-mpdm-mservice");
		 // Work center rows also carry their workshop id, and both are stored on the type C
		 // header.
		 String sqlHead = "select fid,fcreateorgid,fcalendar,fworkshop from t_mpdm_workcentre a where a.fstatus = 'C' and a.fenable = '1' and fcalendar > 0 and not exists(select b.fid from t_mpdm_calendarset b inner join t_mpdm_calendarsetentry c on b.fid = c.fid where b.fobjecttype = 'C' and b.fworkcenterid = a.fid and c.fcalendarid = a.fcalendar ) ";
		 try (DataSet ds = DB.queryDataSet(CalendarUpdateDataService.class.getName()+"_053",scmRoute,sqlHead);)
		{
			 for (Row arow:ds) {
				 Long calendarId  = arow.getLong("fcalendar");
				 Long workShopId  = arow.getLong("fworkshop");
				 Long workCenterId  = arow.getLong("fid");
				 Long createorgId  = arow.getLong("fcreateorgid");
				 // The work center query selects no class system, so entries created here always
				 // get 0.
				 Long classSystemId = 0l;
				 this.createCalendarSetData(cacheHeadMap, "C", calendarId, createorgId, workShopId, workCenterId, true, false, false, classSystemId, source, containEffectMap);
			 }
		}  
	}
	
	/**
	 * 拼接逗号分隔的ID串，以0开头
	 * @param newCalenderIdSet
	 * @return String
	 */
	public String genIds(Set<Long> newCalenderIdSet) {
		// For example {5, 7} gives "0,5,7", while null or an empty set gives "0" alone.
		StringBuilder sb = new StringBuilder();
		sb.append("0");
		if(newCalenderIdSet!=null&&!newCalenderIdSet.isEmpty()) {
			 for(Long id:newCalenderIdSet) {
				 sb.append(",").append(id);
			 }
		}
		return sb.toString();
	}
	
	/**
	 * 引入计划日历
	 * @return Set<Long>
	 */
	public Set<Long> syncFromPlanCalendar() {
		//默认日历ID
		Set<Long> newIdSet = new HashSet<Long>(16);
		// Rows for all plan calendars are gathered here and written in four batches after the
		// result set is closed.
		List<Object[]> paramHeadList = new ArrayList<Object[]>(16);
		List<Object[]> paramEntryList = new ArrayList<Object[]>(128);
		List<Object[]> paramLanList = new ArrayList<Object[]>(16);
		List<Object[]> paramUList = new ArrayList<Object[]>(16);
		// One id pool is shared by all entry rows of this run and refilled 1000 ids at a time by
		// getEntryId.
		List<Long> entryIdList = new ArrayList<Long>(128);
		/*日历相关*/
		String sqlHead = "select fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fisdefalt,fcreatetime,fmodifytime,fmasterid,fcreateorgid "
				+ ",forgid "
				+ ",fctrlstrategy "
				+ ",fissunrest "
				+ ",fismonrest "
				+ ",fistuerest "
				+ ",fiswedrest"
				+ ",fisthurest"
				+ ",fisfrirest"
				+ ",fissatrest"
				+ ",fishalfsunrest"
				+ ",fishalfmonrest"
				+ ",fishalftuerest"
				+ ",fishalfwedrest"
				+ ",fishalfthurest"
				+ ",fishalffrirest"
				+ ",fishalfsatrest"
				+ ",fexpiringyearfrom"
				+ ",fexpiringmonthfrom"
				+ ",fexpiringyearto"
				+ ",fexpiringmonthto"
				+ " from t_mrp_plancalendar a where  not exists(select b.fid from t_mpdm_calendar b where b.fsrccalendarid  = a.fid)  ";
		// Only plan calendars not yet referenced by a production calendar's fsrccalendarid are
		// read, so a rerun does not copy the same plan calendar twice.
		try(DataSet ds = DB.queryDataSet(CalendarUpdateDataService.class.getName()+"_01",scmRoute,sqlHead);)
		{
			for (Row arow:ds) {
				Long fplanCalendarId  = arow.getLong("fid");
				// The copy keeps the plan number with a "PLAN_" prefix, so plan number 001 becomes
				// "PLAN_001".
				String newNumber = "PLAN_"+arow.getString("fnumber");
				Long newCalendarId = this.getPkId("t_mpdm_calendar");
				// Only default, audited, enabled plan calendars go into the returned set; their
				// copies are inserted with fisdefalt '0', so createSetDataByCalenderId finds them
				// only through this id list.
				if("1".equals(arow.getString("fisdefalt"))
						&&"C".equals(arow.getString("fstatus"))
						&&"1".equals(arow.getString("fenable"))) {
					newIdSet.add(newCalendarId);
				}
				//日历策略为空时默认为5
				String fctrlstrategy = arow.getString("fctrlstrategy");
				if(fctrlstrategy == null || "".equals(fctrlstrategy)) {
					fctrlstrategy = "5";
				}
				// The value order must match the column list of buildCalendarHeadInsertSql; the
				// new id also fills fmasterid, and the source plan calendar id goes last, into
				// fsrccalendarid.
				paramHeadList.add(new Object[] {newCalendarId,
						newNumber,
						arow.get("fstatus"),
						arow.get("fcreatorid"),
						arow.get("fmodifierid"),
						arow.get("fenable"),
						arow.get("fcreatetime"),
						arow.get("fmodifytime"),
						newCalendarId,
						arow.get("fcreateorgid"),
						arow.get("forgid"),
						fctrlstrategy,
						arow.get("fissunrest"),
						arow.get("fismonrest"),
						arow.get("fistuerest"),
						arow.get("fiswedrest"),
						arow.get("fisthurest"),
						arow.get("fisfrirest"),
						arow.get("fissatrest"),
						arow.get("fishalfsunrest"),
						arow.get("fishalfmonrest"),
						arow.get("fishalftuerest"),
						arow.get("fishalfwedrest"),
						arow.get("fishalfthurest"),
						arow.get("fishalffrirest"),
						arow.get("fishalfsatrest"),
						arow.get("fexpiringyearfrom"),
						arow.get("fexpiringmonthfrom"),
						arow.get("fexpiringyearto"),
						arow.get("fexpiringmonthto"),
						fplanCalendarId});
				/*日历分录*/
				DataSet entryDs = this.queryEntryData(fplanCalendarId);
				// The entry data set is opened outside try-with-resources and closed explicitly
				// once its rows are read.
				for(Row entryRow:entryDs) {
					// Each copied entry gets a new entry id from the shared pool, while seq, work
					// date and date type are copied unchanged.
					paramEntryList.add(new Object[] {newCalendarId,
							this.getEntryId(entryIdList,"t_mpdm_calendarentry",1000) ,
							entryRow.get("fseq"),
							entryRow.get("fworkdate"),
							entryRow.get("fdatetype")
							});
				}
				entryDs.close();
				/*日历多语言*/
				DataSet lanDs = this.queryLanData(fplanCalendarId);
				for(Row lanRow:lanDs) {
					// Every language row gets its own new string primary key and points at the new
					// calendar id.
					paramLanList.add(new Object[] {this.getLanTableId("t_mpdm_calendar_l"),
							newCalendarId,
							lanRow.get("flocaleid") ,
							lanRow.get("fname")
							});
				}
				lanDs.close();
				//日历分配至对应组织下
				paramUList.add(new Object[] {newCalendarId,arow.get("fcreateorgid")});
			}
		} 
		// Batches run only when rows exist, in the order use-org, language, entry, header.
		if(!paramUList.isEmpty()) {
			DB.executeBatch(scmRoute, this.buildCalendarUInsertSql(),paramUList);
		}
		if(!paramLanList.isEmpty()) {
			DB.executeBatch(scmRoute, this.buildCalendarLanInsertSql(),paramLanList);
		}
		if(!paramEntryList.isEmpty()) {
			DB.executeBatch(scmRoute, this.buildCalendarEntryInsertSql(),paramEntryList);
		}
		if(!paramHeadList.isEmpty()) {
			DB.executeBatch(scmRoute, this.buildCalendarHeadInsertSql(),paramHeadList);
		}
		return newIdSet;
	}
	
	/**
	 * 查询资源的编码、名称
	 * @param bizDateId
	 * @param objectType
	 * @return Map<String,String>
	 */
	public Map<String, String> getOrgNumberName(Long bizDateId,String objectType){
		// The lookup depends on object type: org ids use the sys route and t_org_org, workshops
		// and work centers use the scm route, and work center names come from the zh_CN language
		// row.
		Map<String, String> dataMap = new HashMap<>(16);
		DBRoute execRoute = CalendarUpdateDataService.sysRoute;
		String orgSql = "select fname,fnumber from t_org_org where fid = ?  ";
		if("B".equals(objectType)) {
			orgSql = "select fname,fnumber from t_mpdm_workshopsetup where fid = ?  ";
			execRoute = CalendarUpdateDataService.scmRoute;
		}else if("C".equals(objectType)) {
			orgSql = "select a.fnumber,b.fname from t_mpdm_workcentre a left join t_mpdm_workcentre_l b on a.fid = b.fid and b.FLOCALEID = 'zh_CN' where a.fid = ?  ";
			execRoute = CalendarUpdateDataService.scmRoute;
		}
		try (DataSet ds = DB.queryDataSet(CalendarUpdateDataService.class.getName()+"_07",execRoute,orgSql,new Object[] {bizDateId});)
		{
			// If no row matches, the map stays empty and the caller gets null number and name, for
			// example "A_null"; if several rows match, the last one wins.
			for (Row arow:ds) {
				dataMap.put("number", arow.getString("fnumber"));
				dataMap.put("name", arow.getString("fname"));
			}
		}  
		return dataMap;
	}
	  
	//查询组织默认的分类体系
	public Long getClassSystemId(Long orgId) {
		// Returns the last matching class system id, or 0 when the org has no default-org row with
		// a positive value.
		String orgSql = "select fclasssysteam from t_fmm_defaultorg where fcreateorgid = ? and fclasssysteam > 0 ";
		Long id = 0l;
		try (DataSet ds = DB.queryDataSet(CalendarUpdateDataService.class.getName()+"_09",CalendarUpdateDataService.scmRoute,orgSql,new Object[] {orgId});)
		{
			for (Row arow:ds) {
				 id = arow.getLong("fclasssysteam");
			}
		} 
		return id;
	}
 
	/**
	 * Rows are sorted by fseq ascending, so the last one read holds the highest value; seqs 1, 2,
	 * 3 give 4, and a header without entries gives 1.
	 */
	public int getMaxSeq(Long id) {
		String orgSql = " select fseq from t_mpdm_calendarsetentry where fid = ? order by fseq ";
		int maxSeq = 0;
		try (DataSet ds = DB.queryDataSet(CalendarUpdateDataService.class.getName()+"_10",CalendarUpdateDataService.scmRoute,orgSql,new Object[] {id});)
		{
			for (Row arow:ds) {
				maxSeq = arow.getInteger("fseq");
			}
		} 
		return maxSeq+1;
	}
	
	/**
	 * 按日历ID 回写
	 * @param newCalenderIdSet
	 * @param cacheHeadMap
	 * @param containEffectMap 
	 * @return Set<Long>
	 */
	public Set<Long> createSetDataByCalenderId(Set<Long> newCalenderIdSet,Map<String, Long> cacheHeadMap,Map<String, Long> containEffectMap) {
		String source=ResManager.loadKDString("生产日历","CalendarUpdateDataService_2", "bd-mpdm-mservice");
		Set<Long> defOrgIdSet =new HashSet<Long>(16);
		// Picks audited, enabled calendars that are default or were just copied, leaving out any
		// calendar already in a type A setting entry for its own create org; rows come sorted by
		// org.
		String sqlHead = "select fid,fcreateorgid,fsrccalendarid from t_mpdm_calendar a where  fstatus  = 'C' and fenable  = '1' and (a.fisdefalt = '1' or a.fid in ("+this.genIds(newCalenderIdSet)+")) and not exists(select b.fid from t_mpdm_calendarset b inner join t_mpdm_calendarsetentry c on b.fid = c.fid where b.fobjecttype = 'A' and b.forgid = a.fcreateorgid and c.fcalendarid = a.fid ) order by fcreateorgid  ";
		try (DataSet ds = DB.queryDataSet(CalendarUpdateDataService.class.getName()+"_05",scmRoute,sqlHead);)
		{
			 for (Row arow:ds) {
				 Long calendarId  = arow.getLong("fid");
				 Long createorgId  = arow.getLong("fcreateorgid");
				 Long fsrccalendarid  = arow.getLong("fsrccalendarid");
				 // Exactly one flag is true: calendars with no source plan calendar (null or 0)
				 // are product-effective, copied ones are plan-effective.
				 boolean isEffectProduct = fsrccalendarid == null || fsrccalendarid.equals(0l);
				 boolean isEffectPlan =  fsrccalendarid != null && !fsrccalendarid.equals(0l) ;
				 // Class system is read per row with its own query against the org's default-org
				 // record.
				 Long classSystemId= this.getClassSystemId(createorgId);
				 if(isEffectProduct) {
					 // The org is recorded even if createCalendarSetData later drops the product
					 // flag because the org already holds it.
					 defOrgIdSet.add(createorgId);
				 }
				 this.createCalendarSetData(cacheHeadMap, "A", calendarId, createorgId, 0l, 0l, isEffectProduct, isEffectPlan, false, classSystemId, source, containEffectMap);
			 }
		} 
		return defOrgIdSet;
	}
	
	/**
	 * 生成日历设置数据
	 * @param cacheHeadMap
	 * @param objecttype
	 * @param calendarId
	 * @param orgId
	 * @param workShopId
	 * @param workCenterId
	 * @param isEffectProduct
	 * @param isEffectPlan
	 * @param isEffectProject
	 * @param classSystemId
	 * @param source
	 * @param containEffectMap
	 */
	public void createCalendarSetData(Map<String, Long> cacheHeadMap,String objecttype,
			Long calendarId
			,Long orgId
			,Long workShopId
			,Long workCenterId 
			,boolean isEffectProduct 
			,boolean isEffectPlan
			,boolean isEffectProject
			,Long classSystemId,String source,Map<String, Long> containEffectMap){
		// Same resource choice as in initCacheHeadMap, so the cache and effect keys built here
		// match the preloaded ones.
		Long bizDataId = "C".equals(objecttype)?workCenterId:("B".equals(objecttype)?workShopId:orgId);
		List<Object[]> paramHeadList = new ArrayList<Object[]>(16);
		List<Object[]> paramEntryList = new ArrayList<Object[]>(16);
		List<Object[]> paramLanList = new ArrayList<Object[]>(16);
		List<Long> entryIdList = new ArrayList<Long>(128);
		int orgSeq = 0;
		// Every header made here uses creator and modifier id 1 and the current time for both
		// timestamps.
		Long currentUserId = 1l;
		Date currentDate =  new Date();
		// 效用重复排除
		if(isEffectProduct && containEffectMap.containsKey(bizDataId+"_A")) {
			isEffectProduct = false;
		}
		if(isEffectPlan && containEffectMap.containsKey(bizDataId+"_B")) {
			isEffectPlan = false;
		}
		//设置的数据加载
		Long newSetId = cacheHeadMap.get(objecttype+"_"+bizDataId);
		if(newSetId==null||newSetId.equals(0l)) {
			newSetId = this.getPkId("t_mpdm_calendarset");
			Map<String, String> orgMap = this.getOrgNumberName(bizDataId, objecttype);
			String newNumber = objecttype + "_" +orgMap.get("number");
			String newName = objecttype + "_" +orgMap.get("name");
			paramHeadList.add(new Object[] {newSetId,
					newNumber,
					newName,
					currentUserId,
					currentUserId,
					currentDate,
					currentDate,
					newSetId,
					objecttype,
					orgId,
					workShopId,
					workCenterId});
			paramLanList.add(new Object[] {this.getLanTableId("t_mpdm_calendarset_l"),
					newSetId,
					"zh_CN",
					newName,
					String.format(ResManager.loadKDString("由%1$s初始化生成","CalendarUpdateDataService_1", "bd-mpdm-mservice"),source) 
					});
			// Caching the new id makes later calls for the same resource add entries under this
			// header instead of creating another.
			cacheHeadMap.put(objecttype+"_"+bizDataId, newSetId);
			// A new header starts at seq 1; an existing one asks the database for the next seq,
			// which works because every call writes its rows before returning.
			orgSeq = 1;
		}else {
			orgSeq = this.getMaxSeq(newSetId);
		}
		
		/*日历设置单据分录*/
		paramEntryList.add(new Object[] {newSetId,
				this.getEntryId(entryIdList,"t_mpdm_calendarsetentry",10) ,
				orgSeq,
				calendarId,
				isEffectProduct,
				isEffectPlan,
				isEffectProject,
				classSystemId
				});
		 
		// Each call writes its own rows at once, in the order language, entry, header.
		if(!paramLanList.isEmpty()) {
			DB.executeBatch(scmRoute, this.buildSetLanInsertSql(),paramLanList);
		}
		if(!paramEntryList.isEmpty()) {
			DB.executeBatch(scmRoute, this.buildSetEntryInsertSql(),paramEntryList);
		}
		if(!paramHeadList.isEmpty()) {
			DB.executeBatch(scmRoute, this.buildSetHeadInsertSql(),paramHeadList);
		}
		// The effect map records only flags that stayed true, so later steps do not claim them
		// again for this resource.
		if(isEffectProduct) {
			containEffectMap.put(bizDataId+"_A", newSetId);
		}
		if(isEffectPlan) {
			containEffectMap.put(bizDataId+"_B", newSetId);
		}
	}
	
	/**
	 * Takes the first id from the pool; when the pool is empty it first fills it with batchSize
	 * ids from DB.genLongIds, so with 1000 the first call fetches 1000 ids, returns one and leaves
	 * 999.
	 */
	public  Long getEntryId(List<Long> entryIdList,String table,int batchSize) {
		if(entryIdList.isEmpty()) {
			long[] entryIds = DB.genLongIds(table,batchSize);
			for(long id:entryIds) {
				entryIdList.add(Long.valueOf(id));
			}
		}
		Long id = entryIdList.get(0);
		entryIdList.remove(0);
		return id;
	} 
	 
	/**
	 * The caller must close the returned data set; rows come ordered by seq so the copied entries
	 * keep their order.
	 */
	public DataSet queryEntryData(Long id ) {
		String sqlEntry = "select fid,fentryid,fseq,fworkdate,fdatetype from t_mrp_plancalendarentry where fid = ? order by fseq  ";
		return DB.queryDataSet(CalendarUpdateDataService.class.getName()+"_03",CalendarUpdateDataService.scmRoute,sqlEntry,new Object[]{id});
	}
	
	/**
	 * Returns every locale row of the plan calendar; the caller closes the data set.
	 */
	public DataSet queryLanData(Long id ) {
		String sqlEntry = "select fpkid,fid,flocaleid ,fname from t_mrp_plancalendar_l where fid = ? ";
		return DB.queryDataSet(CalendarUpdateDataService.class.getName()+"_04",CalendarUpdateDataService.scmRoute,sqlEntry,new Object[]{id});
	}
	
 
	public  String buildCalendarHeadInsertSql() {
		StringBuilder sql = new StringBuilder();
		sql.append(" insert into t_mpdm_calendar(fid,fnumber,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fcreateorgid "
				+ ",forgid "
				+ ",fctrlstrategy "
				+ ",fissunrest "
				+ ",fismonrest "
				+ ",fistuerest "
				+ ",fiswedrest"
				+ ",fisthurest"
				+ ",fisfrirest"
				+ ",fissatrest"
				+ ",fishalfsunrest"
				+ ",fishalfmonrest"
				+ ",fishalftuerest"
				+ ",fishalfwedrest"
				+ ",fishalfthurest"
				+ ",fishalffrirest"
				+ ",fishalfsatrest"
				+ ",fexpiringyearfrom"
				+ ",fexpiringmonthfrom"
				+ ",fexpiringyearto"
				+ ",fexpiringmonthto"
				+ ",fisdefalt"
				+ ",fisindividuation"
				+ ",fisrsyncplancalendar"
				+ ",fsrccalendarid"
				+ ")");
		// Values bind in column order; fisdefalt, fisindividuation and fisrsyncplancalendar are
		// fixed to '0', and the last parameter fills fsrccalendarid.
		sql.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'0','0','0',?)");
		return sql.toString();
	} 
 
	public  String buildCalendarEntryInsertSql() {
		StringBuilder sql = new StringBuilder();
		sql.append(" insert into t_mpdm_calendarentry(fid,fentryid,fseq,fworkdate,fdatetype)");
		sql.append(" values(?,?,?,?,?)");
		return sql.toString();
	}  
	
	public  String buildCalendarLanInsertSql() {
		StringBuilder sql = new StringBuilder();
		sql.append(" insert into t_mpdm_calendar_l(fpkid,fid,flocaleid,fname)");
		sql.append(" values(?,?,?,?)");
		return sql.toString();
	}
	
	public  String buildCalendarUInsertSql() {
		StringBuilder sql = new StringBuilder();
		// Links each new calendar to its create org as the using org.
		sql.append(" insert into t_mpdm_calendar_u(FDataID,FUseOrgID)");
		sql.append(" values(?,?)");
		return sql.toString();
	}
	
	  
	/**
	 * Numeric primary keys come from the framework id generator for the named table.
	 */
	private  Long getPkId(String tableName) {
		return DB.genLongId(tableName);
	}
	
	/**
	 * Language tables use string primary keys from the framework generator.
	 */
	private String getLanTableId(String tableName) {
		return DB.genStringId(tableName);
	}
	
	
	public  String buildSetHeadInsertSql() {
		StringBuilder sql = new StringBuilder();
		sql.append(" insert into t_mpdm_calendarset(fid,fnumber,fname,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fobjecttype,forgid,fworkshopid,fworkcenterid)");
		// Status is fixed to 'A' and enable to '1'; the twelve parameters follow the order of the
		// header rows built in createCalendarSetData.
		sql.append(" values(?,?,?,'A',?,?,'1',?,?,?,?,?,?,?)");
		return sql.toString();
	}
	
	
	public  String buildSetEntryInsertSql() {
		StringBuilder sql = new StringBuilder();
		// The three effect flags are bound directly from the boolean values in the entry rows.
		sql.append(" insert into t_mpdm_calendarsetentry(fid,fentryid,fseq,fcalendarid,fiseffectproduct,fiseffectplan,fiseffectproject,fclasssystemid)");
		sql.append(" values(?,?,?,?,?,?,?,?)");
		return sql.toString();
	}
	
	  
	public  String buildSetLanInsertSql() {
		StringBuilder sql = new StringBuilder();
		// fremark receives the formatted text naming the step that created the setting.
		sql.append(" insert into t_mpdm_calendarset_l(fpkid,fid,flocaleid,fname,fremark)");
		sql.append(" values(?,?,?,?,?)");
		return sql.toString();
	}
	
	
	 
	/**
	 * 按有效年月更新日历的开始和结束日期
	 */
	public void updateBeginAndEndDate() { 
		// Reads every calendar, not only the copied ones, so each run recomputes start and end
		// dates for all rows.
		String sql = "select fid,fexpiringyearfrom ,fexpiringmonthfrom ,fexpiringyearto ,fexpiringmonthto from t_mpdm_calendar  ";
		Long id;
		Date startDate;
		Date endDate;
		List<Object[]> paramList = new ArrayList<Object[]>(64);
		try (DataSet ds = DB.queryDataSet(CalendarUpdateDataService.class.getName()+"_02",scmRoute,sql);)
		{
			for (Row arow:ds) {
				id = arow.getLong("fid");
				String fexpiringyearfrom = arow.getString("fexpiringyearfrom");
				String fexpiringmonthfrom = arow.getString("fexpiringmonthfrom");
				String fexpiringyearto = arow.getString("fexpiringyearto");
				String fexpiringmonthto = arow.getString("fexpiringmonthto");
				// Dates are set only when all four year and month fields are present; text that is
				// not a number makes Integer.parseInt throw, and the batch update is then never
				// run.
				if((!StringUtils.isEmpty(fexpiringyearfrom))
						&& (!StringUtils.isEmpty(fexpiringmonthfrom))
						&& (!StringUtils.isEmpty(fexpiringyearto))
						&& (!StringUtils.isEmpty(fexpiringmonthto))) {
					// Start is the first day of the from month at 00:00:00 and end is the last day
					// of the to month at 23:59:59; a to month of 2 ends on day 28 or 29 depending
					// on the year.
					startDate = this.getMinMaxDate(this.getFirstDayOfMonth(Integer.parseInt(fexpiringyearfrom), Integer.parseInt(fexpiringmonthfrom)),true);
					endDate = this.getMinMaxDate(this.getLastDayOfMonth(Integer.parseInt(fexpiringyearto), Integer.parseInt(fexpiringmonthto)),false);
					paramList.add(new Object[]{startDate,endDate,id});
				}
			}
		} 
		if(!paramList.isEmpty()) {
			DB.executeBatch(scmRoute, CalendarUpdateDataService.updateSql,paramList);
		}
	}
	/**
	 * 获取开始或者结束时间
	 * @param date
	 * @param isMin
	 * @return Date
	 */
	public Date  getMinMaxDate(Date date,boolean isMin) {
		// Formatting to a day and parsing it back with a fixed time removes the time of day; if
		// parsing fails, the input date is returned unchanged.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"). parse(dateFormat.format(date)+(isMin?" 00:00:00":" 23:59:59"));
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * 获取每月的第一天
	 * @param year
	 * @param month
	 * @return Date
	 */
	public  Date getFirstDayOfMonth(int year, int month) {
		// The calendar starts at the current time; Calendar months start at 0, so month 1 means
		// January, and the time of day is reset later by getMinMaxDate.
		Calendar cal = Calendar.getInstance();
		//设置年份
		cal.set(Calendar.YEAR, year);
		//设置月份
		cal.set(Calendar.MONTH, month - 1);
		//获取某月最小天数
		int firstDay = cal.getActualMinimum(Calendar.DAY_OF_MONTH);
		//设置日历中月份的最小天数
		cal.set(Calendar.DAY_OF_MONTH, firstDay);
		return cal.getTime();
	}
	/**
	 * 获取每月的最后一天
	 * @param year
	 * @param month
	 * @return Date
	 */
	public  Date getLastDayOfMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		// Setting day 1 before year and month stops a current day such as 31 from rolling the date
		// into the next month when the target month is shorter.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		//设置年份
		cal.set(Calendar.YEAR, year);
		//设置月份
		cal.set(Calendar.MONTH, month - 1);
		//获取某月最大天数
		int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		//设置日历中月份的最大天数
		cal.set(Calendar.DAY_OF_MONTH, lastDay);
		// The time of day is still the current time here; getMinMaxDate turns it into 23:59:59.
		return cal.getTime();
	}
 
 

}
