/*
 * Creates the rows of the mappings table. Each call returns a new DisabledTableRow that reads the
 * shared disabled pseudo class from this factory, and attaches a RowClickHandler that opens
 * mappings on double click.
 */
package UI;

import app.connection.DataManagerDef;
import javafx.css.PseudoClass;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

class DisabledRowFactory implements Callback<TableView<DataManagerDef>, TableRow<DataManagerDef>> {

    final ProjectMappingsController controller;
    final  PseudoClass disablePseudoClass;

    DisabledRowFactory(ProjectMappingsController controller, PseudoClass pc) {
        this.controller = controller;
        disablePseudoClass = pc;
    }

    @Override
    public TableRow<DataManagerDef> call(TableView<DataManagerDef> mappingTableView) {
        DisabledTableRow row = new DisabledTableRow(this);

        // As a filter on the row, this runs in the capture phase, before any filter or handler on
        // the row's cells.
        row.addEventFilter(MouseEvent.MOUSE_CLICKED, new RowClickHandler(this));

        return row;
    }

}
