/*
 * Handles a business event raised when an inspection result is audited or unaudited, and writes
 * quantities and statuses back to the source shop-floor bills. handleEvent parses the JSON
 * payload. updateSumEntry collects the source entry ids and the first-inspection results, loads
 * either the process report bills or the process transfer bills, loads the sfc_manftech process
 * plans they point at, and hands both to the matching update method. Both paths derive
 * operation-unit quantities from base quantities on the bill entries and on the plan's operation
 * rows, then save. The report path also sets the first-inspection status and collects operation
 * status changes in a Guava Table, which it applies only after saving. It also adds or removes
 * output sub-entries and copies serial-number relations onto the sub-entries it added.
 */
package kd.mmc.sfc.opplugin.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBean;
import kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBeanUtils;
import kd.bd.mpdm.common.manuftech.utils.ChangeEntryStartOrCompletionTimeUtil;
import kd.bd.mpdm.common.manuftech.utils.ManuftechStatusChangeUtils;
import kd.bd.mpdm.common.utils.AcctOrgUtil;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.sfc.common.manuftech.utils.ChangeTechnicsBillEntryStatus;
import kd.mmc.sfc.common.utils.QueryOrderUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class InspResultAuditWbReportPlugin implements IEventServicePlugin {
	private static Log logger = LogFactory.getLog(InspResultAuditWbReportPlugin .class);
	/**
	 * Field list for the serial-number relation bills read by copySNInstorage. The header keys tie
	 * a relation to its bill and entry, and entryentity holds the serial rows. copy later
	 * transfers every loaded property except id, seq and entryentity, so this list fixes what a
	 * copied relation carries.
	 */
	private static final String SELECT = "id,billtype,entrykey,billid,entryid,srcbilltype,srcentrykey,srcbillid,srcentryid,srcisreq,srcisoccupymove,srcinvflu, \n"
			+ "entryentity.id,entryentity.snnumber,entryentity.snmainfileid,entryentity.invorg,entryentity.handlestatus,entryentity.inspecttype";

	/**
	 * Returns the event id on every path, including when the source parses to null. For an array
	 * payload only element 0 is processed, and any later elements are ignored.
	 */
	@Override
	public Object handleEvent(KDBizEvent e) {
		// fastjson returns a JSONArray or a JSONObject depending on the top-level token of the
		// source text.
		Object jParamObject = JSONObject.parse(e.getSource());
		if (jParamObject == null) {
			return e.getEventId();
		}
		JSONObject param = new JSONObject();
		// 传递过来的数据可能是JSONArray，此时取第0个对象
		if (jParamObject instanceof JSONArray) {
			param = ((JSONArray) jParamObject).getJSONObject(0);
		} else if (jParamObject instanceof JSONObject) {
			param = (JSONObject) jParamObject;
		}
		updateSumEntry(param);
		return e.getEventId();
	}

	/**
	 * 回写上游单据
	 * @param param 单据数据
	 */
	private void updateSumEntry(JSONObject param){
		// entryIds gets every non-null source entry id and is used to load the bills.
		// updateEntryIds gets only the entries that carry a non-blank samplingresult, and marks
		// which report entries have firstinspectionstatus written.
		Set<Long> entryIds = new HashSet<>();
		Set<Long> updateEntryIds = new HashSet<>();
		// 定义Table存储回推质量检验首检结果到下游业务单据的单元
		Table<Long,String,Long> firstInspectionResults = HashBasedTable.create();
		// Its row is result_entryid, the column is the samplingresult text and the value is
		// the source entry id. For example, {srcbillentryid:5, result_entryid:9,
		// samplingresult:"Y"} gives firstInspectionResults(9,"Y")=5 and updateEntryIds {5}, and
		// updateProcessReport later finds 5 among the values of column "Y".
		JSONArray array = param.getJSONArray("srcbills");
		for (int i = 0; i < array.size(); i++) {
			if (array.getJSONObject(i).getLong("srcbillentryid") != null){
				entryIds.add(array.getJSONObject(i).getLong("srcbillentryid"));
			}
			// Sampling results are recorded only for this one biztype value. Other biztypes still
			// get the quantity and status write-back.
			if ("960042738642880512".equals(param.getString("biztype"))){
				// 首检结果不为空时,需要回写首检结果状态
				if (StringUtils.isNotBlank(array.getJSONObject(i).getString("samplingresult"))){
					updateEntryIds.add(array.getJSONObject(i).getLong("srcbillentryid"));
					firstInspectionResults.put(array.getJSONObject(i).getLong("result_entryid"),
							array.getJSONObject(i).getString("samplingresult"),
							array.getJSONObject(i).getLong("srcbillentryid"));
				}
			}
		}
		// Selects the bill type to update. Any value other than the two handled below leaves
		// bills empty, so neither update method runs and nothing is saved.
		String entity = param.getString("ck_srcentitynumber");
		Set<Long> oprEntryIds = new HashSet<>(16);
		DynamicObject[] bills = new DynamicObject[0];
		if ("sfc_processreportbill".equals(entity)) {
			// The filter matches on a summary entry id, but whole bills are returned. The later
			// loops then process every sumentry row of a loaded bill, not only the referenced
			// ones.
			QFilter filter = new QFilter("sumentry.id","in", entryIds);
			bills = BusinessDataServiceHelper.load(entity,
					"manufactureid,manufactureentryid,manufacturenun,manufacturerow,matertype,material,baseunit,auxproperty,batchno,reportdate,oprentryid,warehousepoint,qualifyqty,qualifybaseqty,receiveqty,receivebaseqty,"
							+ "confirmoprstatus,workwasteqty,workwastebaseqty,scrapqty,scrapbaseqty,junkqty,junkbaseqty,repairqty,repairbaseqty,checkreworkqty,checkreworkbaseqty,"
							+ "subentryentity1.conformityqty3,subentryentity1.seq,subentryentity1.manufacturenun3,subentryentity1.manufacturerow3,subentryentity1.manufactureentryid3,"
							+ "subentryentity1.material3,subentryentity1.unitfield3,subentryentity1.produceunit3,subentryentity1.auxproperty3,subentryentity1.inwarehouseorg3,"
							+ "subentryentity1.ownertype3,subentryentity1.warehouse3,subentryentity1.position3,subentryentity1.inwarconsigner3,subentryentity1.batchno3,"
							+ "subentryentity1.qualifyqty3,subentryentity1.scrapqty3,subentryentity1.badqualifyqty3,subentryentity1.discardqty3,subentryentity1.badconformityqty3,subentryentity1.matertype3,"
							+ "repsubentryentity.repactualbegintime,repsubentryentity.repactualfinishtime",
					new QFilter[] { filter });
			for (DynamicObject bill : bills) {
				DynamicObjectCollection collection = bill.getDynamicObjectCollection("sumentry");
				for (DynamicObject entry : collection) {
					// oprentryid links a summary entry to an operation row of a process plan, and
					// these ids select the plans loaded below.
					oprEntryIds.add(entry.getLong("oprentryid"));
				}
			}
		} else if ("sfc_protransferbill".equals(entity)) {
			QFilter filter = new QFilter("outentryentity.id","in", entryIds);
			bills = BusinessDataServiceHelper.load(entity,
					"outprocessid,outqualifyqty,outreceiveqty,outworkwasteqty,outscrapqty,outjunkqty,outreworkqty,outqualifybaseqty,outreceivebaseqty,outworkwastebaseqty,outscrapbaseqty,outreworkbaseqty,outjunkbaseqty,conformityqty,badconformityqty,discardqty",
					new QFilter[] { filter });
			for (DynamicObject bill : bills) {
				DynamicObjectCollection collection = bill.getDynamicObjectCollection("outentryentity");
				for (DynamicObject entry : collection) {
					// Transfer entries without an outprocessid add nothing to the plan filter.
					if (entry.getDynamicObject("outprocessid") != null) {
						oprEntryIds.add(entry.getDynamicObject("outprocessid").getLong("id"));
					}

				}
			}
		}
		// Loads every plan that contains a referenced operation row, with all its rows. Both
		// update methods then find the matching row by id.
		DynamicObject[] plans = BusinessDataServiceHelper.load("sfc_manftech",
				"baseunit,material,operationqty,headqty,headunit,oprunit,firstinspectionstatus,oprtotalqualifiedqty,oprtotalqualifiedbaseqty,oprtotalreceiveqty,receivebaseqty,"
						+ "oprtotalreceivebaseqty,oprtotalwasteqty,oprtotalwastebaseqty,oprtotalmaterialqty,floorqty,oprqty,oprno,"
						+ "oprtotalmaterialbaseqty,oprtotaljunkqty,oprtotaljunkbaseqty,oprtotalreworkqty,oprtotalreworkbaseqty,oprrepairedqty,oprrepairedbaseqty,"
						+ "actualstarttime,actualcompletiontime,transactiontype,mftentryseq,modifier,modifytime,machiningtype,oprstatus",
				new QFilter[] { new QFilter("oprentryentity.id","in", oprEntryIds) });
		// Report bills get quantities, statuses and sub-entries. Transfer bills get quantities
		// only.
		if ("sfc_processreportbill".equals(entity)) {
			updateProcessReport(bills, plans, firstInspectionResults, param, updateEntryIds);
		} else if ("sfc_protransferbill".equals(entity)) {
			updateProTransfer(bills, plans);
		}
	}

	/**
	 * firstInspectionResults is the first-inspection table built in updateSumEntry, and
	 * updateEntryIds lists the report entries whose first-inspection status may change.
	 */
	private void updateProcessReport(DynamicObject[] bills, DynamicObject[] plans, Table<Long,String,Long> firstInspectionResults,
			JSONObject param, Set<Long> updateEntryIds) {
		// 定义Table保存需要更新的工序计划的工序执行状态
		Table<Long,String,String> statusChanges = HashBasedTable.create();
		// Holds one bean per summary entry with an operation row, built from the earliest actual
		// begin time and the latest actual finish time of its rows, plus the bill's reportdate.
		List<ManuFetchEntryBean> beans = new ArrayList<>(10);
		for (DynamicObject bill : bills) {
			DynamicObjectCollection collection = bill.getDynamicObjectCollection("sumentry");
			for (DynamicObject sumEntry : collection) {
				if (StringUtils.isNotBlank(sumEntry.getString("oprentryid"))){
					DynamicObjectCollection repRows = sumEntry.getDynamicObjectCollection("repsubentryentity");
					Optional<DynamicObject> min = repRows.stream().min(Comparator.comparing(x -> x.getDate("repactualbegintime")));
					Optional<DynamicObject> max = repRows.stream().max(Comparator.comparing(x -> x.getDate("repactualfinishtime")));
					beans.add(ManuFetchEntryBeanUtils.buildBean(sumEntry.getLong("oprentryid"), min, max, bill.getDate("reportdate")));
				}
			}
		}
		// Several summary entries, possibly on different bills, can report the same operation, so
		// their dates are merged per operation row id.
		Map<Long, List<ManuFetchEntryBean>> beanListMap = beans.stream()
				.collect(Collectors.groupingBy(ManuFetchEntryBean::getOprEntry));
		Map<Long, ManuFetchEntryBean> dateMap = new HashMap<>(16);
		// Takes the earliest min and the latest max over all beans of one operation. For example,
		// beans (08:00–10:00) and (09:00–12:00) for row 7 give row 7 the range 08:00–12:00, which
		// is later used as its actual start and completion times.
		beanListMap.forEach((k, v) -> {
			ManuFetchEntryBean max = v.stream().max(Comparator.comparing(ManuFetchEntryBean::getMax)).orElseGet(()->{
				return new ManuFetchEntryBean();
			});
			ManuFetchEntryBean min = v.stream().min(Comparator.comparing(ManuFetchEntryBean::getMin)).orElseGet(()->{
				return new ManuFetchEntryBean();
			});
			ManuFetchEntryBean bean = new ManuFetchEntryBean();
			bean.setOprEntry(k);
			bean.setMin(min.getMin());
			bean.setMax(max.getMax());
			dateMap.put(k, bean);
		});
		Set<Long> oprEntryIds = new HashSet<>();
		// Gathers the operation row ids of all summary entries on the loaded bills, and this set
		// is passed to getJunkQtyBeforeEntry.
		Arrays.stream(bills).forEach(t -> oprEntryIds.addAll(t.getDynamicObjectCollection("sumentry").stream()
				.map(entry -> Long.parseLong(entry.getString("oprentryid"))).collect(Collectors.toSet())));
		// 新增的入库子分录id，用于复制序列号
		List<Long> rewriteInStoreId = new ArrayList<>(bills.length);
		// Junk quantity keyed by operation row id, which checkComplete reads when deciding whether
		// an operation is finished.
		Map<Long,BigDecimal> junkQtyBeforeEntry = ManuftechStatusChangeUtils.getJunkQtyBeforeEntry(oprEntryIds, plans);
		for (DynamicObject bill : bills) {
			DynamicObjectCollection collection = bill.getDynamicObjectCollection("sumentry");
			for (DynamicObject sumEntry : collection) {
				// Each summary entry is matched to its plan operation row by comparing oprentryid
				// with the row's primary key as strings.
				for (DynamicObject plan : plans) {
					DynamicObjectCollection oprEntries = plan.getDynamicObjectCollection("oprentryentity");
					for (DynamicObject oprObject : oprEntries) {
						if (sumEntry.getString("oprentryid").equals(oprObject.getPkValue().toString())){
							// The map carries the plan and row unit data that getOprQty uses to
							// convert base quantities.
							Map<String, Object> map = OprUnitHelper.getManftechMap(plan, oprObject);
							ManuFetchEntryBean manuFetchEntryBean = dateMap.get(sumEntry.getLong("oprentryid"));
							// Quantities on the bill and on the plan row are recomputed before the
							// status decisions below, so checkComplete sees the refreshed totals.
							updateProcessReportQty(sumEntry,map);
							updateManftechQty(oprObject, map);
							// On audit the status becomes "C" when this entry id is among the
							// values in column "Y", and "N" otherwise. For example, entry 5 with
							// result "N" is absent from column "Y" and gets "N". On unaudit the
							// status is reset to "A".
							if (updateEntryIds.contains(sumEntry.getLong("id"))) {
								if ("audit".equals(param.getString("operate"))){
									oprObject.set("firstinspectionstatus", firstInspectionResults.column("Y").values().contains(sumEntry.getLong("id")) ?"C" :"N");
								}else if ("unaudit".equals(param.getString("operate"))){
									oprObject.set("firstinspectionstatus", "A");
								}
							}
							// 审核时根据确认工序状态更新工序执行状态
							if ("audit".equals(param.getString("operate"))){
								// For confirm status 10070 the operation is marked finished only
								// when checkComplete accepts it, and otherwise it is marked
								// started with only its start time set.
								if (StringUtils.equals("10070", sumEntry.getString("confirmoprstatus"))){
									// 判断工序是否已完工
									if (ManuftechStatusChangeUtils.checkComplete(oprObject,junkQtyBeforeEntry.get(oprObject.getLong("id")))) {
										// Pending finish status for this operation row, applied
										// after the bills are saved.
										statusChanges.put(oprObject.getLong("id"), "row_finish", "F");
										// 工序完工，更新工序实际时间和完工时间
										ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTimeToFinish(oprObject,
												manuFetchEntryBean.getMin(), manuFetchEntryBean.getMax());
									}else {
										statusChanges.put(oprObject.getLong("id"), "row_start", "E");
										// 更新工序实际开始时间
										ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTimeToStart(oprObject,
												manuFetchEntryBean.getMin());
									}
								}
								//确认指定完成
								else if (StringUtils.equals("10080", sumEntry.getString("confirmoprstatus"))){
									// Status 10080 always finishes the operation, whatever the
									// quantities are.
									statusChanges.put(oprObject.getLong("id"), "row_finish", "F");
									// 工序完工，更新工序实际时间和完工时间
									ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTimeToFinish(oprObject,
											manuFetchEntryBean.getMin(), manuFetchEntryBean.getMax());
								}
							}else if ("unaudit".equals(param.getString("operate"))) {
								// 反审核时，floorqty大于累计合格与接收数量之和，工序状态变为未开始
								if (oprObject.getBigDecimal("floorqty").compareTo(oprObject.getBigDecimal("oprtotalqualifiedqty")
										.add(oprObject.getBigDecimal("oprtotalreceiveqty"))) > 0) {
									// Example: floorqty 100 with qualified 60 and received 20
									// gives 100 > 80, so the row is queued as not started and its
									// completion time is cleared.
									statusChanges.put(oprObject.getLong("id"), "row_unstart", "E");
									//已完工的工序取消工序实际结束时间
									oprObject.set("actualcompletiontime",null);
								}
							}

						}
					}
				}
				// 仓点、报废以及子分录中是否已有类型为C的产出物
				boolean isWareHousePoint = sumEntry.getBoolean("warehousepoint");
				// junkqty here has just been recomputed by updateProcessReportQty for entries that
				// matched a plan row.
				boolean isJunk = sumEntry.getBigDecimal("junkqty").compareTo(BigDecimal.ZERO) > 0;
				// A sub-entry whose matertype3 is "C" counts as an existing output line, which
				// blocks a second one from being added.
				boolean hasOutputLine = sumEntry.getDynamicObjectCollection("subentryentity1").stream().anyMatch(t -> "C".equals(t.getString("matertype3")));
				// 审核时,非仓点,报废数量大于0,子分录中没有类型为C的产出物,新增入库子分录
				if ("audit".equals(param.getString("operate")) && !isWareHousePoint && isJunk && !hasOutputLine){
					// Order data is fetched for this entry's manufacturing order each time a
					// sub-entry is added. rewriteInstorage reads the unit, warehouse, location and
					// inward department from it.
					Map<Long, Map<String, Object>> orderByEntryId = QueryOrderUtil.getOrderById(Sets.newHashSet(sumEntry.getLong("manufactureid")), "pom_mftorder");
					rewriteInstorage(sumEntry,orderByEntryId,rewriteInStoreId);
					// 删除子分录
				}else if ("unaudit".equals(param.getString("operate")) && !isWareHousePoint && !isJunk && hasOutputLine){
					// On unaudit the junk quantity is no longer positive, so any "C" output line
					// on this non-warehouse-point entry is dropped.
					removeInstorage(sumEntry);
				}
				DynamicObjectCollection inboundRows = sumEntry.getDynamicObjectCollection("subentryentity1");
				if (CollectionUtils.isNotEmpty(inboundRows) && sumEntry.get("material") != null) {
					// Sub-entry quantities are rewritten only for warehouse-point or junk entries.
					if (!isWareHousePoint && !isJunk){
						continue;
					}
					// 产品主物料id
					Long materialId = sumEntry.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
					for (DynamicObject inboundRow :inboundRows){
						if ("C".equals(inboundRow.getString("matertype3"))){
							// The conversions below turn quantities in the unitfield3 base unit
							// into the produceunit3 unit.
							Long unitId = (Long) inboundRow.getDynamicObject("produceunit3").getPkValue();
							// 基本单位id
							Long baseUnitId = (Long) inboundRow.getDynamicObject("unitfield3").getPkValue();
							// 勾选仓点
							if (isWareHousePoint){
								// Example: qualifybaseqty 8 plus receivebaseqty 2 sets qualifyqty3
								// to 10, and conformityqty3 becomes that 10 converted to the
								// production unit.
								inboundRow.set("qualifyqty3", sumEntry.getBigDecimal("qualifybaseqty").add(sumEntry.getBigDecimal("receivebaseqty")));
								inboundRow.set("conformityqty3", UnitConvertHelper.calculateNewQty(inboundRow.getBigDecimal("qualifyqty3"), unitId, baseUnitId, materialId, new StringBuilder()));
								inboundRow.set("badqualifyqty3", sumEntry.getBigDecimal("repairbaseqty").add(sumEntry.getBigDecimal("checkreworkbaseqty")));
								inboundRow.set("badconformityqty3", UnitConvertHelper.calculateNewQty(inboundRow.getBigDecimal("badqualifyqty3"), unitId, baseUnitId, materialId, new StringBuilder()));
							}
							// 回写报废数量
							inboundRow.set("scrapqty3", sumEntry.getBigDecimal("junkbaseqty"));
							// The junk write-back runs for warehouse-point and junk entries alike,
							// so scrapqty3 always mirrors junkbaseqty here.
							inboundRow.set("discardqty3", UnitConvertHelper.calculateNewQty(inboundRow.getBigDecimal("scrapqty3"), unitId, baseUnitId, materialId, new StringBuilder()));
						}
					}
				}
			}
		}
		// 保存生产报工单
		SaveServiceHelper.save(bills);
		// 复制序列号到新增的入库子分录
		copySNInstorage(bills, rewriteInStoreId);
		// 没有需要更新工序完成状态的才可以更新工单
		if (statusChanges.isEmpty()){
			//保存工序计划
			SaveServiceHelper.save(plans);
		}
		//更新工序计划的工序执行状态
		Map<Long, String> unstartRows = statusChanges.column("row_unstart");
		// Row ids queued as not started are switched to status "E". These status calls run after
		// the report bills, the serial numbers and the plans (when saved) have been written.
		if (CollectionUtils.isNotEmpty(unstartRows.keySet())) {
			ChangeTechnicsBillEntryStatus.changeEntryStatus2("E", false, "row_unstart", unstartRows.keySet(), plans);
		}
		//更新工序计划的工序完成状态
		Map<Long, String> finishRows = statusChanges.column("row_finish");
		// Row ids queued as finished are switched to status "F".
		if (CollectionUtils.isNotEmpty(finishRows.keySet())) {
			ChangeTechnicsBillEntryStatus.changeEntryStatus2("F", false, "row_finish", finishRows.keySet(), plans);
		}
		//更新工序计划的工序开始状态
		Map<Long, String> startRows = statusChanges.column("row_start");
		// Row ids queued as started are also switched to "E", under the row_start tag.
		if (CollectionUtils.isNotEmpty(startRows.keySet())) {
			ChangeTechnicsBillEntryStatus.changeEntryStatus2("E", false, "row_start", startRows.keySet(), plans);
		}
	}


	// 复制序列号到新增的入库子分录
	private  void copySNInstorage(DynamicObject[] bills,List<Long> rewriteInStoreId) {
		// First pass: collects every bill id and the ids of the summary entries that own a
		// sub-entry added in this run.
		List<Long> billIds = new ArrayList<>(bills.length);
		List<Long> entryIds = new ArrayList<>(bills.length);
		for (DynamicObject reportbill:bills){
			billIds.add(reportbill.getLong("id"));

			DynamicObjectCollection sumEntries = reportbill.getDynamicObjectCollection("sumentry");
			for (DynamicObject sumEntry:sumEntries){
				DynamicObjectCollection subEntry = sumEntry.getDynamicObjectCollection("subentryentity1");
				for (DynamicObject sub:subEntry){
					if (rewriteInStoreId.contains(sub.getLong("id"))){
						entryIds.add(sumEntry.getLong("id"));
					}
				}
			}
		}
		// When no sub-entry was added, no relations are loaded and nothing is saved.
		if (!entryIds.isEmpty()) {
			QFilter filter1 = new QFilter("billid", "in", billIds);
			QFilter filter2 = new QFilter("entryid", "in", entryIds);
			// Loads the existing serial relations recorded against those summary entries of those
			// bills.
			DynamicObject[] sns = BusinessDataServiceHelper.load("sbs_billsnrelation_mmc", SELECT,
					new QFilter[] { filter1.and(filter2) });
			if (sns != null && sns.length > 0) {
				List<DynamicObject> snObjNews = new ArrayList<>(bills.length);
				Map<String, DynamicObject> snObjs = Arrays.stream(sns).collect(Collectors
						.toMap(k -> k.getString("billid") + "" + k.getString("entryid"), v -> v));
				for (DynamicObject reportbill : bills) {
					Long billId = reportbill.getLong("id");
					DynamicObjectCollection sumEntries = reportbill.getDynamicObjectCollection("sumentry");
					for (DynamicObject sumEntry : sumEntries) {
						DynamicObjectCollection subEntrys = sumEntry.getDynamicObjectCollection("subentryentity1");
						// Summary entries without sub-entries need no relation copies.
						if (subEntrys == null || subEntrys.isEmpty()){
							continue;
						}
						String entryId = sumEntry.getString("id");
						if (!snObjs.containsKey(billId + entryId)) {
							continue;
						}
						DynamicObject snObj = snObjs.get(billId + entryId);
						// Every sub-entry of a matching summary entry gets its own copy of the
						// relation, not only the one added in this run.
						for (DynamicObject subEntry : subEntrys) {
							DynamicObject newSN = new DynamicObject(
									EntityMetadataCache.getDataEntityType("sbs_billsnrelation_mmc"));
							// Copies the header fields, then points the copy at the sub-entry so
							// that it belongs to subentryentity1 rather than the summary entry.
							copy(snObj, newSN);
							newSN.set("entryid", subEntry.get("id"));
							newSN.set("entrykey", "subentryentity1");
							DynamicObjectCollection snEntryNews = newSN.getDynamicObjectCollection("entryentity");
							// The serial rows are rebuilt one by one from the source relation,
							// each through copy.
							snEntryNews.clear();
							DynamicObjectCollection snEntryObjs = snObj.getDynamicObjectCollection("entryentity");
							for (DynamicObject snEntryObj : snEntryObjs) {
								DynamicObject snEntryNew = snEntryNews.addNew();
								copy(snEntryObj, snEntryNew);
							}
							snObjNews.add(newSN);
						}
					}
				}
				if (!snObjNews.isEmpty()) {
					SaveServiceHelper.save(snObjNews.toArray(new DynamicObject[snObjNews.size()]));
				}

			}
		}
	}

	/**
	 * Copies every property except id, seq and entryentity, so the target keeps its own identity
	 * and the serial collection is copied separately. A null origin leaves the target unchanged.
	 */
	private void copy(DynamicObject origin,DynamicObject addNew) {
		if (origin != null) {
			origin.getDynamicObjectType().getProperties().forEach(k -> {
				if(!k.getName().equals("id")&&!k.getName().equals("seq")&&!k.getName().equals("entryentity")) {
					addNew.set(k.getName(), origin.get(k.getName()));
				}
			});
		}
	}

	/**
	 * Transfer entries are matched to plan rows by the outprocessid primary key. Quantities are
	 * refreshed on both sides, with no status change, and then both sets of bills are saved
	 * unconditionally.
	 */
	private void updateProTransfer(DynamicObject[] bills, DynamicObject[] plans) {
		for (DynamicObject bill : bills) {
			DynamicObjectCollection collection = bill.getDynamicObjectCollection("outentryentity");
			for (DynamicObject outEntry : collection) {
				for (DynamicObject plan : plans) {
					DynamicObjectCollection oprEntries = plan.getDynamicObjectCollection("oprentryentity");
					for (DynamicObject oprObject : oprEntries) {
						if (Objects.equals(oprObject.getPkValue(), outEntry.getDynamicObject("outprocessid").getPkValue())) {
							Map<String, Object> map = OprUnitHelper.getManftechMap(plan, oprObject);
							updateProTransferQty(outEntry,map);
							updateManftechQty(oprObject, map);
						}
					}
				}
			}
		}
		SaveServiceHelper.save(bills);
		SaveServiceHelper.save(plans);
	}

	/**
	 * Base quantities are the inputs here, and each operation-unit field is overwritten with its
	 * converted base value.
	 */
	private void updateProcessReportQty(DynamicObject sumEntry,
			Map<String, Object> map) {
		sumEntry.set("qualifyqty", OprUnitHelper.getOprQty(map, sumEntry.getBigDecimal("qualifybaseqty")));
		sumEntry.set("receiveqty", OprUnitHelper.getOprQty(map, sumEntry.getBigDecimal("receivebaseqty")));
		sumEntry.set("workwasteqty", OprUnitHelper.getOprQty(map, sumEntry.getBigDecimal("workwastebaseqty")));
		sumEntry.set("scrapqty", OprUnitHelper.getOprQty(map, sumEntry.getBigDecimal("scrapbaseqty")));
		sumEntry.set("junkqty", OprUnitHelper.getOprQty(map, sumEntry.getBigDecimal("junkbaseqty")));
		sumEntry.set("repairqty", OprUnitHelper.getOprQty(map, sumEntry.getBigDecimal("repairbaseqty")));
		sumEntry.set("checkreworkqty", OprUnitHelper.getOprQty(map, sumEntry.getBigDecimal("checkreworkbaseqty")));
	}

	/**
	 * The three sums at the end read the converted values set just above, so they must stay after
	 * those lines. For example, outqualifyqty 5 and outreceiveqty 3 give conformityqty 8.
	 */
	private void updateProTransferQty(DynamicObject outEntry,
			Map<String, Object> map) {
		outEntry.set("outqualifyqty", OprUnitHelper.getOprQty(map, outEntry.getBigDecimal("outqualifybaseqty")));
		outEntry.set("outreceiveqty", OprUnitHelper.getOprQty(map, outEntry.getBigDecimal("outreceivebaseqty")));
		outEntry.set("outworkwasteqty", OprUnitHelper.getOprQty(map, outEntry.getBigDecimal("outworkwastebaseqty")));
		outEntry.set("outscrapqty", OprUnitHelper.getOprQty(map, outEntry.getBigDecimal("outscrapbaseqty")));
		outEntry.set("outjunkqty", OprUnitHelper.getOprQty(map, outEntry.getBigDecimal("outjunkbaseqty")));
		outEntry.set("outreworkqty", OprUnitHelper.getOprQty(map, outEntry.getBigDecimal("outreworkbaseqty")));
		outEntry.set("conformityqty", outEntry.getBigDecimal("outqualifyqty").add(outEntry.getBigDecimal("outreceiveqty")));
		outEntry.set("badconformityqty", outEntry.getBigDecimal("outreworkqty"));
		outEntry.set("discardqty", outEntry.getBigDecimal("outworkwasteqty").add(outEntry.getBigDecimal("outscrapqty")));
	}

	/**
	 * The plan row totals are refreshed the same way, from their base counterparts.
	 */
	private void updateManftechQty(DynamicObject oprObject, Map<String, Object> map) {
		oprObject.set("oprtotalqualifiedqty", OprUnitHelper.getOprQty(map, oprObject.getBigDecimal("oprtotalqualifiedbaseqty")));
		oprObject.set("oprtotalreceiveqty", OprUnitHelper.getOprQty(map, oprObject.getBigDecimal("oprtotalreceivebaseqty")));
		oprObject.set("oprtotalwasteqty", OprUnitHelper.getOprQty(map, oprObject.getBigDecimal("oprtotalwastebaseqty")));
		oprObject.set("oprtotalmaterialqty", OprUnitHelper.getOprQty(map, oprObject.getBigDecimal("oprtotalmaterialbaseqty")));
		oprObject.set("oprtotaljunkqty", OprUnitHelper.getOprQty(map, oprObject.getBigDecimal("oprtotaljunkbaseqty")));
		oprObject.set("oprtotalreworkqty", OprUnitHelper.getOprQty(map, oprObject.getBigDecimal("oprtotalreworkbaseqty")));
		oprObject.set("oprrepairedqty", OprUnitHelper.getOprQty(map, oprObject.getBigDecimal("oprrepairedbaseqty")));
	}

	/**
	 * Appends one sub-entry with a newly generated id and seq 1, filled from the summary entry and
	 * the order data. Its id is recorded so that copySNInstorage can find it after the save.
	 */
	private void rewriteInstorage(DynamicObject sumEntry, Map<Long, Map<String, Object>> orderByEntryId, List<Long> rewriteInStoreId) {
		DynamicObjectCollection subinstorages = sumEntry.getDynamicObjectCollection("subentryentity1");
		Map<String, Object> orderData = orderByEntryId.get(sumEntry.getDynamicObject("manufactureentryid").getLong("id"));
		DynamicObject inboundRow = subinstorages.addNew();
		inboundRow.set("id", ORM.create().genLongId(sumEntry.getDataEntityType()));
		rewriteInStoreId.add(inboundRow.getLong("id"));
		inboundRow.set("seq", 1);
		inboundRow.set("manufacturenun3", sumEntry.get("manufacturenun"));
		inboundRow.set("manufacturerow3", sumEntry.get("manufacturerow"));
		inboundRow.set("manufactureentryid3", sumEntry.getDynamicObject("manufactureentryid").getPkValue());
		inboundRow.set("matertype3", sumEntry.get("matertype"));
		inboundRow.set("material3", sumEntry.get("material"));
		inboundRow.set("unitfield3", sumEntry.getDynamicObject("baseunit"));
		// The production unit comes from the order's tree entry and is loaded as a bd_measureunits
		// object.
		Long unitId = (Long) orderData.get("treeentryentity.unit");
		inboundRow.set("produceunit3", BusinessDataServiceHelper.loadSingle(unitId,"bd_measureunits"));
		inboundRow.set("auxproperty3", sumEntry.get("auxproperty"));
		inboundRow.set("inwarehouseorg3", orderData.get("treeentryentity.inwardept"));
		inboundRow.set("ownertype3", "bos_org");
		inboundRow.set("warehouse3", orderData.get("treeentryentity.warehouse"));
		inboundRow.set("position3", orderData.get("treeentryentity.location"));
		// An inward department that is itself an accounting org becomes the consigner. Otherwise
		// its accounting org is looked up, and the consigner stays unset when the lookup returns 0
		// or less.
		if ((Boolean)orderData.get("treeentryentity.inwardept.fisaccounting")) {
			inboundRow.set("inwarconsigner3", orderData.get("treeentryentity.inwardept"));
		} else {
			Long acctOrgByMftOrg = AcctOrgUtil.getAcctOrgByMftOrg((Long) orderData.get("treeentryentity.inwardept"));
			if (acctOrgByMftOrg > 0L) {
				inboundRow.set("inwarconsigner3", acctOrgByMftOrg);
			}
		}
		inboundRow.set("batchno3", sumEntry.get("batchno"));
	}

	private void removeInstorage(DynamicObject sumEntry) {
		// Removes every sub-entry whose matertype3 is "C", including ones not added by
		// rewriteInstorage.
		sumEntry.getDynamicObjectCollection("subentryentity1").removeIf(t -> ("C".equals(t.getString("matertype3"))));
	}
}
