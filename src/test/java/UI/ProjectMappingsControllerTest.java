/*
 * Tests the project's list of form mappings. Each test writes a three-entry project XML, loads it,
 * builds ProjectMappings.fxml in a new stage with a fresh MappingController, and selects rows and
 * fires buttons by fx:id. Results are checked on the project's mapping list, not on the table.
 * Dialogs opened by the buttons are caught with dialogAfter and answered with press.
 */
package UI;

import static UI.FxTest.*;
import static org.junit.jupiter.api.Assertions.*;

import app.connection.ConnectionContext;
import app.connection.DataManagerDef;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

class ProjectMappingsControllerTest {

    @TempDir
    File dir;
    ConnectionContext project;
    Parent root;
    TableView<DataManagerDef> table;

    @BeforeEach
    void openProject() throws Exception {
        File file = new File(dir, "Sample.xml");
        // Entries are written in the order B, A, C with Order 2, 1, 3, and C disabled, so the
        // listing below must come from Order and not from file order.
        Files.writeString(file.toPath(), "<Project><FormMappings>"
                + "<FormMapping><Identifier>B</Identifier><Order>2</Order><Enabled>true</Enabled><SourceForm>S2</SourceForm><TargetForm>T2</TargetForm></FormMapping>"
                + "<FormMapping><Identifier>A</Identifier><Order>1</Order><Enabled>true</Enabled><SourceForm>S1</SourceForm><TargetForm>T1</TargetForm></FormMapping>"
                + "<FormMapping><Identifier>C</Identifier><Order>3</Order><Enabled>false</Enabled><SourceForm>S3</SourceForm><TargetForm>T3</TargetForm></FormMapping>"
                + "</FormMappings></Project>");
        project = ConnectionContext.load(file);
        root = fx(() -> {
            FXMLLoader loader = new FXMLLoader(ProjectMappingsController.class.getResource("ProjectMappings.fxml"));
            Parent view = loader.load();
            ProjectMappingsController controller = loader.getController();
            // The controller gets its MappingController and project before the stage shows, and
            // the table layout is applied only after the stage is showing.
            controller.setMappingController(new MappingController());
            controller.setProject(project);
            Stage stage = new Stage();
            stage.setScene(new Scene(view));
            stage.show();
            controller.applyTableLayout();
            return view;
        });
        // Only the reference is taken here; the table is used inside fx calls.
        table = (TableView<DataManagerDef>) root.lookup("#dmdTable");
    }

    private List<String> identifiers() {
        // Reads the project model, so it shows what the buttons changed and not just what the
        // table displays.
        return project.getMappingService().mappings().stream().map(DataManagerDef::getIdentifier).collect(Collectors.toList());
    }

    private Runnable fire(String id) {
        // Returned as a Runnable so it can go to fx, or to dialogAfter when the button opens a
        // dialog.
        return () -> ((Button) root.lookup("#" + id)).fire();
    }

    @Test
    void listsTheProjectMappingsInOrderAndMovesThem() throws Exception {
        assertEquals(List.of("A", "B", "C"), identifiers());
        // The title takes the project name from the file name without its extension.
        assertEquals("[Sample] Mappings List", fx(() -> ((Label) root.lookup("#title")).getText()));
        fx(() -> table.getSelectionModel().clearAndSelect(2));
        // Moving C up from index 2 swaps it with B, giving A, C, B.
        fx(fire("btnMoveUpOrder"));
        assertEquals(List.of("A", "C", "B"), identifiers());
        // Order values follow the new positions: C, now second, has order 2.
        assertEquals(2, project.getMappingService().mappings().get(1).getOrder());
        fx(() -> table.getSelectionModel().clearAndSelect(0));
        fx(fire("btnMoveDownOrder"));
        // A moves down twice, from first to last, giving C, B, A.
        fx(fire("btnMoveDownOrder"));
        assertEquals(List.of("C", "B", "A"), identifiers());
    }

