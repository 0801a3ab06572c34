/*
 * Stand-in for the host platform's SaveServiceHelper: writes records to the in-memory store
 * (host.Store) without running operation plug-ins, or through the save operation.
 */
package kd.bos.servicehelper.operation;

import host.Operations;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
    /** Saves through the save operation, with its plug-ins and validators. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute("save", entityName, dataEntities, option);
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        update(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.write(obj);
        }
    }
}
