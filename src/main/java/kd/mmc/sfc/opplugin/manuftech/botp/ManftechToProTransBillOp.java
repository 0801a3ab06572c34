/*
 * Narrows and completes the conversion of operation plans (sfc_manftech) into operation transfer
 * bills (sfc_protransferbill). Before source rows are read, beforeBuildRowCondition keeps only
 * operation entries that still have quantity left to transfer. afterBuildDrawFilter then limits
 * entries by machining type according to the billtype option. After conversion, afterConvert fills
 * each generated out entry from its matching operation, gives it a new id, appends an in entry for
 * the next eligible operation and derives the transfer type plus a quality organization or
 * inspection type. The private helpers keep no state and only read or write the entries passed to
 * them.
 */
package kd.mmc.sfc.opplugin.manuftech.botp;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.common.consts.ProtransferBillConsts;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.sfc.business.manuftech.OrgHelper;
import kd.mmc.sfc.common.utils.ProtransferBillUtil;

/**
 * Conversion plug-in whose event methods are called by the conversion framework; it holds no
 * fields of its own.
 */
public class ManftechToProTransBillOp extends AbstractConvertPlugIn {

    
	/**
	 * Does nothing unless rows are selected; otherwise adds a custom filter of operation entry ids
	 * whose transferable quantity is positive.
	 */
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
    	List<ListSelectedRow> selectedRows = e.getSelectedRows();
        if (!selectedRows.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", selectedRows.stream().map(t -> t.getPrimaryKeyValue()).toArray());
            String selectFields = "id, oprentryentity.id, oprentryentity.machiningtype, oprentryentity.oprno, oprentryentity.oprqty, oprentryentity.oprtotalinqty, oprentryentity.oprtotaloutqty, oprentryentity.oprtotalqualifiedqty, oprentryentity.oprtotalreceiveqty";
            // 用于条件走(记录转移后，数量不满足，不能再转移的分录)
            Set<Long> canTransEntryId = new HashSet<Long>(16);
            // 取基准工序
            try(DataSet dataSet = QueryServiceHelper.queryDataSet("ManftechToProTransBillOp", "sfc_manftech", selectFields, qFilter.toArray(), "")){
                // Maps each plan id to the operation number of its lowest-numbered entry, the base
                // operation that in-plant and outsourced entries are measured against.
                Map<Long , String> idMinOprnoMap = new HashMap<>();
                // Iterating a DataSet consumes it, so this first pass reads a copy and the second
                // pass can still read the original.
                for (Row row : dataSet.copy()) {
                    if (!idMinOprnoMap.containsKey(row.getLong("id"))){
                        idMinOprnoMap.put(row.getLong("id") , row.getString("oprentryentity.oprno"));
                        // 工序行当内/外协时，依赖的基准工序的核算数量
                    }
                    // Operation numbers are compared as integers, so "5" ranks below "10"; a
                    // non-numeric number throws NumberFormatException.
                    if (Integer.parseInt(row.getString("oprentryentity.oprno"))
                            < Integer.parseInt(idMinOprnoMap.get(row.getLong("id")))) {
                        idMinOprnoMap.put(row.getLong("id") , row.getString("oprentryentity.oprno"));
                    }
                }
                // For machining type 1002 or 1003, the base operation can transfer while oprqty
                // exceeds oprtotaloutqty, and any later operation while oprtotalinqty exceeds it;
                // types other than 1001, 1002 and 1003 never qualify.
                for (Row row : dataSet) {
                    // 內协或外协
                    if ("1002".equals(row.getString("oprentryentity.machiningtype")) || "1003".equals(row.getString("oprentryentity.machiningtype"))) {
                        // 判断当前工序是否是基准工序
                        if (row.getString("oprentryentity.oprno").equals(idMinOprnoMap.get(row.getLong("id")))) {
                            // 比较核算数量-出库数量(大于0，记录可被转移)
                            if (row.getBigDecimal("oprentryentity.oprqty").compareTo(row.getBigDecimal("oprentryentity.oprtotaloutqty")) > 0) {
                                canTransEntryId.add(row.getLong("oprentryentity.id"));
                            }
                        } else {
                            // 比较累计投入数量-累计产出数量
                            if (row.getBigDecimal("oprentryentity.oprtotalinqty").compareTo(row.getBigDecimal("oprentryentity.oprtotaloutqty")) > 0) {
                                canTransEntryId.add(row.getLong("oprentryentity.id"));
                            }
                        }
                    } else if ("1001".equals(row.getString("oprentryentity.machiningtype"))){
                        // Example: qualified 8 plus received 2 against 10 out gives 10, which is
                        // not above 10, so the entry is excluded; with received 3 it is kept.
                        if(row.getBigDecimal("oprentryentity.oprtotalqualifiedqty").add(row.getBigDecimal("oprentryentity.oprtotalreceiveqty")).compareTo(row.getBigDecimal("oprentryentity.oprtotaloutqty")) > 0) {
                            canTransEntryId.add(row.getLong("oprentryentity.id"));
                        }
                    }
                }
            }
            // 设置过滤
            QFilter custQFilter = new QFilter("oprentryentity.id", "in", canTransEntryId);
            // The same filter is added to the custom filter list and set as the filter expression,
            // described to the user as "transferable quantity must be greater than zero".
            List<QFilter> custQFilters = e.getCustQFilters();
            custQFilters.add(custQFilter);
            e.setCustFilterExpression(custQFilter.toString());
            e.setCustFilterDesc(ResManager.loadKDString("可转数量须大于0" ,
                    "ManftechToProTransBillOp_1", "mmc-sfc-opplugin", new Object[0] ));
        }
    }
    
    
    /**
     * Each branch sets the plug filter; with any other billtype value, or none, no filter is set
     * and entries of every machining type can be drawn.
     */
    @Override
    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
		// 根据单据类型过滤工序的加工类型
    	if(getOption().containsVariable("billtype") && "outprotransfer".equals(getOption().getVariableValue("billtype"))) {
        	//需要过滤的是车间委外工序
    		QFilter plugFilter = new QFilter("oprentryentity.machiningtype", "in",new String[] {"1002","1003"});
    		// Outward transfer bills draw only entries of machining type 1002 or 1003.
    		e.setPlugFilter(plugFilter);
    	}else if(getOption().containsVariable("billtype") && "protransfer".equals(getOption().getVariableValue("billtype"))) {
        	//需要过滤的是内部工序
    		QFilter plugFilter = new QFilter("oprentryentity.machiningtype", "=","1001");
    		// Ordinary transfer bills draw only entries of machining type 1001.
    		e.setPlugFilter(plugFilter);
    	}
    }

	/**
	 * Works in two passes: the first gathers counts and keys for batch calls, and the second fills
	 * each out entry and may append one in entry for it.
	 */
	@Override
	public void afterConvert(AfterConvertEventArgs e){
		ExtendedDataEntitySet set = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] transferSet = set.FindByEntityKey("sfc_protransferbill");
		int entryIdSize=0;
		Set<Object> ids = new HashSet<>(16);
		Set<Long> orgIds=new HashSet<>(16);
		// Counts every out entry so that enough ids can be generated in one call, and collects
		// plan ids together with their organization ids.
		for(ExtendedDataEntity extendedDataEntity:transferSet){
			DynamicObjectCollection outEntryInfoCollection = extendedDataEntity.getDataEntity().getDynamicObjectCollection("outentryentity");
			entryIdSize+=outEntryInfoCollection.size();
			for(DynamicObject outentry:outEntryInfoCollection){
				if(null!=outentry.getDynamicObject("outprocessplan")){
					ids.add(outentry.getDynamicObject("outprocessplan").getPkValue());
					DynamicObject org = outentry.getDynamicObject("outprocessplan").getDynamicObject("org");
					orgIds.add(org.getLong("id"));
				}
			}
		}

		// One id per out entry; pknum walks this list and advances only for entries that match an
		// operation, so it never runs past the end.
		List<Long> pkValues = ProtransferBillUtil.genPkValues(entryIdSize);
		Map<Object, DynamicObject> map = ProtransferBillUtil.getManftechs(ids);
        int pknum=0;
		for(int i=0;i<transferSet.length;i++){
			DynamicObject transferBill = transferSet[i].getDataEntity();
			DynamicObjectCollection outEntryInfoCollection = transferBill.getDynamicObjectCollection("outentryentity");
			DynamicObjectCollection inEntryInfoCollection = transferBill.getDynamicObjectCollection("inentryentity");
			for(DynamicObject outEntryInfo:outEntryInfoCollection){
				DynamicObject inEntryInfo = null;
				DynamicObject outprocessplan = outEntryInfo.getDynamicObject("outprocessplan");
				DynamicObject outprocessid = outEntryInfo.getDynamicObject("outprocessid");
				if(null!=outprocessplan&&null!=outprocessid){
					if(map.containsKey(outprocessplan.getLong("id"))){
						// 取出工序计划分录明细信息
						DynamicObject processInfo = map.get(outprocessplan.getLong("id"));
						DynamicObjectCollection oprentryentityInfo = processInfo.getDynamicObjectCollection("oprentryentity");
						// Sorting by operation number in place lets getNextOpr return the nearest
						// later operation in a single forward scan.
						Collections.sort(oprentryentityInfo, Comparator.comparingInt(o -> o.getInt("oprno")));
						for (DynamicObject oprEntry: oprentryentityInfo) {
							if (outprocessid.getPkValue().toString().equals(oprEntry.getPkValue().toString()) ) {
								// 集合中存放了辅助数量和基本数量的转换关系
								Map<String ,Object> entrymap=OprUnitHelper.getManftechMap(processInfo,oprEntry);
								// 写入出库基础信息
								setOutEntryInfo(outEntryInfo,oprEntry,entrymap);
								//id
								Long genLongId = pkValues.get(pknum);
								// The same generated id is written to the in entry, which links it
								// back to this out entry.
								outEntryInfo.set("id",genLongId);
								pknum++;
								// No next operation means no in entry is added, and
								// setTransferType then treats the inward side as type 1.
								DynamicObject nextOpr = getNextOpr(oprentryentityInfo, outEntryInfo);
								if (null != nextOpr){
									inEntryInfoCollection.addNew();
									inEntryInfo = inEntryInfoCollection.get(inEntryInfoCollection.size() - 1);
									inEntryInfo.set("outentryentityid", genLongId);
									inEntryInfo.set("inprocessplan", outprocessplan);
									// 写入成本中心
									inEntryInfo.set("icostcenter", oprEntry.get("ecostcenter"));
									// 写入入库工序
									Boolean oprinvalid = nextOpr.getBoolean("oprinvalid");
									// When the next operation is invalid, the in entry keeps only
									// its link, plan and cost centre, and setTransferType leaves
									// transfertype unset.
									if (! oprinvalid){
										inEntryInfo.set("inprocessid", nextOpr);
										inEntryInfo.set("inprocess", nextOpr.getString("oprno"));
										setInEntryInfo(inEntryInfo, nextOpr);
									}
									
								}
								setTransferType(outEntryInfo,inEntryInfo);
								// Transfer types in OUT_TRANSFERTYPE get a quality organization
								// resolved from the plan's organization and all collected
								// organization ids; other types get inspection type 1011.
								if(ProtransferBillConsts.OUT_TRANSFERTYPE.contains(outEntryInfo.get("transfertype"))) {
									// 写入质量组织
									DynamicObject org = outEntryInfo.getDynamicObject("outprocessplan").getDynamicObject("org");
									outEntryInfo.set("qualityorg",OrgHelper.getQcOrgByProduceOrg(orgIds,org));
								}else{
									// 设置检验类型
									outEntryInfo.set("inspectiontype", "1011");
								}
								// Stops scanning once the matching operation is handled, because
								// each out entry maps to exactly one operation.
								break;
							}
						}
					}else{
						// A plan missing from the map leaves only this entry with its converted
						// values; later entries and bills are still filled.
						continue;
					}
				}else{
					// An entry with no plan or no process is likewise left as converted.
					continue;
				}
			}
		}
	}

	/**
	 * Builds a two-character code, the outward digit followed by the inward digit; nothing is
	 * written when the out entry has no process.
	 */
	private void setTransferType(DynamicObject outEntryInfo,DynamicObject inEntryInfo) {
		// 转出类型
		String out="";
		// Both sides use the same digit map: 1001 gives 1, 1003 gives 2, 1002 gives 3, and any
		// other type leaves the digit blank. Example: out 1001 into 1003 yields "12".
		DynamicObject outprocess = outEntryInfo.getDynamicObject("outprocessid");
		if(null!=outprocess) {
			if (outprocess.get("machiningtype") != null && outprocess.get("machiningtype").toString().equals("1001")) {
				out="1";
			} else if (outprocess.get("machiningtype") != null && outprocess.get("machiningtype").toString().equals("1003")) {
				out="2";
			} else if (outprocess.get("machiningtype") != null && outprocess.get("machiningtype").toString().equals("1002")) {
				out="3";
			}
			// 转入类型
			String in="";
			// An out entry with no in entry counts as transferring inward as type 1, so a 1002
			// operation with no next operation yields "31".
			if(null!=inEntryInfo) {
				DynamicObject inprocess = inEntryInfo.getDynamicObject("inprocessid");
				if(null!=inprocess) {
					if (inprocess.get("machiningtype") != null && inprocess.get("machiningtype").toString().equals("1001")) {
						in = "1";
					} else if (inprocess.get("machiningtype") != null && inprocess.get("machiningtype").toString().equals("1003")) {
						in = "2";
					} else if (inprocess.get("machiningtype") != null && inprocess.get("machiningtype").toString().equals("1002")) {
						in = "3";
					}
				}

			}else {
				in = "1";
			}
			// A blank digit, from an unknown type or from an in entry without a process, leaves
			// transfertype as it was.
			if(!StringUtils.isBlank(out) && !StringUtils.isBlank(in)) {
				outEntryInfo.set("transfertype", out+in);
			}

		}
	}


	/**
	 * 设置出库信息 
	 */
	private void setOutEntryInfo(DynamicObject outEntryInfo,DynamicObject oprEntry,Map<String ,Object> entrymap) {
		// 转出对象
		if (oprEntry.get("machiningtype")!=null && oprEntry.getString("machiningtype").equals("1002")) {
			// Type 1002 transfers out to the operation's supplier; every other type, null
			// included, transfers out to its work centre.
			outEntryInfo.set("outtype", "bd_supplier");
			outEntryInfo.set("transferredout", oprEntry.get("supplier"));
		}else {
			outEntryInfo.set("outtype", "mpdm_workcentre");
			outEntryInfo.set("transferredout", oprEntry.get("oprworkcenter"));
		}
		// 转出数量	
		BigDecimal qty=outEntryInfo.getBigDecimal("transferqty");
		//将辅助数量转换成基本数量
		BigDecimal baseQty=OprUnitHelper.getBaseQty(entrymap, qty);
		// All three base quantities are transferqty converted with the operation's unit map from
		// getManftechMap.
		outEntryInfo.set("availablebaseqty", baseQty);
		outEntryInfo.set("transferbaseqty", baseQty);
		outEntryInfo.set("reverseavailablebaseqty", baseQty);
		// Qualified base quantities are set only when outqualifyqty is positive, and they take the
		// converted transfer quantity rather than a conversion of outqualifyqty.
		if(outEntryInfo.getBigDecimal("outqualifyqty").compareTo(BigDecimal.ZERO)>0){
			outEntryInfo.set("outqualifybaseqty", baseQty);
			outEntryInfo.set("reversequalifybaseqty", baseQty);
			Boolean warehousepoint = outEntryInfo.getBoolean("warehousepoint");
			if(warehousepoint){
				// When warehousepoint is true, the conformity quantity copies the qualified
				// quantity, while its base value again reuses the converted transfer quantity.
				outEntryInfo.set("conformityqty",outEntryInfo.getBigDecimal("outqualifyqty"));
				outEntryInfo.set("conformitybaseqty",baseQty);
			}
		}

		
	}
	/**
	 * 设置入库基础信息
	 */
	private void setInEntryInfo(DynamicObject inEntryInfo,DynamicObject oprEntry) {
		// Follows the outward rule: 1002 transfers in to a supplier and any other type to a work
		// centre; the purchase organization is copied in every case.
		inEntryInfo.set("inprocessid", oprEntry);
		if (oprEntry.get("machiningtype")!=null && oprEntry.getString("machiningtype").equals("1002")) {
			inEntryInfo.set("intype", "bd_supplier");
			inEntryInfo.set("transferredin", oprEntry.get("supplier"));
		}else {
			inEntryInfo.set("intype", "mpdm_workcentre");
			inEntryInfo.set("transferredin",oprEntry.get("oprworkcenter"));
		}
		inEntryInfo.set("inpurchaseorg", oprEntry.get("purchaseorg"));
	}
	/**
	 * 获取下一个工序
	 */
	private DynamicObject getNextOpr(DynamicObjectCollection oprentryentityInfo,DynamicObject outEntryInfo) {
		// Returns the first operation after the out operation, within the same oprparent group,
		// that is not invalid and whose control strategy does not use report method 1010; an
		// operation with no strategy counts as reportable.
		DynamicObject outprocessplan = outEntryInfo.getDynamicObject("outprocessplan");
		DynamicObject outprocessid = outEntryInfo.getDynamicObject("outprocessid");
		String outprocess = outEntryInfo.getString("outprocess");
		String outsequence = outprocessid.getString("oprparent");
		if(null==outprocessplan ||null==outprocessid){
			return null;
		}
		// outprocess must parse as an integer, and so must each candidate oprno that passes the
		// group check.
		int out = Integer.parseInt(outprocess);
		for (DynamicObject oprEntry: oprentryentityInfo) {
			String oprparent = oprEntry.getString("oprparent");
			String oprno = oprEntry.getString("oprno");
			Boolean oprinvalid = oprEntry.getBoolean("oprinvalid");
			DynamicObject oprctrlstrategy = oprEntry.getDynamicObject("oprctrlstrategy");
			Boolean reportmethod = Boolean.TRUE;
			if(null!=oprctrlstrategy){
				if("1010".equals(oprctrlstrategy.getString("reportmethod"))){
					reportmethod = Boolean.FALSE;
				}
			}
			// Because the list is sorted in ascending order, the first match is the nearest later
			// operation. Example: out 20, with 30 invalid and 40 valid in the same group, returns
			// 40.
			if (oprparent.equals(outsequence) && StringUtils.isNotBlank(oprno) && Integer.parseInt(oprno) > out && oprinvalid!=true && reportmethod ) {
				return oprEntry;
			}
		}
		// Null when no eligible operation follows the out operation in its group.
		return null;
	}

}
