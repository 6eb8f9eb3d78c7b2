package kd.bos.servicehelper;

import kd.bos.host.Database;

/** Host platform stand-in: new ids from the host's one sequence. */
public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Database.nextId();
    }
}
