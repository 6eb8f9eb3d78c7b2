package kd.bos.db.tx;

import kd.bos.host.Database;

/** Host platform stand-in: an open transaction; closing it commits unless marked for rollback. */
public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public TXHandle() {
        Database.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        Database.end(rollback);
    }
}
