package UI;

import app.connection.ConnectionContext;
import app.connection.FieldMapDefinition;
import app.connection.FieldMapping;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import schema.FieldDefinition;
import support.TableLayouts;

/**
 * The base of the field mapping detail panes: each edits one mapping of its kind and stores it in the
 * form mapping's store when applied.
 */
public abstract class MappingControllerBase implements Observer {

    protected Stage stage;

    /** The pane's root node. */
    @FXML protected Pane parentNode;

    protected ConnectionContext context;
    protected FieldMapDefinition mapDefinition;
    protected boolean initialized;

    public abstract void loadMapping(ConnectionContext context, FieldMapDefinition definition, FieldMapping mapping) throws Exception;

    /** Applies the pane's edits; tells whether they were valid and stored. */
    public abstract boolean save();

    public abstract FieldMapping getMapping();

    /** The node to give the focus to. */
    public abstract Node getFocusNode();

    public abstract boolean hasChanges();

    public abstract double getPrefHeight();

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /** 1 when the pane holds edits to apply, else 0. */
    public int getState() {
        return hasChanges() ? 1 : 0;
    }

    /** Tells whether the node lies in the pane. */
    public boolean ownsNode(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (n == parentNode) {
                return true;
            }
        }
        return false;
    }

    /** The name of the field chosen in the combo box, or null. */
    protected static String getSelectedFieldName(ComboBox<? extends FieldDefinition> box) {
        return box.getValue() == null ? null : box.getValue().getName();
    }

    protected static String getComboValue(ComboBox<String> box) {
        return box.getValue();
    }

    /** Lets the user pick one of the combo box's fields from a searchable list. */
    protected void openFieldSearch(ComboBox<?> box) {
        TableLayouts.showSearch(parentNode, context.localize("Find [#Field#]"), box, Set.of());
    }

    public void close() {
        if (getMapping() != null) {
            getMapping().deleteObserver(this);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
    }
}
