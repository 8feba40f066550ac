/*
 * Starts the application. It loads the project file named by the first command-line argument, or
 * makes an empty project, then builds the window from the mappings view plus a File menu and a
 * Connections menu. The window title is bound to the project name. Saving writes the project, asks
 * for a file when the project has none, and records that file in the global settings just as an
 * opened file is recorded.
 */
package UI;

import app.connection.ConnectParameters.ConnectionRole;
import app.connection.ConnectionContext;
import app.connection.Settings;
import dialog.Dialogs;
import java.io.File;
import java.util.List;
import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * The program's start: opens the project named on the command line, else a new empty one.
 */
public class Main extends Application {

    private ConnectionContext project;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) throws Exception {
        // The settings instance is obtained before the project is loaded.
        Settings.getInstance();
        List<String> args = getParameters().getRaw();
        // Only the first argument is read, and any further arguments are ignored.
        project = args.isEmpty() ? new ConnectionContext() : ConnectionContext.load(new File(args.get(0)));
        if (!args.isEmpty()) {
            remember(project.getProjectFile());
        }

        FXMLLoader loader = new FXMLLoader(getClass().getResource("ProjectMappings.fxml"));
        Parent mappings = loader.load();
        ProjectMappingsController controller = loader.getController();
        controller.setMappingController(new MappingController());
        controller.setProject(project);

        MenuItem save = new MenuItem("Save");
        save.setOnAction(e -> save(stage));
        MenuItem source = new MenuItem("Source Connection...");
        source.setOnAction(e -> editConnection(ConnectionRole.SOURCE));
        MenuItem target = new MenuItem("Target Connection...");
        target.setOnAction(e -> editConnection(ConnectionRole.TARGET));
        BorderPane root = new BorderPane(mappings, new MenuBar(new Menu("File", null, save), new Menu("Connections", null, source, target)),
                null, null, null);
        stage.setScene(new Scene(root));
        stage.titleProperty().bind(project.getMappingService().getProjectName());
        stage.show();
        // The table layout is applied only after the stage has been shown.
        controller.applyTableLayout();
    }

    private void editConnection(ConnectionRole role) {
        try {
            // showAndWait blocks until the connection dialog closes. Any error while building or
            // showing it is reported in an error dialog.
            new ConnectionDialog(project, role).showAndWait();
        } catch (Exception ex) {
            Dialogs.showError(project, "Unexpected Error", ex);
        }
    }

    /** Keeps the project file as the last path and a recent project, and writes the global settings file. */
    private void remember(File file) {
        // The path is stored absolute, so a relative argument such as demo.xml is kept as its full
        // path from the working folder.
        Settings.getInstance().setLastPath(file.getAbsolutePath(), false);
        Settings.getInstance().addRecentProject(file.getAbsolutePath());
        try {
            // A failure to write the settings is logged rather than shown, and opening or saving
            // the project still goes ahead.
            Settings.saveGlobalSettings();
        } catch (Exception ex) {
            project.getLogger().error("Failed to write the global settings", ex);
        }
    }

    private void save(Stage stage) {
        File file = project.getProjectFile();
        // A project with no file, such as a new one, asks for a file, starting in the last folder.
        // Cancelling the chooser gives null, and nothing is saved.
        if (file == null) {
            FileChooser chooser = new FileChooser();
            chooser.setInitialDirectory(new File(Settings.getInstance().getLastFolder(false)));
            file = chooser.showSaveDialog(stage);
        }
        try {
            if (file != null) {
                project.save(file);
                remember(file);
            }
        } catch (Exception ex) {
            // A save error is reported with only the exception's message.
            Dialogs.showError("Failed to Save Project", ex.getMessage());
        }
    }
}
