package UI;

import app.connection.ConnectionContext;
import app.connection.DataManagerDef;
import javafx.stage.Stage;

/**
 * FXML Controller class of the new form mapping dialog (NewDMDMapping.fxml).
 */
public class NewMappingController {

    private ConnectionContext project;
    private Stage stage;
    private DataManagerDef result;

    public void setProject(ConnectionContext project) {
        this.project = project;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public DataManagerDef getResult() {
        return result;
    }
}
