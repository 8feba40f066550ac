/*
 * Drives a JavaFX editor for one value mapping, which translates each source value, taken from a
 * source field or a temporary variable, into a target value. initialize wires bindings and
 * listeners once, after FXML injection. loadMapping then fills the controls for a given mapping
 * and copies its value pairs into the observable map valueMappings, which the table model is built
 * from. The add, update and remove handlers edit only that map, and save copies it back into
 * currentMapping. Two flags are shared: suppressSelection mutes the table selection listener
 * during programmatic changes, and modified feeds hasChanges. The status listeners of the list
 * combos decide when invalid pairs are checked and when the source-value listener is re-attached.
 */
package UI;

import Controls.ShortcutFriendlyTextField;
import Controls.SourceFieldComboBox;
import Controls.SourceFieldValueComboBox;
import Controls.TargetFieldValueComboBox;

import dialog.Dialogs;
import app.connection.ConnectionContext;
import app.connection.ConnectionInfo;
import app.connection.FieldMapDefinition;
import app.connection.FieldMapping;
import connection.MappingEvent;
import app.connection.QualifierResult.TempVariable;
import app.connection.ValueFieldMap;
import app.connection.ValueMapping;
import schema.ChoiceValue;
import schema.FieldDefinition;
import support.TableLayouts;
import tables.ValueMappingTableModel;
import tables.ValueMappingTableModel.ValueMappingRow;
import util.Constants;

import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * The raw EventHandler in the tooltips and the raw ComboBox parameters of the search helpers are
 * what raise the unchecked warnings suppressed here.
 */
@SuppressWarnings({"unchecked", "unused"})
public class ValueMappingController extends MappingControllerBase implements Initializable
{
    // These two strings are the only items of cboSourceType and also the texts shown in lblSource,
    // and isTempVariable compares the combo value against TEMP_VARIABLE_TYPE, so editing either
    // string changes both the display and that test.
    public static final String SOURCE_FIELD_TYPE = "Source Field";
    public static final String TEMP_VARIABLE_TYPE = "Temporary Variable";

    // Its items are sortedMappings, set in configureTableColumns, so row indexes here are
    // positions in the sorted view and not in the model's own row list.
    @FXML
    private TableView<ValueMappingRow> tblValueMappings;
    @FXML
    private TableColumn<ValueMappingRow, String> colSourceValue;
    @FXML
    private TableColumn<ValueMappingRow, String> colTargetValue;
    @FXML
    private TableColumn<ValueMappingRow, String> colSourceLabel;
    @FXML
    private TableColumn<ValueMappingRow, String> colTargetLabel;
    @FXML
    private Label lblTitle;
    @FXML
    private Tab tabSource;
    @FXML
    private Label lblDefaultValue;
    @FXML
    private ShortcutFriendlyTextField txtDefaultValue;
    @FXML
    private Label lblSource;
    @FXML
    private SourceFieldComboBox cboSourceField;
    @FXML
    private Button btnSearchSourceField;
    // Items come from ValueFieldMap.noMatchActionNames; the value "Set Default" is the only one
    // that enables txtDefaultValue, through a binding in initialize.
    @FXML
    private ComboBox<String> cboNoMatchAction;
    @FXML
    private Label lblNoMatchAction;
    @FXML
    private Tab tabValueEdit;
    @FXML
    private Button btnUpdateMapping;
    @FXML
    private Button btnSearchTargetValue;
    @FXML
    private TargetFieldValueComboBox cboTargetValue;
    @FXML
    private Label lblTargetValue;
    @FXML
    private CheckBox chkTargetFreeText;
    @FXML
    private CheckBox chkSourceFreeText;
    @FXML
    private Label lblSourceValue;
    @FXML
    private SourceFieldValueComboBox cboSourceValue;
    @FXML
    private Button btnSearchSourceValue;
    @FXML
    private ShortcutFriendlyTextField txtSourceValue;
    @FXML
    private ShortcutFriendlyTextField txtTargetValue;
    //Mapping
    @FXML
    private Button btnRemoveMapping;
    @FXML
    private Tab tabOptions;
    @FXML
    private VBox paneTableFilter;
    @FXML
    private Label lblTableFilter;
    @FXML
    private RadioButton optTableFilterAll;
    @FXML
    private RadioButton optTableFilterUnmappedSource;
    @FXML
    private RadioButton optTableFilterMappedSource;
    @FXML
    private VBox paneShowTarget;
    @FXML
    private Label lblShowTarget;
    @FXML
    private RadioButton optShowTargetValue;

    @FXML
    private VBox paneShowSource;
    @FXML
    private Label lblShowSource;
    @FXML
    private RadioButton optShowSourceValue;

    @FXML
    private RadioButton optShowSourceLabel;

    @FXML
    private Button btnRevert;
    @FXML
    private Button btnValidate;
    @FXML
    private Button btnApply;
    @FXML
    private TabPane thProperties;
    @FXML
    private AnchorPane paneValueMappings;
    @FXML
    private AnchorPane paneMain;
    @FXML
    private Label lblLoading;
    @FXML
    private ProgressBar pBarLoading;
    @FXML
    private RadioButton optShowTargetLabel;
    @FXML
    private ToggleGroup grpDisplay;
    @FXML
    private ToggleGroup grpShowTarget;
    @FXML
    private ToggleGroup grpShowSource;

    @FXML
    private AnchorPane paneValueEditing;
    @FXML
    private Button btnAddMapping;

    // UI Data

    boolean modified;

    // Set true around programmatic changes to valueMappings (putMapping and the removal in
    // handleUpdateValue), so that the table selection listener returns at once instead of
    // prompting about or reloading the editor while rows change.
    boolean suppressSelection = false;
    // Holds the chosen source field or temporary variable, set only by onSourceFieldChanged; while
    // it is null, tabValueEdit and btnMapValues stay disabled, and the table model reads it as
    // well.
    SimpleObjectProperty<ConnectionInfo> sourceFieldProperty = new SimpleObjectProperty<>();

    // Resolved in loadMapping, either from the target server's form field or from the connection's
    // temporary variables, depending on the mapping's target type.
    ConnectionInfo targetField;
    // Rebuilt by createMappingTable on every loadMapping and null before the first load; the
    // filter listener and the status listeners call it.
    ValueMappingTableModel mappingTable;
    // Working copy of the value pairs, keyed by source value, so a source value can appear at most
    // once; loadMapping replaces the whole map, which is how unsaved edits get discarded.
    ObservableMap<String, ValueMapping> valueMappings;

    // Set by loadMapping with a cast to ValueFieldMap; it is written to only by save, so it holds
    // the last loaded or saved state.
    private ValueFieldMap currentMapping;


