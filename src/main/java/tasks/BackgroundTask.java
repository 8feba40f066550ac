/*
 * Runs work as a JavaFX Task whose handlers, set in the constructor, disable the given regions
 * when it starts running and re-enable them when it succeeds or fails, before calling the
 * completion or error callback.
 */
package tasks;

import app.logging.LogContext;
import javafx.concurrent.Task;
import javafx.scene.layout.Region;
import javafx.util.Callback;

/**
 * A task that runs off the JavaFX thread with the regions it blocks disabled, and reports its end.
 */
public abstract class BackgroundTask extends Task<Object> {

    private final LogContext source;
    /**
     * Empty until setBlockingRegions is called, so nothing is disabled by default; set it before
     * the task runs, since the running handler reads it then.
     */
    private Region[] blockingRegions = new Region[0];

    protected BackgroundTask(String title, LogContext source, Callback<Throwable, String> onError, Callback<BackgroundTask, String> onComplete) {
        this.source = source;
        updateTitle(title);
        setOnRunning(e -> setBlocked(true));
        setOnSucceeded(e -> {
            setBlocked(false);
            onComplete.call(this);
        });
        setOnFailed(e -> {
            setBlocked(false);
            onError.call(getException());
        });
    }

    public LogContext getSource() {
        return source;
    }

    public void setBlockingRegions(Region[] regions) {
        blockingRegions = regions;
    }

    private void setBlocked(boolean blocked) {
        for (Region r : blockingRegions) {
            r.setDisable(blocked);
        }
    }
}
