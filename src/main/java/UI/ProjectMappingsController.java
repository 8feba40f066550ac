/*
 * Drives the form mappings list view. After FXML injection, initialize installs the row and cell
 * factories and disables the delete, open, move, enable, disable and change identifier buttons
 * while nothing is selected. setProject must then bind the columns, title and items to the
 * project's mapping service, and setMappingController must run before any open, create or
 * identifier change. Move, delete, view and change identifier accept only one selected mapping and
 * show an error otherwise, while enable and disable act on the whole selection. Opening, creating
 * and renaming go to the mapping controller; ordering, deleting and the item list come from the
 * mapping service.
 */
package UI;

import Controls.EditingCheckbox;
import app.connection.ConnectionContext;
import app.connection.DataManagerDef;
import app.connection.MappingState;
import dialog.Dialogs;
import differences.DifferenceDialog;
import support.DifferenceIcons;
import support.TableLayouts;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * FXML Controller class
 */
public class ProjectMappingsController implements Observer, Initializable {

    /**
     * Null until setProject runs; only the new mapping handler checks for null before using it.
     */
    private ConnectionContext project;
    /**
     * Static, so one menu is shared by every instance; built lazily by getContextMenu.
     */
    private static ContextMenu contextMenu = null;
    private final Image  differenceImage   = new Image(this.getClass().getResourceAsStream("/resources/images/Difference.png"));
    /**
     * Receives open, create and change identifier requests; null until setMappingController, and
     * those paths do not check for null.
     */
    private MappingController  mappingController;
    @FXML private TableView<DataManagerDef> dmdTable;
    @FXML private TableColumn<DataManagerDef, Integer> colOrder;
    @FXML private TableColumn<DataManagerDef, Boolean> colEnable;
    @FXML private TableColumn<DataManagerDef, String> colIdentifier;
    @FXML private TableColumn<DataManagerDef, String> colTargetForm;
    @FXML private TableColumn<DataManagerDef, String> colSourceForm;
    @FXML private TableColumn<DataManagerDef, Boolean> colDifferences;
    @FXML private Button btnNewDMD;
    @FXML private Button btnOpenDMD;
    @FXML private Button btnDeleteDMD;
    @FXML private Button btnMoveUpOrder;
    @FXML private Button btnMoveDownOrder;
    @FXML private Label title;
    @FXML private Button btnChangeIdentifier;
    @FXML private Button btnDisable;
    @FXML private Button btnEnable;
    
    /**
     * Runs after FXML injection and before setProject, so it only sets up what needs no project;
     * value factories and table items wait for setProject.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        setupRowFactory(dmdTable);
        setTargetCellFactory(colTargetForm);
        setSourceCellFactory(colSourceForm);
        // These bindings only test for no selection; with several rows selected the buttons stay
        // enabled, and the single-item handlers reject the action themselves.
        btnDeleteDMD.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
        btnDisable.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
        btnEnable.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
        btnMoveDownOrder.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
        btnMoveUpOrder.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
        btnChangeIdentifier.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
        btnOpenDMD.disableProperty().bind(dmdTable.getSelectionModel().selectedItemProperty().isNull());
    }

    /**
     * Opens the clicked cell's mapping on exactly two clicks. The class test is an exact match, so
     * subclasses of DataManagerDef are not opened.
     */
    private void handleCellClick(MouseEvent event) {
        if (event.getClickCount() == 2) {
            TableCell c = (TableCell) event.getSource();

            if (c != null && c.getItem().getClass() == DataManagerDef.class) {
                openMapping((DataManagerDef) c.getItem());
            }
        }
    }

    /**
     * Moves the one selected mapping a place up through the mapping service, then selects it again
     * so the selection stays on the moved mapping.
     */
    @FXML
    private void handleMoveUpActionEvent(ActionEvent event) {
        if(dmdTable.getSelectionModel().getSelectedItems().size() > 1) {
            Dialogs.showError("Move Form Mapping Failed", "Only one Form Mapping can be moved up at a time.\nSelect a single form Mapping in the list.");
            return;
        }
        DataManagerDef objSelected = dmdTable.getSelectionModel().getSelectedItem();
        if (objSelected != null) {
            project.getMappingService().moveUp(objSelected);
            dmdTable.getSelectionModel().select(objSelected);
        }
    }

    /**
     * Same flow as moving up, but calls moveDown on the service.
     */
    @FXML
    private void handleMoveDownActionEvent(ActionEvent event) {
        if(dmdTable.getSelectionModel().getSelectedItems().size() > 1) {
            Dialogs.showError("Move Form Mapping Failed", "Only one Form Mapping can be moved up at a time.\nSelect a single form Mapping in the list.");
            return;
        }
        DataManagerDef objSelected = dmdTable.getSelectionModel().getSelectedItem();
        if (objSelected != null) {
            project.getMappingService().moveDown(objSelected);
            dmdTable.getSelectionModel().select(objSelected);
        }
    }

