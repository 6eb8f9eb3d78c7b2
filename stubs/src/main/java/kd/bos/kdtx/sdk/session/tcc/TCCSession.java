package kd.bos.kdtx.sdk.session.tcc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.host.Services;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.check.TxCheckUtil;

/**
 * Host platform stand-in: a try-confirm-cancel transaction in process. Try runs the branch
 * service's doTry at once; commit runs each branch's doConfirm, rollback its doCancel; both free
 * the locked ids.
 */
public class TCCSession {
    private final String name;
    private final List<Object[]> branches = new ArrayList<>();
    private final List<String> locked = new ArrayList<>();

    public TCCSession(String name) {
        this.name = name;
    }

    public void lock(Collection<String> ids) {
        locked.addAll(ids);
        TxCheckUtil.lock(ids);
    }

    public void Try(String cloud, String app, String service, CommonParam param, String scenesCode) {
        branches.add(new Object[]{cloud, app, service, param});
        Services.invoke(cloud, app, service, "doTry", param);
    }

    public void commit() {
        finish("doConfirm");
    }

    public void rollback() {
        finish("doCancel");
    }

    private void finish(String method) {
        try {
            for (Object[] branch : branches) {
                Services.invoke((String) branch[0], (String) branch[1], (String) branch[2], method, branch[3]);
            }
        } finally {
            TxCheckUtil.unlock(locked);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
