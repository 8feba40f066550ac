package Controls;

import java.util.List;
import java.util.concurrent.Callable;
import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.ComboBox;

/**
 * A combo box that loads its items from a server in the background. Its status is 1 while loading,
 * 2 once loaded and -1 when the load failed, with the failure in the status message.
 */
public abstract class LoadingComboBox<T> extends ComboBox<T> {

    private final IntegerProperty status = new SimpleIntegerProperty(0);
    private final StringProperty statusMessage = new SimpleStringProperty();
    private ChangeListener<Number> statusListener;
    private String pendingKey;
    private int loads;

    /** The key an item is selected by. */
    protected abstract String keyOf(T item);

    /** Loads the items; the listener, which replaces the one of the last load, hears each status change. A newer load outdates an earlier one. */
    protected void load(Callable<List<T>> source, ChangeListener<Number> listener) {
        if (statusListener != null) {
            status.removeListener(statusListener);
        }
        statusListener = listener;
        status.addListener(listener);
        // Listeners hear 1 before the thread starts. A load started while another runs fires no
        // change, since the status is already 1.
        status.set(1);
        // Each load takes a new number; a result is applied only while its number is still the
        // latest, so a slow earlier load can never overwrite a newer one.
        int load = ++loads;
        Thread loader = new Thread(() -> {
            try {
                List<T> items = source.call();
                Platform.runLater(() -> {
                    // A newer load has started since this one, so its items are dropped.
                    if (load != loads) {
                        return;
                    }
                    getItems().setAll(items);
                    // The status turns 2 before the pending key is selected, so select() sees the
                    // items as loaded and clears the key.
                    status.set(2);
                    if (pendingKey != null) {
                        select(pendingKey);
                    }
                });
            } catch (Exception ex) {
                Platform.runLater(() -> {
                    if (load != loads) {
                        return;
                    }
                    statusMessage.set(ex.getMessage());
                    status.set(-1);
                });
            }
        });
        // Daemon, so a load still running does not keep the application from exiting.
        loader.setDaemon(true);
        loader.start();
    }

    /** Selects the item of the key, at once if the items are loaded, else once they are. */
    protected void select(String key) {
        // The key is kept only while the items are not loaded; once they are, a failed match is
        // not retried.
        pendingKey = isLoaded() ? null : key;
        // When no item has the key, the selection is cleared to null.
        setValue(getItems().stream().filter(item -> keyOf(item).equals(key)).findFirst().orElse(null));
    }

    /** Selects the loaded item that stands for the value chosen before. */
    public void restoreSelection() {
        // With nothing selected there is nothing to restore.
        if (getValue() != null) {
            select(keyOf(getValue()));
        }
    }

    public boolean isLoaded() {
        return status.get() == 2;
    }

    public IntegerProperty statusProperty() {
        return status;
    }

    public StringProperty statusMessageProperty() {
        return statusMessage;
    }
}
