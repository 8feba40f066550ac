/*
 * Shows a boolean cell value as a check box and writes each click back to the row's observable
 * value. The one check box passed in is reused for every item this cell shows; empty rows and null
 * items show no graphic.
 */
package Controls;

import javafx.beans.value.ObservableValue;
import javafx.beans.value.WritableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;

/**
 * A table cell whose check box edits the boolean value of its row.
 */
public class EditingCheckbox<S, T> extends TableCell<S, T> {

    private final CheckBox checkBox;

    public EditingCheckbox(TableView<S> table, CheckBox checkBox) {
        this.checkBox = checkBox;
        checkBox.setOnAction(e -> {
            ObservableValue<T> value = getTableColumn().getCellObservableValue(getIndex());
            // Only writable cell values are updated; any other observable leaves the row's data as
            // it was.
            if (value instanceof WritableValue) {
                ((WritableValue<Boolean>) value).setValue(checkBox.isSelected());
            }
            // The row just clicked becomes the table's only selected row.
            table.getSelectionModel().clearAndSelect(getIndex());
        });
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setGraphic(null);
        } else {
            checkBox.setSelected(Boolean.TRUE.equals(item));
            setGraphic(checkBox);
        }
    }
}