    @Test
    void deleteAsksForConfirmation() throws Exception {
        fx(() -> table.getSelectionModel().clearAndSelect(1));
        // Answering NO leaves the list unchanged.
        press(dialogAfter(fire("btnDeleteDMD")), ButtonType.NO);
        assertEquals(List.of("A", "B", "C"), identifiers());
        DialogPane confirm = dialogAfter(fire("btnDeleteDMD"));
        assertTrue(confirm.getContentText().contains("Any Field mappings"));
        press(confirm, ButtonType.YES);
        assertEquals(List.of("A", "C"), identifiers());
        // After B is deleted, C moves up from order 3 to order 2.
        assertEquals(2, project.getMappingService().mappings().get(1).getOrder());
    }

    @Test
    void enablesAndDisablesTheSelectedMappings() throws Exception {
        fx(() -> table.getSelectionModel().selectAll());
        fx(fire("btnDisable"));
        assertTrue(project.getMappingService().mappings().stream().noneMatch(DataManagerDef::isEnabled));
        fx(fire("btnEnable"));
        assertTrue(project.getMappingService().mappings().stream().allMatch(DataManagerDef::isEnabled));
    }

    @Test
    void oneAtATimeActionsRefuseSeveralRows() throws Exception {
        fx(() -> table.getSelectionModel().selectIndices(0, 1));
        // With two rows selected, each of these buttons shows an error instead of acting, and the
        // list stays as it was.
        for (String button : new String[]{"btnMoveUpOrder", "btnDeleteDMD", "btnChangeIdentifier", "btnOpenDMD"}) {
            DialogPane error = dialogAfter(fire(button));
            assertTrue(error.getContentText().startsWith("Only one Form Mapping"), error.getContentText());
            press(error, ButtonType.OK);
        }
        assertEquals(List.of("A", "B", "C"), identifiers());
    }

    @Test
    void changesTheIdentifierAndSavesTheProject() throws Exception {
        fx(() -> table.getSelectionModel().clearAndSelect(0));
        DialogPane rename = dialogAfter(fire("btnChangeIdentifier"));
        // The rename dialog's input is found by its style class.
        fx(() -> ((TextField) rename.lookup(".text-field")).setText("Incidents"));
        press(rename, ButtonType.OK);
        assertEquals("Incidents", project.getMappingService().mappings().get(0).getIdentifier());

        File saved = new File(dir, "Saved.xml");
        fx(() -> { project.save(saved); return null; });
        ConnectionContext reopened = ConnectionContext.load(saved);
        DataManagerDef first = reopened.getMappingService().mappings().get(0);
        assertEquals(List.of("Incidents", "S1", "T1"), List.of(first.getIdentifier(), first.getSourceForm(), first.getTargetForm()));
        assertFalse(reopened.getMappingService().mappings().get(2).isEnabled());
        // The project name follows the saved file name.
        assertEquals("Saved", reopened.getMappingService().getProjectName().get());
    }

    @Test
    void showsTheDifferencesOfAMapping() throws Exception {
        fx(() -> project.getMappingService().mappings().get(0).getDifferences().add("Field 'Status' is missing"));
        // The table is laid out so its cells reflect the new difference before they are clicked.
        fx(() -> table.layout());
        int windows = fx(() -> Window.getWindows().size());
        // Row 1 has no differences and row 4 lies past the three entries, so neither click may
        // open a window.
        for (int row : new int[]{1, 4}) { // a row without differences, an empty row
            fx(() -> clickDifferences(row));
        }
        assertEquals(windows, fx(() -> Window.getWindows().size()));
        // Only A's row has an icon, and clicking it opens a dialog naming its target and source
        // forms.
        DialogPane diff = dialogAfter(() -> assertNotNull(clickDifferences(0).getGraphic()));
        assertTrue(diff.getHeaderText().contains("Target [T1] and Source [S1]"));
        press(diff, ButtonType.CLOSE);
    }

    /**
     * Finds the rendered cell of column 5 for the row, throwing if none is rendered, and sends it
     * a synthesized single primary-button click.
     */
    private TableCell<?, ?> clickDifferences(int row) {
        TableCell<?, ?> cell = root.lookupAll(".table-cell").stream()
                .map(n -> (TableCell<?, ?>) n)
                .filter(c -> c.getTableColumn() == table.getColumns().get(5) && c.getIndex() == row).findFirst().get();
        cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED,
                0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null));
        return cell;
    }
}
