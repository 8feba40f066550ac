package UI;

import app.connection.ConnectionContext;
import app.connection.FieldMapDefinition;
import app.connection.FieldMapping;
import java.util.Observable;
import java.util.Observer;
import javafx.scene.Node;
import javafx.stage.Stage;

/**
 * The base of the field mapping detail panes: each edits one mapping of its kind and stores it in the
 * form mapping's store when applied.
 */
public abstract class MappingControllerBase implements Observer {

    protected Stage stage;

    public abstract void loadMapping(ConnectionContext context, FieldMapDefinition definition, FieldMapping mapping) throws Exception;

    /** Applies the pane's edits; tells whether they were valid and stored. */
    public abstract boolean save();

    public abstract FieldMapping getMapping();

    /** The pane's root node. */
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
            if (n == getFocusNode()) {
                return true;
            }
        }
        return false;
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
