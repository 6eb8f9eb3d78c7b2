package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.host.HostFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/** Host platform stand-in: reacts to a click on a task; its views are the host's pages. */
public abstract class AbstractTaskClick {
    private final HostFormView mainView = new HostFormView();
    private String taskId;

    public void click(ClickEventArgs e) {
        taskId = e.getTaskId();
    }

    public TaskInfo queryTask() {
        return taskId == null ? null : new TaskInfo(taskId);
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return mainView.child("parent");
    }
}
