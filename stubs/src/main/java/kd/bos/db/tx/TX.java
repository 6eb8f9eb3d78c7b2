package kd.bos.db.tx;

/** Host platform stand-in: opens transactions (a nested one is a savepoint of the outer). */
public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
