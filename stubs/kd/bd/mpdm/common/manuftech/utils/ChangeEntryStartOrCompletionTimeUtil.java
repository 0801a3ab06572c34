/*
 * Replacement for the sibling application's ChangeEntryStartOrCompletionTimeUtil: the actual start
 * (actualstarttime) and completion (actualcompletiontime) times of process plan operation rows as
 * row status operations change them. Starting stamps a row's start time once; finishing stamps its
 * completion time (and its start time if it has none); a row taken back to started (row_unstart)
 * loses its completion time, and one taken back to released or earlier loses both.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class ChangeEntryStartOrCompletionTimeUtil {
    private ChangeEntryStartOrCompletionTimeUtil() {
    }

    public static void changeEntryStartOrCompletionTime(Date time, String operateKey, Set<Long> entryIds, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("oprentryentity")) {
                if (!entryIds.contains(row.getLong("id"))) {
                    continue;
                }
                switch (operateKey) {
                    case "row_start":
                        stampStart(row, time);
                        break;
                    case "row_finish":
                        stampStart(row, time);
                        row.set("actualcompletiontime", time);
                        break;
                    case "row_unstart":
                        row.set("actualcompletiontime", null);
                        break;
                    case "row_unrelease":
                    case "row_unconfirm":
                    case "row_unplan":
                        row.set("actualstarttime", null);
                        row.set("actualcompletiontime", null);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** A row that has started: its actual start time, stamped once. */
    public static void changeEntryStartOrCompletionTimeToStart(DynamicObject row, Date start) {
        stampStart(row, start);
    }

    /** A row that has finished: its actual start time, stamped once, and its completion time. */
    public static void changeEntryStartOrCompletionTimeToFinish(DynamicObject row, Date start, Date finish) {
        stampStart(row, start);
        row.set("actualcompletiontime", finish);
    }

    private static void stampStart(DynamicObject row, Date time) {
        if (row.get("actualstarttime") == null) {
            row.set("actualstarttime", time);
        }
    }
}
