package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** Host platform stand-in: a scheduled task; the launcher calls execute with its parameters. */
public abstract class AbstractTask {
    protected String taskId;
    private int progress;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int progress) {
        // Only stored here, not reported to the platform's scheduler.
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
