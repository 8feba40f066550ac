package support;

import javafx.beans.binding.Bindings;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class TableLayouts {

    /**
     * Sizes the table's columns in order: a width above 1 is fixed in pixels, one of 1 or less is that
     * share of the width the fixed columns leave.
     */
    /** Makes Ctrl+key press the button while the pane holds the focus. */
    public static void installShortcut(javafx.scene.Scene scene, javafx.scene.control.Button button, javafx.scene.layout.Pane pane,
            javafx.scene.input.KeyCode key) {
        scene.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, event -> {
            javafx.scene.Node focus = scene.getFocusOwner();
            boolean inPane = false;
            for (javafx.scene.Node n = focus; n != null; n = n.getParent()) {
                inPane |= n == pane;
            }
            if (event.isShortcutDown() && event.getCode() == key && inPane && !button.isDisabled()) {
                button.fire();
                event.consume();
            }
        });
    }

    public static void apply(TableView<?> table, double... widths) {
        double fixed = 0;
        for (double w : widths) {
            fixed += w > 1 ? w : 0;
        }
        for (int i = 0; i < widths.length && i < table.getColumns().size(); i++) {
            TableColumn<?, ?> col = table.getColumns().get(i);
            if (widths[i] > 1) {
                col.setPrefWidth(widths[i]);
            } else {
                col.prefWidthProperty().bind(Bindings.max(0, table.widthProperty().subtract(fixed + 2)).multiply(widths[i]));
            }
        }
    }
}
