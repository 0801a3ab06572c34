/*
 * Keeps the operation rows of sfc_manftech bills consistent during save and submit, and links rows
 * of pom_mftstock bills back to those operation rows. Before the transaction, numeric copies of
 * oprparent and oprno are filled in from their text. After a save that carries the
 * generateManfetch option, saveOP goes from each bill's order row to that row's BOM and route. It
 * keeps only the rows with a matching pdm_promaterdtb record and points the rows of their stock
 * bills at the matching operation row. At transaction end, each operation row gets the bill
 * number, the order row and its own id, and the bills are updated again.
 */
package kd.mmc.sfc.opplugin.manuftech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class ManuftechSaveAndSubmitOp  extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(ManuftechSaveAndSubmitOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("mftentryseq");
        fieldKeys.add("oprentryentity.entrybillno");
        fieldKeys.add("oprentryentity.accountmanfetchid");
        fieldKeys.add("accountmanfetchid");
        fieldKeys.add("oprentryentity.id");
        fieldKeys.add("oprentryentity.entrymftentryseq");
        fieldKeys.add("entrymftentryseq");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection oprEntryEntities = dataEntity.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject oprEntryEntity : oprEntryEntities) {
                String oprParent = oprEntryEntity.getString("oprparent");
                String oprNo = oprEntryEntity.getString("oprno");
                int oprParentNum = oprEntryEntity.getInt("oprparentnum");
                int oprNoNum = oprEntryEntity.getInt("oprnonum");
                // A numeric copy is filled only while it is still 0, so an existing value is kept.
                // For example, oprparent "-10" or " 10 " with oprparentnum 0 becomes -10 or 10,
                // while "10A" fails isInteger and leaves 0.
                if (StringUtils.isNotEmpty(oprParent) && isInteger(oprParent) && oprParentNum == 0) {
                    oprEntryEntity.set("oprparentnum", Integer.parseInt(oprParent.trim()));
                }
                if (StringUtils.isNotEmpty(oprNo) && isInteger(oprNo) && oprNoNum == 0) {
                    oprEntryEntity.set("oprnonum", Integer.parseInt(oprNo.trim()));
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the save key triggers the stock link update. Submit and other keys pass through
        // unchanged.
        switch (operationKey) {
            case "save":
                this.saveOP(dataEntities);
                break;
        }
    }
    /**
     * Loads pom_mftorder bills whose tree rows have the given ids and whose transaction type has
     * isprocedure set, with only each row's id, BOM and route. Rows that fail the type filter are
     * dropped here, so their bills are skipped later.
     */
    private DynamicObject[] getManuOrder(Set<Object> orderentryIds) {
        QFilter orderQf = new QFilter("treeentryentity.id", "in", orderentryIds);
        orderQf.and(new QFilter("transactiontype.isprocedure","=",true));
        String selectPropertiesOrder =
                "treeentryentity.id,"
                + "treeentryentity.bomid,"
                + "treeentryentity.processroute";
        return BusinessDataServiceHelper.load(
                "pom_mftorder",
                selectPropertiesOrder,
                orderQf.toArray()
        );
    }

    /**
     * Builds one OR filter with a clause for each order row that has both a route and a BOM. Each
     * clause requires status C, enable 1, that BOM and that route. Every row id is recorded in
     * orderBomMapping under "routeId_bomId"; for example, route 101 and BOM 202 give "101_202". A
     * row missing either value is still mapped, with a 0 part, but adds no clause. If no row
     * qualifies, the result is null. Rows that share a pair are all kept under it.
     */
    private QFilter getQFilter(DynamicObject[] orderBillLst,Map<String,List<Object>> orderBomMapping) {
        QFilter processQf = null;
        for(DynamicObject order:orderBillLst){
            DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrys) {
                Long processroute = entry.get("processroute") != null ? Long.parseLong(entry.getDynamicObject("processroute").getPkValue().toString()) : 0L;
                Long bomid = entry.get("bomid") != null ? Long.parseLong(entry.getDynamicObject("bomid").getPkValue().toString()) : 0L;
                orderBomMapping.computeIfAbsent(processroute + "_" + bomid, k -> new ArrayList<>()).add(entry.getPkValue());
                QFilter routeBomFilter = new QFilter("status","=","C");
                routeBomFilter.and(new QFilter("enable","=","1"));
                routeBomFilter.and(new QFilter("bom.id","=",bomid));
                routeBomFilter.and(new QFilter("processroute.id","=",processroute));
                // The first qualifying clause becomes the filter, and later ones are ORed onto it.
                // The else branch repeats the check, so a null filter is never touched.
                if(Objects.isNull(processQf) && processroute != 0L && bomid != 0L){
                    processQf = routeBomFilter;
                }
                else{
                    if(processroute != 0L && bomid != 0L){
                        processQf.or(routeBomFilter);
                    }
                }
            }
        }
        return processQf;
    }

    /**
     * Runs the filter against pdm_promaterdtb and rebuilds the same "routeId_bomId" key from each
     * hit. The result maps to true exactly the order row ids whose pair has a record, and hits
     * with no key in the map are ignored. The filter must not be null, which saveOP ensures.
     */
    private Map<Object,Boolean> getPromaterOrder(Map<String,List<Object>> orderBomMapping,QFilter processQf){
        Map<Object, Boolean> isHasPromater = new HashMap<>();
        DynamicObject[] promaters = BusinessDataServiceHelper.load(
                "pdm_promaterdtb",
                "id,bom.id,processroute.id",
                processQf.toArray()
        );

        for(DynamicObject promater:promaters){
            Object bom = promater.getDynamicObject("bom").getPkValue();
            Object processroute = promater.getDynamicObject("processroute").getPkValue();
            if(orderBomMapping.containsKey(processroute + "_" + bom)){
                orderBomMapping.get(processroute + "_" + bom).forEach(orderEntryId -> isHasPromater.put(orderEntryId,true));
            }
        }
        return isHasPromater;
    }

    /**
     * Runs only when the operation option carries generateManfetch. It stops early at each stage
     * that comes back empty: no qualifying order row, or no matching pdm_promaterdtb record.
     */
    private void saveOP(DynamicObject[] dataEntities) {
        OperateOption option = this.getOption();
        if (!option.containsVariable("generateManfetch")) {
            return;
        }
        // 处理生产准备单
        // 获取生产订单分录内码
        Set<Object> orderentryIds = Arrays.stream(dataEntities)
                .filter(t -> !Objects.isNull(t.get("mftentryseq")))
                .map(t -> t.getDynamicObject("mftentryseq").getPkValue())
                .collect(Collectors.toSet());
        DynamicObject[] orderBillLst = getManuOrder(orderentryIds);

        Map<String,List<Object>> orderBomMapping = new HashMap<>();
        QFilter processQf = getQFilter(orderBillLst,orderBomMapping);

        if(Objects.isNull(processQf)){
            return;
        }
        Map<Object,Boolean> isHasPromater = getPromaterOrder(orderBomMapping,processQf);
        logger.info("isHasPromater---------"+isHasPromater);
        if(isHasPromater.isEmpty()){
            return;
        }
        DynamicObject[] stockBillLst = getMftStock(isHasPromater);
        // Groups stock bills by the id of their order row. Only the first bill of each group is
        // changed below, but every loaded bill is passed to the update.
        Map<Long,List<DynamicObject>> stockBillMap = Stream.of(stockBillLst)
                .collect(Collectors.groupingBy(p -> p.getDynamicObject("orderentryid").getLong("id")));
        for (DynamicObject fetchBill : dataEntities) {
            Object mftentryseqObj = fetchBill.get("mftentryseq");
            if (mftentryseqObj != null) {
                Long orderEntryID = DynamicObjDataUtil.getDynamicObjectPK((DynamicObject) mftentryseqObj);
                List<DynamicObject> stockLst = stockBillMap.get(orderEntryID);
                if(stockLst == null || stockLst.isEmpty()){
                    continue;
                }
                DynamicObject stockBill = stockLst.get(0);
                DynamicObjectCollection entryCol = stockBill.getDynamicObjectCollection("stockentry");
                for (int i = 0; i < entryCol.size(); i++) {
                    DynamicObject stockBillEntry = entryCol.get(i);
                    updateMftStockEntry(stockBillEntry, fetchBill);
                }

            }
        }
        SaveServiceHelper.update(stockBillLst);
    }

    /**
     * Loads stock bills only for order rows confirmed by getPromaterOrder and having a row with a
     * non-zero promaterentryid. The field list must include manftechentryid so updateMftStockEntry
     * can set it.
     */
    private DynamicObject[] getMftStock(Map<Object,Boolean> isHasPromater){
        QFilter qf = new QFilter("orderentryid", "in", isHasPromater.keySet());
        qf.and(new QFilter("stockentry.promaterentryid", "!=", 0));
        String selectProperties = "id," +
                "org," +
                "billstatus," +
                "orderentryid," +
                "stockentry," +
                "stockentry.cansendqty," +
                "stockentry.isbackflush," +
                "stockentry.oprworkcenter," +
                "stockentry.warehouseid," +
                "stockentry.location," +
                "stockentry.processseq," +
                "stockentry.oprno," +
                "stockentry.machiningtype," +
                "stockentry.outsupplier," +
                "stockentry.workprocedureid," +
                "stockentry.workstation," +
                "stockentry.operationdesc," +
                "stockentry.leadtime," +
                "stockentry.demanddate," +
                "stockentry.manftechentryid";
        return BusinessDataServiceHelper.load(
                "pom_mftstock",
                selectProperties,
                qf.toArray());
    }

    /**
     * Chooses the operation row a stock row points to. It first takes the first operation row
     * whose oprparent, read as an int, equals the stock row's processseq and whose oprno text is
     * equal. For example, processseq "10" with oprno "0020" picks the row with oprparent "10" and
     * oprno "0020". NumberUtils.toInt reads blank or non-numeric text as 0 on both sides.
     */
    private static void updateMftStockEntry(DynamicObject stockBillEntry, DynamicObject fetchBill) {
        if(fetchBill == null){
            return;
        }
        DynamicObjectCollection workPlanEntrys = fetchBill.getDynamicObjectCollection("oprentryentity");
        int seqInt = NumberUtils.toInt(stockBillEntry.getString("processseq"));
        String oprno = stockBillEntry.getString("oprno");
        logger.info("seqInt={} oprno={}", seqInt, oprno);
        DynamicObject defaultWorkPlanEntry = null;
        Optional<DynamicObject> pointWorkPlanEntrys = workPlanEntrys.stream().filter(
                workPlanEntry -> NumberUtils.toInt(workPlanEntry.getString("oprparent")
                        ) == seqInt
                        && StringUtils.equals(workPlanEntry.getString("oprno"), oprno))
                .findFirst();
        if (pointWorkPlanEntrys.isPresent()) {
            defaultWorkPlanEntry = pointWorkPlanEntrys.get();
        } else {
            // Fallback: for each process row with processseqtype A, it takes the operation row
            // with the smallest oprno among those whose oprparent text equals that row's
            // processseq. A later type A row with a hit replaces the earlier choice. If nothing is
            // found, the stock row keeps its current link.
            DynamicObjectCollection pros = fetchBill.getDynamicObjectCollection("proentryentity");
            for (DynamicObject pro : pros
            ) {
                if ("A".equals(pro.getString("processseqtype"))) {
                    List<DynamicObject> seqOprEntries = workPlanEntrys
                            .stream().filter(t -> pro.getString("processseq").equals(t.get("oprparent")))
                            .collect(Collectors.toList());
                    Optional<DynamicObject> minOpr = seqOprEntries.stream().min(Comparator
                            .comparing(t -> t.getInt("oprno")));
                    if (minOpr.isPresent()) {
                        defaultWorkPlanEntry = minOpr.get();
                    }
                }
            }
        }
        // The link is written only when the stock row's type has a manftechentryid property.
        if (defaultWorkPlanEntry != null && stockBillEntry.containsProperty("manftechentryid")) {
            stockBillEntry.set("manftechentryid", defaultWorkPlanEntry.getPkValue());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "save":
            case "submit":
                this.saveAndSubmitOp(dataEntities);
                break;
        }
    }
    private void saveAndSubmitOp(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            String name = bill.getDataEntityType().getName();
            // 进行实体判断
            if (!StringUtils.equals(name, "sfc_manftech")) {
                return;
            }
            String billno = bill.getString("billno");
            DynamicObject mftentryseq = bill.getDynamicObject("mftentryseq");//生产订单分录
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject entry : entrys) {
                if (entry.containsProperty("entrymftentryseq")) {
                    Object entrymftentryseq = entry.get("entrymftentryseq");
                    // An operation row takes the header's order row only when it has none. It
                    // takes its own primary key as accountmanfetchid only when that field is
                    // empty, so values already present are kept.
                    if (!Objects.isNull(mftentryseq) && Objects.isNull(entrymftentryseq)) {
                        entry.set("entrymftentryseq", mftentryseq);
                    }
                }
                if (entry.containsProperty("accountmanfetchid")) {
                    Object accountmanfetchid = entry.get("accountmanfetchid");
                    if (Objects.isNull(accountmanfetchid)) {
                        accountmanfetchid = entry.getPkValue();
                        entry.set("accountmanfetchid", accountmanfetchid);
                    }
                }
                // 反填生产工艺路线单号
                entry.set("entrybillno", billno);
            }
        }
        SaveServiceHelper.update(dataEntities);
    }
    /**
     * After trimming, accepts an optional leading minus followed only by digit characters, within
     * int range. "-12" and " 7 " pass, while null, blank, "-", "1.5" and "99999999999" fail.
     */
    public static boolean isInteger(String str) {
        // 检查字符串是否为null
        if (str == null) {
            return false;
        }
        String trimmedStr = str.trim();
        // 检查字符串是否为空
        if (trimmedStr.isEmpty()) {
            return false;
        }
        int startIndex = 0;
        // 如果字符串以负号开头，跳过第一个字符进行检查
        if (trimmedStr.charAt(0) == '-') {
            if (trimmedStr.length() == 1) {
                // 只有负号的情况是无效的
                return false;
            }
            startIndex = 1;
        }
        // 遍历剩余的字符检查是否为数字
        for (int i = startIndex; i < trimmedStr.length(); i++) {
            if (!Character.isDigit(trimmedStr.charAt(i))) {
                return false;
            }
        }
        // 超出 int 范围的数字串不是整数
        long value = NumberUtils.toLong(trimmedStr, Long.MAX_VALUE);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
    }

}
