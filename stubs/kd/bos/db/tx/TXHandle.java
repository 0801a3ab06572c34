/*
 * Stand-in for the host platform's TXHandle: a transaction on the in-memory store. Closing a
 * handle marked for rollback puts the store back as it was when the transaction began.
 */
package kd.bos.db.tx;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(snapshot);
        }
    }
}
