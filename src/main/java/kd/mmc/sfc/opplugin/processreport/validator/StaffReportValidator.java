/*
 * Checks that a record's staff report mode matches the domain of its transaction type's business
 * type, on save and submit only. A first pass collects the business type ids of all records. One
 * query on bd_biztype then maps each id to its domain. A second pass compares each record's
 * staffreport against that map. Records with no transaction type, or no business type inside it,
 * are skipped in both passes.
 */
package kd.mmc.sfc.opplugin.processreport.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class StaffReportValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operate = getOperateKey();
        // The set removes duplicate ids, so one query covers the whole batch.
        Set<Long> bizTypeIds = new HashSet<>(16);
        for(int i = 0; i < dataEntities.length; i++){
            DynamicObject dataEntity = dataEntities[i].getDataEntity();
            DynamicObject transactionType = dataEntity.getDynamicObject("transactiontype");
            if(transactionType == null){
                continue;
            }
            DynamicObject bizType = transactionType.getDynamicObject("transactiontype");
            if(bizType == null){
                continue;
            }
            bizTypeIds.add(bizType.getLong("id"));
        }
        Map<Object, String> domainByBizTypeId = new HashMap<>();
        try(DataSet ds = QueryServiceHelper.queryDataSet("querytype", "bd_biztype", "id,domain", new QFilter[]{new QFilter("id", "in", bizTypeIds)}, null)){
            for(Row d:ds){
                domainByBizTypeId.put(d.get("id"), d.getString("domain"));
            }
        }
        // Other operations pass with no checks, although the domain query above has already run.
        switch(operate){
            case "save":
            case "submit":
                for(int i = 0; i < dataEntities.length; i++){
                    DynamicObject dataEntity = dataEntities[i].getDataEntity();
                    DynamicObject transactionType = dataEntity.getDynamicObject("transactiontype");
                    if(transactionType == null){
                        continue;
                    }
                    DynamicObject bizType = transactionType.getDynamicObject("transactiontype");
                    if(bizType == null){
                        continue;
                    }
                    // A domain of "7" requires staffreport "hours", and any other domain forbids
                    // it. An id missing from the query result gives a null domain, which counts as
                    // not "7". For example, domain "3" with "hours" fails the second check, and
                    // domain "7" with any value other than "hours" fails the first.
                    if("7".equals(domainByBizTypeId.get(bizType.getLong("id"))) && !"hours".equals(dataEntity.getString("staffreport"))){
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("事务类型的业务类型为检修，人员汇报必须按工时。", "StaffReportValidator_0", "mmc-sfc-opplugin")));
                    }else if(!"7".equals(domainByBizTypeId.get(bizType.getLong("id"))) && "hours".equals(dataEntity.getString("staffreport"))){
                        addErrorMessage(dataEntities[i], String.format(ResManager.loadKDString("事务类型的业务类型不为检修，人员汇报不能按工时。", "StaffReportValidator_1", "mmc-sfc-opplugin")));
                    }
                }
                break;
            default:
                break;
        }


    }
}
