/*
 * Boolean property that copies its value onto a table row's disabled pseudo class. Each
 * invalidation pushes the current value to the row, so the row's CSS follows whatever is bound
 * into this property.
 */
package UI;

import javafx.beans.property.BooleanPropertyBase;

 class DisabledStateProperty extends BooleanPropertyBase {
        final DisabledTableRow row;

        DisabledStateProperty(DisabledTableRow row, boolean initialValue) {
            super(initialValue);
            this.row = row;
        }

        @Override
        public void invalidated() {
            row.setDisabledPseudoClassState(get());
        }

        @Override
        public Object getBean() {
            // No owning bean is reported.
            return null;
        }

        @Override
        public String getName() {
            return "disabledClassState";
        }
    }
