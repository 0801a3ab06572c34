/*
 * Replacement for the inventory application's MdcCheckMftorderService, reached through
 * DispatchServiceHelper. Backflush-close records (table im_mdc_backflushclose: srcentryid, the
 * source entry that was backflushed, and mftorderentryid, its work order entry) are kept in the
 * in-memory store; flag "D" deletes the records of the given pairs.
 */
package host.services;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class MdcCheckMftorderService {
    private MdcCheckMftorderService() {
    }

    /** srcEntryToOrderEntry maps a source entry id to its work order entry id. */
    public static void batchBackFlushClose(Map<Object, Object> srcEntryToOrderEntry, String flag) {
        if (!"D".equals(flag)) {
            throw new UnsupportedOperationException("batchBackFlushClose flag " + flag);
        }
        for (DynamicObject rec : Store.readAll("im_mdc_backflushclose")) {
            Object orderEntry = srcEntryToOrderEntry.get(rec.getLong("srcentryid"));
            if (orderEntry != null && Store.compare(orderEntry, rec.getLong("mftorderentryid")) == 0) {
                Store.delete("im_mdc_backflushclose", rec.getPkValue());
            }
        }
    }
}
