package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

/** Host platform stand-in: called when a form opened by another one closes. */
public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent e);
}
