/*
 * Drives a tab for editing how target fields are filled from a source: a filterable, sortable
 * table of target fields, a detail pane for the selected field's mapping, and sub-tabs for source
 * filtering, lookup queries, options, key mappings, deletions and notes. Selecting a row or
 * picking a type in cboNewMappingType loads a per-type detail pane, and pending detail edits are
 * saved or discarded as selection and focus move. The controller observes the mapping definition
 * and its mapping store and refreshes the affected sub-tabs when mappings or variables change.
 * Callers are expected to go through initialize, setStage, initForm and the populate/init methods
 * before use, and dispose to detach everything.
 */
package UI;

import Controls.ShortcutFriendlyTextArea;

import app.connection.ConnectionContext;
import app.connection.DataManagerDef;
import app.connection.FieldMapping;
import connection.KeyMapping;
import connection.MappingEvent;
import app.connection.MappingState;
import app.connection.QualifierResult;
import app.connection.Reference;
import util.Constants;
import dialog.Dialogs;
import differences.DifferenceDialog;
import app.expr.Variable;
import mappings.FieldMappingList;
import support.BackgroundTaskRequest;
import support.DifferenceIcons;
import support.TableLayouts;
import tasks.BackgroundTask;

import com.sun.javafx.scene.control.behavior.TabPaneBehavior;
import javafx.scene.control.skin.TabPaneSkin;
import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class FieldMappingsTabController implements Observer, Initializable {
    private Tab owningTab;

    /**
     * Carries requests for work to be run as a background task; generateMappings sets a new
     * request here instead of starting the task itself, so whatever observes this property decides
     * how it runs.
     */
    public final SimpleObjectProperty<BackgroundTaskRequest> backgroundTaskProperty
            = new SimpleObjectProperty<>();

    /**
     * Controls the divider between the mapping table and the detail pane; created at the end of
     * initialize, so it is null before then.
     */
    private DetailPaneSplitter detailPaneSplitter;
    /**
     * Tracks whether the filter strip is shown, so that toggleFilters only acts on a real change
     * of state.
     */
    private boolean filtersVisible = false;
    private ConnectionContext formContext;
    private DataManagerDef dataMappingDefinition;
    private Stage stage;
    /**
     * The controller for the mapping currently in the detail pane, or null when the pane is empty;
     * many handlers test it for pending changes before selection or focus moves.
     */
    private MappingControllerBase mappingDetailController;
    private SourceFilterController sourceFilterController;
    private LookupQueryController lookupQueryController;
    private FieldMappingsOptionsController optionsController;
    private KeyMappingController keyMappingController;
    private DeletionOptionsController deletionOptionsController;

    /**
     * Detail panes loaded from FXML, one per mapping type, so each layout is loaded at most once
     * and reused when the same type is shown again.
     */
    private final Map<FieldMapping.FieldMappingType, Pane> paneCache = new HashMap<>();
    /**
     * Controllers paired with paneCache by mapping type; the entry for a type is written together
     * with its pane, so a cached pane always has its controller.
     */
    private final Map<FieldMapping.FieldMappingType, MappingControllerBase> controllerCache = new HashMap<>();
    /**
     * One context menu shared by every table row; built lazily by buildContextMenu.
     */
    private ContextMenu fieldMappingContextMenu;
    /**
     * Scrolling surface of the table's skin, looked up on first use by findVirtualFlow and then
     * kept.
     */
    private VirtualFlow<?> virtualFlow;

    /**
     * Copies each edit of the source filter text straight into the mapping definition; attached in
     * bindDataManager and removed in dispose.
     */
    private final ChangeListener<String> filterTextListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            dataMappingDefinition.setSourceFilter(newValue);
        }
    };

    /**
     * Pushes the key mapping chosen in the key mapping sub-tab into the definition; it reads the
     * controller's property rather than the listener argument, which holds the same value.
     */
    private ChangeListener<KeyMapping> keyMappingListener = new ChangeListener<KeyMapping>() {
        @Override
        public void changed(ObservableValue<? extends KeyMapping> observable, KeyMapping oldValue, KeyMapping newValue) {
            dataMappingDefinition.setKeyMapping(keyMappingController.mappingProperty.getValue());
        }
    };

    /**
     * Watches scene focus so that, once focus leaves the detail pane while the table has moved to
     * a different mapping, the detail pane is cleared rather than left showing a stale mapping.
     */
    private final ChangeListener<Node> focusOwnerListener = new ChangeListener<Node>() {
        @Override
        public void changed(ObservableValue<? extends Node> observable, Node oldValue, Node newValue) {

            if (mappingDetailController != null) {
                // Only a move out of the detail controller's nodes is handled; moves within it or
                // between unrelated nodes are ignored.
                if (mappingDetailController.ownsNode(oldValue) && !mappingDetailController.ownsNode(newValue)) {
                    //selection changed do we switch to another mapping - if so then this detail controller is now redundant...
                    if (tblFieldMappings.getSelectionModel().getSelectedItem() != null
                            && !mappingDetailController.getMapping().matches(tblFieldMappings.getSelectionModel().getSelectedItem().getMapping())) {
                        clearMappingDetail();
                    }
                } else if (!mappingDetailController.ownsNode(oldValue) && mappingDetailController.ownsNode(newValue)) {
                    //focus gained on the detail controller
                }
            }
        }
    };

    /**
     * Puts the detail pane for a mapping type into parent and returns its controller. The pane and
     * controller come from the caches, or are loaded once from the FXML named for the type and
     * then cached. It returns null for a null type, an unlisted type, or a load failure, which is
     * also reported in an error dialog.
     */
    private MappingControllerBase loadMappingPane(Pane parent, FieldMapping.FieldMappingType mappingType) {
        FXMLLoader loader;
        Pane pane = paneCache.get(mappingType);
        if (pane == null) {
            if (null == mappingType) {
                return null;
            } else {
                switch (mappingType) {
                    case Simple:
                        loader = new FXMLLoader(getClass().getResource("FieldMappingSimple.fxml"));
                        break;
                    case Reference:
                        loader = new FXMLLoader(getClass().getResource("FieldMappingReference.fxml"));
                        break;
                    case Assignment:
                        loader = new FXMLLoader(getClass().getResource("FieldMappingAssignment.fxml"));
                        break;
                    case Value:
                        loader = new FXMLLoader(getClass().getResource("FieldMappingValue.fxml"));
                        break;
                    case Lookup:
                        loader = new FXMLLoader(getClass().getResource("FieldMappingLookup.fxml"));
                        break;
                    default:
                        return null;
                }
                try {
                    pane = loader.load();
                    paneCache.put(mappingType, pane);
                    controllerCache.put(mappingType, loader.getController());
                } catch (IOException ex) {
                    Dialogs.showError(formContext, "Failed to Open Mappings List", ex);
                    return null;
                }
            }
        }
        // Whatever detail pane was showing is removed first, so parent holds only one pane at a
        // time.
        parent.getChildren().clear();
        parent.getChildren().add(pane);
        // Anchoring all four edges at zero makes the pane stretch with the detail area.
        AnchorPane.setBottomAnchor(pane, 0.0);
        AnchorPane.setTopAnchor(pane, 0.0);
        AnchorPane.setLeftAnchor(pane, 0.0);
        AnchorPane.setRightAnchor(pane, 0.0);

        // The stage is handed over on every call, as the controller may come from the cache.
        MappingControllerBase controller = controllerCache.get(mappingType);
        controller.setStage(stage);

        return controller;
    }

    /**
     * Table model of mapping rows; created by populateMappings and cleared in dispose.
     */
    FieldMappingList mappingTableModel;
    @FXML
    private ComboBox<String> cboTargetFieldTypeFilter;
    @FXML
    private Button btnApplyFilter;
    @FXML
    private ComboBox<String> cboMappingStatusFilter;
    @FXML
    private TextField targetFieldFilter;
    @FXML
    private TextField sourceFilter;
    @FXML
    private ComboBox<String> cboMappingTypeFilter;
    @FXML
    private TableView<FieldMappingList.FieldMappingRow> tblFieldMappings;
    @FXML
    private TableColumn<FieldMappingList.FieldMappingRow, String> colTargetFieldName;
    @FXML
    private TableColumn<FieldMappingList.FieldMappingRow, String> colTargetFieldLabel;
    @FXML
    private TableColumn<FieldMappingList.FieldMappingRow, String> colTargetType;
    @FXML
    private TableColumn<FieldMappingList.FieldMappingRow, String> colMappingType;
    @FXML
    private TableColumn<FieldMappingList.FieldMappingRow, String> colSource;
    @FXML
    private TableColumn<FieldMappingList.FieldMappingRow, Boolean> colDifferenceFlag;
    @FXML
    private TableColumn<FieldMappingList.FieldMappingRow, Boolean> colMandatory;
    @FXML
    private ChoiceBox<String> cboNewMappingType;
    @FXML
    private Button btnClear;
    @FXML
    private AnchorPane paneFieldMappingDetail;
    @FXML
    private AnchorPane paneDetail;
    @FXML
    private SplitPane paneSplitContent;
    @FXML
    private AnchorPane paneMappingList;
    @FXML
    private AnchorPane paneFieldFilters;
    @FXML
    private Label sourceForm;
    @FXML
    private Label targetForm;
    @FXML
    private Button btnFilterList;
    @FXML
    private Label lblTargetForm;
    @FXML
    private Label lblSourceForm;
    @FXML
    private Label lblTargetFieldFilter;
    @FXML
    private Label lblFieldMappingHeader;
    private AnchorPane sourceFilterPane;
    private AnchorPane lookupQueryPane;
    private AnchorPane optionsPane;
    private AnchorPane keyMappingPane;
    @FXML
    private AnchorPane paneDeletions;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tabFilter;
    @FXML
    private Tab tabOptions;
    @FXML
    private Tab tabLookupQuery;
    @FXML
    private Tab tabFieldMappings;
    @FXML
    private Tab tabKeyMappings;
    @FXML
    private Tab tabDeletions;
    @FXML
    AnchorPane paneNotes;
    @FXML
    private Tab tabNotes;
    @FXML
    private ShortcutFriendlyTextArea txtNotes;
    @FXML
    private Button btnGenerateMappings;
    @FXML
    private Button btnApply;
    @FXML
    private Button btnRevert;

    /**
     * Keeps the detail pane's size on the split pane. Divider positions are fractions of the split
     * pane height, and 1.0 pushes the divider to the bottom, hiding the detail pane. lastPosition
     * records where this class last put the divider, so that a user drag can be told apart from
     * its own moves.
     */
    private class DetailPaneSplitter {
        /**
         * True when setDividerPosition has pushed the divider to the bottom; starts false, so the
         * first toggle hides the detail pane.
         */
        private boolean collapsed = false;
        private double lastPosition;
        private final SplitPane splitPane;
        private final SplitPane.Divider divider;
        private final Pane managedPane;

        protected DetailPaneSplitter(SplitPane splitPane, SplitPane.Divider divider, Pane managedPane) {
            this.splitPane = splitPane;
            this.divider = divider;
            this.managedPane = managedPane;
            lastPosition = divider.getPosition();
            // A height change moves the fractional divider position without a user drag, so the
            // baseline is reset here to keep adjustDivider from treating a resize as a manual
            // move.
            splitPane.heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    lastPosition = divider.getPosition();
                }
            });
        }

        /**
         * Toggles the detail pane between hidden and a height of prefSize pixels. When hidden and
         * prefSize is positive, the pane is opened so it takes prefSize pixels; with a split pane
         * 600 high and prefSize 210, the position is (600 - 210) / 600 = 0.65. When hidden and
         * prefSize is zero or less, it stays hidden. When shown, it is hidden.
         */
        protected void setDividerPosition(double prefSize) {
            if (collapsed) {
                if (prefSize > 0) {
                    divider.setPosition((splitPane.heightProperty().doubleValue() - prefSize) / (splitPane.heightProperty().doubleValue()));
                    collapsed = false;
                } else {
                    divider.setPosition(1.00000d);
                }
            } else {
                divider.setPosition(1.00000d);
                collapsed = true;
            }
            // Recording the new position makes this move the baseline for later drag checks.
            lastPosition = divider.getPosition();
        }

        /**
         * Resizes the detail pane to prefHeight pixels unless told to hold back. With
         * ifUnChangedOnly it does nothing once the divider has moved more than 0.01 from where
         * this class last put it, so a size the user chose by dragging is kept; with
         * ifNotMinimised it does nothing while the pane is hidden. For example, from a baseline of
         * 0.60 a divider now at 0.55 gives a diff of -0.05, which counts as changed.
         */
        protected void adjustDivider(double prefHeight, boolean ifUnChangedOnly, boolean ifNotMinimised) {
            double diff = divider.getPosition() - lastPosition;
            boolean hasChanged = diff > .01 || diff < -.01;
            if ((!ifUnChangedOnly || !hasChanged) && (!ifNotMinimised || !collapsed)) {
                double newPosition = (splitPane.heightProperty().doubleValue() - prefHeight) / (splitPane.heightProperty().doubleValue());
                divider.setPosition(newPosition);
                lastPosition = divider.getPosition();
            }
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Multiple selection lets one clear or delete act on several rows at once.
        tblFieldMappings.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        setFilterPaneVisible(false);
        setRowFactory(tblFieldMappings);
        setHighlightCellFactory(colTargetFieldName);
        setHighlightCellFactory(colTargetType);
        setHighlightCellFactory(colTargetFieldLabel);
        setSourceCellFactory(colSource);
        setDifferenceCellFactory(colDifferenceFlag);
        setMandatoryCellFactory(colMandatory);
        // The leading empty string is the status filter's "no filter" choice; applyFilters treats
        // it like null.
        List<String> statusOptions = new ArrayList<>();
        statusOptions.add("");
        statusOptions.add(Constants.UNMAPPED);
        statusOptions.add(Constants.MAPPED);
        statusOptions.add(Constants.MANDATORY);
        statusOptions.add(Constants.MANDATORY_MAPPED);
        statusOptions.add(Constants.MANDATORY_UNMAPPED);
        cboMappingStatusFilter.setItems(FXCollections.observableList(statusOptions));

        // On a selection change, pending edits in the detail pane are saved when its controller
        // reports state 1, and otherwise left unsaved. The old detail is then cleared before the
        // new row's mapping is shown, since clearMappingDetail closes the controller and empties
        // the pane.
        tblFieldMappings.getSelectionModel().selectedItemProperty().addListener(
                (observableValue, oldItem, newItem) -> {
                    if (mappingDetailController != null && mappingDetailController.hasChanges()) {
                        switch (mappingDetailController.getState()) {
                            case 1:
                                mappingDetailController.save();
                                break;
                        }
                    }
                    clearMappingDetail();
                    if (newItem != null) {
                        showMappingDetail(newItem.getMapping());
                        // Passing true, true lets the pane follow the new mapping's height only if
                        // the user has not dragged the divider and the pane is not hidden; the
                        // extra 10 pixels are added to the controller's preferred height.
                        detailPaneSplitter.adjustDivider(mappingDetailController == null ? 0 : mappingDetailController.getPrefHeight()+10, true, true);
                        // Scrolling is deferred to a later pulse so it works on the table after
                        // the selection change has been handled.
                        Platform.runLater(() -> scrollToRow(newItem));
                    }
                }
        );

        // On focus loss the pending detail edits are saved when the controller's state is 1, the
        // same rule the selection listener uses.
        paneFieldMappingDetail.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue)
                //focus lost - see if on leaving the field mapping details we have unsaved changes
                if (mappingDetailController.hasChanges()) {
                    //apply the pending changes
                    if (mappingDetailController.getState() == 1)
                        mappingDetailController.save();
                }
        });

        //can only change mapping type if a target field has been selected
        BooleanBinding tableUnselectedBinding = Bindings.isNull(tblFieldMappings.getSelectionModel().selectedItemProperty());
        // A new mapping needs a target row, so the type choice is disabled while nothing is
        // selected.
        cboNewMappingType.disableProperty().bind(tableUnselectedBinding);

        // Chosen types create a fresh mapping for the selected row and show it in the detail pane.
        // A null value is ignored; clearMappingDetail and the context menu set null on purpose,
        // and the reset after a declined confirmation re-enters this listener with null.
        cboNewMappingType.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (newValue != null) {
                    // check for existing mapping exists - if so then warn that this may be lost
                    FieldMappingList.FieldMappingRow selectedRow = tblFieldMappings.getSelectionModel().getSelectedItem();
                    FieldMapping.FieldMappingType mappingType = FieldMapping.typeFromName(cboNewMappingType.getValue());
                    // The mapping is created before the confirmation, but it is shown only if the
                    // value is still non-null afterwards.
                    FieldMapping newMapping = createMapping(selectedRow, mappingType);
                    try {
                        // A confirm result other than 1 keeps the existing mapping by setting the
                        // choice back to null, which the check below then sees.
                        if (getCurrentMapping() != null) {
                            if (Dialogs.confirm("Confirm Create New Mapping",
                                    formContext.localize("Any existing mapping information for this [#Field#] will be lost")) != 1) {
                                cboNewMappingType.valueProperty().set(null);
                            }
                        }
                        if (cboNewMappingType.valueProperty().get() != null) {
                            showMappingDetail(newMapping);
                            // Passing false, false resizes the detail pane to the new mapping's
                            // height even if the user dragged the divider or the pane was hidden.
                            detailPaneSplitter.adjustDivider(mappingDetailController == null ? 0 : mappingDetailController.getPrefHeight()+10, false, false);
                            scrollToRow(selectedRow);
                        }
                    } catch (Exception ex) {
                        Dialogs.showError(formContext, "Failed to Display the New Mapping", ex);
                    }
                }
            }
        });
        // Rows start sorted by target field name, ascending.
        tblFieldMappings.getSortOrder().add(colTargetFieldName);
        colTargetFieldName.setSortType(TableColumn.SortType.ASCENDING);
        colTargetFieldName.setSortable(true);
        // clearing a mapping is only possible if a field mapping is selected
        btnClear.disableProperty().bind(tableUnselectedBinding);
        // The sub-tab panes are loaded here so their controllers exist before setStage, initForm
        // and the init methods use them; a failed load leaves that controller null after an error
        // dialog.
        sourceFilterController = loadSourceFilterTab();
        lookupQueryController = loadLookupQueryTab();
        optionsController = loadOptionsTab();
        keyMappingController = loadKeyMappingTab();
        deletionOptionsController = loadDeletionOptionsTab();
        // The split pane's first divider separates the mapping list from the detail pane.
        detailPaneSplitter = new DetailPaneSplitter(paneSplitContent,
                paneSplitContent.getDividers().get(0), paneFieldMappingDetail);
    }

    /**
     * Takes the second child of the table skin as its VirtualFlow. A TableView has no skin until
     * it is displayed, which is why the lookup is deferred to scrollToRow.
     */
    private void findVirtualFlow() {
        TableViewSkin<?> tableSkin = ((TableViewSkin<?>) tblFieldMappings.getSkin());
        virtualFlow = (VirtualFlow)tableSkin.getChildren().get(1);
    }
    /**
     * Nudges the table one pixel at a time until the row sits inside the visible range rather than
     * on its edge. For a row at or above the first visible cell, it scrolls up until the first
     * visible index is below the row's index or no more scrolling is possible; otherwise it
     * scrolls down until the last visible index passes the row. With rows 10 to 29 visible and row
     * 30 chosen, it scrolls down until row 31 is last visible.
     */
    private void scrollToRow(FieldMappingList.FieldMappingRow row) {
        if(virtualFlow == null) {
            findVirtualFlow();
        }
        // A row that is not in the table items, for example one removed by a filter, gives -1 and
        // no scroll.
        int index = tblFieldMappings.getItems().indexOf(row);
        if(index >= 0 && virtualFlow != null) {
            int first = virtualFlow.getFirstVisibleCell().getIndex();
            int last = virtualFlow.getLastVisibleCell().getIndex();
            if(index <= first) {
                while(index <= first && virtualFlow.scrollPixels(-1.0) < 0) {
                    first = virtualFlow.getFirstVisibleCell().getIndex();
                }
            } else {
                while(index >= last && virtualFlow.scrollPixels(1.0) > 0) {
                    last = virtualFlow.getLastVisibleCell().getIndex();
                }
            }
        }
    }
    /**
     * Shares the window with the sub-tab controllers and hooks scene-level behaviour, so it must
     * run after initialize and once the stage has a scene.
     */
    public void setStage(Stage newStage) {
        stage = newStage;
        sourceFilterController.setStage(newStage);
        deletionOptionsController.setStage(newStage);
        keyMappingController.setStage(newStage);
        optionsController.setStage(newStage);
        lookupQueryController.setStage(newStage);
        // Registers KeyCode.A with btnApply and paneNotes on the scene through
        // TableLayouts.installShortcut.
        TableLayouts.installShortcut(stage.getScene(), btnApply, paneNotes, KeyCode.A);
        // Removed again in dispose; the listener drives the detail-pane clearing described at
        // focusOwnerListener.
        stage.getScene().focusOwnerProperty().addListener(focusOwnerListener);
    }

    /**
     * Localizes labels and column headers, fills the mapping type choices from the settings, and
     * binds the definition. Errors from the type lists or binding go to the context's error
     * handler rather than a dialog; the generate button is enabled only when the context allows
     * generating mappings.
     */
    public void initForm(ConnectionContext context, DataManagerDef definition) {

        lblSourceForm.setText(context.localizeSource(lblSourceForm.getText()));

        lblTargetForm.setText(context.localize(lblTargetForm.getText()));
        lblTargetFieldFilter.setText(context.localizeSource(lblTargetFieldFilter.getText()));
        lblFieldMappingHeader.setText(context.localize(lblFieldMappingHeader.getText()));
        colTargetFieldName.setText(context.localize(colTargetFieldName.getText()));
        colTargetFieldLabel.setText(context.localize(colTargetFieldLabel.getText()));

        formContext = context;
        try {
            // The first type name is dropped because a null value serves as the default choice in
            // cboNewMappingType.
            List<String> typeNames = FieldMapping.typeNames(formContext.getSettings().getMappingTypeNames());
            // remove empty option - null is used as the default option
            typeNames.remove(0);
            cboNewMappingType.setItems(FXCollections.observableList(typeNames));
            // The list is fetched again because FXCollections.observableList wraps the list it is
            // given instead of copying it; adding the empty filter entry to the first list would
            // also add it to cboNewMappingType.
            typeNames = FieldMapping.typeNames(formContext.getSettings().getMappingTypeNames());
            typeNames.remove(0);
            typeNames.add(0, "");
            cboMappingTypeFilter.setItems(FXCollections.observableList(typeNames));
            // Binding runs after formContext is set, as the listeners it installs use the context.
            bindDataManager(definition);
        } catch (Exception ex) {
            context.getErrorHandler().report(ex);
        }
        btnGenerateMappings.disableProperty().set(!formContext.canGenerateMappings());
    }

    /**
     * Fills the target type filter with the context's field type names followed by the qualifier
     * result type names. Failures are rethrown as one Exception whose message is the localized
     * heading plus the cause's message.
     */
    public void populateTargetFieldTypes() throws Exception {
        try {
            List<String> typeNames = new ArrayList<>(20);

            typeNames.addAll(formContext.getFieldTypes().getFieldTypeNames());
            typeNames.addAll(QualifierResult.getTypeNames());
            cboTargetFieldTypeFilter.setItems(FXCollections.observableList(typeNames));
        } catch (Exception ex) {
            throw new Exception(String.format("%s\n%s", formContext.localize("Failed to populate [#Field#] Type list"), ex.getMessage()));
        }
    }

    /**
     * Builds and loads a new table model from the context and definition, then binds the columns
     * to it. Failures are rethrown with a localized heading and the cause attached.
     */
    public void populateMappings(boolean applyDifferences) throws Exception {
        try {
            mappingTableModel = new FieldMappingList(formContext, dataMappingDefinition);
            mappingTableModel.load();
            bindColumns();
        } catch (Exception e) {
            throw new Exception(String.format("%s\n%s", formContext.localize("Failed to populate [#Field#] mappings table"), e.getMessage()), e);
        }
    }

    public void initSourceFilterTab() {
        try {
            sourceFilterController.init(dataMappingDefinition);
        } catch (Exception ex) {
            Dialogs.showError(formContext, "Failed to Initialise Source Filtering Tab", ex);
        }
    }

    public void initOptionsTab() {
        try {
            optionsController.init(dataMappingDefinition);
        } catch (Exception ex) {
            Dialogs.showError(formContext, "Failed to Initialise Options Tab", ex);
        }
    }

    public void onTabDisplayed() {
    }

    public void revertFilterTab() throws Exception {
    }

    /**
     * Loads the key list and the source and target keys into the key mapping sub-tab. The change
     * listener is attached after setKeyMappings, so filling the sub-tab does not write back into
     * the definition.
     */
    public void initKeyMappingsTab() throws Exception {
        try {
            keyMappingController.init(formContext, dataMappingDefinition.getMappingStore().getKeyList(), dataMappingDefinition.getSourceKey(), dataMappingDefinition.getTargetKey());
            keyMappingController.setKeyMappings(dataMappingDefinition.getKeyMappings());
            keyMappingController.mappingProperty.addListener(keyMappingListener);
        } catch (Exception ex) {
            throw new Exception(String.format("Unable to initialise Key Mappings\n%s", ex.getMessage()), ex);
        }
    }

    /**
     * Initialises the deletion options sub-tab from the definition and then loads its values, in
     * that order.
     */
    public void loadMappingData() throws Exception {
        deletionOptionsController.init(dataMappingDefinition);
        deletionOptionsController.load(dataMappingDefinition);
    }

    /**
     * Makes definition the one the tab edits: attaches the source filter and lookup sub-tabs,
     * registers this controller as observer of the definition and its mapping store, and shows its
     * notes and form names.
     */
    public void bindDataManager(DataManagerDef definition) {
        dataMappingDefinition = definition;
        sourceFilterController.getFilterProperty().addListener(filterTextListener);
        lookupQueryController.init(definition);
        definition.getMappingStore().addObserver(this);
        definition.addObserver(this);
        // Apply stays disabled while the notes text equals the stored notes, so it only enables
        // after an edit; Revert shares that state.
        btnApply.disableProperty().bind(Bindings.equal(txtNotes.textProperty(), definition.getNotesProperty()));
        btnRevert.disableProperty().bind(btnApply.disableProperty());
        txtNotes.setText(definition.getNotes());

        sourceForm.setText(definition.getSourceForm());
        targetForm.setText(definition.getTargetForm());
    }

    /**
     * Binds each column to its row property, then hands the model's items to the table, so the
     * table shows the current model after populateMappings.
     */
    private void bindColumns() {
        colTargetFieldName.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
        colTargetFieldLabel.setCellValueFactory(cellData -> cellData.getValue().labelProperty());

        colTargetType.setCellValueFactory(cellData -> cellData.getValue().targetTypeProperty());

        colMappingType.setCellValueFactory(cellData -> cellData.getValue().mappingTypeProperty());
        colSource.setCellValueFactory(cellData -> cellData.getValue().sourceProperty());
        colDifferenceFlag.setCellValueFactory((cellData) -> cellData.getValue().differenceProperty());
        colMandatory.setCellValueFactory((cellData) -> cellData.getValue().mandatoryProperty());

        colDifferenceFlag.setGraphic(DifferenceIcons.differenceIcon());
        colMandatory.setGraphic(DifferenceIcons.mandatoryIcon());
        tblFieldMappings.setItems(mappingTableModel.getItems());
    }

    /**
     * Installs a resize policy that, on its first call, replaces itself with the unconstrained
     * policy; from then on columns keep their own widths.
     */
    public void configureColumnResizing() {
        tblFieldMappings.setColumnResizePolicy((TableView.ResizeFeatures features) -> {
            tblFieldMappings.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
            return true;
        });
    }

    /**
     * Sets every filter control to empty and re-filters the table, which shows all rows.
     */
    private void resetFilters() {
        cboMappingTypeFilter.setValue(null);
        cboMappingStatusFilter.setValue(null);
        cboTargetFieldTypeFilter.setValue(null);
        targetFieldFilter.setText(null);
        sourceFilter.setText(null);
        applyFilters();
    }

    /**
     * Turns the filter controls into one applyFilter call on the table model, with null meaning
     * "no restriction" for each criterion. Failures are shown in an error dialog and leave the
     * table as it was.
     */
    private void applyFilters() {
        Set<String> includeSet = null;
        Set<String> excludeSet = null;
        String nameFilter = null;
        String typeFilter = null;
        try {
            // The three mandatory status choices restrict the list to mandatory fields; they
            // combine with the mapped and unmapped sets below.
            boolean mandatoryOnlyFlag = cboMappingStatusFilter.getValue() != null
                    && (!cboMappingStatusFilter.getValue().equals(""))
                    && (cboMappingStatusFilter.getValue().equals(Constants.MANDATORY)
                    || cboMappingStatusFilter.getValue().equals(Constants.MANDATORY_MAPPED)
                    || cboMappingStatusFilter.getValue().equals(Constants.MANDATORY_UNMAPPED));
            // Mapped and mandatory-mapped keep only targets in the store's mapped set; for
            // mandatory-mapped this gives mandatoryOnly true with includeSet filled.
            if (cboMappingStatusFilter.getValue() != null
                    && (!cboMappingStatusFilter.getValue().equals(""))
                    && (cboMappingStatusFilter.getValue().equals(Constants.MANDATORY_MAPPED)
                    || cboMappingStatusFilter.getValue().equals(Constants.MAPPED))) {

                includeSet = dataMappingDefinition.getMappingStore().getMappedTargets();
            }
            // Unmapped and mandatory-unmapped drop targets in the mapped set; for
            // mandatory-unmapped this gives mandatoryOnly true with excludeSet filled and
            // includeSet null.
            if (cboMappingStatusFilter.getValue() != null
                    && (!cboMappingStatusFilter.getValue().equals(""))
                    && (cboMappingStatusFilter.getValue().equals(Constants.MANDATORY_UNMAPPED)
                    || cboMappingStatusFilter.getValue().equals(Constants.UNMAPPED))) {

                excludeSet = dataMappingDefinition.getMappingStore().getMappedTargets();
            }
            // The name text is passed as typed, including an empty string; only a null text means
            // no name filter.
            if (targetFieldFilter.getText() != null) {
                nameFilter = targetFieldFilter.getText();
            }
            if (cboTargetFieldTypeFilter.getValue() != null
                    && (!cboTargetFieldTypeFilter.getValue().equals(""))) {
                typeFilter = cboTargetFieldTypeFilter.getValue();
            }
            // Blank source and mapping type values become null, so they add no restriction.
            String sourceDescriptionFilter =
                    (sourceFilter.getText() != null && !sourceFilter.getText().isEmpty())
                            ? sourceFilter.getText() : null;
            String mapTypeFilter =
                    (cboMappingTypeFilter.getValue() != null && !cboMappingTypeFilter.getValue().isEmpty())
                            ? cboMappingTypeFilter.getValue() : null;
            mappingTableModel.applyFilter(
                    dataMappingDefinition.getSourceKey(), dataMappingDefinition.getTargetKey(), nameFilter,
                    typeFilter, mandatoryOnlyFlag, excludeSet, includeSet,
                    sourceDescriptionFilter, mapTypeFilter
            );
        } catch (Exception ex) {
            Dialogs.showError(formContext, formContext.localize("Failed to Populate [#Field#] Mapping List"), ex);
        }
    }

    /**
     * Fixing min, preferred and max height at 75 or 0 shows or collapses the filter strip without
     * removing it from the layout.
     */
    void setFilterPaneVisible(boolean showFlag) {
        if (showFlag) {
            paneFieldFilters.setMaxHeight(75);
            paneFieldFilters.setMinHeight(75);
            paneFieldFilters.setPrefHeight(75);
        } else {
            paneFieldFilters.setMaxHeight(0);
            paneFieldFilters.setMinHeight(0);
            paneFieldFilters.setPrefHeight(0);
        }
    }

    /**
     * Shows or hides the filter strip and sets the button label to match. Hiding also resets the
     * filters, so a hidden strip never leaves rows filtered out; a call with the current state
     * does nothing.
     */
    public void toggleFilters(boolean enabled) {
        if (filtersVisible != enabled) {
            filtersVisible = enabled;
            if (enabled) {
                btnFilterList.setText("Clear Filters");
            } else {
                btnFilterList.setText("Filter List");
                resetFilters();
                applyFilters();
            }
            setFilterPaneVisible(enabled);
        }
    }

    /**
     * Asks once before removing the selected mappings and returns true only on a confirm result of
     * 1. The prompt counts only rows that have a mapping: three selected rows with two mapped ask
     * about 2 mappings, and one mapped row names its target. With no mapped rows no dialog appears
     * and it returns false.
     */
    boolean confirmDeleteMappings(ObservableList<FieldMappingList.FieldMappingRow> selectedMappings) {
        int result = 0;
        int mappingCount = 0;
        String firstMappingTarget = null;
        for (FieldMappingList.FieldMappingRow row : selectedMappings) {
            if (row != null && row.isMapped()) {
                if (firstMappingTarget == null) {
                    firstMappingTarget = row.getTargetName();
                }
                mappingCount++;
            }
        }
        if (mappingCount > 1) {
            result = Dialogs.confirm(formContext.localize("Confirm Multiple [#Field#] Mapping Deletion"),
                    String.format("Are you sure you want to remove %d Mappings?", mappingCount));
        } else if (mappingCount == 1) {
            result = Dialogs.confirm(formContext.localize("Confirm [#Field#] Mapping Deletion"),
                    String.format("Are you sure you want to remove the mapping for %n%s?", firstMappingTarget));
        }
        // On confirmation removeMapping is called by target name for every selected row, mapped or
        // not.
        if (result == 1) {
            for (FieldMappingList.FieldMappingRow row : selectedMappings) {
                dataMappingDefinition.getMappingStore().removeMapping(row.getTargetName());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a mapping of the given type on the store and fills its defaults from the row's
     * target name and kind; a null from FieldMapping.create is returned unchanged.
     */
    private FieldMapping createMapping(FieldMappingList.FieldMappingRow row, FieldMapping.FieldMappingType mappingType) {
        FieldMapping newMapping = FieldMapping.create(formContext, dataMappingDefinition.getMappingStore(), mappingType);
        if (newMapping != null) {
            newMapping.assignDefaults(row.getTargetName(), row.getKind());
        }
        return newMapping;
    }

    /**
     * Shows the mapping in the detail pane and registers the pane's controller as an observer of
     * it. The previous controller is detached from this mapping first; if the type matches,
     * loadMappingPane returns that same cached controller, which is then attached again below.
     */
    private void showMappingDetail(FieldMapping mapping) {
        if (mapping != null) {
            mapping.deleteObserver(mappingDetailController);
            mappingDetailController = loadMappingPane(paneFieldMappingDetail, mapping.getMappingType());
            if (mappingDetailController != null) {
                // The detail pane's minimum height follows the loaded controller's preferred
                // height.
                paneFieldMappingDetail.minHeightProperty().set(mappingDetailController.getPrefHeight());
                try {
                    mappingDetailController.loadMapping(this.formContext, dataMappingDefinition.getMappingStore(), mapping);
                    // and set this mapping for change management
                    mapping.addObserver(mappingDetailController);
                } catch (Exception ex) {
                    Dialogs.showError(this.formContext, "Initialisation Failure", ex);
                }
            }
        }
    }

    /**
     * Closes and forgets the detail controller and empties the detail pane; with no controller it
     * does nothing.
     */
    private void clearMappingDetail() {
        if (mappingDetailController != null) {
            mappingDetailController.close();
            mappingDetailController = null;
            paneDetail.minHeightProperty().set(0);
            paneFieldMappingDetail.getChildren().clear();
            // Resetting the type choice to null makes the next choice of any type a real value
            // change; the type listener ignores the null.
            cboNewMappingType.valueProperty().set(null);
        }
    }

    /**
     * Renders text for a target field column, with a summary tooltip per row and sea green text
     * for rows whose kind is VARIABLE, black otherwise.
     */
    private void setHighlightCellFactory(TableColumn<FieldMappingList.FieldMappingRow, String> col) {
        col.setCellFactory(
                column -> {
                    TableCell<FieldMappingList.FieldMappingRow, String> cell = new TableCell<FieldMappingList.FieldMappingRow, String>() {
                        protected void renderItem(String item, boolean empty) {
                            // super.updateItem keeps the cell's item and empty state in step;
                            // every branch after it sets text, tooltip and colour, because cells
                            // are reused for other rows.
                            super.updateItem(item, empty);
                            if (!empty && (item != null)) {
                                setText(item);
                                FieldMappingList.FieldMappingRow fm = getTableRow().getItem();
                                if (fm != null) {
                                    setTooltip(new FieldMappingTooltip(fm));
                                    switch (fm.getKind()) {
                                        case VARIABLE:
                                            setTextFill(Color.SEAGREEN);
                                            break;
                                        default:
                                            setTextFill(Color.BLACK);
                                            break;
                                    }
                                } else {
                                    setText(null);
                                    setTooltip(null);
                                    setTextFill(Color.BLACK);
                                }
                            } else {
                                setText(null);
                                setTooltip(null);
                                setTextFill(Color.BLACK);
                            }
                        }

                        @Override
                        protected void updateItem(String item, boolean empty) {
                            renderItem(item, empty);
                        }
                    };
                    return cell;
                }
        );
    }

    /**
     * Shows the mandatory icon in cells whose value is true and no graphic otherwise, including
     * empty or reused cells.
     */
    private void setMandatoryCellFactory(TableColumn<FieldMappingList.FieldMappingRow, Boolean> col) {
        col.setCellFactory(column -> new TableCell<FieldMappingList.FieldMappingRow, Boolean>() {
            protected void renderItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && (item != null) && item) {
                    setGraphic(DifferenceIcons.mandatoryIcon());
                } else {
                    setGraphic(null);
                }
            }

            @Override
            protected void updateItem(Boolean item, boolean empty) {
                this.renderItem(item, empty);
            }
        });
    }

    public void setDifferenceFlagVisible(boolean show) {
        colDifferenceFlag.setVisible(show);
    }

    /**
     * Shows the difference icon where the row's flag is true and opens a dialog listing that row's
     * differences on a primary click.
     */
    private void setDifferenceCellFactory(TableColumn<FieldMappingList.FieldMappingRow, Boolean> col) {
        col.setCellFactory(
                column -> {
                    final TableCell<FieldMappingList.FieldMappingRow, Boolean> cell = new TableCell<FieldMappingList.FieldMappingRow, Boolean>() {
                        protected void renderItem(Boolean item, boolean empty) {
                            super.updateItem(item, empty);
                            if (!empty && (item != null) && item) {
                                setGraphic(DifferenceIcons.differenceIcon());
                            } else {
                                setGraphic(null);
                            }
                        }

                        @Override
                        protected void updateItem(Boolean item, boolean empty) {
                            this.renderItem(item, empty);
                        }
                    };
                    // Installed as an event filter so it runs before the cell's normal click
                    // handling; consuming a primary click stops the event there.
                    cell.addEventFilter(MouseEvent.MOUSE_CLICKED,
                            new EventHandler<MouseEvent>() {
                                public void handleClick(MouseEvent event) {
                                    try {
                                        if (event.getButton() == MouseButton.PRIMARY) {
                                            event.consume();
                                            FieldMappingList.FieldMappingRow fmElement = cell.getTableRow().getItem();
                                            if (fmElement != null) {
                                                DifferenceDialog.show(String.format("Differences for Field '%s' [%s]", fmElement.getTargetName(), fmElement.getTargetType()), fmElement.getDifferences());
                                            }
                                        }
                                    } catch (Exception ex) {
                                        formContext.getErrorHandler().report(ex);
                                    }
                                }

                                @Override
                                public void handle(MouseEvent event) {
                                    handleClick(event);
                                }
                            });
                    return cell;
                }
        );
    }

    /**
     * Shows the source text with a tooltip holding the row's description; empty cells lose both
     * text and tooltip.
     */
    private void setSourceCellFactory(TableColumn<FieldMappingList.FieldMappingRow, String> col) {
        col.setCellFactory(
                column -> {
                    TableCell<FieldMappingList.FieldMappingRow, String> cell = new TableCell<FieldMappingList.FieldMappingRow, String>() {
                        protected void renderItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (!empty && (item != null)) {
                                setText(item);
                                if (getTableRow().getItem() != null) {
                                    setTooltip(new FieldMappingDescriptionTooltip(getTableRow().getItem()));
                                }
                            } else {
                                setText(null);
                                setTooltip(null);
                            }
                        }

                        @Override
                        protected void updateItem(String item, boolean empty) {
                            renderItem(item, empty);
                        }
                    };
                    return cell;
                }
        );
    }

    /**
     * Tooltip showing a row's description. The text is set when built and again each time the
     * tooltip is shown, so it follows later changes to the mapping.
     */
    private class FieldMappingDescriptionTooltip extends Tooltip {
        private FieldMappingList.FieldMappingRow mapping;

        public FieldMappingDescriptionTooltip(FieldMappingList.FieldMappingRow row) {
            mapping = row;
            getStyleClass().add("tooltip");
            try {
                setText(mapping.getDescription());
            } catch (Exception ex) {
                setText("Error obtaining description");
            }
            // A failure while refreshing keeps the previous text.
            setOnShown(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        setText(mapping.getDescription());
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * Tooltip showing a row's summary, refreshed each time it is shown, like the description
     * tooltip.
     */
    private class FieldMappingTooltip extends Tooltip {
        private FieldMappingList.FieldMappingRow mapping;

        public FieldMappingTooltip(FieldMappingList.FieldMappingRow row) {
            mapping = row;
            getStyleClass().clear();
            getStyleClass().add("tooltip");
            setText(mapping.getSummary());
            setOnShown(new EventHandler() {
                @Override
                public void handle(Event event) {
                    setText(mapping.getSummary());
                }
            });
        }
    }

    /**
     * Gives every row the one shared context menu, set on each update because rows are reused.
     */
    private void setRowFactory(TableView<FieldMappingList.FieldMappingRow> table) {
        table.setRowFactory(mappingTableView -> new TableRow<FieldMappingList.FieldMappingRow>() {
            protected void renderItem(FieldMappingList.FieldMappingRow item, boolean empty) {
                super.updateItem(item, empty);
                setContextMenu(buildContextMenu());
            }

            @Override
            protected void updateItem(FieldMappingList.FieldMappingRow item, boolean empty) {
                renderItem(item, empty);
            }
        });
    }

    @FXML
    private void handleApplyFilterAction(ActionEvent event) {
        applyFilters();
    }

    @FXML
    private void handleFilterListAction(ActionEvent event) {
        toggleFilters(!filtersVisible);
    }

    @FXML
    private void handleFilterKeyPressEvent(KeyEvent event) {
        if (event.getCode() == KeyCode.ENTER) {
            applyFilters();
        }
    }

    /**
     * Removes the mappings of all selected rows after confirmation and clears the detail pane if
     * any were removed.
     */
    @FXML
    private void handleClearFieldMappingEvent(ActionEvent event) {
        try {
            ObservableList<FieldMappingList.FieldMappingRow> selectedMappings = tblFieldMappings.getSelectionModel().getSelectedItems();
            if (selectedMappings.size() > 0) {
                if (confirmDeleteMappings(selectedMappings)) {
                    clearMappingDetail();
                }
            }
        } catch (Exception ex) {
            Dialogs.showError(formContext, "Unexpected Error", ex);
        }
    }

    public FieldMappingList.FieldMappingRow getSelectedMapping() {
        return tblFieldMappings.getSelectionModel().getSelectedItem();
    }

    /**
     * Builds the row context menu once and returns the same instance on later calls. The "New
     * Mapping" items route through cboNewMappingType so they follow the same confirm-and-show path
     * as the choice box.
     */
    private ContextMenu buildContextMenu() {
        if (fieldMappingContextMenu == null) {
            fieldMappingContextMenu = new ContextMenu();
            // The remove item is hidden while the selected row has no mapping or no row is
            // selected.
            fieldMappingContextMenu.setOnShown(new EventHandler() {
                @Override
                public void handle(Event event) {
                    FieldMappingList.FieldMappingRow selectedRow = getSelectedMapping();
                    FieldMapping selectedItem = selectedRow == null ? null : selectedRow.getMapping();
                    for (MenuItem item : fieldMappingContextMenu.getItems()) {
                        if (item.getId().equals("CLEAR_FIELD_MAPPING")) {
                            item.visibleProperty().set(selectedItem != null);
                        }
                    }
                }
            });
            Menu menNew = new Menu("New Mapping");
            menNew.setId("NEW_FIELD_MAPPING");
            MenuItem miNew_Simple = new MenuItem("Simple");
            // Setting null before the type name makes the value change fire even when that type is
            // already chosen; the same pattern is used by every new-mapping item.
            miNew_Simple.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Simple");
                    } catch (Exception ex) {
                        Dialogs.showError(formContext, "Unexpected Error", ex);
                    }
                }
            });
            MenuItem miNew_Value = new MenuItem("Value");
            miNew_Value.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Value");
                    } catch (Exception ex) {
                        Dialogs.showError(formContext, "Unexpected Error", ex);
                    }
                }
            });
            MenuItem miNew_Reference = new MenuItem("Reference");
            miNew_Reference.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Reference");
                    } catch (Exception ex) {
                        Dialogs.showError(formContext, "Unexpected Error", ex);
                    }
                }
            });
            MenuItem miNew_Assignment = new MenuItem("Assignment");
            miNew_Assignment.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Assignment");
                    } catch (Exception ex) {
                        Dialogs.showError(formContext, "Unexpected Error", ex);
                    }
                }
            });
            MenuItem miNew_Lookup = new MenuItem("Lookup");
            miNew_Lookup.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Lookup");
                    } catch (Exception ex) {
                        Dialogs.showError(formContext, "Unexpected Error", ex);
                    }
                }
            });
            MenuItem miClear = new MenuItem("Remove Selected Mapping(s)");
            miClear.setId("CLEAR_FIELD_MAPPING");
            miClear.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        if (confirmDeleteMappings(tblFieldMappings.getSelectionModel().getSelectedItems())) {
                            clearMappingDetail();
                        }
                    } catch (Exception ex) {
                        Dialogs.showError(formContext, "Unexpected Error", ex);
                    }
                }
            });
            menNew.getItems().add(miNew_Simple);
            menNew.getItems().add(miNew_Assignment);
            menNew.getItems().add(miNew_Value);
            menNew.getItems().add(miNew_Reference);
            menNew.getItems().add(miNew_Lookup);
            fieldMappingContextMenu.getItems().add(menNew);
            fieldMappingContextMenu.getItems().add(miClear);
        }
        return fieldMappingContextMenu;
    }

    /**
     * Observer callback from the definition and its mapping store; events other than MappingEvent
     * are ignored. Qualifier changes and variable removals refresh the source filter and all
     * deletion options; adding or updating a field mapping refreshes the deletion options.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof MappingEvent) {
            MappingEvent event = (MappingEvent) arg;
            switch (event.getType()) {
                case QUAL_CHANGE:
                case VARIABLE_REMOVE:
                    sourceFilterController.refresh();
                    deletionOptionsController.refreshAll();
                    break;
                case REMOVE:
                    // A removed field mapping whose loss breaks references shows a warning;
                    // deletion options are refreshed only when the removal validator then accepts
                    // the definition.
                    if (event.getSubject() instanceof FieldMapping) {
                        String warning = buildBrokenReferenceWarning((FieldMapping) event.getSubject());
                        if (warning != null) {
                            Dialogs.showWarning("Broken References Detected", warning);
                            if (dataMappingDefinition.getRemovalValidator().validateRemoval(dataMappingDefinition, "", null, false)) {
                                deletionOptionsController.refresh();
                                break;
                            }
                        }
                    }
                    break;
                case ADD:
                case UPDATE:
                    if (event.getSubject() instanceof FieldMapping) {
                        deletionOptionsController.refresh();
                    }
                    break;
            }
        }
    }

    /**
     * Opens the auto-generate dialog, seeded with the settings' mapping options, and blocks until
     * it closes. Generation starts only if the dialog was confirmed, using its match type,
     * overwrite and system field choices.
     */
    @FXML
    private void handleGenerateMappingsAction(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("AutoGenerateMappingsDialog.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            AutoGenerateMappingsDialogController dialogController = loader.getController();
            dialogController.setStage(newStage);
            dialogController.setMappingOptions(formContext.getSettings().getMappingOptions());
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.initOwner(stage);
            newStage.showAndWait();
            if (dialogController.isConfirmed()) {
                generateMappings(dialogController.getMatchType(), dialogController.isOverwrite(),
                        dialogController.isIncludeSystemFields());
            }
        } catch (Exception ex) {
            Dialogs.showError(formContext, "Failed to Generate Mappings", ex);
        }
    }

    /**
     * Opens the variable editor for the definition as a window-modal dialog and waits for it to
     * close.
     */
    @FXML
    private void handleEditVariablesAction(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ProjectVariableEditor.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            ProjectVariableEditorController dialogController = loader.getController();
            dialogController.setStage(newStage);
            dialogController.init(dataMappingDefinition);
            dialogController.setPrefix(Variable.prefix);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle("Temporary Variables");
            // WINDOW_MODAL blocks input only to the owner window set just below.
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();
        } catch (IOException ex) {
            Dialogs.showError(formContext, "Failed to Display Temporary Variables List", ex);
        }
    }


    @FXML
    private void handleUpdateNotesAction(ActionEvent event) {
        this.dataMappingDefinition.setNotes(txtNotes.getText());
    }

    /**
     * A double click toggles the detail pane between hidden and the current controller's preferred
     * height plus 10, then brings the selected row back into view.
     */
    @FXML
    private void handleTableClick(MouseEvent event) {
        if (event.getClickCount() == 2) {
            detailPaneSplitter.setDividerPosition(mappingDetailController == null ? 0 : mappingDetailController.getPrefHeight()+10);
            if (tblFieldMappings.getSelectionModel().getSelectedItem() != null) {
                scrollToRow(tblFieldMappings.getSelectionModel().getSelectedItem());
            }

        }
    }

    @FXML
    private void handleRevertNotesAction(ActionEvent event) {
        txtNotes.setText(dataMappingDefinition.getNotes());
    }

    /**
     * Returns the mapping shown in the detail pane, or null when none is shown.
     */
    private FieldMapping getCurrentMapping() {
        if (mappingDetailController != null) {
            return mappingDetailController.getMapping();
        }
        return null;
    }

    /**
     * Loads the source filter sub-tab into tabFilter and returns its controller, or null after an
     * error dialog when the FXML fails to load. The other load methods below follow the same steps
     * for their own tabs.
     */
    private SourceFilterController loadSourceFilterTab() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("DMDSourceFilter.fxml"));
        SourceFilterController controller;
        try {
            sourceFilterPane = loader.load();
            controller = loader.getController();
            tabFilter.setContent(sourceFilterPane);
        } catch (IOException ex) {
            Dialogs.showError(formContext, "Failed to Load Source Filtering Tab", ex);
            return null;
        }
        // Anchoring all four edges makes the sub-tab content fill its tab.
        AnchorPane.setBottomAnchor(sourceFilterPane, 0.0);
        AnchorPane.setTopAnchor(sourceFilterPane, 0.0);
        AnchorPane.setLeftAnchor(sourceFilterPane, 0.0);
        AnchorPane.setRightAnchor(sourceFilterPane, 0.0);
        return controller;
    }

    private LookupQueryController loadLookupQueryTab() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("DMDLookupQuery.fxml"));
        LookupQueryController controller;
        try {
            lookupQueryPane = loader.load();
            controller = loader.getController();
            tabLookupQuery.setContent(lookupQueryPane);
        } catch (IOException ex) {
            Dialogs.showError(formContext, "Failed to Load Lookup Queries Tab", ex);
            return null;
        }
        AnchorPane.setBottomAnchor(lookupQueryPane, 0.0);
        AnchorPane.setTopAnchor(lookupQueryPane, 0.0);
        AnchorPane.setLeftAnchor(lookupQueryPane, 0.0);
        AnchorPane.setRightAnchor(lookupQueryPane, 0.0);
        return controller;
    }

    private FieldMappingsOptionsController loadOptionsTab() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("FieldMappingsOptions.fxml"));
        FieldMappingsOptionsController controller;
        try {
            optionsPane = loader.load();
            controller = loader.getController();
            tabOptions.setContent(optionsPane);
        } catch (IOException ex) {
            Dialogs.showError(formContext, "Failed to Load Options Tab", ex);
            return null;
        }
        AnchorPane.setBottomAnchor(optionsPane, 0.0);
        AnchorPane.setTopAnchor(optionsPane, 0.0);
        AnchorPane.setLeftAnchor(optionsPane, 0.0);
        AnchorPane.setRightAnchor(optionsPane, 0.0);
        return controller;
    }

    private KeyMappingController loadKeyMappingTab() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("DMDKeyMappingDefinition.fxml"));
        KeyMappingController controller;
        try {
            keyMappingPane = loader.load();
            controller = loader.getController();
            tabKeyMappings.setContent(keyMappingPane);
        } catch (IOException ex) {
            Dialogs.showError(formContext, "Failed to Load Key Mapping Tab", ex);
            return null;
        }
        AnchorPane.setBottomAnchor(keyMappingPane, 0.0);
        AnchorPane.setTopAnchor(keyMappingPane, 0.0);
        AnchorPane.setLeftAnchor(keyMappingPane, 0.0);
        AnchorPane.setRightAnchor(keyMappingPane, 0.0);
        return controller;
    }

    private DeletionOptionsController loadDeletionOptionsTab() {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("DMDDeletionOptions.fxml"));
        DeletionOptionsController controller;
        try {
            paneDeletions = loader.load();
            controller = loader.getController();
            tabDeletions.setContent(paneDeletions);
        } catch (IOException ex) {
            Dialogs.showError(formContext, "Failed to Load Deletions Tab", ex);
            return null;
        }
        AnchorPane.setBottomAnchor(paneDeletions, 0.0);
        AnchorPane.setTopAnchor(paneDeletions, 0.0);
        AnchorPane.setLeftAnchor(paneDeletions, 0.0);
        AnchorPane.setRightAnchor(paneDeletions, 0.0);
        return controller;
    }

    /**
     * Releases this tab: closes every cached detail controller and the sub-tab controllers,
     * removes the listeners and observers registered during setup, and empties the table model and
     * tab pane. It relies on setStage, initForm and initKeyMappingsTab having run, since it uses
     * the stage, context and sub-tab controllers.
     */
    public void dispose() {
        for (MappingControllerBase controller : controllerCache.values()) {
            controller.close();
        }
        keyMappingController.mappingProperty.removeListener(keyMappingListener);
        sourceFilterController.getFilterProperty().removeListener(filterTextListener);
        sourceFilterController.dispose();
        sourceFilterController = null;
        lookupQueryController.close();
        lookupQueryController = null;
        deletionOptionsController.close();
        deletionOptionsController = null;
        optionsController = null;
        controllerCache.clear();
        formContext.getSourceServer().deleteObserver(this);
        formContext.getTargetServer().deleteObserver(this);
        dataMappingDefinition.getMappingStore().deleteObserver(this);
        stage.getScene().focusOwnerProperty().removeListener(focusOwnerListener);
        dataMappingDefinition.deleteObserver(this);
        mappingTableModel.clear();
        tabPane.getTabs().clear();
        // Detaches the listener that setTab attached, so a later status change cannot close the
        // owning tab.
        dataMappingDefinition.statusProperty().removeListener(deletedMappingListener);
    }

    /**
     * Wraps generation of mappings from the definition in a BackgroundTask whose call runs
     * dataMappingDefinition.generateMappings with the dialog choices. Both callbacks re-apply the
     * filters, so the table shows the outcome whether the task ends normally or fails; a failure
     * also shows an error dialog.
     */
    private void generateMappings(int matchType, boolean overwrite, boolean includeSystemFields) {

        Callback<BackgroundTask, String> completionCallback = param -> {
            applyFilters();
            return null;
        };

        Callback<Throwable, String> exceptionCallback = (Throwable error) -> {
            applyFilters();
            Dialogs.showError(dataMappingDefinition, "Generate Mappings Failed", error);
            return null;
        };

        BackgroundTask task = new BackgroundTask(String.format("Generating Mappings %s->%s...", dataMappingDefinition.getSourceForm(), dataMappingDefinition.getTargetForm()),
                dataMappingDefinition, exceptionCallback, completionCallback) {
            @Override
            protected Object call() throws Exception {
                dataMappingDefinition.generateMappings(matchType, overwrite, includeSystemFields);
                return null;
            }
        };

        // The mapping list and the detail pane are given to the task as blocking regions.
        task.setBlockingRegions(new Region[]{paneMappingList, paneFieldMappingDetail});
        // The request is published rather than run, so the observer of backgroundTaskProperty runs
        // the task; nothing else here starts it.
        backgroundTaskProperty.set(new BackgroundTaskRequest(BackgroundTaskRequest.Kind.UI_RUN_BG_TASK, this, task, "Generate Mappings"));
    }

    /**
     * True if any sub-tab or the detail pane reports changes, or the notes text differs from the
     * stored notes. A null text counts as a change only when stored notes are not null.
     */
    public boolean hasUnsavedChanges() {
        return (sourceFilterController != null && sourceFilterController.hasChanges())
                || (mappingDetailController != null && mappingDetailController.hasChanges())
                || (deletionOptionsController != null && deletionOptionsController.hasChanges())
                || (lookupQueryController != null && lookupQueryController.hasChanges())
                || (txtNotes.getText() == null ? dataMappingDefinition.getNotes() != null : !txtNotes.getText().equals(dataMappingDefinition.getNotes()));
    }

    /**
     * Lists the areas with pending changes, one per line, in the order source filtering, delete
     * options, notes, field mapping and lookup query; for example "Source Filtering\nNotes". The
     * result is empty when none of these has changes.
     */
    public String getUnsavedChangesSummary() {
        StringBuilder summary = new StringBuilder(200);
        if (sourceFilterController != null && sourceFilterController.hasChanges()) {
            summary.append("Source Filtering");
        }
        if (deletionOptionsController != null && deletionOptionsController.hasChanges()) {
            if (summary.length() > 0) {
                summary.append("\n");
            }
            summary.append("Delete Options");
        }
        if (txtNotes.getText() == null ? dataMappingDefinition.getNotes() != null : !txtNotes.getText().equals(dataMappingDefinition.getNotes())) {
            if (summary.length() > 0) {
                summary.append("\n");
            }
            summary.append("Notes");
        }
        if (mappingDetailController != null && mappingDetailController.hasChanges()) {
            if (summary.length() > 0) {
                summary.append("\n");
            }
            summary.append("Field Mapping : ").append(mappingDetailController.getMapping().getDisplayName());
        }
        if (lookupQueryController != null && lookupQueryController.hasChanges()) {
            if (summary.length() > 0) {
                summary.append("\n");
            }
            summary.append("Lookup Query : ").append(lookupQueryController.getQueryName());
        }
        return summary.toString();
    }

    /**
     * Saves pending changes in the order notes, source filter, deletion options, lookup query,
     * detail mapping. Once a step returns false the later steps are skipped, and false is
     * returned; an exception shows an error dialog and also gives false.
     */
    public boolean applyChanges() {
        boolean success = true;
        try {
            if (txtNotes.getText() == null ? dataMappingDefinition.getNotes() != null : !txtNotes.getText().equals(dataMappingDefinition.getNotes())) {
                dataMappingDefinition.setNotes(txtNotes.getText());
            }
            if (sourceFilterController != null && sourceFilterController.hasChanges()) {
                success = sourceFilterController.applyChanges();
            }
            if (success && deletionOptionsController != null && deletionOptionsController.hasChanges()) {
                success = deletionOptionsController.saveChanges();
            }
            if (success && lookupQueryController != null && lookupQueryController.hasChanges()) {
                success = success && lookupQueryController.saveChanges();
            }
            if (success && mappingDetailController != null && mappingDetailController.hasChanges()) {
                success = success && mappingDetailController.save();
            }
        } catch (Exception ex) {
            Dialogs.showError(dataMappingDefinition, "Failed to Apply Changes", ex);
            success = false;
        }
        return success;
    }

    /**
     * Renders text in light green for rows whose kind is VARIABLE and black otherwise.
     */
    private void setVariableCellFactory(TableColumn<FieldMappingList.FieldMappingRow, String> col) {
        col.setCellFactory(column -> new TableCell<FieldMappingList.FieldMappingRow, String>() {
            protected void renderItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    setText(item);
                    if (getTableRow() != null && getTableRow().getItem() != null) {
                        switch (getTableRow().getItem().getKind()) {
                            case VARIABLE:
                                setTextFill(Color.LIGHTGREEN);
                                break;
                            default:
                                setTextFill(Color.BLACK);
                                break;
                        }
                    }
                } else {
                    setText(null);
                    setTextFill(Color.BLACK);
                }
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                renderItem(item, empty);
            }
        });
    }

    /**
     * Puts back stored values for notes, the source filter, deletion options and the detail
     * mapping wherever changes are pending; errors show a dialog.
     */
    public void revertChanges() {
        try {
            if (txtNotes.getText() == null ? dataMappingDefinition.getNotes() != null : !txtNotes.getText().equals(dataMappingDefinition.getNotes())) {
                txtNotes.setText(dataMappingDefinition.getNotes());
            }
            if (sourceFilterController != null && sourceFilterController.hasChanges()) {
                revertFilterTab();
            }
            if (deletionOptionsController != null && deletionOptionsController.hasChanges()) {
                deletionOptionsController.load(dataMappingDefinition);
            }
            if (mappingDetailController != null && mappingDetailController.hasChanges()) {
                mappingDetailController.loadMapping(formContext, dataMappingDefinition.getMappingStore(), mappingDetailController.getMapping());
            }
        } catch (Exception ex) {
            Dialogs.showError(dataMappingDefinition, "Failed to Revert Changes", ex);
        }
    }

    /**
     * Collects references broken by removing the mapping and returns a warning listing their
     * descriptions between a header naming the mapping and a closing line; returns null when
     * collectReferences returns false.
     */
    private String buildBrokenReferenceWarning(FieldMapping removedMapping) {
        List<Reference> referenceList = new ArrayList<>(10);
        if (dataMappingDefinition.collectReferences(removedMapping, "", referenceList, false)) {
            StringBuilder builder = new StringBuilder(referenceList.size() * 100);
            for (Reference reference : referenceList) {
                builder.append(reference.description);
            }
            // The header is inserted at the front after the loop, so the reference descriptions
            // follow it.
            builder.insert(0, String.format("Removal of the mapping for [%s] has invalidated the following:\n\n", removedMapping.getDisplayName()));
            builder.append("\nThese issues must be resolved before Execution");
            return builder.toString();
        } else {
            return null;
        }
    }

    /**
     * Offers to remove mappings whose target no longer exists and returns how many were removed;
     * it returns 0 when there are none or the user declines. The prompt names at most ten; with 13
     * orphans it lists ten and adds a count of 3 more.
     */
    public int removeOrphanMappings() throws Exception {
        List<FieldMapping> orphanList = dataMappingDefinition.getOrphanedMappings();
        if (orphanList.size() > 0) {
            StringBuilder msg = new StringBuilder();
            msg.append("The following Targets are mapped, but the target does not exist.\n\n");
            for (int index = 0; index < Integer.min(10, orphanList.size()); index++) {
                msg.append("\t").append(orphanList.get(index).getDisplayName()).append("\n");
            }
            msg.append("\n");
            if (orphanList.size() > 10) {
                msg.append(orphanList.size() - 10).append("more...");
            }
            msg.append("Do you want to remove these mappings now?");

            if (Dialogs.confirm("Mappings Found for Non-Existent Targets", msg.toString()) == 1) {
                for (FieldMapping orphan : orphanList) {
                    String warning = buildBrokenReferenceWarning(orphan);
                    if (warning != null) {
                        Dialogs.showWarning("Removal of Key Mapping", warning);
                    }
                    // Each orphan is removed by display name, after any warning about references
                    // it breaks.
                    dataMappingDefinition.getMappingStore().removeMapping(orphan.getDisplayName());
                }
                return orphanList.size();
            }
        }
        return 0;
    }

    /**
     * Records the tab that holds this view and watches the definition's status. The listener is
     * attached only if a definition is already bound, so this must follow initForm or
     * bindDataManager.
     */
    public void setTab(Tab tab) {
        owningTab = tab;
        if (dataMappingDefinition != null)
            dataMappingDefinition.statusProperty().addListener(deletedMappingListener);
    }

    /**
     * When the definition's status becomes DELETED, it detaches itself and removes the owning tab
     * from its tab pane, then closes it through TabPaneBehavior if that behaviour allows closing;
     * a tab not in any pane is left alone.
     */
    private final ChangeListener<MappingState.MappingStateKind> deletedMappingListener = new ChangeListener<MappingState.MappingStateKind>() {
        @Override
        public void changed(ObservableValue<? extends MappingState.MappingStateKind> observable, MappingState.MappingStateKind oldValue, MappingState.MappingStateKind newValue) {
            if (newValue == MappingState.MappingStateKind.DELETED) {
                // The listener is removed first, so the removal runs only once.
                dataMappingDefinition.statusProperty().removeListener(this);
                TabPane tp = owningTab.getTabPane();
                if (tp != null) {
                    tp.getTabs().remove(owningTab);
                    TabPaneBehavior behavior = new TabPaneBehavior(tp);
                    if (behavior.canCloseTab(owningTab)) {
                        behavior.closeTab(owningTab);
                    }
                }
            }
        }
    };

}
