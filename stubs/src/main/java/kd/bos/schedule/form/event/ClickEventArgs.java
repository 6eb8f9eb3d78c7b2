package kd.bos.schedule.form.event;

/** Host platform stand-in: a click on a running task's progress, naming the task. */
public class ClickEventArgs {
    private final String taskId;

    public ClickEventArgs(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
