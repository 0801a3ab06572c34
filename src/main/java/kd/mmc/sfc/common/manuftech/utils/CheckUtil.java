/*
 * Checks shared by process plan operations and validators.
 */
package kd.mmc.sfc.common.manuftech.utils;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class CheckUtil {
    /** The operation row ids that an operateOption value (a JSON array of ids) names; none when empty. */
    public static List<Object> getManftechEntryID(String optionValue) {
        List<Object> ids = new ArrayList<>();
        if (optionValue != null && !optionValue.trim().isEmpty()) {
            ids.addAll(JSON.parseArray(optionValue, Long.class));
        }
        return ids;
    }
}
