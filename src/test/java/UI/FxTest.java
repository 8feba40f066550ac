/*
 * Starts the JavaFX toolkit once when the class initializes and gives tests blocking helpers for
 * it. fx runs code on the JavaFX thread and waits at most 20 seconds for its result or exception.
 * dialogAfter starts an action and polls for the dialog it opens; press answers that dialog.
 */
package UI;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;
import java.util.ArrayList;
import java.util.List;

/** Runs test code on the JavaFX thread of a headless (Monocle) toolkit. */
public class FxTest {

    static {
        try {
            // startup throws IllegalStateException if the toolkit is already running, which is
            // ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        // Keeps the toolkit alive after the last window closes, so later tests can still use it.
        Platform.setImplicitExit(false);
    }

    public static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        // Calling fx from the JavaFX thread itself would block that thread until the timeout.
        return result.get(20, TimeUnit.SECONDS);
    }

    public static void fx(Runnable run) throws Exception {
        fx(() -> { run.run(); return null; });
    }

    /** Starts an action that opens a modal dialog, and returns once that dialog shows. */
    public static DialogPane dialogAfter(Runnable action) throws Exception {
        List<Window> before = fx(() -> new ArrayList<>(Window.getWindows()));
        // runLater without waiting, because the action may not return while its dialog is showing.
        Platform.runLater(action);
        for (int i = 0; i < 200; i++) {
            DialogPane pane = fx(() -> Window.getWindows().stream()
                    .filter(w -> !before.contains(w) && w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
            if (pane != null) {
                return pane;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog was shown");
    }

    public static void press(DialogPane pane, ButtonType type) throws Exception {
        fx(() -> ((Button) pane.lookupButton(type)).fire());
        // The empty call returns only after the events queued by the fire have run, since runLater
        // tasks run in order.
        fx(() -> null);
    }
}
