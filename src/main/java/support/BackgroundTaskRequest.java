package support;

import tasks.BackgroundTask;

/**
 * A request from a view to run a background task: its kind, who asks, the task and its name.
 */
public class BackgroundTaskRequest {

    public enum Kind {
        UI_RUN_BG_TASK
    }

    public final Kind kind;
    public final Object requester;
    public final BackgroundTask task;
    public final String name;

    public BackgroundTaskRequest(Kind kind, Object requester, BackgroundTask task, String name) {
        this.kind = kind;
        this.requester = requester;
        this.task = task;
        this.name = name;
    }
}
