/*
 * Checks shared by process plan operations and validators.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CheckUtil {
    /** The operation row ids that an operateOption value (a JSON array of ids) names; none when empty. */
    public static List<Object> getManftechEntryID(String optionValue) {
        List<Object> ids = new ArrayList<>();
        if (optionValue != null && !optionValue.trim().isEmpty()) {
            ids.addAll(JSON.parseArray(optionValue, Long.class));
        }
        return ids;
    }

    /** The ids of the listed bills that are stored. */
    public static Set<Object> getExistsIDSet(ExtendedDataEntity[] dataEntities) {
        Set<Object> ids = new HashSet<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName()) != null) {
                ids.add(bill.getPkValue());
            }
        }
        return ids;
    }

    /** The bill type's name, or null for a bill without one. */
    public static String getDynamicObjectTypeName(DynamicObject bill) {
        return bill.getDataEntityType() == null ? null : bill.getDataEntityType().getName();
    }

    /** Whether a bill can be worked on: one that is no longer stored adds a message to errors. */
    public static boolean isDataChange(List<String> errors, boolean exists) {
        if (!exists) {
            errors.add(ResManager.loadKDString("数据已被删除，请刷新后重试。", "CheckUtil_0", "mmc-sfc-opplugin", new Object[0]));
        }
        return exists;
    }
}
