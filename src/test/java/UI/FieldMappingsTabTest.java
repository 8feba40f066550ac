/*
 * Drives the form mapping editor end to end. Before each test a StandInInstance is started from an
 * XML data file, a fresh ConnectionContext gets a connected source and target, one DataManagerDef
 * is registered, and MappingController opens its editor. Tests then work the controls by fx:id and
 * check the definition's mapping store. All UI work goes through FxTest.fx, so it runs on the
 * JavaFX thread while the test thread waits; dialogs are caught with dialogAfter. Two tests save
 * the project into the temporary directory and load it again to check what persists.
 */
package UI;

import static UI.FxTest.*;
import static org.junit.jupiter.api.Assertions.*;

import app.connection.AssignmentFieldMapping;
import app.connection.ConnectParameters.ConnectionRole;
import app.connection.ConnectionContext;
import app.connection.DataManagerDef;
import app.connection.FieldMapping;
import app.connection.LookupFieldMapping;
import app.connection.RemedyConnection;
import app.connection.ServiceNowConnection;
import app.connection.SimpleFieldMapping;
import app.connection.ValueFieldMap;
import com.bmc.arsys.api.ARServerUser;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import mappings.FieldMappingList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import servicenow.StandInInstance;
import app.connection.QualifierResult;
import app.expr.Assignment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;
import javafx.stage.Window;
import tables.ValueMappingTableModel;

/** The form mapping editor on the Remedy and ServiceNow stand-ins, through its controller on the JavaFX thread. */
class FieldMappingsTabTest {

    /**
     * JUnit gives each test method a new directory here, so a saved p.xml never leaks from one
     * test into another.
     */
    @TempDir
    File dir;
    /**
     * Serves the URL the target connection is built with; stopped after every test.
     */
    StandInInstance instance;
    ConnectionContext project;
    DataManagerDef dmd;
    /**
     * The controller returned by openMapping; tests call its applyChanges directly.
     */
    FieldMappingsTabController tab;
    /**
     * Root of the editor's scene and the base of every find lookup; nodes in other windows, such
     * as dialogs, are out of its reach.
     */
    Parent root;

    @BeforeEach
    void openTheEditor() throws Exception {
        // Set before the source connection is created and connected, so the ARServerUser API reads
        // its data from this file.
        System.setProperty(ARServerUser.DATA_PROPERTY, "stubs/data/arserver.xml");
        instance = new StandInInstance(0, new File("stubs/data/servicenow.xml"));
        instance.start();
        project = new ConnectionContext();
        project.setConnection(ConnectionRole.SOURCE, new RemedyConnection(project, "remedy.local", "Demo", "secret", "0"));
        project.connect(ConnectionRole.SOURCE);
        project.setConnection(ConnectionRole.TARGET, new ServiceNowConnection(project, instance.getUrl(), "admin", "admin"));
        project.connect(ConnectionRole.TARGET);
        dmd = new DataManagerDef("Incidents", "HPD:Help Desk", "incident");
        // Added on the JavaFX thread, like every other change made while the editor may be
        // listening.
        fx(() -> project.getMappingService().add(dmd));
        tab = fx(() -> new MappingController().openMapping(dmd, project));
        // The editor opens in its own window, so its root is taken from the scene that holds the
        // field table.
        root = fx(() -> lookupTable().getScene().getRoot());
    }

    @AfterEach
    void stop() {
        instance.stop();
    }

    /**
     * Scans every open window for a scene holding #tblFieldMappings; reduce((a, b) -> b) keeps the
     * last match in Window.getWindows order, so a second editor opened later wins. get() throws if
     * no window holds the table. Must run on the JavaFX thread.
     */
    private TableView<FieldMappingList.FieldMappingRow> lookupTable() {
        return (TableView<FieldMappingList.FieldMappingRow>) Window.getWindows().stream()
                .filter(w -> w.getScene() != null && w.getScene().lookup("#tblFieldMappings") != null)
                .reduce((a, b) -> b).get().getScene().lookup("#tblFieldMappings");
    }

    /**
     * The unchecked cast trusts the caller's target type, so a wrong type fails at the call site;
     * an unknown id gives null.
     */
    private <T> T find(String id) {
        return (T) root.lookup("#" + id);
    }