    /**
     * Deletes one mapping after the user confirms; only a confirm result of 1 goes ahead. The
     * dialog's second line goes through the project's localize method before it is shown.
     */
    @FXML
    private void handleDeleteDMDEvent(ActionEvent event) {
        if(dmdTable.getSelectionModel().getSelectedItems().size() > 1) {
            Dialogs.showError("Delete Form Mapping Failed", "Only one Form Mapping can be deleted at a time.\nSelect a single form Mapping in the list.");
            return;
        }
        DataManagerDef selectedDMD = dmdTable.getSelectionModel().getSelectedItem();
        if (selectedDMD != null) {
            if (Dialogs.confirm(String.format("Confirm Delete of mapping for %s", selectedDMD.getIdentifier()),

                    project.localize(String.format("Any [#Field#] mappings or other information stored will also be removed.%nDo you still want to delete the Mapping for '%s'", selectedDMD.getIdentifier()))) == 1) {
                // The status becomes DELETED only after the service call returns. If delete
                // throws, the status is left as it was and the exception message is shown.
                try {
                    project.getMappingService().delete(selectedDMD);
                    selectedDMD.statusProperty().set(MappingState.MappingStateKind.DELETED);
                } catch (Exception ex) {
                    Dialogs.showError("Failed to Remove Form Mapping", ex.getMessage());
                }
            }
        }
    }

    /**
     * Acts on every selected mapping: it keeps those currently disabled and sets each to enabled.
     * Each row's binding on enabledProperty then clears its disabled pseudo class.
     */
    @FXML
    private void handleEnableDMDEvent(ActionEvent event) {
        List<DataManagerDef> disabledDMDs = dmdTable.getSelectionModel().getSelectedItems().stream().filter((d) -> d.isEnabled() == false).collect(Collectors.toList());
        if (!disabledDMDs.isEmpty()) {
            disabledDMDs.stream().forEach((d) -> {
                d.enabledProperty().setValue(true);
            });
        }
    }
    
    /**
     * Mirror of the enable handler: selected mappings that are enabled are set to disabled, and
     * their rows take on the disabled pseudo class.
     */
    @FXML
    private void handleDisableDMDEvent(ActionEvent event) {
        List<DataManagerDef> enabledDMDs = dmdTable.getSelectionModel().getSelectedItems().stream().filter((d) -> d.isEnabled()).collect(Collectors.toList());
        if (!enabledDMDs.isEmpty()) {
            enabledDMDs.stream().forEach((d) -> {
                d.enabledProperty().setValue(false);
            });
        }
    }
    
    @FXML
    private void handleNewDMDAction(ActionEvent event) {
        // Nothing happens until a project is set; creation itself is left to the mapping
        // controller.
        if (project == null) return;
        mappingController.createMapping(project);
    }

    /**
     * Opens the single selected mapping through openMapping; nothing happens when none is
     * selected.
     */
    @FXML
    private void handleViewDMDAction(ActionEvent event) {
        if(dmdTable.getSelectionModel().getSelectedItems().size() > 1) {
            Dialogs.showError("View Form Mapping Failed", "Only one Form Mapping can be viewed at a time.\nSelect a single form Mapping in the list.");
            return;
        }
        DataManagerDef selectedDMD = dmdTable.getSelectionModel().getSelectedItem();
        if (selectedDMD != null) {
            openMapping(selectedDMD);
        }
    }