    // Kept in a field so that bindSourceValueListener and loadMapping can remove the exact
    // instance they attached, leaving at most one such listener on cboSourceValue.
    private ChangeListener<ChoiceValue> sourceValueListener = null;
    // Wraps the model's rows with a comparator bound to the table, so clicking a column header
    // re-sorts the view without reordering the model.
    private SortedList<ValueMappingRow> sortedMappings;
    @FXML
    private Button btnMapValues;
    @FXML
    private SplitPane paneHSplit;
    @FXML
    private ComboBox<String> cboSourceType;
    @FXML
    private ComboBox<TempVariable> cboTempVariable;


    // Called once by the FXML loader; every binding and listener installed here lasts for the
    // controller's lifetime, while loadMapping only changes values.
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // Source type starts as a field, which makes the field combo visible through the binding
        // at 233.
        cboNoMatchAction.setItems(FXCollections.observableArrayList(ValueFieldMap.noMatchActionNames()));
        cboSourceType.setItems(FXCollections.observableArrayList(SOURCE_FIELD_TYPE, TEMP_VARIABLE_TYPE));
        cboSourceType.setValue(SOURCE_FIELD_TYPE);

        // Both columns of each side share one cell factory, which marks fixed values and attaches
        // tooltips.
        styleTargetColumn(colTargetLabel);
        styleTargetColumn(colTargetValue);

        styleSourceColumn(colSourceLabel);
        styleSourceColumn(colSourceValue);

        // The free-text checkbox of each side decides which input is visible: the combo with its
        // search button, or the text field, never both.
        cboSourceValue.visibleProperty().bind(Bindings.not(chkSourceFreeText.selectedProperty()));
        btnSearchSourceValue.visibleProperty().bind(Bindings.not(chkSourceFreeText.selectedProperty()));
        txtSourceValue.visibleProperty().bind(chkSourceFreeText.selectedProperty());

        cboTargetValue.visibleProperty().bind(Bindings.not(chkTargetFreeText.selectedProperty()));
        btnSearchTargetValue.visibleProperty().bind(Bindings.not(chkTargetFreeText.selectedProperty()));
        txtTargetValue.visibleProperty().bind(chkTargetFreeText.selectedProperty());

        // The temp-variable combo is visible exactly when the field combo is hidden, which happens
        // when the source type is TEMP_VARIABLE_TYPE; the field search button follows the field
        // combo.
        cboSourceField.visibleProperty().bind(cboSourceType.valueProperty().isNotEqualTo(TEMP_VARIABLE_TYPE));
        cboTempVariable.visibleProperty().bind(Bindings.not(cboSourceField.visibleProperty()));
        btnSearchSourceField.visibleProperty().bind(cboSourceField.visibleProperty());

