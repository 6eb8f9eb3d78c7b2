package kd.bos.schedule.api;

/** Host platform stand-in: a run of a scheduled task. */
public class TaskInfo {
    private final String id;

    public TaskInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
