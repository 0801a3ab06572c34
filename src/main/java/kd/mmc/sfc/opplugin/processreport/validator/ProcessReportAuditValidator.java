/*
 * Checks, when process report bills are audited, that the material issued for each related
 * production order component covers what the reported completion quantity requires. It collects
 * the summary entries of bills in status "B". It then chains queries over report bills, production
 * orders, transaction types, stock lists, operation routings and material masters, and joins them
 * into one row per report entry and component. Components in a replacement group with more than
 * one member are checked against paired set counts from a remote simulation service. All other
 * in-range components are checked by a per-component quantity formula. Each shortfall becomes a
 * warning or an error on the bill that owns the entry.
 */
package kd.mmc.sfc.opplugin.processreport.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.ManTechRemainQtyHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Runs inside the platform's validation pipeline. It reads dataEntities, getOperateKey and
 * getOption from AbstractValidator and reports through addWarningMessage and addErrorMessage.
 */
public class ProcessReportAuditValidator extends AbstractValidator {

    /**
     * Used only for the trace line that verifyFullyIssued writes for each checked component.
     */
    private final static Log logger = LogFactory.getLog(ProcessReportAuditValidator.class);
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Only the "audit" operation triggers checking; every other operation key passes without
        // messages.
        switch (operateKey){
            case "audit":
                transactionTypeCheck();
                break;
            default:
        }
    }

    /**
     * Builds the joined row set through nested queries and hands it to validatePickByReplaceGroup.
     * The entryIDs, orderF7Ids and mapping collected in the first loop drive every later filter
     * and the routing of messages.
     */
    private void transactionTypeCheck(){
        // Messages are attached to dataEntities[i], so the index recorded in mapping must stay
        // aligned with this array.
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // 汇总分录ID集合,后续进行批量查询
        HashSet<Long> entryIDs = new HashSet<>();
        // 生产订单分录ID集合
        HashSet<Long> orderF7Ids = new HashSet<>();
        // 单据体ID和数据包索引的映射
        Map<Long,Integer> mapping = new HashMap<>();
        // 收集暂存状态单据的汇总分录
        for (int i = 0; i < dataEntities.length; i++) {
            if(dataEntities[i] != null){
                DynamicObject dataEntity = dataEntities[i].getDataEntity();
                String billstatus = dataEntity.getString("billstatus");
                // Only bills in status "B" are collected; if none qualify, the ID sets stay empty
                // and every later "in" filter receives an empty set.
                if("B".equals(billstatus)){
                    DynamicObjectCollection sumentrys = dataEntity.getDynamicObjectCollection("sumentry");
                    for (int j = 0; j < sumentrys.size(); j++) {
                        DynamicObject sumEntry = sumentrys.get(j);
                        if(sumEntry != null){
                            // Summary entry primary key. It is both the filter value for the
                            // report query and the key in mapping that leads a failing row back to
                            // bill index i.
                            Long entryid =(Long)sumEntry.getPkValue();
                            DynamicObject manufactureentryid = sumEntry.getDynamicObject("manufactureentryid");
                            // Entries without an order entry still reach entryIDs but add no order
                            // entry ID. No order or transaction type data can match them, so the
                            // later isprocedure filter leaves them out.
                            if(manufactureentryid != null){
                                orderF7Ids.add((Long)manufactureentryid.getPkValue());
                            }
                            entryIDs.add(entryid);
                            mapping.put(entryid,i);
                        }
                    }
                }
            }
        }
        // Loads the report rows of the collected summary entries. The aliases from
        // getSelectProperties let the joins below refer to entryid, manufactureentryid, opra,
        // processseq and oprno.
        QFilter sumEntryFilter = new QFilter("sumentry.id", "in", entryIDs);
        // 工序汇报单 sfc_processreportbill
        try(DataSet processReports = QueryServiceHelper.queryDataSet("query_sfc_processreportbill", "sfc_processreportbill",
                getSelectProperties("sfc_processreportbill"), new QFilter[] { sumEntryFilter }, null)){
            DataSet result = null;
            // 生产订单
            QFilter qFilter = new QFilter("treeentryentity.id", "in", orderF7Ids);
            // Yields one row per production order entry: order ID, header transaction type, entry
            // base quantity as baseqty, and the entry ID as entryId, which later matches the
            // report's manufactureentryid.
            try(DataSet ds = QueryServiceHelper.queryDataSet("query_pom_mftorder", "pom_mftorder",
                    getSelectProperties("pom_mftorder"), new QFilter[] { qFilter }, "")){
                HashSet<Long> transactiontypeIds =  new HashSet<>();
                // 生产订单ID集合
                HashSet<Long> orderIds = new HashSet<>(16);
                // Read on a copy so that ds itself is still unread when it is joined with the
                // transaction types below.
                DataSet copyDS = ds.copy();
                while(copyDS.hasNext()){
                    Row next = copyDS.next();
                    transactiontypeIds.add(next.getLong("transactiontype"));
                    // orderIds and orderF7Ids are later sent to the pick simulation service as
                    // sets of strings.
                    orderIds.add(next.getLong("orderId"));
                }
                // The transaction types referenced by the orders supply isprocedure, isreportpick,
                // reportcontrol and reportcontrolrang.
                QFilter qfilter1 = new QFilter("id", "in", transactiontypeIds);
                try( DataSet transactiontypeIdRows = QueryServiceHelper.queryDataSet("query_transactiontype", "mpdm_transactproduct",
                        getSelectProperties("mpdm_omtransactproduct"), new QFilter[] { qfilter1 }, "")){
                    // Attaches the transaction type switches to each order entry row by matching
                    // transactiontype to id. The order's baseqty is carried forward as the default
                    // divisor used in verifyFullyIssued.
                    DataSet dataSet = ds.join(transactiontypeIdRows).select(new String[] {"billno","baseqty","isprocedure","isreportpick","reportcontrol","reportcontrolrang","entryId"
                    }).on("transactiontype", "id").finish();
                    // Attaches order and transaction type data to each report row by matching
                    // manufactureentryid to the order's entryId.
                    result = processReports.join(dataSet)
                            .select(new String[] { "entryid","oprentryid", "manufactureentryid", "completqty", "completbaseqty","baseqty","isprocedure","isreportpick","reportcontrol","reportcontrolrang" ,"masterid"
                                    ,"opra","processseq","oprno"
                                    ,"totalcompletqty"})
                            .on("manufactureentryid", "entryId").finish();
                }
                // Only rows whose transaction type enables both isprocedure and isreportpick go
                // on; all other rows pass audit without any pick check.
                DataSet res = result.where("isprocedure=true").where("isreportpick=true");

                // Must run before any row is checked. verifyFullyIssued reads remaining base
                // quantities by order entry, process sequence and operation number through
                // queryRemainBaseQtyByOrderMap on a new helper instance.
                if(!orderF7Ids.isEmpty()){
                    ManTechRemainQtyHelper remainQtyHelper = new ManTechRemainQtyHelper();
                    // 缓存生产订单分录的工序剩余基本数量
                    remainQtyHelper.cacheRemainBaseQtyByOrderMap(orderF7Ids);
                }
                // 生产用料清单，存储物料需求数量、领料数量
                try(DataSet dataSet = QueryServiceHelper.queryDataSet("query_pom_mftstock", "pom_mftstock",
                        getSelectProperties("pom_mftstock"), new QFilter[] { new QFilter("orderentryid.id","in",orderF7Ids)}, "")){
                    // 按订单分录与工序关联用料清单
                    DataSet stock = res.join(dataSet)
                            .select(new String[] { "entryid","oprentryid", "manufactureentryid","completqty", "completbaseqty","baseqty","isprocedure","isreportpick","reportcontrol","reportcontrolrang","masterid"
                                    ,"stockentryid"
                                    ,"stockMasterId"
                                    ,"isbackflush"
                                    ,"issuemode"
                                    ,"isbulkmaterial"
                                    ,"iskeypart"
                                    ,"overissuecontrl"
                                    ,"lackraitioqty"
                                    ,"qtytype"
                                    ,"actissueqty"
                                    ,"rejectedqty"
                                    ,"feedingqty"
                                    ,"fixscrap"
                                    ,"demandqty"
                                    ,"issinlowlimit"
                                    ,"totalcompletqty"
                                    ,"processseq","oprno","replaceplanId","replaceplanNumber","replaceplanName","newreplacegroupid","priority"
                            })
                            .on("manufactureentryid", "orderentryid")
                            .on("opra","stockworkprocedureid")
                            .on("processseq","stockprocessseq")
                            .on("oprno","stockoprno")
                            .finish();
                    // stock pairs each report row with the components of the same order entry
                    // requested at the same operation, process sequence and operation number. A
                    // component requested at another operation is therefore not checked against
                    // this report. The copy is read for oprentryids so that stock stays unread for
                    // the next join.
                    DataSet copy = stock.copy();
                    Set<Long> oprentryids = new HashSet<>(16);
                    while(copy.hasNext()) {
                        Row next = copy.next();
                        Long oprentryid = next.getLong("oprentryid");
                        oprentryids.add(oprentryid);
                    }
                    // 查询工序对应的汇报数量、数量及精度信息
                    try (DataSet mfttechnicsDataSet = QueryServiceHelper.queryDataSet("query_sfc_manftech", "sfc_manftech",
                            getSelectProperties("sfc_manftech"), new QFilter[] {
                                    new QFilter("oprentryentity.id","in",oprentryids)}, "");){
                        // Keeps only routing operation fields: cumulative reported quantity in
                        // operation and base units, header quantity with its unit precision and
                        // rounding mode, and operation quantity with the operation unit precision.
                        DataSet select = mfttechnicsDataSet.select(new String[] { "mfttechnics", "oprtotalreportqty",
                                "oprtotalreportbaseqty","headqty","headunit","operationqty","oprunit" ,"precisionaccount"});
                        // 关联工序
                        DataSet operationRows = stock.join(select).select(new String[] {"entryid", "completqty", "completbaseqty","baseqty","isprocedure","isreportpick","reportcontrol","reportcontrolrang","masterid"
                                ,"stockMasterId"
                                ,"stockentryid"
                                ,"isbackflush"
                                ,"issuemode"
                                ,"isbulkmaterial"
                                ,"precisionaccount"
                                ,"iskeypart"
                                ,"overissuecontrl"
                                ,"lackraitioqty"
                                ,"qtytype"
                                ,"actissueqty"
                                ,"rejectedqty"
                                ,"feedingqty"
                                ,"fixscrap"
                                ,"demandqty"
                                ,"issinlowlimit"
                                ,"oprtotalreportqty", "oprtotalreportbaseqty","headqty","headunit","operationqty","oprunit"
                                ,"totalcompletqty"
                                ,"processseq","oprno","manufactureentryid"
                                ,"replaceplanId","replaceplanNumber","replaceplanName","newreplacegroupid","priority"


                        }).on("oprentryid", "mfttechnics").finish();
                        // Read on a copy to gather parent and component material master IDs while
                        // operationRows stays available for the material joins.
                        DataSet copyResult = operationRows.copy();
                        Set<Long> masterids= new HashSet<>();
                        Set<Long> stockMasterIds= new HashSet<>();
                        copyResult.forEach(t->{
                            stockMasterIds.add(t.getLong("stockMasterId"));
                            masterids.add(t.getLong("masterid"));
                        });
                        // 关联出父项物料的名称与编码
                        try(DataSet materials = QueryServiceHelper.queryDataSet("queryMaterial", "bd_material",
                                getSelectProperties("masterid"), new QFilter[] { new QFilter("id","in",masterids)}, "");){
                            // Adds the parent product number and name shown in messages, by
                            // matching masterid to the material id.
                            DataSet productRows = operationRows.join(materials)
                                    .select(new String[] {"entryid", "completqty", "completbaseqty","baseqty","isprocedure","isreportpick","reportcontrol","reportcontrolrang","number","name"

                                            ,"stockMasterId"
                                            ,"stockentryid", "isbackflush", "issuemode", "isbulkmaterial", "precisionaccount","iskeypart","overissuecontrl","lackraitioqty","qtytype"
                                            ,"actissueqty"
                                            ,"rejectedqty"
                                            ,"feedingqty"
                                            ,"fixscrap"
                                            ,"demandqty"
                                            ,"issinlowlimit"
                                            ,"oprtotalreportqty", "oprtotalreportbaseqty","headqty","headunit","operationqty","oprunit"
                                            ,"totalcompletqty"
                                            ,"processseq","oprno","manufactureentryid"
                                            ,"replaceplanId","replaceplanNumber","replaceplanName","newreplacegroupid","priority"
                                    }).on("masterid", "id").finish();
                            // Component material rows add base unit precision and rounding mode as
                            // headunit2 and precisionaccount2. verifyFullyIssued uses these, not the
                            // routing's headunit, for scale and rounding.
                            try(DataSet stockMaterials = QueryServiceHelper.queryDataSet("queryStockMaterial", "bd_material",
                                    getSelectProperties("stockMasterId"), new QFilter[] { new QFilter("id","in",stockMasterIds)}, "")){
                                // 关联领料物料的名称与编码
                                DataSet componentRows = productRows.join(stockMaterials)
                                        .select(new String[] {"entryid", "completqty", "baseqty","isprocedure","isreportpick","reportcontrol","reportcontrolrang","number","name"
                                                ,"materialnumber","materialname"
                                                , "isbackflush", "issuemode", "isbulkmaterial", "precisionaccount","iskeypart","overissuecontrl","lackraitioqty","qtytype"
                                                ,"actissueqty"
                                                ,"rejectedqty"
                                                ,"feedingqty"
                                                ,"fixscrap"
                                                ,"demandqty"
                                                ,"issinlowlimit"
                                                ,"oprtotalreportqty", "oprtotalreportbaseqty","headqty","headunit","operationqty","oprunit"
                                                ,"totalcompletqty","completbaseqty","headunit2","precisionaccount2"
                                                ,"processseq","oprno","manufactureentryid","stockentryid"
                                                ,"replaceplanId","replaceplanNumber","replaceplanName","newreplacegroupid","priority"
                                        }).on("stockMasterId", "id").finish();
                                // 模拟配对数量查询
                                Map<String, Object> simParamMap = new HashMap<>(4);
                                // 按工序隔离
                                simParamMap.put("oprIsolate",Boolean.TRUE);
                                // Called once for all orders, with the order IDs, the order entry
                                // IDs, the argument "1" and oprIsolate set.
                                // validatePickByReplaceGroup reads the returned map by keys of the
                                // form manuEntryId_processseq_oprno-replaceGroupKey.
                                Map<String, BigDecimal> pickQtyMap = (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("scmc",
                                        "im", "MdcSimulatePickPairsService", "simulatePickPairsWithOprKey",
                                        new Object[] {
                                                orderIds.stream().map(String::valueOf).collect(Collectors.toSet()),
                                                orderF7Ids.stream().map(String::valueOf).collect(Collectors.toSet()),
                                                "1",
                                                simParamMap
                                        });
                                // 替代组校验
                                validatePickByReplaceGroup(componentRows,pickQtyMap,mapping);
                            }

                        }
                    }
                }
            }
        }

    }

    /**
     * 完全领料校验
     * @param row 关联后的行数据
     * @param mapping 分录ID与数据包索引的映射
     */
    private void verifyFullyIssued(Row row,Map<Long,Integer> mapping){
        // 实际领用数
        BigDecimal actissueqty = row.getBigDecimal("actissueqty");
        // 拒收数
        BigDecimal rejectedqty = row.getBigDecimal("rejectedqty");
        // 补料数
        BigDecimal feedingqty = row.getBigDecimal("feedingqty");
        // 工序累计汇报数量
        BigDecimal oprtotalreportqty = row.getBigDecimal("oprtotalreportqty");
        // 本次汇报数量
        BigDecimal completqty = row.getBigDecimal("completqty");
        // 表头数量
        BigDecimal headqty = row.getBigDecimal("headqty");
        // 子项物料基本单位精度与舍入方式
        Integer headunit = row.getInteger("headunit2");
        // Component base unit rounding setting. headunit, taken from headunit2, is the scale of
        // the division and of the displayed quantities. This value is passed to the division as
        // the BigDecimal rounding-mode code.
        Integer headprecisionaccount = row.getInteger("precisionaccount2");
        // 工序数量及工序单位精度
        BigDecimal operationqty = row.getBigDecimal("operationqty");
        // Operation unit precision, used only as the scale when displaying the cumulative reported
        // quantity.
        Integer oprunit = row.getInteger("oprunit");
        // 需求数量
        BigDecimal demandqty = row.getBigDecimal("demandqty");
        // 固定损耗
        BigDecimal fixscrap = row.getBigDecimal("fixscrap");
        // 基本数量
        BigDecimal baseqty = row.getBigDecimal("baseqty");

        // 用量类型
        String qtytype = row.getString("qtytype");
        row.getString("overissuecontrl");
        row.getBigDecimal("lackraitioqty");

        // "A" means warn and "B" means block. This value is overridden below when neither audit
        // option is present.
        String reportcontrol = row.getString("reportcontrol");
        // 累计汇报数量（含本次）
        BigDecimal totalcompletqty = oprtotalreportqty.add(completqty);

        // Report summary entry ID; mapping turns it into the bill index that receives the message.
        Long entryid = row.getLong("entryid");
        // 实际领用数量 = 实际领用数 - 拒收数 + 补料数
        BigDecimal actualIssueQty = actissueqty.subtract(rejectedqty).add(feedingqty);
        // 应领用数量
        BigDecimal requiredIssueQty= BigDecimal.ZERO;
        // Quantity types A and C scale the requirement by the reported quantity. Every other type
        // requires the full demand quantity at once.
        if("A".equals(qtytype) || "C".equals(qtytype)){
            // 工序累计汇报数量（含本次）
            requiredIssueQty = oprtotalreportqty.add(completqty);
            // A missing fixed scrap counts as zero, so it is neither subtracted from demand nor
            // added back.
            BigDecimal fixscrapSafe = fixscrap == null ? BigDecimal.ZERO : fixscrap;
            // Issue lower limit in percent. It is converted to a fraction with four decimals and
            // rounding mode HALF_UP, so 10 becomes 0.1000. A missing value means no
            // reduction.
            BigDecimal issinlowlimit = row.getBigDecimal("issinlowlimit");

            // 允发下限率换算为比例
            BigDecimal issinlowlimitPercent = issinlowlimit == null? BigDecimal.ZERO : issinlowlimit.divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_UP);
            // 默认按基本数量与工序数量计算
            BigDecimal remainBaseQty = baseqty.multiply(operationqty);
            // The remaining base quantity is looked up only when both process sequence and
            // operation number are non-empty; otherwise baseqty × operationqty stays the divisor.
            String processseq = row.getString("processseq");
            String oprno = row.getString("oprno");
            if(StringUtils.isNotEmpty(processseq) && StringUtils.isNotEmpty(oprno)){
                Long orderEntryId = row.getLong("manufactureentryid");
                if(orderEntryId != null){
                    ManTechRemainQtyHelper remainQtyHelper = new ManTechRemainQtyHelper();
                    // 查询缓存的工序剩余基本数量，有值时替换默认值
                    Map<String, BigDecimal> manftechBaseQtyMap = remainQtyHelper.queryRemainBaseQtyByOrderMap(Collections.singleton(orderEntryId));
                    // The lookup key joins order entry ID, process sequence and operation number
                    // with commas; order entry 1001, sequence 10 and operation 20 give
                    // "1001,10,20".
                    BigDecimal manFetchBaseQty = manftechBaseQtyMap.get(orderEntryId + "," + processseq + "," + oprno);
                    // A missing or zero helper value keeps the default divisor. Required =
                    // reported × (demandqty − fixscrap) × headqty × (1 − limit) / divisor +
                    // fixscrap. Example: reported 8+2=10, demandqty 105, fixscrap 5, headqty 1,
                    // limit 0.1, divisor 50×1 gives 10×100×1×0.9/50 = 18, plus 5 = 23. With 20
                    // issued, 0 rejected and 2 fed, actual 22 < 23 raises a message.
                    remainBaseQty= (manFetchBaseQty ==null || manFetchBaseQty.compareTo(BigDecimal.ZERO) == 0) ? remainBaseQty : manFetchBaseQty.multiply(operationqty);
                }
            }

            // 按汇报数量折算子项物料应领用数量
            requiredIssueQty = requiredIssueQty.multiply(demandqty.subtract(fixscrapSafe)).multiply(headqty).multiply(BigDecimal.ONE.subtract(issinlowlimitPercent)).divide( remainBaseQty,headunit,headprecisionaccount).add(fixscrapSafe);
        } else {
            // For non-proportional types the required quantity is the full demand quantity,
            // however much has been reported so far.
            requiredIssueQty = demandqty;
        }

        // Traces the inputs and the computed required quantity for every component checked here.
        logger.info("完全领料校验---qtytype{},oprtotalreportqty{},completqty{},issinlowlimit{},requiredIssueQty{}------------",qtytype,oprtotalreportqty,completqty,row.getBigDecimal("issinlowlimit"),requiredIssueQty);
        // 实际领用少于应领用时提示
        if(actualIssueQty.compareTo(requiredIssueQty)  < 0){
            // Bill index of the report summary entry, used to attach the message to the right data
            // entity.
            Integer i = mapping.get(entryid);
            String materialnumber = row.getString("materialnumber");
            String materialname = row.getString("materialname");
            String number = row.getString("number");
            String name = row.getString("name");
            // The cumulative reported quantity is shown at operation unit precision; required and
            // actual quantities are shown at the component's base unit precision.
            String message = String.format(ResManager.loadKDString("存在未完全领料的物料：工序汇报产品编码“%1$s”产品名称“%2$s”累计汇报数量“%3$s”，物料编码“%4$s” 物料名称“%5$s”应领用“%6$s”，实际领用“%7$s”。", "ProcessReportAuditValidator_0", "mmc-sfc-opplugin", new Object[0]),
                    number,name,totalcompletqty.setScale(oprunit).toPlainString(),materialnumber,materialname, requiredIssueQty.setScale(headunit).toPlainString(),actualIssueQty.setScale(headunit).toPlainString());
            boolean processreportaudit = getOption().containsVariable("processreportaudit");
            boolean auditgeneratereport = getOption().containsVariable("auditgeneratereport");
            // Without either option the check always blocks. Only calls that carry one of these
            // options honour the transaction type's reportcontrol, where "A" merely warns.
            if(!processreportaudit && !auditgeneratereport){
                // 未带上述参数时强制报错
                reportcontrol = "B";
            }
            switch (reportcontrol){
                case "A":
                    // 仅提示警告信息
                    addWarningMessage(dataEntities[i], message);
                    break;
                case "B":
                    addErrorMessage(dataEntities[i], message);
                    break;
                // Any other reportcontrol value lets the shortfall pass without a message.
                default:
                    break;
            }
        }
    }

    /**
     * 按替代组校验领料情况：
     * 子项按 "生产订单分录 + 工序段 + 工序 + 替代组" 分组，组内有多条子项时按配对套数校验，
     * 其余子项逐条做完全领料校验。
     */
    private void validatePickByReplaceGroup(DataSet componentRows, Map<String, BigDecimal> pickQtyMap, Map<Long, Integer> mapping) {
        // 第一遍遍历：记录每个替代组涉及的用料分录ID
        //   key 格式: "manuEntryId_processseq_oprno-replaceGroupKey"，value = 组内用料分录ID集合
        Map<String, Set<Long>> manuEntryGroupToStockIds = new HashMap<>(16);
        // The first pass runs on a copy so that componentRows can still be iterated in full by the
        // second pass.
        for (Row row : componentRows.copy()) {
            // 过滤控制范围外的物料
            if (!isInRange(row)) {
                continue;
            }
            // Rows with neither replacement plan nor group get an "entry_" key and are skipped
            // here, so they never enter a group.
            String replaceGroupKey = buildReplaceGroupKey(row);
            // 仅统计替代组
            if (isReplaceKey(replaceGroupKey)) {
                Long manuEntryId = row.getLong("manufactureentryid");
                Long stockentryId = row.getLong("stockentryid");
                String processseq = row.getString("processseq");
                String oprno = row.getString("oprno");
                processseq = StringUtils.isEmpty(processseq) ? "" : processseq;
                // Example: order entry 1001, empty process sequence, operation 20, plan 7 and
                // group G1 give "1001__20-07-G1". Null and empty sequences both become "" and
                // share one group.
                String mapKey = manuEntryId + "_" + processseq + "_" + oprno + "-" + replaceGroupKey;
                // A set of stock entry IDs, so several report rows hitting the same component
                // count it once; group size means distinct components.
                manuEntryGroupToStockIds.computeIfAbsent(mapKey, k -> new HashSet<>(16)).add(stockentryId);
            }
        }

        // 第二遍遍历：多条子项的替代组收集提示信息，其余子项逐条做完全领料校验
        //   Key: manuEntryGroupToStockIds 的 key（"manuEntryId_processseq_oprno-replaceGroupKey"）
        //   Value: Object[]{entryid, reportcontrol, productNumber, productName, totalcompletqty, replaceLabel}
        Map<String, Object[]> replaceGroupInfoMap = new HashMap<>(16);
        // The second pass consumes componentRows itself. It applies the same range filter and key
        // construction as the first pass, so its keys line up with manuEntryGroupToStockIds.
        for (Row row : componentRows) {
            if (!isInRange(row)) {
                continue;
            }
            String replaceGroupKey = buildReplaceGroupKey(row);
            Long manuEntryId = row.getLong("manufactureentryid");
            String processseq = row.getString("processseq");
            String oprno = row.getString("oprno");
            processseq = StringUtils.isEmpty(processseq) ? "" : processseq;
            String oprKey = manuEntryId + "_" + processseq + "_" + oprno;
            String mapKey = oprKey + "-" + replaceGroupKey;
            Set<Long> stockIds = manuEntryGroupToStockIds.get(mapKey);
            // Non-group keys were never stored, so their lookup yields an empty set and such rows
            // fall through to verifyFullyIssued.
            stockIds = stockIds == null ?Collections.emptySet() : stockIds;
            // 替代组内有多条子项 → 按配对套数统一校验
            if (isReplaceKey(replaceGroupKey) && stockIds.size() > 1) {
                // Only the first row seen for a group supplies the entry, control mode, product
                // and totals. Later rows of the same group are skipped without a check of their
                // own.
                if (!replaceGroupInfoMap.containsKey(mapKey)) {
                    BigDecimal oprtotalreportbaseqty = row.getBigDecimal("oprtotalreportbaseqty");
                    BigDecimal completbaseqty = row.getBigDecimal("completbaseqty");
                    // Total in base units: the cumulative reported base quantity plus this
                    // report's base completion, compared below with the paired set count.
                    BigDecimal totalcompletqty = oprtotalreportbaseqty.add(completbaseqty);
                    replaceGroupInfoMap.put(mapKey, new Object[]{
                            row.getLong("entryid"),
                            row.getString("reportcontrol"),
                            row.getString("number"),
                            row.getString("name"),
                            totalcompletqty,
                            buildReplaceLabel(row)
                    });
                }
                continue;
            }
            // 非替代组或替代组内仅一条子项 → 完全领料校验
            verifyFullyIssued(row, mapping);
        }

        // 配对套数少于累计汇报基本数量时提示
        for (Map.Entry<String, Object[]> entry : replaceGroupInfoMap.entrySet()) {
            String compositeKey = entry.getKey();
            Object[] info = entry.getValue();
            // A group missing from the service result counts as zero sets. Example: a total of 10
            // base units with 8 sets paired raises a message; 10 or more passes.
            BigDecimal pickQty = pickQtyMap.getOrDefault(compositeKey, BigDecimal.ZERO);
            BigDecimal totalcompletqty = (BigDecimal) info[4];
            if (pickQty.compareTo(totalcompletqty) >= 0) {
                continue;
            }
            Long entryid = (Long) info[0];
            String reportcontrol = (String) info[1];
            String productNumber = (String) info[2];
            String productName = (String) info[3];
            Integer i = mapping.get(entryid);
            String replaceLabel = (String) info[5];
            // stripTrailingZeros shows 10.000 as 10.
            String totalcompletqtyStr = totalcompletqty.stripTrailingZeros().toPlainString();
            String message = String.format(ResManager.loadKDString("存在未完全领料的物料替代关系/替代号：汇报产品编码“%1$s” 产品名称“%2$s” 累计汇报数量“%3$s”，替代关系/替代号“%4$s” 基本单位应领用套数“%5$s”，基本单位实际领用套数“%6$s”。", "ProcessReportAuditValidator_1", "mmc-sfc-opplugin", new Object[0]),
                    productNumber, productName, totalcompletqtyStr, replaceLabel, totalcompletqtyStr, pickQty.stripTrailingZeros().toPlainString());
            boolean processreportaudit = getOption().containsVariable("processreportaudit");
            boolean auditgeneratereport = getOption().containsVariable("auditgeneratereport");
            // Same rule as in verifyFullyIssued: without either audit option a shortfall always
            // blocks.
            if(!processreportaudit && !auditgeneratereport){
                reportcontrol = "B";
            }
            switch (reportcontrol){
                case "A":
                    addWarningMessage(dataEntities[i], message);
                    break;
                case "B":
                    addErrorMessage(dataEntities[i], message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 判断是否在控制范围内
     * A：倒冲标识=A && 非散装物料 && 发料方式!=C
     * B：关键物料 && 非散装物料 && 发料方式!=C
     * C：非散装物料 && 发料方式!=C
     */
    private static boolean isInRange(Row row) {
        String reportcontrolrang = row.getString("reportcontrolrang");
        String isbackflush = row.getString("isbackflush");
        Boolean isbulkmaterial = row.getBoolean("isbulkmaterial");
        String issuemode = row.getString("issuemode");
        Boolean iskeypart = row.getBoolean("iskeypart");
        switch (reportcontrolrang) {
            case "A":
                return "A".equals(isbackflush) && !isbulkmaterial && !"C".equals(issuemode);
            case "B":
                return iskeypart && !isbulkmaterial && !"C".equals(issuemode);
            case "C":
                return !isbulkmaterial && !"C".equals(issuemode);
            default:
                // Any other range value excludes the row from both the group check and
                // verifyFullyIssued.
                return false;
        }
    }

    /**
     * 构建替代组分组键
     * 四种情况：
     * 1. 都有值 → "0{replacePlanId}-{replaceGroupId}"
     * 2. 仅 replacePlanId 有值 → "0{replacePlanId}"
     * 3. 仅 replaceGroupId 有值 → "0-{replaceGroupId}"
     * 4. 两者都没值 → "entry_{entryid}"（非替代组，每行独立）
     */
    private static String buildReplaceGroupKey(Row row) {
        Long replacePlanId = row.getLong("replaceplanId");
        String replaceGroupId = row.getString("newreplacegroupid");
        // A plan ID of 0 counts as no plan, the same as null.
        boolean hasReplacePlan = replacePlanId != null && replacePlanId != 0;
        boolean hasReplaceGroupId = StringUtils.isNotEmpty(replaceGroupId);

        if (!hasReplacePlan && !hasReplaceGroupId) {
            // 情况4：两个字段都没值 → 非替代组，用 entryid 区分每行
            return "entry_" + row.getLong("entryid");
        }

        // 情况1/2/3：以 "0" 开头，替代组号前加 "-"
        StringBuilder sb = new StringBuilder("0");
        if (hasReplacePlan) {
            sb.append(replacePlanId);
        }
        if (hasReplaceGroupId) {
            sb.append("-").append(replaceGroupId);
        }
        return sb.toString();
    }

    /**
     * 判断给定 key 是否属于替代组。
     * 非替代组 key 固定以 "entry_" 开头。
     */
    private static boolean isReplaceKey(String key) {
        // Relies on buildReplaceGroupKey producing the "entry_" prefix only for rows with neither
        // plan nor group.
        return !key.startsWith("entry_");
    }

    /**
     * 判断替代组是否只有一条用料分录。
     * 按 manuEntryId+"-"+replaceGroupKey（不含工序部分）从 manuEntryGroupToStockIds 中取值。
     */
    private static boolean isSingleStockEntry(Map<String, Set<Long>> manuEntryGroupToStockIds,
            Long manuEntryId, String replaceGroupKey) {
        String mapKey = manuEntryId + "-" + replaceGroupKey;
        Set<Long> stockIds = manuEntryGroupToStockIds.get(mapKey);
        // Returns false both when the key is absent and when the group holds several stock
        // entries.
        return stockIds != null && stockIds.size() == 1;
    }

    /**
     * 构建替代组展示标签，用于提示信息
     * 格式：
     * - 都有值 → "replaceplanNumber(replaceplanName)/newreplacegroupid"
     * - 仅 replacePlan 有值 → "replaceplanNumber(replaceplanName)"
     * - 仅 replaceGroupId 有值 → "newreplacegroupid"
     * （该方法仅被替代组分组使用，非替代组不会调用）
     */
    private static String buildReplaceLabel(Row row) {
        String replacePlanNumber = row.getString("replaceplanNumber");
        String replacePlanName = row.getString("replaceplanName");
        String replaceGroupId = row.getString("newreplacegroupid");
        StringBuilder label = new StringBuilder();
        // The plan name appears only together with a plan number. Number RP01, name Main and group
        // G1 give "RP01(Main)/G1"; group G1 alone gives "G1".
        if (StringUtils.isNotEmpty(replacePlanNumber)) {
            label.append(replacePlanNumber);
            if (StringUtils.isNotEmpty(replacePlanName)) {
                label.append("(").append(replacePlanName).append(")");
            }
        }
        if (StringUtils.isNotEmpty(replaceGroupId)) {
            if (label.length() > 0) {
                label.append("/");
            }
            label.append(replaceGroupId);
        }
        // Empty when neither plan number nor group ID is present.
        return label.toString();
    }

    /**
     * Returns the comma-joined select list for one query. The aliases are the column names that
     * every join, where clause and row read above depend on, so renaming one breaks those
     * references. An unknown key yields an empty string.
     */
    private String getSelectProperties(String billType) {
        StringJoiner stringJoiner = new StringJoiner(",");
        switch (billType){
            case "pom_mftorder":
                // 生产订单
                stringJoiner.add("transactiontype");
                // entryId is matched to the report's manufactureentryid in transactionTypeCheck.
                stringJoiner.add("treeentryentity.id as entryId");
                stringJoiner.add("treeentryentity.baseqty AS baseqty");
                stringJoiner.add("billno");
                // orderId feeds the order ID set sent to the pick simulation service.
                stringJoiner.add("id as orderId");
            break;
            // Field list for the transaction type query; id is the join key for the order's
            // transactiontype.
            case "mpdm_omtransactproduct":
                stringJoiner.add("id");
                stringJoiner.add("isprocedure");
                stringJoiner.add("isreportpick");
                stringJoiner.add("reportcontrol");
                stringJoiner.add("reportcontrolrang");
            break;
            case "pom_mftstock":
                // orderentryid and the three stock* operation fields are the keys that join
                // components to report rows.
                stringJoiner.add("orderentryid.id as orderentryid");
                stringJoiner.add("stockentry.id as stockentryid");

                // Component material master ID, matched to bd_material for number, name and base
                // unit precision.
                stringJoiner.add("stockentry.materialid.masterid as stockMasterId");
                stringJoiner.add("stockentry.isbackflush as isbackflush");
                stringJoiner.add("stockentry.issuemode as issuemode");

                // 散装物料标记
                stringJoiner.add("stockentry.isbulkmaterial as isbulkmaterial");
                // 关键物料标记
                stringJoiner.add("stockentry.iskeypart as iskeypart");
                stringJoiner.add("stockentry.overissuecontrl as overissuecontrl");
                stringJoiner.add("stockentry.lackraitioqty as lackraitioqty");
                // 用量类型
                stringJoiner.add("stockentry.qtytype as qtytype");


                // 工序
                stringJoiner.add("stockentry.workprocedureid as stockworkprocedureid");
                // 子项要料工序段
                stringJoiner.add("stockentry.processseq as stockprocessseq");
                // 子项要料工序
                stringJoiner.add("stockentry.oprno as stockoprno");
                // 实际领用数
                stringJoiner.add("stockentry.actissueqty as actissueqty");
                // 拒收数
                stringJoiner.add("stockentry.rejectedqty as rejectedqty");
                // 补料数
                stringJoiner.add("stockentry.feedingqty as feedingqty");
                // 固定损耗
                stringJoiner.add("stockentry.fixscrap as fixscrap");
                // 需求数量
                stringJoiner.add("stockentry.demandqty as demandqty");
                // 允发下限率
                stringJoiner.add("stockentry.issinlowlimit as issinlowlimit");

                // 替代组相关字段
                stringJoiner.add("stockentry.replaceplan as replaceplanId");
                // Plan number and name are read only to build the replacement-group message label.
                stringJoiner.add("stockentry.replaceplan.number as replaceplanNumber");
                stringJoiner.add("stockentry.replaceplan.name as replaceplanName");
                stringJoiner.add("stockentry.newreplacegroupid as newreplacegroupid");
                stringJoiner.add("stockentry.priority as priority");
            break;
            case "sfc_processreportbill":
                // 工序产品汇报
                stringJoiner.add("sumentry.id AS entryid");
                // 工序 opr
                stringJoiner.add("sumentry.oprentry AS oprentryid");
                // completqty is in the report unit and completbaseqty in base units;
                // verifyFullyIssued uses the former and the group check the latter.
                stringJoiner.add("sumentry.completqty AS completqty");
                stringJoiner.add("sumentry.completbaseqty AS completbaseqty");
                stringJoiner.add("sumentry.manufacturenun AS manufacturenun");
                // 生产订单分录主键
                stringJoiner.add("sumentry.manufactureentryid.id AS manufactureentryid");
                // Parent product master ID, later matched to bd_material for the product shown in
                // messages.
                stringJoiner.add("sumentry.material.masterid AS masterid");

                stringJoiner.add("sumentry.opra as opra");
                stringJoiner.add("sumentry.processseq as processseq");
                stringJoiner.add("sumentry.oprno as oprno");
                stringJoiner.add("sumentry.totalcompletqty as totalcompletqty");
            break;
            // The keys "masterid" and "stockMasterId" select material fields rather than fields of
            // a bill type.
            case "masterid":
                stringJoiner.add("id");
                stringJoiner.add("number");
                stringJoiner.add("name");
            break;
            case "stockMasterId":
                stringJoiner.add("id");
                // Aliased so that component number and name do not clash with the parent's number
                // and name in the joined set.
                stringJoiner.add("number As materialnumber");
                stringJoiner.add("name As materialname");
                // 基本单位的精度与舍入方式
                stringJoiner.add("baseunit.precision as headunit2");
                stringJoiner.add("baseunit.precisionaccount as precisionaccount2");
                break;
            // mfttechnics is the operation entry ID matched to the report's oprentryid.
            case "sfc_manftech":
                // 工序信息
                stringJoiner.add("oprentryentity.id as mfttechnics");
                // 工序累计汇报数量
                stringJoiner.add("oprentryentity.oprtotalreportqty as oprtotalreportqty");
                // 工序累计汇报基本数量
                stringJoiner.add("oprentryentity.oprtotalreportbaseqty as oprtotalreportbaseqty");
                // 表头数量
                stringJoiner.add("oprentryentity.headqty as headqty");
                // 表头单位精度
                stringJoiner.add("oprentryentity.headunit.precision as headunit");

                // 表头单位舍入方式
                stringJoiner.add("oprentryentity.headunit.precisionaccount as precisionaccount");

                // 工序数量
                stringJoiner.add("oprentryentity.operationqty as operationqty");
                // 工序单位精度
                stringJoiner.add("oprentryentity.oprunit.precision as oprunit");

                break;
        }
        return stringJoiner.toString();
    }




}