        // Each of these four listeners copies one radio button's selected state onto the
        // visibility of one table column.
        optShowSourceLabel.selectedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                colSourceLabel.visibleProperty().set(newValue);
            }
        });
        optShowSourceValue.selectedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                colSourceValue.visibleProperty().set(newValue);
            }
        });

        optShowTargetLabel.selectedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                colTargetLabel.visibleProperty().set(newValue);
            }
        });
        optShowTargetValue.selectedProperty().addListener(new ChangeListener<Boolean>()
        {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
            {
                colTargetValue.visibleProperty().set(newValue);
            }
        });

        // Changing the source type clears both source selectors. Each clear of a non-null value
        // fires sourceFieldListener, which sets sourceFieldProperty to null and so disables the
        // value tab until a new source is picked.
        cboSourceType.valueProperty().addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
            {
                cboSourceField.setValue(null);
                cboTempVariable.setValue(null);

                if (newValue.equals(TEMP_VARIABLE_TYPE))
                    lblSource.setText(TEMP_VARIABLE_TYPE);
                else
                    lblSource.setText(SOURCE_FIELD_TYPE);
            }
        });

        // The search button shares the field combo's disabled state, which the status listeners
        // set while the field list loads.
        btnSearchSourceField.disableProperty().bind(cboSourceField.disableProperty());
        // With no source chosen, value editing and the "map values" shortcut are unavailable.
        tabValueEdit.disableProperty().bind(Bindings.isNull(sourceFieldProperty));
        btnMapValues.disableProperty().bind(tabValueEdit.disableProperty());

        // Both buttons are enabled when either input holds something, for example a blank text
        // field together with a chosen combo value. The source inputs are tested regardless of
        // which one is visible.
        btnAddMapping.disableProperty().bind(
                txtSourceValue.textProperty().isEmpty().and(cboSourceValue.valueProperty().isNull()));
        btnUpdateMapping.disableProperty().bind(
                txtSourceValue.textProperty().isEmpty().and(cboSourceValue.valueProperty().isNull()));

        // Example: the action "Set Default" enables the default value field, and every other
        // action disables it along with its label.
        txtDefaultValue.disableProperty().bind(Bindings.not(cboNoMatchAction.valueProperty().isEqualTo("Set Default")));

        lblDefaultValue.disableProperty().bind(txtDefaultValue.disableProperty());

        // The source-value listener attached here is removed again in loadMapping and re-attached
        // once the value lists report a finished load.
        addFilterListener();
        bindSourceFieldListeners();
        bindSourceValueListener();
        bindTableSelectionListener();
    }

    // Resets the editor to show fieldMapping, in a fixed order: clear old state, select the
    // source, copy the pairs, resolve the target, and then build the table, which needs both the
    // target and the pairs.
    @Override
    public void loadMapping(ConnectionContext connectionContext, final FieldMapDefinition definition, FieldMapping fieldMapping) throws Exception
    {
        // Keyboard shortcuts are installed only when the context changes, so reloading another
        // mapping in the same context does not install them again.
        if (connectionContext != context)
        {
            context = connectionContext;

            TableLayouts.installShortcut(btnApply.getScene(), btnApply, paneValueMappings,
                    KeyCode.A);
            TableLayouts.installShortcut(paneHSplit.getScene(), btnUpdateMapping, paneValueEditing,
                    KeyCode.U);
            TableLayouts.installShortcut(paneHSplit.getScene(), btnAddMapping, paneValueEditing,
                    KeyCode.PLUS);
            TableLayouts.installShortcut(paneHSplit.getScene(), btnRemoveMapping, paneValueMappings,
                    KeyCode.MINUS);
        }

        // The source field list is reloaded for a new definition, or when the list is still empty,
        // for example on the first load.
        if (mapDefinition != definition || cboSourceField.getItems().size() == 0)
        {
            mapDefinition = definition;
            cboSourceField.loadFields(connectionContext, definition.getSourceFormName(),
                    createSourceListStatusListener());
            cboTempVariable.setItems(definition.getConnection().getTempVariableList());
        }

        // The old table model is cleared before a new one replaces it in createMappingTable.
        if (mappingTable != null)
            mappingTable.clear();

        // Detaching the listener before clearing cboSourceValue keeps that clear from driving a
        // selection in the old table; the listener is re-attached later, from a status listener or
        // at 398.
        if (sourceValueListener != null)
        {
            cboSourceValue.valueProperty().removeListener(sourceValueListener);
        }

        cboSourceValue.setValue(null);
        cboTargetValue.setValue(null);

        txtSourceValue.setText(null);
        txtTargetValue.setText(null);

        // fieldMapping must be a ValueFieldMap; any other FieldMapping fails this cast with a
        // ClassCastException.
        currentMapping = (ValueFieldMap) fieldMapping;

        if (currentMapping.isTempVariableSource())
            lblSource.setText(TEMP_VARIABLE_TYPE);
        else
            lblSource.setText(SOURCE_FIELD_TYPE);

        lblTitle.textProperty().setValue(String.format("%s   [Value Mapping]", currentMapping.getTargetField()));

        // The type is set before the selector because the type listener clears both selectors when
        // the type changes; setting them in the other order would wipe the selection just made.
        if (currentMapping.isTempVariableSource())
        {
            cboSourceType.setValue(TEMP_VARIABLE_TYPE);
            cboSourceField.setValue(null);
            cboTempVariable.setValue(definition.getConnection().getTempVariables().get(currentMapping.getSourceField()));
        }
        else
        {
            cboSourceType.setValue(SOURCE_FIELD_TYPE);
            cboSourceField.selectField(currentMapping.getSourceField());
            cboTempVariable.setValue(null);
        }

        txtDefaultValue.textProperty().set(currentMapping.getDefaultValue());
        cboNoMatchAction.setValue(currentMapping.describeNoMatchAction());

        // With suppressSelection false, this still runs the selection listener with a null new
        // row, and showMappingRow(null) does nothing.
        tblValueMappings.getSelectionModel().clearSelection();

        // initialized is inherited and is only ever set here, on the first load.
        if (!initialized)
        {
            initialized = true;
        }

        // A new map on every load means that revert, which calls loadMapping again, throws away
        // any pairs that were not saved.
        valueMappings = FXCollections.observableHashMap();


        // Pairs are keyed by their source value, so if two stored pairs share a source value, the
        // one iterated last wins.
        for (ValueMapping v : currentMapping.getValueMappings().values())
        {
            valueMappings.put(v.getSourceValue(), v);
        }

        // Opens the value tab only when the field combo already shows a field after selectField;
        // temporary-variable sources cleared that combo above, so they open on the source tab.
        thProperties.getSelectionModel().select(
                cboSourceField.getValue() != null ? tabValueEdit :
                        tabSource);

        // A field target has a value list to load, and its status listener later re-attaches the
        // source-value listener; a temporary-variable target has no list, so the listener is
        // re-attached at once at 398.
        if (currentMapping.getTargetType() == FieldMapping.TargetType.FIELD)
        {
            targetField = context.getTargetServer().getField(definition.getTargetFormName(),
                    fieldMapping.getTargetField());
            cboTargetValue.loadValues(context, mapDefinition.getTargetFormName(),
                    fieldMapping.getTargetField(), createTargetListStatusListener());
        }
        else
        {
            targetField = definition.getConnection().getTempVariables().get(fieldMapping.getTargetField());
            bindSourceValueListener();
        }

        // Built after targetField is resolved, because the table model takes targetField when it
        // is constructed.
        createMappingTable(sourceFieldProperty, valueMappings);
        // Cleared after the rebuild, so hasChanges reports only the source, default value and
        // no-match action until the pairs are edited.
        modified = false;
        updateFilterControls();
        updateTargetFreeTextState();
    }

    // Turns the three table-filter radio buttons into one numeric mode for the table model.
    private void addFilterListener()
    {
        grpDisplay.selectedToggleProperty().addListener(new ChangeListener<Toggle>()
        {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue)
            {
                // 0 = all rows, 1 = mapped source values, 2 = unmapped source values
                int filterMode = 0;
                // Example: choosing the "unmapped" button gives mode 2; a selection matching
                // neither button falls back to mode 0, all rows.
                if (optTableFilterMappedSource.isSelected())
                    filterMode = 1;
                else if (optTableFilterUnmappedSource.isSelected())
                    filterMode = 2;
                mappingTable.setFilter(filterMode);
            }
        });
    }

    // One listener serves both source combos, so whichever combo changes, including a clear to
    // null, becomes the value of sourceFieldProperty.
    private void bindSourceFieldListeners()
    {
        cboSourceField.valueProperty().addListener(sourceFieldListener);
        cboTempVariable.valueProperty().addListener(sourceFieldListener);
    }

    // Removing the previous instance first lets this method be called on every finished list load
    // without stacking listeners.
    private void bindSourceValueListener()
    {
        if (sourceValueListener != null)
            cboSourceValue.valueProperty().removeListener(sourceValueListener);
        sourceValueListener = new ChangeListener<ChoiceValue>()
        {
            @Override
            public void changed(ObservableValue<? extends ChoiceValue> observable, ChoiceValue oldValue,
                                ChoiceValue newValue)
            {
                selectRowForSourceValue(newValue);
            }
        };
        cboSourceValue.valueProperty().addListener(sourceValueListener);
    }

    // When the selection moves from one row to another, this settles a pending edit of the row
    // being left before the editor shows the new row.
    private void bindTableSelectionListener()
    {
        tblValueMappings.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ValueMappingRow>()
        {
            @Override
            public void changed(ObservableValue<? extends ValueMappingRow> observable, ValueMappingRow oldValue,
                                ValueMappingRow newValue)
            {
                // Programmatic map changes select rows themselves and must not trigger prompts or
                // an editor reload.
                if (suppressSelection)
                    return;
                if (newValue != null)
                {
                    if (oldValue != null)
                    {
                        // The editor still shows the row being left, so this is the target value
                        // the user may have changed.
                        String oldTgtVal = getTargetValueKey();

                        // With a source value in the editor, the user is asked whether to save a
                        // changed target; an answer of 1 runs the update handler, and any other
                        // answer leaves the map as it was.
                        if (getSourceValueKey() != null)
                        {
                            switch (confirmTargetChange(oldValue.getSourceValue(), oldTgtVal,
                                    oldValue.getTargetValue()))
                            {
                                case 1:
                                    handleUpdateValue(null);
                                    break;
                            }
                        }
                        else
                        {
                            // check and prompt for valid row
                            if (sourceFieldProperty.getValue() != null)
                            {
                                // No source value in the editor while a source is chosen means the
                                // row being left has no usable source value, so it is removed
                                // after a warning.
                                removeInvalidMapping(oldValue);
                            }
                        }
                    }
                    showMappingRow(newValue);
                }
                else
                {
                    showMappingRow(null);
                }
            }
        });
    }

    // This listener is used for both the source field list (loadFields) and the source value list
    // (loadValues). Status 1 means loading, 2 loaded and -1 failed, so the field combo stays
    // disabled only while a list is loading.
    private ChangeListener<Number> createSourceListStatusListener()
    {
        return new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number t1)
            {
                cboSourceField.disableProperty().set(
                        !(t1.intValue() == 2 ||
                                t1.intValue() == -1));
                updateLoadingState();

                // After a reload, the earlier value selection is restored if it is still present.
                if (cboSourceValue.isLoaded())
                {
                    cboSourceValue.restoreSelection();
                }

                // Only once both value lists are loaded can stored pairs be checked against them:
                // invalid pairs are offered for removal, the rows are refreshed, and the
                // source-value listener removed by loadMapping is attached again.
                if (cboSourceValue.isLoaded() && cboTargetValue.isLoaded())
                {
                    confirmRemoveInvalidMappings();
                    mappingTable.refresh();
                    bindSourceValueListener();
                }

            }
        };
    }

    // Same as the source version, but it disables the target value combo while that list loads.
    private ChangeListener<Number> createTargetListStatusListener()
    {
        return new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number t1)
            {
                cboTargetValue.disableProperty().set(
                        !(t1.intValue() == 2 ||
                                t1.intValue() == -1));

                updateLoadingState();
                if (cboTargetValue.isLoaded())
                {
                    cboTargetValue.restoreSelection();
                }
                if (cboSourceValue.isLoaded() && cboTargetValue.isLoaded())
                {
                    confirmRemoveInvalidMappings();
                    mappingTable.refresh();
                    bindSourceValueListener();
                }
            }
        };
    }

    // region Change Listeners

    private ChangeListener<ConnectionInfo> sourceFieldListener = new ChangeListener<ConnectionInfo>()
    {
        // ChangeListener.changed cannot throw checked exceptions, so any failure from
        // onSourceFieldChanged is shown as an error dialog instead. This field is initialized
        // before initialize runs, so bindSourceFieldListeners never adds a null listener.
        @Override
        public void changed(ObservableValue<? extends ConnectionInfo> observable, ConnectionInfo oldValue, ConnectionInfo newValue)
        {
            try
            {
                onSourceFieldChanged(newValue);
            }
            catch (Exception e)
            {
                Dialogs.showError(context, "Unexpected Error", e);
            }
        }
    };

    // Decides whether target values are typed or picked. A valid target allows only the list. A
    // pooled target allows both, and starts in free text if any stored target value is not one of
    // the field's properties (for example, a stored "X" that is not in the list). Any other target
    // forces free text. A null targetField leaves the checkbox as it was.
    private void updateTargetFreeTextState()
    {
        if (targetField != null)
        {
            if (targetField.isValid())
            {
                chkTargetFreeText.selectedProperty().set(false);
                chkTargetFreeText.disableProperty().set(true);
            }
            else if (targetField.isPooled())
            {
                chkTargetFreeText.disableProperty().set(false);
                if (currentMapping.getValueMappings().values().stream()
                        .anyMatch(mapping -> !targetField.hasProperty(mapping.getTargetValue())))
                {
                    chkTargetFreeText.selectedProperty().set(true);
                }
                else
                    chkTargetFreeText.selectedProperty().set(false);
            }
            else
            {
                chkTargetFreeText.disableProperty().set(true);
                chkTargetFreeText.selectedProperty().set(true);
            }
        }
    }


    // Keeps the table in step with the source value combo; clearing the combo clears the
    // selection.
    private void selectRowForSourceValue(ChoiceValue srcVal)
    {
        if (srcVal != null)
            tblValueMappings.getSelectionModel().select(mappingTable.findRowForChoice(srcVal));
        else
            tblValueMappings.getSelectionModel().clearSelection();

    }

    // Used after putMapping, so the row for the key just added or replaced becomes the selection.
    private void selectRowForValue(String srcVal)
    {
        tblValueMappings.getSelectionModel().select(mappingTable.findRowForValue(srcVal));

    }

    // Loads one row into the editor; a null row leaves the editor untouched. Source and target
    // choices are looked up so that the combos can show the matching entries.
    private void showMappingRow(ValueMappingRow row)
    {
        if (row != null)
        {
            ConnectionInfo src = sourceFieldProperty.get();
            ChoiceValue srcVal = null;
            if (src != null && row.getSourceValue() != null)
                srcVal = src.lookup(row.getSourceValue());
            ChoiceValue tgtVal = null;
            if (targetField != null && row.getTargetValue() != null)
            {
                // Only FieldDefinition targets support a choice lookup, so for temporary-variable
                // targets tgtVal stays null.
                if (targetField instanceof FieldDefinition)
                    tgtVal = ((FieldDefinition) targetField).lookup(row.getTargetValue());
            }
            if (row.hasSourceChoice())
            {
                // the source value is a list choice, so select it in the combo box
                cboSourceValue.valueProperty().set(srcVal);
                txtSourceValue.textProperty().set(null);
                chkSourceFreeText.selectedProperty().set(false);
            }
            else
            {
                cboSourceValue.valueProperty().set(null);
                // A non-choice source value on a valid source has nothing to show in the combo and
                // free text is off, so the source inputs end up empty; on other sources the raw
                // value goes into free text.
                if (src != null && src.isValid())
                {
                    txtSourceValue.textProperty().set(null);
                    chkSourceFreeText.selectedProperty().set(false);
                }
                else
                {
                    txtSourceValue.textProperty().set(row.getSourceValue());
                    chkSourceFreeText.selectedProperty().set(true);
                }
            }
            // Mapped rows show their target in the combo when it is a list choice and in free text
            // when it is not.
            if (row.isMapped())
            {
                chkTargetFreeText.selectedProperty().set(!row.hasTargetChoice());

                if (row.hasTargetChoice())
                {
                    cboTargetValue.valueProperty().set(tgtVal);
                    txtTargetValue.textProperty().set(null);
                }
                else
                {
                    cboTargetValue.valueProperty().set(null);
                    txtTargetValue.textProperty().set(row.getTargetValue());
                }
            }
            else
            {
                // row is not mapped so clear the target controls
                cboTargetValue.valueProperty().set(null);
                txtTargetValue.textProperty().set(null);

                // An unmapped row on a pooled target starts in list mode, and in free-text mode
                // otherwise.
                if (targetField != null && targetField.isPooled())
                    chkTargetFreeText.selectedProperty().set(false);
                else
                    chkTargetFreeText.selectedProperty().set(true);
            }
        }
    }

    // endregion

    @Override  public boolean save()
    {
        // The source is stored as a temporary-variable name or a field name, with the flag telling
        // which one.
        if(isTempVariable())
            currentMapping.setSourceField(getTempVariableName(), true);
        else
            currentMapping.setSourceField(getSelectedFieldName(cboSourceField), false);

        currentMapping.setDefaultValue(txtDefaultValue.getText());
        currentMapping.parseNoMatchAction(cboNoMatchAction.getValue());

        // set the value mappings
        currentMapping.clearValueMappings();

        // The stored pairs were cleared just above, so after this loop currentMapping holds
        // exactly the entries of valueMappings.
        for (ValueMapping valueMapping : valueMappings.values())
        {
            currentMapping.addValueMapping(
                    valueMapping);
        }

        // Observers are told after the pairs are replaced, so they see the full updated mapping.
        currentMapping.notifyObservers(new MappingEvent(
                MappingEvent.EventType.UPDATE, currentMapping));

        modified = false;

        // The mapping is (re)registered with the definition; save always reports success.
        mapDefinition.addMapping(currentMapping);
        return true;
    }

    @Override  public FieldMapping getMapping()
    {
        return currentMapping;
    }

    // Sends focus to the first thing still needed: the source field when the stored mapping has
    // none, otherwise whichever source value input is visible.
    @Override public Node getFocusNode()
    {
        if (currentMapping.getSourceField() == null)
        {
            thProperties.getSelectionModel().select(tabSource);
            return cboSourceField;
        }
        thProperties.getSelectionModel().select(tabValueEdit);
        if (chkSourceFreeText.isSelected())
            return txtSourceValue;
        else
            return cboSourceValue;
    }

    // Checks are chained with ||, so later comparisons are skipped once one differs. Example:
    // stored source "Status" and a selected source titled "Status" count as unchanged, so only the
    // default value, the no-match action or the modified flag can report a change.
    @Override public boolean hasChanges()
    {
        boolean changed = false;
        ConnectionInfo src = sourceFieldProperty.getValue();
        changed = changed || !Constants.equalValues(currentMapping.getSourceField(),
                src == null ? null : src.getTitle());
        changed = changed || !Constants.equalValues(currentMapping.getDefaultValue(), txtDefaultValue.getText());
        changed = changed || !Constants.equalValues(currentMapping.describeNoMatchAction(), getComboValue(cboNoMatchAction));
        changed = changed || modified;
        return changed;
    }

    // region Event Handling

    @FXML
    private void handleSourceFieldSearchAction(ActionEvent event)
    {
        // Failures opening the search dialog are reported instead of thrown, since FXML handlers
        // cannot throw checked exceptions.
        try
        {
            openFieldSearch(cboSourceField);
        }
        catch (Exception ex)
        {
            Dialogs.showError(context, context.localize("Unable to Open [#Field#] Search Dialog"), ex);
        }
    }

    @FXML
    private void handleTargetValueSearchAction(ActionEvent event)
    {
        try
        {
            openTargetValueSearch(cboTargetValue);
        }
        catch (Exception ex)
        {
            Dialogs.showError(context, "Unable to Open Value Search Dialog", ex);
        }
    }

    @FXML
    private void handleSourceValueSearchAction(ActionEvent event)
    {
        try
        {
            openSourceValueSearch(cboSourceValue);
        }
        catch (Exception ex)
        {
            Dialogs.showError(context, "Unable to Open Value Search Dialog", ex);
        }

    }

    // Used by the map-values button, which is disabled whenever the value tab is disabled.
    @FXML
    private void handleShowMapValuesTab(ActionEvent event)
    {
        thProperties.getSelectionModel().select(tabValueEdit);
    }

    // Because loadMapping rebuilds the working map from currentMapping, this returns the editor to
    // the last loaded or saved state.
    @FXML
    private void handleRevert(ActionEvent event)
    {
        try
        {
            loadMapping(context, mapDefinition, currentMapping);
        }
        catch (Exception ex)
        {
            Dialogs.showError(context, "Failed to Display Mapping", ex);
        }
    }

    @FXML
    private void handleValidate(ActionEvent event)
    {
        try
        {
            // validateMapping already shows its own warnings, so only success needs a message
            // here.
            if (validateMapping())
                Dialogs.showInfo(
                        "Value Mapping Validation", "The value mapping is valid.");
        }
        catch (Exception ex)
        {
            Dialogs.showError(context, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleApply(ActionEvent event)
    {
        try
        {
            // Saves only when validation finds no errors and throws nothing; otherwise the editor
            // keeps its unsaved state.
            if (validateMapping())
            {
                save();
            }
        }
        catch (Exception ex)
        {
            Dialogs.showError(context, "Unexpected Error", ex);
        }
    }

    // Writes the editor's pair into the map. When the selected row's source value is editable, its
    // old entry is removed first, so changing its source renames it: row "A" with editor source
    // "B" removes "A" and then stores "B". With no such removal and no existing key, the user must
    // confirm adding a new pair.
    @FXML
    private void handleUpdateValue(ActionEvent event) {
        if (getSourceValue() != null) {
            ValueMapping mapping = new ValueMapping(context,
                    currentMapping, getSourceValue(), getTargetValue());
            ValueMapping removed = null;

            ValueMappingRow selectedRow = tblValueMappings.getSelectionModel().selectedItemProperty().get();
            if (selectedRow != null && !selectedRow.sourceFixedProperty().get()) {
                // selection is currently editable row
                suppressSelection = true;
                // The map change alters the table rows, and the flag keeps the selection listener
                // from reacting to that.
                removed = valueMappings.remove(selectedRow.getSourceValue());
                suppressSelection = false;
            }

            // Either a pair was just removed (a rename) or the key already exists, so the new pair
            // replaces it without asking.
            if (removed != null || valueMappings.containsKey(getSourceValue())) {
                putMapping(mapping.getSourceValue(), mapping);
                modified = true;
            }
            else {
                if (Dialogs.confirm("No Existing Mapping",
                        String.format("There is no current mapping for value '%s'. \nWould you like to add one?",
                        		getSourceDisplayValue())) == 1) {
                    putMapping(mapping.getSourceValue(), mapping);
                    modified = true;
                }
            }
        }
    }

    // Adds the editor's pair when its source value is new; an existing source value is replaced
    // only after the user answers 1 in the confirmation.
    @FXML
    private void handleAddValue(ActionEvent event)
    {
        if (getSourceValue() != null)
        {
            ValueMapping mapping = new ValueMapping(context,
                    currentMapping, getSourceValue(), getTargetValue());

            if (!valueMappings.containsKey(getSourceValue()))
            {
                putMapping(mapping.getSourceValue(), mapping);
                modified = true;

            }
            else
            {
                if (Dialogs.confirm("Mapping Exists",
                        String.format(
                                "There is already a mapping for value '%s'. \nWould you like to update it?",
                                getSourceDisplayValue())) == 1)
                {
                    putMapping(mapping.getSourceValue(), mapping);
                    modified = true;
                }
            }
        }
    }

    // With a source value in the editor, the pair under that key is removed after confirmation
    // (removing an absent key changes nothing). Otherwise the selected row is removed without
    // asking, but only if it is mapped; anything else gives a warning.
    @FXML
    private void handleClearValue(ActionEvent event)
    {
        if (getSourceValue() != null)
        {

            if (Dialogs.confirm("Confirm Value Mapping Removal",
                    String.format("Do you want to remove the mapping for value '%s'?",
                            getSourceValue())) == 1)
            {
                valueMappings.remove(getSourceValue());
                tblValueMappings.getSelectionModel().clearSelection();
                modified = true;
            }
        }
        else
        {
            ValueMappingRow selectedRow = tblValueMappings.getSelectionModel().getSelectedItem();
            if (selectedRow != null && selectedRow.isMapped())
            {
                valueMappings.remove(selectedRow.getSourceValue());
                tblValueMappings.getSelectionModel().clearSelection();
                modified = true;
            }
            else
            {
                Dialogs.showWarning("No Mapping Selected",
                        "Please select a mapped value from the table first");
            }
        }
    }

    // endregion

    // region Helper Methods

    void updateLoadingState()
    {
        // Status 1 marks a load in progress on any of the three list combos.
        boolean loading = cboSourceField.statusProperty().get() == 1 || cboSourceValue.statusProperty().get() == 1 || cboTargetValue.statusProperty().get() == 1;

        lblLoading.visibleProperty().set(loading);
        pBarLoading.visibleProperty().set(loading);

        // parentNode is inherited; the wait cursor covers the whole scene while any list is
        // loading.
        if (loading)
            parentNode.getScene().setCursor(Cursor.WAIT);
        else
            parentNode.getScene().setCursor(Cursor.DEFAULT);

        // Failures are reported only once every list has stopped loading, so one dialog lists them
        // all.
        if (!loading)
        {
            StringBuilder errors = new StringBuilder();
            int errorCount = 0;
            // status -1 marks a failed load, 2 a completed one
            if (cboSourceField.statusProperty().get() == -1)
            {
                errors.append(context.localize(
                        String.format("Failed to Load Source Server [#Field#] List.\n%s", cboSourceField.statusMessageProperty().get())));
                errorCount++;
            }
            if (cboSourceValue.statusProperty().get() == -1)
            {
                errors.append(context.localize(
                        String.format("Failed to Load Source [#Field#] Values List.\n%s", cboSourceValue.statusMessageProperty().get())));
                errorCount++;
            }
            if (cboTargetValue.statusProperty().get() == -1)
            {
                errors.append(context.localize(
                        String.format("Failed to Load Target [#Field#] Values List.\n%s", cboTargetValue.statusMessageProperty().get())));
                errorCount++;
            }
            // Every failed status is set to 2 before the dialog, so a later call of this method
            // does not report the same failures again.
            if (errorCount > 0)
            {
                cboSourceValue.statusProperty().set(2);
                cboTargetValue.statusProperty().set(2);
                cboSourceField.statusProperty().set(2);
                Dialogs.showError(context,
                        String.format("%d Failure%s while initialising lists", errorCount, errorCount == 1 ? "" : "s"),
                        errors.toString());
            }
        }
    }

    // Setting sourceFieldProperty first enables the value tab and gives the table model the new
    // source. Only FieldDefinition sources have a value list to load; temporary variables and null
    // clear the combo items. The free-text rules match those of the target: valid means list only,
    // pooled means both with the list first, and anything else forces free text. A null source
    // leaves the checkbox as it was.
    private void onSourceFieldChanged(ConnectionInfo src) throws Exception
    {
        sourceFieldProperty.set(src);

        if (src != null && src instanceof FieldDefinition)
        {
            String fieldName = src.getTitle();
            cboSourceValue.loadValues(context,
                    mapDefinition.getSourceFormName(), fieldName, createSourceListStatusListener());
        }
        else
        {
            cboSourceValue.getItems().clear();
        }
        if (src != null)
        {
            if (src.isValid())
            {
                chkSourceFreeText.selectedProperty().set(false);
                chkSourceFreeText.disableProperty().set(true);
            }
            else if (src.isPooled())
            {
                chkSourceFreeText.disableProperty().set(false);
                chkSourceFreeText.selectedProperty().set(false);
            }
            else
            {
                chkSourceFreeText.disableProperty().set(true);
                chkSourceFreeText.selectedProperty().set(true);
            }
        }
        updateFilterControls();
    }

    // Builds the model from the current context, definition, source property, targetField and the
    // observable map that the handlers edit. Any failure is rethrown as one exception whose
    // message is the localized heading followed by the cause's message.
    public void createMappingTable(SimpleObjectProperty<ConnectionInfo> srcField, ObservableMap<String, ValueMapping> observedValueMap)
            throws Exception
    {
        try
        {
            mappingTable = new ValueMappingTableModel(context,
                    mapDefinition, sourceFieldProperty, targetField,
                    observedValueMap);

            configureTableColumns();

            mappingTable.refresh();

        }
        catch (Exception e)
        {
            throw new Exception(
                    String.format("%s\n%s",
                            context.localize("Failed to populate [#Field#] mappings table"), e.getMessage()));
        }
    }


    // Each cell reads its value from the matching property of the row. The sorted view's
    // comparator follows the table's sort order, which is given the source value column as a sort
    // key.
    private void configureTableColumns()
    {
        colSourceValue.setCellValueFactory(
                t -> t.getValue().sourceValueProperty());
        colTargetValue.setCellValueFactory(
                t -> t.getValue().targetValueProperty());
        colSourceLabel.setCellValueFactory(
                t -> t.getValue().sourceLabelProperty());
        colTargetLabel.setCellValueFactory(
                t -> t.getValue().targetLabelProperty());

        sortedMappings = new SortedList<>(mappingTable.getRows());

        sortedMappings.comparatorProperty().bind(tblValueMappings.comparatorProperty());

        tblValueMappings.setItems(sortedMappings);

        tblValueMappings.getSortOrder().add(colSourceValue);
    }

    // Returns the stored value, not the label: free-text mode gives the text, otherwise the combo
    // choice's value, or null when nothing is chosen.
    private String getSourceValue()
    {
        return chkSourceFreeText.isSelected() ? txtSourceValue.getText() :
                cboSourceValue.getValue() == null ? null : cboSourceValue.getValue().getValue();
    }

    private String getTargetValue()
    {
        return chkTargetFreeText.isSelected() ? txtTargetValue.getText() :
                cboTargetValue.getValue() == null ? null : cboTargetValue.getValue().getValue();
    }

    // Like getSourceValue, but a combo choice gives its label, which is used in confirmation
    // messages.
    private String getSourceDisplayValue()
    {
        return chkSourceFreeText.isSelected() ? txtSourceValue.getText() :
                cboSourceValue.getValue() == null ? null : cboSourceValue.getValue().getLabel();
    }

    private String getTargetDisplayValue()
    {
        return chkTargetFreeText.isSelected() ? txtTargetValue.getText() :
                cboTargetValue.getValue() == null ? null : cboTargetValue.getValue().getLabel();
    }

    // A pooled source allows the mapped and unmapped filters and both source columns, defaulting
    // to labels. Otherwise the filters are locked, a selected filter falls back to All so the
    // table is not stuck on a filter that cannot be changed, and the source is shown by value. The
    // target follows the same rule.
    private void updateFilterControls()
    {
        ConnectionInfo sourceField = sourceFieldProperty.get();
        if (sourceField != null && sourceField.isPooled())
        {
            optTableFilterUnmappedSource.disableProperty().set(false);
            optTableFilterMappedSource.disableProperty().set(false);
            optShowSourceLabel.selectedProperty().set(true);
            optShowSourceLabel.disableProperty().set(false);
            optShowSourceValue.disableProperty().set(false);
        }
        else
        {
            optTableFilterUnmappedSource.disableProperty().set(true);
            optTableFilterMappedSource.disableProperty().set(true);
            if (optTableFilterUnmappedSource.isSelected() || optTableFilterMappedSource.isSelected())
                optTableFilterAll.selectedProperty().set(true);
            optShowSourceLabel.disableProperty().set(true);
            optShowSourceValue.disableProperty().set(true);
            grpShowSource.selectToggle(optShowSourceValue);
        }
        if (targetField != null && targetField.isPooled())
        {
            optShowTargetLabel.disableProperty().set(false);
            optShowTargetValue.disableProperty().set(false);
            optShowTargetLabel.selectedProperty().set(true);
        }
        else
        {
            optShowTargetLabel.disableProperty().set(true);
            optShowTargetValue.disableProperty().set(true);
            optShowTargetValue.selectedProperty().set(true);
        }
    }

    // Gives the same result as getTargetValue: the free text, the combo choice's value, or null.
    private String getTargetValueKey()
    {
        if (chkTargetFreeText.isSelected())
            return txtTargetValue.getText();
        else if (cboTargetValue.getValue() != null)
            return cboTargetValue.getValue().getValue();
        else
            return null;
    }

    // Reads whichever source combo the source type selects and returns its name, or null when that
    // combo is empty.
    private String getSourceFieldName()
    {
        if (isTempVariable())
        {
            if(cboTempVariable.getValue() == null)
                return null;
            else
                return cboTempVariable.getValue().getName();
        }
        else
        {
            if (cboSourceField.getValue() == null)
                return null;
            else
                return cboSourceField.getValue().getName();
        }
    }

    private String getSourceValueKey()
    {
        if (chkSourceFreeText.isSelected())
            return txtSourceValue.getText();
        else if (cboSourceValue.getValue() != null)
            return cboSourceValue.getValue().getValue();
        else
            return null;
    }

    // Inequality is tested in a null-safe way: null against "X" prompts, and null against null
    // returns 0 without a dialog. Callers treat a result of 1 as confirmation.
    private int confirmTargetChange(String sourceValue, String oldTarget, String newTarget)
    {
        if (oldTarget == null ? newTarget != null : !oldTarget.equals(newTarget))
        {

            return Dialogs.confirm("Update Value?",
                    String.format("The target value for '%s' has been changed, Do you want to update the mapping?",
                            sourceValue));
        }
        return 0;
    }

    // Removal uses the row's stored source value as the key, while the warning shows its display
    // value.
    private void removeInvalidMapping(ValueMappingRow row)
    {
        Dialogs.showWarning("Invalid Mapping",
                String.format("The mapping for '%s' is not valid and will be removed", row.getSourceDisplayValue()));
        valueMappings.remove(row.getSourceValue());
    }

    // The static validator appends its messages to the caller's builder and returns an error
    // count; zero errors means the pairs are valid.
    private boolean validateMappings(final StringBuilder messages)
    {
        int errorCount = ValueFieldMap.validateValueMappings(sourceFieldProperty.getValue(),
                targetField, valueMappings, messages);
        return errorCount == 0;
    }

    // Removing through the values iterator deletes entries from valueMappings while the loop keeps
    // running. Each pair is checked against the current source and target.
    private void removeInvalidValues()
    {
        Iterator<ValueMapping> iterator = valueMappings.values().iterator();
        while (iterator.hasNext())
        {
            ValueMapping mapping = iterator.next();
            if (!mapping.validateFields(sourceFieldProperty.getValue(), targetField, null))
                iterator.remove();
        }
    }

    // The builder starts with the question text, and the validator's messages are appended after
    // it. The user is asked only when there is at least one error, and only an answer of 1 removes
    // anything.
    private void confirmRemoveInvalidMappings()
    {
        StringBuilder messages = new StringBuilder(
                "The following errors were found in the mappings. would you like to remove the invalid mappings?\n\n");
        // This if has no braces and governs the whole switch below it.
        if (!validateMappings(messages))
        switch (Dialogs.confirm("Confirm Deletion of Invalid Mappings",
                messages.toString()))
        {
            case 1:
                removeInvalidValues();
                tblValueMappings.getSelectionModel().clearSelection();
                break;
        }
    }

    // Validates the editor's current state rather than currentMapping, by building a temporary
    // ValueFieldMap from the source type, the source name, the default value, the action and the
    // working pairs. Any exception counts as invalid after an error dialog.
    private boolean validateMapping()
    {
        ValueFieldMap newMapping = new ValueFieldMap(
                currentMapping.getTargetField(),
                currentMapping.getTargetType(), isTempVariable(), getSourceFieldName(),
                txtDefaultValue.getText(), cboNoMatchAction.getValue(),
                valueMappings);
        StringBuilder messages = new StringBuilder();
        int errorCount = 0;
        try
        {
            errorCount = newMapping.validateAgainstServer(messages, context, mapDefinition);
            if (errorCount > 0)
            {
                Dialogs.showWarning("Mapping is Invalid", messages.toString());
            }
        }
        catch (Exception ex)
        {
            Dialogs.showError(context, "Error while Performing Validation", ex);
            return false;
        }
        return errorCount == 0;
    }

    // Requires a chosen source, since getTitle is called on it; the value tab that holds this
    // button is disabled until a source is chosen. Source values that are already mapped are
    // passed to the dialog.
    protected void openSourceValueSearch(ComboBox cbo) throws Exception
    {
        Set<String> values = collectSourceValues();

        TableLayouts.showValueSearch(context, parentNode, mapDefinition.getSourceFormName(),
                sourceFieldProperty.getValue().getTitle(), cbo,
                context.getSourceServer(), values);
    }

    // Passes the target values already used in the working pairs to the search dialog.
    protected void openTargetValueSearch(ComboBox cbo) throws Exception
    {
        Set<String> values = collectTargetValues();

        TableLayouts.showValueSearch(context, parentNode, mapDefinition.getTargetFormName(),
                currentMapping.getTargetField(), cbo,
                context.getTargetServer(), values);
    }

    // Collects the map's keys, since each pair is stored under its source value.
    private Set<String> collectSourceValues()
    {
        Set<String> valList = new HashSet<>();
        for (ValueMapping v : valueMappings.values())
        {
            valList.add(v.getSourceValue());
        }
        return valList;
    }

    // Several pairs may share a target value, and the set holds each value once, including a
    // single null.
    private Set<String> collectTargetValues()
    {
        Set<String> valList = new HashSet<>();
        for (ValueMapping v : valueMappings.values())
        {
            valList.add(v.getTargetValue());
        }
        return valList;
    }

    @Override public double getPrefHeight()
    {
        return paneMain.getPrefHeight();
    }

    // endregion

    // region Table Styling

    private void styleSourceColumn(TableColumn<ValueMappingRow, String> col)
    {
        // mark fixed source values and attach a tooltip to each cell
        col.setCellFactory(
                new Callback<TableColumn<ValueMappingRow, String>, TableCell<ValueMappingRow, String>>()
                {
                    // The factory is called once for each cell the table creates, and each cell is
                    // reused for different rows as the table scrolls.
                    @Override
                    public TableCell<ValueMappingRow, String>  call(TableColumn<ValueMappingRow, String> param)
                    {
                        return new TableCell<ValueMappingRow, String>()
                        {
                            @Override protected void updateItem(String item, boolean empty)
                            {
                                // The superclass call must run first so the cell's item and empty
                                // state are updated.
                                super.updateItem(item, empty);
                                if (!empty)
                                {
                                    setText(item);
                                    // A reused cell can be asked to update before its row has an
                                    // item, and in that case it gets no tooltip.
                                    if (getTableRow().getItem() != null)
                                    {
                                        // Because cells are reused, the fixedValue class has to be
                                        // removed again for rows whose source is editable, or it
                                        // would carry over from an earlier row.
                                        if (getTableRow().getItem().sourceFixedProperty().getValue())
                                            getStyleClass().add("fixedValue");
                                        else
                                            getStyleClass().removeAll("fixedValue");

                                        setTooltip(new SourceValueTooltip(getTableRow().getItem()));
                                    }
                                    else
                                    {
                                        setTooltip(null);
                                    }
                                }
                                else
                                {
                                    // Empty cells are reset fully so they show no text, tooltip or
                                    // style left over from an earlier row.
                                    setText(null);
                                    setTooltip(null);

                                    getStyleClass().remove("fixedValue");
                                }
                            }
                        };
                    }
                });
    }

    private void styleTargetColumn(TableColumn<ValueMappingRow, String> col)
    {
        col.setCellFactory(
                new Callback<TableColumn<ValueMappingRow, String>, TableCell<ValueMappingRow, String>>()
                {
                    @Override
                    public TableCell<ValueMappingRow, String>  call(TableColumn<ValueMappingRow, String> param)
                    {
                        return new TableCell<ValueMappingRow, String>()
                        {
                            @Override protected void updateItem(String item, boolean empty)
                            {
                                super.updateItem(item, empty);
                                if (!empty)
                                {
                                    setText(item);
                                    ValueMappingRow tblItem = getTableRow().getItem();
                                    if (tblItem != null)
                                    {
                                        if (tblItem.targetFixedProperty().getValue())
                                            getStyleClass().add("fixedValue");
                                        else
                                            getStyleClass().remove("fixedValue");

                                        // A mapped row with no target value shows "{NULL}" so it
                                        // can be told apart from an unmapped row, whose target
                                        // cell is blank.
                                        if (tblItem.isMapped() && tblItem.getTargetValue() == null)
                                            setText("{NULL}");

                                        setTooltip(new TargetValueTooltip(tblItem));
                                    }
                                    else
                                    {
                                        setTooltip(null);
                                    }
                                }
                                else
                                {
                                    setText(null);
                                    setTooltip(null);

                                    getStyleClass().remove("fixedValue");
                                }
                            }
                        };
                    }
                });
    }

    // Sets its text when it is created and again each time it is shown, so the text stays current
    // if the row changes while the cell is displayed.
    private class TargetValueTooltip extends Tooltip
    {
        private ValueMappingRow row;

        public TargetValueTooltip(ValueMappingRow valueRow)
        {
            super();
            row = valueRow;
            // Clearing the style classes and adding back only "tooltip" drops every other class
            // the tooltip had.
            getStyleClass().clear();
            getStyleClass().add("tooltip");
            setText(row.getTargetTooltipText());
            setOnShown(new EventHandler()
            {
                @Override public void handle(Event e)
                {
                    setText(row.getTargetTooltipText());
                }
            });
        }
    }

    // Same behaviour as TargetValueTooltip, but it reads the row's source tooltip text.
    private class SourceValueTooltip extends Tooltip
    {
        private ValueMappingRow row;

        public SourceValueTooltip(ValueMappingRow valueRow)
        {
            super();
            row = valueRow;
            getStyleClass().clear();
            getStyleClass().add("tooltip");
            setText(row.getSourceTooltipText());
            setOnShown(new EventHandler()
            {
                @Override public void handle(Event e)
                {
                    setText(row.getSourceTooltipText());
                }
            });
        }
    }
    // endregion

    private void putMapping(String key, ValueMapping mapping)
    {
        // The flag keeps the selection listener from treating the programmatic selection at 1403
        // as a user moving between rows.
        suppressSelection = true;
        this.valueMappings.put(key, mapping);
        selectRowForValue(key);
        suppressSelection = false;
    }

    private boolean isTempVariable()
    {
        // Objects.equals also handles a null combo value, which counts as a source field.
        return Objects.equals(cboSourceType.getValue(), TEMP_VARIABLE_TYPE);
    }

    private String getTempVariableName()
    {
        // Returns null when no temporary variable is chosen, and save then stores that null as the
        // source.
        return cboTempVariable.getValue() == null ? null : cboTempVariable.getValue().getName();
    }
}
