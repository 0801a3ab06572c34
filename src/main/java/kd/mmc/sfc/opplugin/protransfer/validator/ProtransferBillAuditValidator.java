/*
 * Audit validator for process transfer bills. validate collects, from bills whose billstatus is
 * "B", the outprocessplan key of every transfer-out entry and queries the matching routing rows
 * once through ProtransferBillUtil.queryManftechEntrys. It then walks the same bills again, and
 * for each entry finds the routing row whose entryid equals the entry's outprocessid. Depending on
 * machining type and transfer direction, it checks the transfer quantity against cumulative
 * process quantities. Each violation adds an error to the bill without stopping the scan.
 */
package kd.mmc.sfc.opplugin.protransfer.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.enums.ProtransferBiztypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mmc.sfc.common.utils.ProtransferBillUtil;

/**
 * 审核校验器
 */
public class ProtransferBillAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        Set<Object> ids = new HashSet<Object>(10);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            // Only bills with status "B" are checked; other bills pass without adding plan ids.
            if ("B".equals(obj.getString("billstatus"))) {
                DynamicObjectCollection outEntryInfoCollection = obj.getDynamicObjectCollection("outentryentity");
                for (DynamicObject outEntryInfo : outEntryInfoCollection) {
                    // The set removes duplicate plan keys shared by several entries before the
                    // single batch query.
                    ids.add(outEntryInfo.getDynamicObject("outprocessplan").getPkValue());
                }
            }
        }
        auditCheckManftechBill(ids);
    }

    private void auditCheckManftechBill(Set<Object> ids) {
        Map<Long, List<Map<String, Object>>> map = ProtransferBillUtil.queryManftechEntrys(ids);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            if ("B".equals(obj.getString("billstatus"))) {
                DynamicObjectCollection outEntryInfoCollection = obj.getDynamicObjectCollection("outentryentity");
                for (DynamicObject outEntryInfo : outEntryInfoCollection) {
                    String biztype = outEntryInfo.getString("biztype");
                    BigDecimal transferqty = (BigDecimal)outEntryInfo.get("transferqty");
                    List<Map<String, Object>> outprocessids = map.get(outEntryInfo.getDynamicObject("outprocessplan").getPkValue());
                    for (Map<String, Object> outprocess : outprocessids) {
                        String entryid = String.valueOf(outprocess.get("entryid"));
                        String qtysource = (String)outprocess.get("qtysource");
                        BigDecimal oprtotalqualifiedqty = (BigDecimal)outprocess.get("oprtotalqualifiedqty");
                        BigDecimal oprtotalreceiveqty = (BigDecimal)outprocess.get("oprtotalreceiveqty");
                        BigDecimal oprtotaloutqty = (BigDecimal)outprocess.get("oprtotaloutqty");
                        BigDecimal oprtotalinqty = (BigDecimal)outprocess.get("oprtotalinqty");
                        // Compared as strings, because entryid was turned into text with
                        // String.valueOf.
                        if (outEntryInfo.getDynamicObject("outprocessid").getPkValue().toString().equals(entryid)) {
                            // 加工类型为1002或1003时，按已转入数量校验
                            if (outprocess.get("machiningtype") != null && (outprocess.get("machiningtype").toString().equals("1002")
                                    || outprocess.get("machiningtype").toString().equals("1003"))){
                                // For machining types 1002 and 1003 the limit is transferred-in
                                // minus transferred-out. Example: in 100, out 30 gives 70, so a
                                // sequential transfer of 80 fails and 70 passes.
                                BigDecimal qty = oprtotalinqty.subtract(oprtotaloutqty);
                                if (ProtransferBiztypeEnum.SEQUENCE.getValue().equals(biztype)
                                        && transferqty.compareTo(qty) > 0) {
                                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("转移数量大于“已转入数量-已转出数量”，不允许审核。",
                                            "ProtransferBillAuditValidator_1", "mmc-sfc-opplugin",
                                            new Object[0]));
                                }
                                // 数量来源为A且逆序转移时，校验工序委外采购数量
                                if (StringUtils.equals("A", qtysource)
                                        && ProtransferBiztypeEnum.REVERSESEQUENCE.getValue().equals(biztype)) {
                                    BigDecimal oprtotalinbaseqty = (BigDecimal)outprocess.get("oprtotalinbaseqty");
                                    BigDecimal pushoproutorderbaseqty = (BigDecimal)outprocess.get("pushoproutorderbaseqty");
                                    BigDecimal transferbaseqty = outEntryInfo.getBigDecimal("transferbaseqty");
                                    if (oprtotalinbaseqty.subtract(transferbaseqty).compareTo(pushoproutorderbaseqty) < 0) {
                                        this.addErrorMessage(extendedDataEntity,
                                                ResManager.loadKDString("工序的“已转入数量”须大于等于“工序委外采购数量”。",
                                                        "ProtransferBillAuditValidator_2", "mmc-sfc-opplugin",
                                                        new Object[0]));
                                    }
                                }
                                // Ends the routing row loop after the matching row, so the general
                                // check below is skipped for machining types 1002 and 1003.
                                break;
                            }
                            // For other machining types the limit is qualified plus
                            // concession-received minus transferred-out. Example: 60 + 10 − 20 =
                            // 50, so a sequential transfer of 55 fails. Reverse transfers are not
                            // checked in this branch.
                            BigDecimal qty = oprtotalqualifiedqty.add(oprtotalreceiveqty).subtract(oprtotaloutqty);
                            if (ProtransferBiztypeEnum.SEQUENCE.getValue().equals(biztype)
                                    && transferqty.compareTo(qty) > 0) {
                                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("审核失败，“转移数量”须满足条件：转移数量≤已合格数量+已让步接收数量-已转出数量。",
                                        "ProtransferBillAuditValidator_0", "mmc-sfc-opplugin",
                                        new Object[0]));
                            }
                            // Stops at the first routing row matching the entry's process.
                            break;
                        }
                    }
                }
            }
        }
    }
}