    private List<String> rows() throws Exception {
        // Target names in table order, so the result reflects any applied filter.
        return fx(() -> lookupTable().getItems().stream().map(FieldMappingList.FieldMappingRow::getTargetName).toList());
    }

    private void select(String target) throws Exception {
        fx(() -> {
            TableView<FieldMappingList.FieldMappingRow> table = lookupTable();
            // Cleared first so at most one row is selected; a target with no row leaves the
            // selection empty.
            table.getSelectionModel().clearSelection();
            table.getItems().stream().filter(r -> r.getTargetName().equals(target)).findFirst().ifPresent(r -> table.getSelectionModel().select(r));
        });
    }

    /** Creates a mapping of the type on the target through the detail pane and applies it. */
    private void map(String target, String type, String... values) throws Exception {
        // Fill and apply run as separate fx calls, so the pane built for the chosen type is in
        // place before it is applied.
        fill(target, type, values);
        fx(applyPane());
    }

    /**
     * The detail pane's first child is the pane of the current mapping type; lookup(".button")
     * returns the first node with the button style class inside it, which acts as that pane's
     * apply. It is returned as a Runnable so dialogAfter can run it when applying is expected to
     * raise a dialog.
     */
    private Runnable applyPane() {
        return () -> ((Button) ((Pane) find("paneFieldMappingDetail")).getChildren().get(0).lookup(".button")).fire();
    }

    /** Fills the detail pane of a new mapping of the type on the target. */
    private void fill(String target, String type, String... values) throws Exception {
        // Values are used in the order of the fixed id list below, and only by controls the pane
        // contains. For "Lookup", the three values go to txtLookupForm, txtQualifier and
        // cboReturnField. Supplying too few values throws ArrayIndexOutOfBoundsException.
        select(target);
        fx(() -> ((ChoiceBox<String>) find("cboNewMappingType")).setValue(type));
        fx(() -> {
            Node pane = ((Pane) find("paneFieldMappingDetail")).getChildren().get(0);
            int i = 0;
            // A ChoiceBox is neither a ComboBox nor a text control, so it takes no value; an
            // absent id gives null and is skipped the same way.
            for (String id : new String[]{"cboSourceField", "cboMatchField", "txtExpression", "txtLookupForm", "txtQualifier", "cboReturnField"}) {
                Node control = pane.lookup("#" + id);
                if (control instanceof ComboBox) {
                    ((ComboBox<String>) control).setValue(values[i++]);
                } else if (control instanceof TextArea || control instanceof TextField) {
                    ((TextInputControl) control).setText(values[i++]);
                }
            }
        });
    }

    @Test
    void listsTheTargetFieldsAndFiltersThem() throws Exception {
        // Every target field of the form, in alphabetical order, with none mapped yet.
        assertEquals(List.of("active", "caller_id", "number", "opened_at", "priority", "short_description"), rows());
        FieldMappingList.FieldMappingRow number = fx(() -> lookupTable().getItems().stream().filter(r -> r.getTargetName().equals("number")).findFirst().get());
        assertTrue(number.mandatoryProperty().get());
        // The expected text is the label template with its placeholder replaced, giving "Source
        // Form:".
        assertEquals("Source [#Form#]:".replace("[#Form#]", "Form"), fx(() -> ((Label) find("lblSourceForm")).getText()));
        // The filter pane is opened before its text field is filled and the filter applied.
        fx(() -> ((Button) find("btnFilterList")).fire());
        fx(() -> ((TextField) find("targetFieldFilter")).setText("desc"));
        fx(() -> ((Button) find("btnApplyFilter")).fire());
        // Only target names containing "desc" remain.
        assertEquals(List.of("short_description"), rows());
    }

