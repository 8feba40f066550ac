/*
 * Table row whose disabled pseudo class tracks whether its mapping is enabled. Each non-empty
 * update binds a fresh state property to the negation of the item's enabled property. Empty rows
 * drop that binding and clear the class.
 */
package UI;

import app.connection.DataManagerDef;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.scene.control.TableRow;

class DisabledTableRow extends TableRow<DataManagerDef> {

        BooleanProperty disabledProperty = null;
        final DisabledRowFactory factory;

        DisabledTableRow(DisabledRowFactory factory) {
            super();
            this.factory = factory;
        }

        @Override
        protected void updateItem(DataManagerDef item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // Rows are reused for different items, so the old binding is released first;
                // otherwise this row would keep following the previous item's enabled flag.
                if (disabledProperty != null) {
                    disabledProperty.unbind();
                }
                disabledProperty = new DisabledStateProperty(this, false);
                // Binding invalidates the new property, so the pseudo class matches the new item
                // at once.
                disabledProperty.bind(Bindings.not(item.enabledProperty()));
            } else {
                if (disabledProperty != null) {
                    disabledProperty.unbind();
                    disabledProperty = null;
                }
                setDisabledPseudoClassState(false);
            }
        }

        // Gives the state property access to the protected pseudo class update.
        void setDisabledPseudoClassState(boolean active) {
            pseudoClassStateChanged(factory.disablePseudoClass, active);
        }

    }
