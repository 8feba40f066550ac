/*
 * Opens a row's mapping on any click count above one; a triple click opens it as well. The event
 * source must be a row holding an item whose class is exactly DataManagerDef, and that item goes
 * to the controller held by the factory.
 */
package UI;

import app.connection.DataManagerDef;
import javafx.event.EventHandler;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseEvent;

class RowClickHandler implements EventHandler<MouseEvent> {

    final DisabledRowFactory factory;

    RowClickHandler(DisabledRowFactory factory) {
        this.factory = factory;
    }

    @Override
    public void handle(MouseEvent event) {
        if (event.getClickCount() > 1) {
            TableRow c = (TableRow) event.getSource();

            if (c != null && c.getItem() != null && c.getItem().getClass() == DataManagerDef.class) {
                factory.controller.openMapping((DataManagerDef) c.getItem());
            }
        }
    }

}
