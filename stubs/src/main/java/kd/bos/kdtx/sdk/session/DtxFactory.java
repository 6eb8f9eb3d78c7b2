package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.tcc.TCCSession;

/** Host platform stand-in: opens distributed transactions. */
public class DtxFactory {
    public static TCCSession createTCC(String name) {
        return new TCCSession(name);
    }
}
