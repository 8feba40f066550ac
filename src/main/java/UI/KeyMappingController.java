package UI;

import app.connection.ConnectionContext;
import connection.KeyMapping;
import java.util.List;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

/**
 * The key mapping tab (DMDKeyMappingDefinition.fxml): the source field and the mapped target field that
 * match an entry with the target record it updates.
 */
public class KeyMappingController {

    /** The key mapping applied; the form mapping takes it when it changes. */
    public final ObjectProperty<KeyMapping> mappingProperty = new SimpleObjectProperty<>();

    @FXML private ComboBox<String> cboSourceKey;
    @FXML private ComboBox<String> cboTargetKey;

    public void setStage(Stage stage) {
    }

    /**
     * Lists the mapped target fields to choose the target key from, read again from the key list each time
     * the list is shown; the source key is typed.
     */
    public void init(ConnectionContext context, List<String> keyList, String sourceKey, String targetKey) throws Exception {
        cboTargetKey.setItems(FXCollections.observableArrayList(keyList));
        cboTargetKey.setOnShowing(e -> cboTargetKey.getItems().setAll(keyList));
        cboSourceKey.setValue(sourceKey);
        cboTargetKey.setValue(targetKey);
    }

    public void setKeyMappings(List<KeyMapping> mappings) {
        if (!mappings.isEmpty()) {
            cboSourceKey.setValue(mappings.get(0).getSourceField());
            cboTargetKey.setValue(mappings.get(0).getTargetField());
        }
    }

    @FXML
    private void handleApplyAction(ActionEvent event) {
        mappingProperty.set(cboSourceKey.getValue() == null || cboTargetKey.getValue() == null ? null
                : new KeyMapping(cboSourceKey.getValue(), cboTargetKey.getValue()));
    }
}
