/*
 * Host stand-in: runs an operation on bills in the platform's order. The plug-ins and validators
 * named in plugins.json are created; a bill not in the status that a standard operation starts
 * from (submit A, audit and unsubmit B, unaudit C, delete A) and the bills that validators find
 * errors in are dropped; the rest go through the transaction events, with the operation's own
 * effect on the in-memory store between begin and end (save and update store, submit sets status
 * B, audit C, unsubmit and unaudit A, delete removes). A failure inside the transaction rolls the
 * store back.
 */
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;

/**
 * Runs an operation on bills. Pks are resolved to stored copies, and bills not in the status
 * STATUS_BEFORE names for the operation's type are dropped. The plug-ins' preparation and
 * validator events run next, and bills with error messages are dropped. The transaction events
 * then run around apply, and the surviving pks are collected as successes.
 */
public final class Operations {
    /** The status a bill must be in for a standard operation: submit A, audit and unsubmit B, unaudit C, delete A. */
    private static final Map<String, String> STATUS_BEFORE = new HashMap<>();

    static {
        STATUS_BEFORE.put("submit", "A");
        STATUS_BEFORE.put("audit", "B");
        STATUS_BEFORE.put("unsubmit", "B");
        STATUS_BEFORE.put("unaudit", "C");
        STATUS_BEFORE.put("delete", "A");
    }

    private Operations() {
    }

    public static OperationResult execute(String operationKey, String entity, Object[] pks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = pk instanceof DynamicObject ? (DynamicObject) pk : Store.read(entity, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return execute(operationKey, entity, bills.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult execute(String operationKey, String entity, DynamicObject[] bills, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        opt.setVariableValue("operatekey", operationKey);
        OperationResult result = new OperationResult();
        JSONObject conf = Settings.get("operations", entity, operationKey);
        String type = conf.containsKey("type") ? conf.getString("type") : operationKey;
        List<AbstractOperationServicePlugIn> plugins = Settings.instances(conf, "plugins");
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractValidator v : Settings.<AbstractValidator>instances(conf, "validators")) {
            validators.addValidator(v);
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        String status = STATUS_BEFORE.get(type);
        for (int i = 0; i < bills.length; i++) {
            if (status == null || status.equals(bills[i].getString("billstatus"))) {
                valid.add(new ExtendedDataEntity(bills[i], i, 0));
            } else {
                result.addInfo(bills[i].getPkValue(), "单据状态不是“" + status + "”，不能执行“" + operationKey + "”。");
                result.setSuccess(false);
            }
        }
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.initialize(entity, opt, result);
                p.onPreparePropertys(new PreparePropertysEventArgs());
                p.onAddValidators(validators);
            }
            for (AbstractValidator v : validators.getValidators()) {
                v.initialize(entity, operationKey, opt, valid.toArray(new ExtendedDataEntity[0]));
                v.validate();
                for (Object[] msg : v.getMessages()) {
                    ExtendedDataEntity ext = (ExtendedDataEntity) msg[0];
                    result.addInfo(ext.getBillPkId(), (String) msg[2]);
                    // A message flagged true drops its bill from valid and fails the result; any
                    // other message is only added to the result.
                    if ((Boolean) msg[1] && valid.remove(ext)) {
                        result.setSuccess(false);
                    }
                }
            }
        } catch (RuntimeException e) {
            return fail(result, e);
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] passed = new DynamicObject[valid.size()];
        for (int i = 0; i < passed.length; i++) {
            passed[i] = valid.get(i).getDataEntity();
        }
        Map<String, Map<Object, DynamicObject>> snapshot = null;
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, passed));
            }
            // The store is copied only after beforeExecuteOperationTransaction. A later failure
            // restores writes made in the begin and end events and in apply, but not writes made
            // in that earlier event.
            snapshot = Store.snapshot();
            for (AbstractOperationServicePlugIn p : plugins) {
                BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(operationKey, passed);
                p.beginOperationTransaction(args);
                passed = args.getDataEntities();
            }
            apply(type, entity, passed);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, passed));
            }
            // Once the snapshot is cleared, a failure in afterExecuteOperationTransaction keeps
            // the stored changes but still marks the result failed.
            snapshot = null;
            for (DynamicObject bill : passed) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, passed));
            }
        } catch (RuntimeException e) {
            if (snapshot != null) {
                Store.restore(snapshot);
            }
            return fail(result, e);
        }
        return result;
    }

    private static OperationResult fail(OperationResult result, RuntimeException e) {
        if (!(e instanceof KDException)) {
            e.printStackTrace();
        }
        result.setSuccess(false);
        result.setMessage(e instanceof KDException ? e.getMessage() : e.toString());
        return result;
    }

    private static void apply(String type, String entity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            switch (type) {
                case "save":
                    if (!bill.getValues().containsKey("billstatus")) {
                        bill.set("billstatus", "A");
                    }
                    Store.write(bill);
                    break;
                case "update":
                    Store.write(bill);
                    break;
                case "submit":
                    bill.set("billstatus", "B");
                    Store.write(bill);
                    break;
                case "audit":
                    bill.set("billstatus", "C");
                    Store.write(bill);
                    break;
                case "unsubmit":
                case "unaudit":
                    bill.set("billstatus", "A");
                    Store.write(bill);
                    break;
                case "delete":
                    Store.delete(entity, bill.getPkValue());
                    break;
                default:
                    break;
            }
        }
    }
}
