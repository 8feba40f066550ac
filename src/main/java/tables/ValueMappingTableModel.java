/*
 * Builds the value mapping table's rows from two inputs: the currently selected source field's
 * choice list and an observable map of mappings keyed by source value. A change to either input,
 * or a call to setFilter, triggers refresh. refresh rebuilds every row from scratch and swaps them
 * into the one observable list the table shows, so rows are snapshots that get replaced rather
 * than updated in place. Each row looks up its target value in the target field's list to pick a
 * label and to tell list values from free text.
 */
package tables;

import app.connection.ConnectionContext;
import app.connection.ConnectionInfo;
import app.connection.FieldMapDefinition;
import app.connection.ValueMapping;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import schema.ChoiceValue;

/**
 * The rows of the value mapping table: each value of the source field's list, mapped or not, and each
 * other source value that is mapped. Filter 0 lists all rows, 1 the mapped ones, 2 the unmapped ones.
 */
public class ValueMappingTableModel {

    private final ObservableValue<ConnectionInfo> sourceField;
    private final ConnectionInfo targetField;
    /**
     * Keyed by source value. Its change listener refreshes on every put or remove, so a bulk edit
     * rebuilds the rows once per change.
     */
    private final ObservableMap<String, ValueMapping> mappings;
    private final ObservableList<ValueMappingRow> rows = FXCollections.observableArrayList();
    /**
     * Starts at 0, so every row is listed until setFilter is called.
     */
    private int filter;

    public ValueMappingTableModel(ConnectionContext context, FieldMapDefinition definition, ObservableValue<ConnectionInfo> sourceField,
            ConnectionInfo targetField, ObservableMap<String, ValueMapping> mappings) {
        this.sourceField = sourceField;
        this.targetField = targetField;
        this.mappings = mappings;
        mappings.addListener((MapChangeListener<String, ValueMapping>) change -> refresh());
        sourceField.addListener((o, was, now) -> refresh());
    }

    public ObservableList<ValueMappingRow> getRows() {
        return rows;
    }

    public void setFilter(int filter) {
        this.filter = filter;
        refresh();
    }

    /**
     * Empties the shown rows without touching the mappings, and the next change to either input
     * lists them again.
     */
    public void clear() {
        rows.clear();
    }

    /** Lists the rows again from the source field's values and the mappings. */
    public void refresh() {
        ConnectionInfo source = sourceField.getValue();
        Set<String> listed = new HashSet<>();
        ObservableList<ValueMappingRow> all = FXCollections.observableArrayList();
        // With no source field, or one without a list, only rows for mapped values are built.
        if (source != null && source.isPooled()) {
            for (ChoiceValue choice : source.listEntries()) {
                listed.add(choice.getValue());
                all.add(new ValueMappingRow(choice.getValue(), choice, mappings.get(choice.getValue())));
            }
        }
        // Mapped values that are absent from the source list come next, in the map's iteration
        // order. Example: list values 1 and 2 with mappings 2→B and 9→Z give row 1 (unmapped),
        // then rows 2 and 9 (both mapped, with 9 having no source choice).
        for (ValueMapping mapping : mappings.values()) {
            if (!listed.contains(mapping.getSourceValue())) {
                all.add(new ValueMappingRow(mapping.getSourceValue(), null, mapping));
            }
        }
        // && binds tighter than ||, so filter 1 drops unmapped rows and filter 2 drops mapped
        // ones. In the example, filter 1 keeps rows 2 and 9, filter 2 keeps row 1, and any other
        // filter keeps all rows.
        all.removeIf(row -> filter == 1 && !row.isMapped() || filter == 2 && row.isMapped());
        // setAll replaces the contents as one change, so the table sees a single update.
        rows.setAll(all);
    }

    public ValueMappingRow findRowForChoice(ChoiceValue choice) {
        return findRowForValue(choice.getValue());
    }

    public ValueMappingRow findRowForValue(String value) {
        // Searches only the rows that the current filter shows, so a value that is filtered out
        // gives null.
        return rows.stream().filter(row -> Objects.equals(row.getSourceValue(), value)).findFirst().orElse(null);
    }

    /**
     * An inner class, so each row can reach the model's target field when it resolves its target
     * label.
     */
    public class ValueMappingRow {

        private final ReadOnlyStringWrapper sourceValue;
        private final ReadOnlyStringWrapper sourceLabel;
        private final ReadOnlyStringWrapper targetValue = new ReadOnlyStringWrapper();
        private final ReadOnlyStringWrapper targetLabel = new ReadOnlyStringWrapper();
        private final ReadOnlyBooleanWrapper sourceFixed;
        private final ReadOnlyBooleanWrapper targetFixed;
        private final ChoiceValue targetChoice;
        private final boolean mapped;

        ValueMappingRow(String value, ChoiceValue sourceChoice, ValueMapping mapping) {
            sourceValue = new ReadOnlyStringWrapper(value);
            sourceLabel = new ReadOnlyStringWrapper(sourceChoice == null ? value : sourceChoice.getLabel());
            sourceFixed = new ReadOnlyBooleanWrapper(sourceChoice != null);
            mapped = mapping != null;
            // A target value found in the target field's list makes the target fixed and supplies
            // its label. Otherwise the raw target value also serves as the label.
            targetChoice = mapped && targetField != null ? targetField.lookup(mapping.getTargetValue()) : null;
            targetFixed = new ReadOnlyBooleanWrapper(targetChoice != null);
            if (mapped) {
                targetValue.set(mapping.getTargetValue());
                targetLabel.set(targetChoice == null ? mapping.getTargetValue() : targetChoice.getLabel());
            }
        }

        public String getSourceValue() {
            return sourceValue.get();
        }

        public String getTargetValue() {
            return targetValue.get();
        }

        public String getSourceDisplayValue() {
            return sourceLabel.get();
        }

        public boolean isMapped() {
            return mapped;
        }

        public boolean hasSourceChoice() {
            return sourceFixed.get();
        }

        public boolean hasTargetChoice() {
            return targetFixed.get();
        }

        public String getSourceTooltipText() {
            return hasSourceChoice() ? String.format("%s = %s (from the source field's list)", getSourceValue(), getSourceDisplayValue())
                    : String.format("%s (free text)", getSourceValue());
        }

        public String getTargetTooltipText() {
            if (!mapped) {
                return "Not mapped";
            }
            return hasTargetChoice() ? String.format("%s = %s (from the target field's list)", getTargetValue(), targetLabel.get())
                    : String.format("%s (free text)", getTargetValue());
        }

        public ReadOnlyStringProperty sourceValueProperty() {
            return sourceValue.getReadOnlyProperty();
        }

        public ReadOnlyStringProperty sourceLabelProperty() {
            return sourceLabel.getReadOnlyProperty();
        }

        public ReadOnlyStringProperty targetValueProperty() {
            return targetValue.getReadOnlyProperty();
        }

        public ReadOnlyStringProperty targetLabelProperty() {
            return targetLabel.getReadOnlyProperty();
        }

        public ReadOnlyBooleanProperty sourceFixedProperty() {
            return sourceFixed.getReadOnlyProperty();
        }

        public ReadOnlyBooleanProperty targetFixedProperty() {
            return targetFixed.getReadOnlyProperty();
        }
    }
}
