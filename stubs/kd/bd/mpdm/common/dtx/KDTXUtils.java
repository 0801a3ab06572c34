/*
 * Replacement for the sibling application's KDTXUtils: registers a distributed-transaction
 * branch as a record of the in-memory table kdtx_branch, inside the caller's transaction, and
 * reports the branches of a business id that failed. The branch services named at registration
 * belong to the application's micro-services, which this project doesn't hold: a branch stays
 * "registered" until something marks it "failed" with a message.
 */
package kd.bd.mpdm.common.dtx;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public final class KDTXUtils {
    public static final String BRANCH_TABLE = "kdtx_branch";

    private KDTXUtils() {
    }

    /**
     * Registers an eventual-consistency branch. businessId is the business key, then
     * ",entity#id" per bill.
     */
    public static void executeEC(String formId, String branchCode, String cloudId, String appId, String targetAppId,
            String serviceName, String entityName, List<String> billnos, CommonParam param, String businessId, boolean sync) {
        DynamicObject branch = new DynamicObject(new DynamicObjectType(BRANCH_TABLE));
        branch.set("businesskey", businessId.split(",")[0]);
        branch.set("businessid", businessId);
        branch.set("branchcode", branchCode);
        branch.set("service", serviceName);
        branch.set("billnos", String.join(",", billnos));
        branch.set("param", JSON.toJSONString(param));
        branch.set("status", "registered");
        SaveServiceHelper.update(new DynamicObject[] {branch});
    }

    /** The messages of the failed branches among branchCodes for businessKey, or "". */
    public static String checkFailBranch(String businessKey, List<String> branchCodes) {
        StringBuilder msg = new StringBuilder();
        QFilter filter = new QFilter("businesskey", "=", businessKey).and(new QFilter("branchcode", "in", branchCodes))
                .and(new QFilter("status", "=", "failed"));
        try (DataSet ds = QueryServiceHelper.queryDataSet("kdtx", BRANCH_TABLE, "branchcode,message", new QFilter[] {filter}, null)) {
            for (Row row : ds) {
                msg.append(row.getString("branchcode")).append(": ").append(row.getString("message")).append('\n');
            }
        }
        return msg.toString().trim();
    }
}
