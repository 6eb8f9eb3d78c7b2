package kd.bos.form.events;

import kd.bos.form.IFormView;

/** Host platform stand-in: the event of a closed form; its view is the one that opened it. */
public class ClosedCallBackEvent {
    private final IFormView view;

    public ClosedCallBackEvent(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
