/*
 * Shows a modal information alert headed by the given title. It lists the differences one per row
 * and offers only a Close button.
 */
package differences;

import java.util.List;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.collections.FXCollections;

/**
 * Lists the differences found for a mapping.
 */
public class DifferenceDialog {

    public static void show(String title, List<String> differences) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, null, ButtonType.CLOSE);
        alert.setTitle("Differences");
        alert.setHeaderText(title);
        alert.getDialogPane().setContent(new ListView<>(FXCollections.observableArrayList(differences)));
        // showAndWait blocks until the alert is closed, so show must be called on the JavaFX
        // application thread.
        alert.showAndWait();
    }
}
