/*
 * Edits an assignment mapping's expression in one text area. show copies the stored expression
 * into the area and apply writes it back. editedValues and mappingValues give one-element lists of
 * the typed and stored expression, so the two can be compared.
 */
package UI;

import app.connection.AssignmentFieldMapping;
import java.util.Arrays;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

/**
 * The Assignment mapping pane (FieldMappingAssignment.fxml): the expression the target takes the value of.
 */
public class AssignmentMappingController extends FieldMappingDetailController {

    @FXML private TextArea txtExpression;

    @Override
    protected void show() {
        // The mapping must be an AssignmentFieldMapping, or this cast fails.
        txtExpression.setText(((AssignmentFieldMapping) mapping).getExpression());
    }

    @Override
    protected void apply() {
        ((AssignmentFieldMapping) mapping).setExpression(txtExpression.getText());
    }

    @Override
    protected List<Object> editedValues() {
        return Arrays.asList(txtExpression.getText());
    }

    @Override
    protected List<Object> mappingValues() {
        return Arrays.asList(((AssignmentFieldMapping) mapping).getExpression());
    }
}
