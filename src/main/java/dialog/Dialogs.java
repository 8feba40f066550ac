/*
 * Shows modal JavaFX alerts for errors, warnings, information and yes/no questions. Each alert
 * uses the same text for its title and header and waits until it is closed. The error variants
 * that take a LogContext first write the error to that context's logger and then show the same
 * alert. The Throwable variant turns the exception into a message before following that path.
 */
package dialog;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import app.logging.LogContext;
import logging.Logger;

public class Dialogs {

    public static void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }

    /** Shows the error, and logs it in the project's log when there is a project. */
    public static void showError(LogContext context, String title, String message) {
        if (context != null) {
            context.getLogger().log(Logger.LogLevel.ERROR, "%s: %s", title, message);
        }
        showError(title, message);
    }

    /**
     * An exception with no message is shown by its class name: a bare NullPointerException shows
     * java.lang.NullPointerException.
     */
    public static void showError(LogContext context, String title, Throwable ex) {
        showError(context, title, ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
    }

    public static void showWarning(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }

    public static void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }

    /** Asks the user to confirm: 1 for Yes, 0 for No. */
    public static int confirm(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.YES, ButtonType.NO);
        alert.setTitle(title);
        alert.setHeaderText(title);
        // Closing the alert without pressing a button gives an empty result, which counts as No
        // and returns 0.
        return alert.showAndWait().orElse(ButtonType.NO) == ButtonType.YES ? 1 : 0;
    }
}
