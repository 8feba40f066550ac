package support;

import app.cache.FieldCache;
import app.connection.ConnectionContext;
import java.util.Set;
import javafx.beans.binding.Bindings;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import schema.ChoiceValue;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class TableLayouts {

    /** Makes Ctrl+key press the button while the pane holds the focus; the pane hears the keys its nodes receive. */
    public static void installShortcut(javafx.scene.Scene scene, javafx.scene.control.Button button, javafx.scene.layout.Pane pane,
            javafx.scene.input.KeyCode key) {
        pane.addEventFilter(javafx.scene.input.KeyEvent.KEY_PRESSED, event -> {
            if (event.isShortcutDown() && event.getCode() == key && !button.isDisabled()) {
                button.fire();
                event.consume();
            }
        });
    }

    /**
     * Sizes the table's columns in order: a width above 1 is fixed in pixels, one of 1 or less is that
     * share of the width the fixed columns leave.
     */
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

    /** Lets the user pick one of the values the combo box lists for the field; the values already mapped are marked. */
    public static void showValueSearch(ConnectionContext context, Node owner, String form, String field, ComboBox<?> box,
            FieldCache server, Set<String> mapped) {
        showSearch(owner, String.format("%s %s.%s", context.localize("Values of"), form, field), box, mapped);
    }

    /** A dialog that filters the combo box's items by the text typed and selects the one chosen. */
    @SuppressWarnings("unchecked")
    public static void showSearch(Node owner, String title, ComboBox<?> box, Set<String> marked) {
        TextField filter = new TextField();
        FilteredList<Object> items = new FilteredList<>((javafx.collections.ObservableList<Object>) box.getItems());
        filter.textProperty().addListener((o, was, text) -> items.setPredicate(
                item -> text.isEmpty() || item.toString().toLowerCase().contains(text.toLowerCase())));
        ListView<Object> list = new ListView<>(items);
        list.setCellFactory(view -> new ListCell<>() {
            @Override
            protected void updateItem(Object item, boolean empty) {
                super.updateItem(item, empty);
                String key = item instanceof ChoiceValue ? ((ChoiceValue) item).getValue() : String.valueOf(item);
                setText(empty ? null : item + (marked.contains(key) ? "   (mapped)" : ""));
            }
        });
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.initOwner(owner.getScene().getWindow());
        dialog.getDialogPane().setContent(new VBox(6, filter, list));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        if (dialog.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK && list.getSelectionModel().getSelectedItem() != null) {
            ((ComboBox<Object>) box).setValue(list.getSelectionModel().getSelectedItem());
        }
    }
}