    /**
     * Hands the single selected mapping to the mapping controller for a new identifier.
     */
    @FXML
    private void handleChangeIdentifierAction(ActionEvent event) {
        if(dmdTable.getSelectionModel().getSelectedItems().size() > 1) {
            Dialogs.showError("Change Identifier Failed", "Only one Form Mapping can be changed at a time.\nSelect a single form Mapping in the list.");
            return;
        }
        DataManagerDef selectedDMD = dmdTable.getSelectionModel().getSelectedItem();
        if (selectedDMD != null) {
            changeIdentifier(selectedDMD);
        }
    }

    
    /**
     * Binds each column to the matching observable property of the mapping, so cells refresh when
     * a mapping changes. It runs from setProject because the table items come from the project's
     * mapping service.
     */
    private void setupColumns() {
       colOrder.setCellValueFactory(new Callback<CellDataFeatures<DataManagerDef, Integer>, ObservableValue<Integer>>() {

            @Override
            public ObservableValue<Integer> call(CellDataFeatures<DataManagerDef, Integer> t) {
                return t.getValue().orderProperty();
            }
        });
        colSourceForm.setCellValueFactory(new Callback<CellDataFeatures<DataManagerDef, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(CellDataFeatures<DataManagerDef, String> t) {
                return t.getValue().sourceFormProperty();
            }
        });
        colTargetForm.setCellValueFactory(new Callback<CellDataFeatures<DataManagerDef, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(CellDataFeatures<DataManagerDef, String> t) {
                return t.getValue().targetFormProperty();
            }
        });
        colIdentifier.setCellValueFactory(new Callback<CellDataFeatures<DataManagerDef, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(CellDataFeatures<DataManagerDef, String> t) {
                return t.getValue().identifierProperty();
            }
        });
        colEnable.setCellValueFactory(new Callback<CellDataFeatures<DataManagerDef, Boolean>, ObservableValue<Boolean>>() {

            @Override
            public ObservableValue<Boolean> call(CellDataFeatures<DataManagerDef, Boolean> t) {
                return t.getValue().enabledProperty();
            }
        });
        // Each enable cell is a new EditingCheckbox built from the table and its own CheckBox.
        colEnable.setCellFactory(new Callback<TableColumn<DataManagerDef, Boolean>, TableCell<DataManagerDef, Boolean>>() {

            @Override
            public TableCell call(TableColumn p) {
                return new EditingCheckbox<DataManagerDef, Boolean>(dmdTable, new CheckBox());
            }
        });
        colDifferences.setCellValueFactory(new Callback<CellDataFeatures<DataManagerDef, Boolean>, ObservableValue<Boolean>>() {

            @Override
            public ObservableValue<Boolean> call(CellDataFeatures<DataManagerDef, Boolean> t) {
                return t.getValue().differencesProperty();
            }
        });
        // Difference cells show the icon only when the value is true. False, null and empty cells
        // get no graphic, which also clears a cell reused from a row that had differences.
        colDifferences.setCellFactory((TableColumn<DataManagerDef, Boolean> param) -> {
            final TableCell<DataManagerDef, Boolean> cell = new TableCell<DataManagerDef, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null && item) {
                        setGraphic(DifferenceIcons.differenceIcon());
                    } else {
                        setGraphic(null);
                    }
                }
            };
            
            // Consuming the click stops it from going further down to the cell's handlers and from
            // bubbling back up; the row's own filter has already seen it during capture.
            cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
             @Override
             public void handle(MouseEvent event) {
                    try {
                        event.consume();
                        // The mapping is taken from the row. The dialog opens only when the row
                        // holds a mapping and this cell's value is true, and any failure is passed
                        // to the project's error handler.
                        DataManagerDef dmd = cell.getTableRow().getItem();
                        if (dmd != null && Boolean.TRUE.equals(cell.getItem())) {
                            DifferenceDialog.show(String.format("Differences between Target [%s] and Source [%s]", dmd.getTargetName(), dmd.getSourceName()), dmd.getDifferences());
                        }
                    }
                    catch (Exception ex) {
                        project.getErrorHandler().report(ex);
                    }
                    
                }
            });
            
            return cell;
            
        });
        colDifferences.setGraphic(DifferenceIcons.differenceIcon());
        // The table observes the list the service returns, so changes made to that list show
        // without further calls here.
        dmdTable.setItems(project.getMappingService().mappings());
        // Multiple selection is why the move, delete, view and identifier handlers check the
        // selection size.
        dmdTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
   }

    public void applyTableLayout() {
        TableLayouts.apply(dmdTable, 22.0, 50.0, 0.4, .3, .3, 60.0);
    }
    
    /**
     * Needs initialize to have run, since it uses the injected columns and title. The title
     * becomes, for a project name of Sales, "[Sales] Mappings List". The two form column headers
     * take their FXML text through the project's target and source localizers.
     */
    public void setProject(ConnectionContext project) {
        this.project = project;
        setupColumns();
        title.textProperty().bind(Bindings.format("[%s] Mappings List", this.project.getMappingService().getProjectName()));
        colTargetForm.setText(project.localize(colTargetForm.getText()));
        colSourceForm.setText(project.localizeSource(colSourceForm.getText()));
    }

    public void setMappingController(MappingController mappingController) {
        this.mappingController = mappingController;
    }
    
    /**
     * Notifications from an Observable are accepted and ignored.
     */
    @Override
    public void update(Observable observable, Object arg) {
    }

    /**
     * Loads the new mapping form, shows it in its own stage, and blocks in showAndWait until that
     * stage closes. A mapping returned by the dialog's controller is opened at once. It returns
     * true in both branches, and load failures propagate as IOException.
     */
    private boolean openNewMappingDialog(ConnectionContext project) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("NewDMDMapping.fxml"));
        Stage stage = new Stage();
        Parent root = loader.load();
        final NewMappingController controller = loader.getController();
        // The dialog's controller gets the project and its stage before the stage is shown.
        controller.setProject(project);
        controller.setStage(stage);
        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setTitle("New Data Mapping");
        // Modality can only be set before the stage is first shown, so this precedes showAndWait.
        stage.initModality(Modality.WINDOW_MODAL);
        stage.showAndWait();
        if (controller.getResult() != null) {
            openMapping(controller.getResult());
            return true;
        }
        return true;
    }
    
    /**
     * Builds the shared menu with its single Delete item on the first call, and returns that same
     * menu on every later call.
     */
    public static ContextMenu getContextMenu() {
        if (contextMenu == null) {
            contextMenu = new ContextMenu();
            MenuItem deleteItem = new MenuItem("Delete");
            deleteItem.setOnAction(new EventHandler() {
                @Override
                public void handle(Event t) {
                    TreeItem n = (TreeItem) t.getSource();
                }
            });
            contextMenu.getItems().add(deleteItem);
        }
        return contextMenu;
    }

    /**
     * Package-private so RowClickHandler can open a mapping through the controller reference held
     * by DisabledRowFactory. A null mapping is ignored.
     */
    void openMapping(DataManagerDef dmd) {
        if (dmd != null) {
            mappingController.openMapping(dmd, project);
        }
    }

    private void changeIdentifier(DataManagerDef dmd) {
            mappingController.changeIdentifier(dmd);
    }

    public void setDifferencesVisible(boolean show) {
        colDifferences.setVisible(show);
    }

    private void setupRowFactory(TableView<DataManagerDef> table) {
        // getPseudoClass returns one shared instance per name. "disabled" is also the name JavaFX
        // nodes use for their own disabled state, so rows match :disabled styles while staying
        // clickable and selectable.
        PseudoClass disablePseudoClass = PseudoClass.getPseudoClass("disabled");

        table.setRowFactory(new DisabledRowFactory(this, disablePseudoClass));
    }

    /**
     * Target cells show the text with a tooltip for the row's mapping. An empty cell, null text or
     * a row with no mapping falls through to clear both text and tooltip, which resets cells
     * reused from other rows.
     */
    private void setTargetCellFactory(TableColumn<DataManagerDef, String> col) {
        col.setCellFactory(column -> {
            TableCell cell = new TableCell<DataManagerDef, String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    

                    if (!empty && item != null) {
                        setText(item);
                        DataManagerDef dmd = (DataManagerDef)getTableRow().getItem();
                        if (dmd != null) {
                            setTooltip(new TargetTooltip(dmd));
                            return;
                        }
                    } 
                    setText(null);
                    setTooltip(null);
                    
                }
            };
            return cell;
        });
    }

    /**
     * Same as the target cell factory, but with a SourceTooltip built from the row's mapping.
     */
    private void setSourceCellFactory(TableColumn<DataManagerDef, String> col) {
        col.setCellFactory(column -> {
            TableCell cell = new TableCell<DataManagerDef, String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    

                    if (!empty && item != null) {
                        setText(item);
                        DataManagerDef dmd = (DataManagerDef)getTableRow().getItem();
                        if (dmd != null) {
                            setTooltip(new SourceTooltip(dmd));
                            return;
                        }
                    } 
                    setText(null);
                    setTooltip(null);
                    
                }
            };
            return cell;
        });
    }

    /**
     * Sets its text from the mapping when created and again on each showing, so the tooltip
     * reflects changes to the mapping made after the cell last updated. Clearing the style classes
     * leaves only "tooltip".
     */
    private class SourceTooltip extends Tooltip {

        private DataManagerDef mapping;
        
        public SourceTooltip(DataManagerDef dmd) {
            super();
            mapping = dmd;
            getStyleClass().clear();
            getStyleClass().add("tooltip");
            setText(mapping.getSourceTooltip());
            setOnShown(new EventHandler() {
                @Override
                public void handle(Event e) {
                    setText(mapping.getSourceTooltip());
                }
            });
        }
    }

    /**
     * Target counterpart of SourceTooltip: its text is read from getTargetTooltip at creation and
     * on each showing.
     */
    private class TargetTooltip extends Tooltip {

        private DataManagerDef mapping;
        public TargetTooltip(DataManagerDef dmd) {
            super();
            mapping = dmd;
            getStyleClass().clear();
            getStyleClass().add("tooltip");
            setText(mapping.getTargetTooltip());
            setOnShown(new EventHandler() {
                @Override
                public void handle(Event e) {
                    setText(mapping.getTargetTooltip());
                }
            });
            
        }

    }
}
