// Stand-in for the host platform: a transaction; marking it for rollback restores the store and the database to
// where they stood when it began.
package kd.bos.db.tx;

import java.sql.Savepoint;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {

    private final Map<String, LinkedHashMap<Long, DynamicObject>> snapshot = Store.snapshot();

    private final Savepoint savepoint = DB.savepoint();

    private boolean rollback;

    public void markRollback() {
        if (!rollback) {
            rollback = true;
            Store.restore(snapshot);
            DB.rollback(savepoint);
        }
    }

    /**
     * The body is empty here, whereas the platform's handle commits its work on close unless it
     * was marked for rollback.
     */
    @Override
    public void close() {
    }
}
