/*
 * Each window this class opens works on the project's connected servers, so create and open both
 * refuse to run without them. createMapping shows a modal dialog and hands its result to
 * openMapping, which loads the editor into a tab of a new window, fills it, starts the editor's
 * background work on threads and asks about unapplied edits on close. changeIdentifier renames a
 * mapping after checking the new name.
 */
package UI;

import app.connection.ConnectionContext;
import app.connection.DataManagerDef;
import dialog.Dialogs;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Creates, opens and renames the project's form mappings.
 */
public class MappingController {

    /** Asks for the new mapping's identifier and forms, adds it to the project and opens it. */
    public void createMapping(ConnectionContext project) {
        // Checked before any window loads, so a missing server only shows a message; openMapping
        // repeats the check because it is also called on its own.
        if (project.getSourceServer() == null || project.getTargetServer() == null) {
            Dialogs.showError("New Mapping", "Connect the project's source and target servers first.");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("NewDMDMapping.fxml"));
            Stage stage = new Stage();
            Parent root = loader.load();
            NewMappingController controller = loader.getController();
            controller.setStage(stage);
            controller.setProject(project);
            stage.setScene(new Scene(root));
            stage.setTitle("New Data Mapping");
            stage.initModality(Modality.APPLICATION_MODAL);
            // showAndWait blocks until the dialog closes, so the result is read afterwards; a null
            // result opens nothing.
            stage.showAndWait();
            if (controller.getResult() != null) {
                openMapping(controller.getResult(), project);
            }
        } catch (Exception ex) {
            Dialogs.showError(project, "Failed to Create the Mapping", ex);
        }
    }

    /** Opens the form mapping editor: the field mappings tab and its tabs, on the project's servers. */
    public FieldMappingsTabController openMapping(DataManagerDef dmd, ConnectionContext project) {
        if (project.getSourceServer() == null || project.getTargetServer() == null) {
            Dialogs.showError("Open Mapping", "Connect the project's source and target servers first.");
            return null;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("FieldMappingsTab.fxml"));
            Parent content = loader.load();
            FieldMappingsTabController controller = loader.getController();
            Tab tab = new Tab(dmd.getIdentifier(), content);
            TabPane tabs = new TabPane(tab);
            Stage stage = new Stage();
            stage.setScene(new Scene(tabs));
            stage.setTitle(String.format("Form Mapping [%s]", dmd.getIdentifier()));
            // The editor is filled before the window is shown, with initForm handing it the
            // project and definition ahead of the other init and populate calls.
            controller.initForm(project, dmd);
            controller.populateTargetFieldTypes();
            controller.populateMappings(false);
            controller.initSourceFilterTab();
            controller.initOptionsTab();
            controller.initKeyMappingsTab();
            controller.loadMappingData();
            controller.setStage(stage);
            controller.setTab(tab);
            // Each background request the editor publishes runs on its own daemon thread, named by
            // the request, so running work does not keep the application alive on exit. The
            // listener hears only changes of the property's value, so setting a request equal to
            // the current one starts nothing.
            controller.backgroundTaskProperty.addListener((obs, old, request) -> {
                Thread worker = new Thread(request.task, request.name);
                worker.setDaemon(true);
                worker.start();
            });
            stage.setOnCloseRequest(e -> {
                // The close request is never consumed, so the window closes in every case; an
                // answer of 1 applies the edits first, any other answer drops them.
                if (controller.hasUnsavedChanges() && Dialogs.confirm("Unsaved Changes",
                        String.format("Apply these changes before closing?%n%s", controller.getUnsavedChangesSummary())) == 1) {
                    controller.applyChanges();
                }
            });
            stage.show();
            // The controller is returned so the caller can reach the open editor; null means the
            // servers were missing or loading failed, after the error was shown.
            return controller;
        } catch (Exception ex) {
            Dialogs.showError(project, "Failed to Open the Mapping", ex);
            return null;
        }
    }

    public void changeIdentifier(DataManagerDef dmd) {
        TextInputDialog dialog = new TextInputDialog(dmd.getIdentifier());
        dialog.setTitle("Change Identifier");
        dialog.setHeaderText(String.format("New identifier for the mapping '%s'", dmd.getIdentifier()));
        // Cancelling the dialog gives an empty result, so nothing changes; the name is trimmed, so
        // "  Orders " is stored as "Orders".
        dialog.showAndWait().map(String::trim).ifPresent(identifier -> {
            if (identifier.isEmpty()) {
                Dialogs.showError("Change Identifier Failed", "The identifier can not be empty.");
            } else if (dmd.getModel().getMappingService().mappings().stream().anyMatch(m -> m != dmd && m.getIdentifier().equals(identifier))) {
                Dialogs.showError("Change Identifier Failed", String.format("A mapping named '%s' exists already.", identifier));
            } else {
                dmd.identifierProperty().set(identifier);
            }
        });
    }
}