    @Test
    void createsMappingsOfEachKindInTheirPanesAndClearsThem() throws Exception {
        // One mapping of each kind; the Reference mapping takes a source field and a match field,
        // the Lookup mapping a form, a qualifier and a return field.
        map("short_description", "Simple", "Short Description");
        map("number", "Assignment", "'INC' + \"Request ID\"");
        map("caller_id", "Reference", "Short Description", "name");
        map("priority", "Lookup", "CTM:People", "\"Person ID\" = #Request ID#", "Full Name");
        assertEquals("Short Description", ((SimpleFieldMapping) dmd.getMappingStore().getMapping("short_description")).getSourceField());
        assertEquals("'INC' + \"Request ID\"", ((AssignmentFieldMapping) dmd.getMappingStore().getMapping("number")).getExpression());
        assertEquals("CTM:People", ((LookupFieldMapping) dmd.getMappingStore().getMapping("priority")).getLookup().getForm());
        // A Reference mapping is checked only by its type.
        assertEquals(FieldMapping.FieldMappingType.Reference, dmd.getMappingStore().getMapping("caller_id").getMappingType());
        assertEquals("Simple", fx(() -> lookupTable().getItems().stream().filter(r -> r.getTargetName().equals("short_description"))
                .findFirst().get().mappingTypeProperty().get()));

        // An unclosed quote makes the expression invalid, so applying raises an error dialog
        // instead of storing the mapping.
        fill("active", "Assignment", "'abc");
        DialogPane invalid = dialogAfter(applyPane());
        assertTrue(invalid.getContentText().startsWith("active: Closing ' not found"), invalid.getContentText());
        press(invalid, ButtonType.OK);
        // The rejected mapping leaves the store untouched.
        assertNull(dmd.getMappingStore().getMapping("active"));
        // The pane stays on the Assignment type after the error, so only the expression needs
        // correcting before applying again.
        fx(() -> ((TextArea) ((Pane) find("paneFieldMappingDetail")).lookup("#txtExpression")).setText("TRUE"));
        fx(applyPane());
        assertEquals("TRUE", ((AssignmentFieldMapping) dmd.getMappingStore().getMapping("active")).getExpression());

        select("number");
        // Clearing a mapping asks first; only YES removes it from the store.
        DialogPane confirm = dialogAfter(() -> ((Button) find("btnClear")).fire());
        assertTrue(confirm.getContentText().contains("remove the mapping for \nnumber"));
        press(confirm, ButtonType.YES);
        assertNull(dmd.getMappingStore().getMapping("number"));

        // a variable added in the dialog is a row at once and takes a mapping; removed, it leaves and the filter tab refreshes
        Platform.runLater(() -> root.lookupAll(".button").stream()
                .filter(b -> "Variables".equals(((Button) b).getText())).findFirst().ifPresent(b -> ((Button) b).fire()));
        // The Variables button was fired with runLater rather than fx so the test thread does not
        // wait on it; instead it polls until a window holding #lstVariables is open.
        waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().lookup("#lstVariables") != null));
        Parent variables = fx(() -> Window.getWindows().stream()
                .filter(w -> w.getScene().lookup("#lstVariables") != null).findFirst().get().getScene().getRoot());
        // Dialog buttons have no ids here, so Add, Remove and Close are found by their text.
        Runnable add = () -> ((Button) variables.lookupAll(".button").stream().filter(b -> "Add".equals(((Button) b).getText())).findFirst().get()).fire();
        fx(() -> ((TextField) variables.lookup("#txtName")).setText("total"));
        fx(add);
        // Typing "total" produces a variable row named "!total!".
        assertTrue(rows().contains("!total!"));
        map("!total!", "Assignment", "\"Short Description\"");
        assertEquals(FieldMapping.TargetType.VARIABLE, dmd.getMappingStore().getMapping("!total!").getTargetType());
        // A source filter is set before the variable is removed so the check below can see it
        // reset.
        fx(() -> ((TextArea) root.lookup("#txtFilter")).setText("\"Status\" = 2"));
        // Selecting, removing and closing run in one fx call, so the variables window closes in
        // the same pass.
        fx(() -> {
            ((ListView<String>) variables.lookup("#lstVariables")).getSelectionModel().select("!total!");
            ((Button) variables.lookupAll(".button").stream().filter(b -> "Remove".equals(((Button) b).getText())).findFirst().get()).fire();
            ((Button) variables.lookupAll(".button").stream().filter(b -> "Close".equals(((Button) b).getText())).findFirst().get()).fire();
        });
        assertFalse(rows().contains("!total!"));
        assertNull(dmd.getMappingStore().getMapping("!total!"));
        // Removing the variable leaves the filter text empty.
        assertEquals("", fx(() -> ((TextArea) root.lookup("#txtFilter")).getText()));

        // the key mapping tab offers the targets mapped in the open editor
        ComboBox<String> targetKey = (ComboBox<String>) root.lookup("#cboTargetKey");
        fx(() -> {
            ((TabPane) find("tabPane")).getSelectionModel().select(4);
            // The popup is opened and closed before the items are read.
            targetKey.show();
            targetKey.hide();
        });
        // Sorted because the order is not asserted: number is absent because its mapping was
        // cleared, and !total! because the variable was removed.
        assertEquals(List.of("active", "caller_id", "priority", "short_description"), fx(() -> targetKey.getItems().stream().sorted().toList()));
        fx(() -> {
            ((ComboBox<String>) root.lookup("#cboSourceKey")).setValue("Request ID");
            targetKey.setValue("short_description");
            ((Button) targetKey.getParent().lookupAll(".button").iterator().next()).fire();
        });
        assertEquals("short_description", dmd.getTargetKey());
    }

    @Test
    void notesAndTheOtherTabsApplyAndTheProjectKeepsThem() throws Exception {
        fx(() -> ((TextArea) find("txtNotes")).setText("Migrate open incidents"));
        // Editing the notes enables the Apply button.
        assertFalse(fx(() -> ((Button) find("btnApply")).isDisabled()));
        fx(() -> ((Button) find("btnApply")).fire());
        assertEquals("Migrate open incidents", dmd.getNotes());
        fx(() -> ((TextArea) find("txtNotes")).setText("changed"));
        // Revert restores the last applied notes and discards the unapplied "changed".
        fx(() -> ((Button) find("btnRevert")).fire());
        assertEquals("Migrate open incidents", fx(() -> ((TextArea) find("txtNotes")).getText()));

        fx(() -> ((TextArea) root.lookup("#txtFilter")).setText("\"Status\" = 1"));
        // applyChanges returns true when the pending edits are stored.
        assertTrue(fx(() -> tab.applyChanges()));
        assertEquals("\"Status\" = 1", dmd.getSourceFilter());
        fx(() -> ((TextArea) root.lookup("#txtQuery")).setText("\"number\" = #SRC.Request ID#"));
        fx(() -> ((CheckBox) root.lookup("#chkDeleteUnmatched")).setSelected(true));
        assertTrue(fx(() -> tab.applyChanges()));
        assertEquals("\"number\" = #SRC.Request ID#", dmd.getLookupQuery());
        assertTrue(dmd.isDeleteUnmatched());
        // The attachment mode is stored as the selected index, so index 2 is saved as 2.
        fx(() -> ((ChoiceBox<String>) root.lookup("#cboAttachmentMode")).getSelectionModel().select(2));
        fx(() -> ((Button) root.lookup("#cboAttachmentMode").getParent().lookupAll(".button").iterator().next()).fire());
        assertEquals(2, dmd.getAttachmentMode());

        // A field mapping is added so the saved file also carries one mapping of its own.
        map("short_description", "Simple", "Short Description");
        File file = new File(dir, "p.xml");
        // Written as a Callable returning null, so any exception from save reaches the test
        // through fx.
        fx(() -> {
            project.save(file);
            return null;
        });
        ConnectionContext loaded = ConnectionContext.load(file);
        // The only definition in the saved project.
        DataManagerDef reopened = loaded.getMappingService().mappings().get(0);
        assertEquals("Migrate open incidents", reopened.getNotes());
        assertEquals("\"Status\" = 1", reopened.getSourceFilter());
        assertEquals(2, reopened.getAttachmentMode());
        assertEquals("Short Description", ((SimpleFieldMapping) reopened.getMappingStore().getMapping("short_description")).getSourceField());

        // its editor opens on the source filter with nothing on stderr
        loaded.setConnection(ConnectionRole.SOURCE, new RemedyConnection(loaded, "remedy.local", "Demo", "secret", "0"));
        loaded.connect(ConnectionRole.SOURCE);
        loaded.setConnection(ConnectionRole.TARGET, new ServiceNowConnection(loaded, instance.getUrl(), "admin", "admin"));
        loaded.connect(ConnectionRole.TARGET);
        // Standard error is captured in an autoflushing stream and restored in finally, so later
        // tests print normally even if openMapping throws.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            assertNotNull(fx(() -> new MappingController().openMapping(reopened, loaded)));
        } finally {
            System.setErr(err);
        }
        assertEquals("", printed.toString());
    }

    /**
     * Looks only inside the current type's pane, so ids such as btnApply resolve to the pane's own
     * control and not to the one of the same name in the main editor.
     */
    private <T> T inPane(String id) {
        return (T) ((Pane) find("paneFieldMappingDetail")).getChildren().get(0).lookup("#" + id);
    }

    /**
     * Polls up to 200 times with 50 ms pauses, about ten seconds, evaluating each check on the
     * JavaFX thread. The last check is asserted, so a timeout fails as an assertion. The condition
     * must not block.
     */
    private void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !fx(condition); i++) {
            Thread.sleep(50);
        }
        assertTrue(fx(condition));
    }

    /**
     * Items are matched by toString because they need not be strings; no match throws
     * NoSuchElementException.
     */
    private <T> void choose(String id, String text) throws Exception {
        fx(() -> {
            ComboBox<T> box = inPane(id);
            box.setValue(box.getItems().stream().filter(i -> i.toString().equals(text)).findFirst().get());
        });
    }

    /**
     * Each row reads "source=target"; an unmapped target prints as "null" through string
     * concatenation.
     */
    private List<String> valueRows() throws Exception {
        return fx(() -> ((TableView<ValueMappingTableModel.ValueMappingRow>) inPane("tblValueMappings")).getItems().stream()
                .map(r -> r.getSourceValue() + "=" + r.getTargetValue()).toList());
    }

    @Test
    void mapsValuesInTheValuePane() throws Exception {
        // The temporary variable is registered before the Value pane opens, so the variable source
        // can offer it later.
        dmd.getTempVariables().put("tier", new QualifierResult.TempVariable("tier", Assignment.DataType.STRING));
        select("priority");
        fx(() -> ((ChoiceBox<String>) find("cboNewMappingType")).setValue("Value"));
        // Both value lists load in the background, so nothing is chosen until both report loaded.
        waitUntil(() -> ((Controls.SourceFieldComboBox) inPane("cboSourceField")).isLoaded()
                && ((Controls.TargetFieldValueComboBox) inPane("cboTargetValue")).isLoaded());
        choose("cboSourceField", "Status");
        waitUntil(() -> ((Controls.SourceFieldValueComboBox) inPane("cboSourceValue")).isLoaded());
        // The three stored values of Status, all still unmapped.
        assertEquals(List.of("0=null", "1=null", "2=null"), valueRows());
        // With a field as source, free text is unavailable for source values.
        assertTrue(fx(() -> ((CheckBox) inPane("chkSourceFreeText")).isDisabled()));

        // The combos show labels while the table shows stored values. Choosing "New" and "1 -
        // Critical" then adding gives the row "0=1".
        choose("cboSourceValue", "New");
        choose("cboTargetValue", "1 - Critical");
        fx(() -> ((Button) inPane("btnAddMapping")).fire());
        choose("cboSourceValue", "Assigned");
        // Free text lets the target be typed: "Assigned" is stored as 1, giving "1=7".
        fx(() -> ((CheckBox) inPane("chkTargetFreeText")).setSelected(true));
        fx(() -> ((TextField) inPane("txtTargetValue")).setText("7"));
        fx(() -> ((Button) inPane("btnAddMapping")).fire());
        assertEquals(List.of("0=1", "1=7", "2=null"), valueRows());
        choose("cboSourceValue", "New");
        fx(() -> ((CheckBox) inPane("chkTargetFreeText")).setSelected(false));
        choose("cboTargetValue", "3 - Moderate");
        // Update changes the existing row for 0 from 1 to 3 instead of adding a row.
        fx(() -> ((Button) inPane("btnUpdateMapping")).fire());
        choose("cboSourceValue", "Assigned");
        DialogPane remove = dialogAfter(() -> ((Button) inPane("btnRemoveMapping")).fire());
        // The confirmation names the stored source value, '1', and not its label.
        assertEquals("Do you want to remove the mapping for value '1'?", remove.getContentText());
        press(remove, ButtonType.YES);
        // After removal, "Assigned" is unmapped again.
        assertEquals(List.of("0=3", "1=null", "2=null"), valueRows());

        // Mapped-source shows only rows with a target; unmapped-source shows only rows without
        // one.
        fx(() -> ((RadioButton) inPane("optTableFilterMappedSource")).setSelected(true));
        assertEquals(List.of("0=3"), valueRows());
        fx(() -> ((RadioButton) inPane("optTableFilterUnmappedSource")).setSelected(true));
        assertEquals(List.of("1=null", "2=null"), valueRows());
        fx(() -> ((RadioButton) inPane("optTableFilterAll")).setSelected(true));
        // Column 1 is visible by default and is hidden once the show-source-value option is
        // chosen.
        assertTrue(fx(() -> ((TableView<?>) inPane("tblValueMappings")).getColumns().get(1).isVisible()));
        fx(() -> ((RadioButton) inPane("optShowSourceValue")).setSelected(true));
        assertFalse(fx(() -> ((TableView<?>) inPane("tblValueMappings")).getColumns().get(1).isVisible()));

        // The default value field stays disabled until the no-match action is "Set Default".
        assertTrue(fx(() -> ((TextField) inPane("txtDefaultValue")).isDisabled()));
        fx(() -> ((ComboBox<String>) inPane("cboNoMatchAction")).setValue("Set Default"));
        fx(() -> ((TextField) inPane("txtDefaultValue")).setText("5"));
        DialogPane valid = dialogAfter(() -> ((Button) inPane("btnValidate")).fire());
        assertEquals("The value mapping is valid.", valid.getContentText());
        press(valid, ButtonType.OK);
        fx(() -> ((Button) inPane("btnApply")).fire());
        assertEquals("Value", fx(() -> lookupTable().getItems().stream().filter(r -> r.getTargetName().equals("priority"))
                .findFirst().get().mappingTypeProperty().get()));

        File file = new File(dir, "p.xml");
        fx(() -> {
            project.save(file);
            return null;
        });
        // The mapping is read back from the saved file.
        ValueFieldMap reopened = (ValueFieldMap) ConnectionContext.load(file).getMappingService().mappings().get(0).getMappingStore().getMapping("priority");
        assertEquals("Status", reopened.getSourceField());
        assertEquals("Set Default", reopened.describeNoMatchAction());
        assertEquals("5", reopened.getDefaultValue());
        assertEquals("3", reopened.getValueMappings().get("0").getTargetValue());
        // Only the mapped row is saved; the two unmapped source values are not.
        assertEquals(1, reopened.getValueMappings().size());

        select("priority");
        // Switching the source to a temporary variable; index 0 selects "tier", the only variable.
        fx(() -> ((ComboBox<String>) inPane("cboSourceType")).setValue("Temporary Variable"));
        fx(() -> ((ComboBox<Object>) inPane("cboTempVariable")).getSelectionModel().select(0));
        // A variable has no value list, so choosing one turns on free text for source values.
        assertTrue(fx(() -> ((CheckBox) inPane("chkSourceFreeText")).isSelected()));
        fx(() -> ((TextField) inPane("txtSourceValue")).setText("gold"));
        fx(() -> ((CheckBox) inPane("chkTargetFreeText")).setSelected(true));
        fx(() -> ((TextField) inPane("txtTargetValue")).setText("1"));
        fx(() -> ((Button) inPane("btnAddMapping")).fire());
        fx(() -> ((Button) inPane("btnApply")).fire());
        ValueFieldMap tier = (ValueFieldMap) dmd.getMappingStore().getMapping("priority");
        assertTrue(tier.isTempVariableSource());
        // The mapping is now keyed by the typed text "gold".
        assertEquals("1", tier.getValueMappings().get("gold").getTargetValue());
    }

    @Test
    void aLaterLoadOutdatesAnEarlierSlowerOne() throws Exception {
        CountDownLatch slow = new CountDownLatch(1);
        // keyOf is given as the identity, each item serving as its own key. Both loads start from
        // the instance initializer; the first blocks on the latch until it is released.
        Controls.LoadingComboBox<String> box = fx(() -> new Controls.LoadingComboBox<String>() {
            {
                load(() -> { slow.await(); return List.of("earlier"); }, (o, a, b) -> { });
                load(() -> List.of("later"), (o, a, b) -> { });
            }

            @Override
            protected String keyOf(String item) {
                return item;
            }
        });
        // Loaded is reported by the later, quick load while the earlier one is still blocked.
        waitUntil(box::isLoaded);
        slow.countDown();
        // Releasing the latch and pausing gives the earlier load time to finish.
        Thread.sleep(300);
        // Its result arrives last but is discarded, so the items stay those of the later load.
        assertEquals(List.of("later"), fx(() -> List.copyOf(box.getItems())));
    }
}
