/*
 * Refreshes the owning view by running its "refresh" operation when the form it opened is closed.
 */
package kd.tmc.bei.business.task.balance;

import kd.bos.form.ICloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * 余额查询监听返回界面
 *
 */
public class QuerybalanceCallBack implements ICloseCallBack {

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        e.getView().invokeOperation("refresh");
    }
}
