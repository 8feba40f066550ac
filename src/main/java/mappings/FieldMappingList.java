/*
 * Builds and maintains the row model of the field mappings table. load makes one row per target
 * form field, one per temporary variable and one per mapping whose target matches no row yet. It
 * sorts the rows by name and then registers as an observer of both the mapping store and the
 * definition. rows holds every row, while items holds the rows the filters let through, and
 * applyFilter rebuilds items from rows. Notifications are handled on the JavaFX thread: a
 * temporary variable's event changes both lists, and every row then recomputes its mapping
 * columns. clear stops the observing.
 */
package mappings;

import app.connection.ConnectionContext;
import app.connection.DataManagerDef;
import app.connection.FieldMapping;
import app.connection.QualifierResult;
import connection.MappingEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.property.BooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import schema.FieldDefinition;

/**
 * The rows of the field mappings tab: each target field of the target form, and each temporary variable,
 * with its mapping when it has one; kept up to date with the form mapping's store.
 */
public class FieldMappingList implements Observer {

    /** One target field or variable with its mapping state. */
    public class FieldMappingRow {

        private final String name;
        private final FieldMapping.TargetType kind;
        private final FieldDefinition field;
        private final StringProperty label = new SimpleStringProperty();
        private final StringProperty targetType = new SimpleStringProperty();
        private final StringProperty mappingType = new SimpleStringProperty();
        private final StringProperty source = new SimpleStringProperty();
        private final BooleanProperty difference = new SimpleBooleanProperty(false);
        private final BooleanProperty mandatory = new SimpleBooleanProperty(false);
        /**
         * The name property is fixed when the row is created and never changes.
         */
        private final StringProperty nameProperty;

        FieldMappingRow(String name, FieldMapping.TargetType kind, FieldDefinition field, String typeName) {
            this.name = name;
            this.kind = kind;
            this.field = field;
            nameProperty = new SimpleStringProperty(name);
            // Rows without a field definition, such as variables and mappings whose target has no
            // field, show their name as the label.
            label.set(field == null ? name : field.getLabel());
            targetType.set(typeName);
            // Only rows for form fields can be mandatory.
            mandatory.set(field != null && field.isMandatory());
            refresh();
        }

        void refresh() {
            // The mapping is fetched from the store each time rather than kept, so refresh picks
            // up changes in the store.
            FieldMapping m = getMapping();
            mappingType.set(m == null ? "" : FieldMapping.typeName(m.getMappingType()));
            source.set(m == null ? "" : m.describe());
            // Flags a mapped field row that has no field definition, meaning the form lacks the
            // mapped target. Variable rows are never flagged.
            difference.set(m != null && kind == FieldMapping.TargetType.FIELD && field == null);
        }

        /**
         * Null when the target has no mapping.
         */
        public FieldMapping getMapping() {
            return definition.getMappingStore().getMapping(name);
        }

        public StringProperty nameProperty() { return nameProperty; }
        public StringProperty labelProperty() { return label; }
        public StringProperty targetTypeProperty() { return targetType; }
        public StringProperty mappingTypeProperty() { return mappingType; }
        public StringProperty sourceProperty() { return source; }
        public BooleanProperty differenceProperty() { return difference; }
        public BooleanProperty mandatoryProperty() { return mandatory; }
        public FieldMapping.TargetType getKind() { return kind; }
        public String getTargetName() { return name; }
        public String getTargetType() { return targetType.get(); }
        public boolean isMapped() { return getMapping() != null; }

        /** What differs between the mapping and the target form: a mapped field the form no longer has. */
        public List<String> getDifferences() {
            // For example, a flagged row Priority on form Incident gives "The target [Priority]
            // does not exist on Incident".
            return difference.get() ? List.of(String.format("The target [%s] does not exist on %s", name, definition.getTargetForm())) : List.of();
        }

        public String getDescription() throws Exception {
            FieldMapping m = getMapping();
            // Exceptions from describe pass to the caller, whereas getSummary catches them.
            return m == null ? "" : m.describe(definition.getSourceForm(), definition.getTargetForm());
        }

        public String getSummary() {
            try {
                FieldMapping m = getMapping();
                return m == null ? String.format("%s [%s] is not mapped", name, targetType.get()) : m.getSummary(definition.getSourceForm(), definition.getTargetForm());
            } catch (Exception ex) {
                return ex.getMessage();
            }
        }
    }

    /** The order of the rows: by name, as the table's name column sorts. */
    private static final Comparator<FieldMappingRow> BY_NAME = Comparator.comparing(FieldMappingRow::getTargetName, Collator.getInstance());

    private final ConnectionContext context;
    private final DataManagerDef definition;
    /**
     * Every row, whether the filters show it or not.
     */
    private final List<FieldMappingRow> rows = new ArrayList<>();
    /**
     * The rows currently shown, a subset of rows in the same order.
     */
    private final ObservableList<FieldMappingRow> items = FXCollections.observableArrayList();

    public FieldMappingList(ConnectionContext context, DataManagerDef definition) {
        this.context = context;
        this.definition = definition;
    }

    /** Builds the rows from the target form's fields, the variables and the mappings, and follows the store. */
    public void load() throws Exception {
        // Clears the rows first, so load rebuilds the list from scratch.
        rows.clear();
        for (FieldDefinition f : context.getTargetServer().getFields(definition.getTargetForm()).values()) {
            rows.add(new FieldMappingRow(f.getName(), FieldMapping.TargetType.FIELD, f,
                    context.getTargetServer().getServer().mapFieldType(definition.getTargetForm(), f).name()));
        }
        for (QualifierResult.TempVariable v : definition.getTempVariables().values()) {
            rows.add(variableRow(v));
        }
        for (FieldMapping m : definition.getMappingStore().getFieldMappings()) {
            // A mapping whose target matches no field or variable still gets a row. That row has
            // no definition and an empty type, which lets its difference be shown.
            if (rows.stream().noneMatch(r -> r.getTargetName().equals(m.getTargetField()))) {
                rows.add(new FieldMappingRow(m.getTargetField(), m.getTargetType(), null, ""));
            }
        }
        // Rows are sorted with the default locale's collator, matching the table's name column.
        rows.sort(BY_NAME);
        // After load all rows are shown, and any earlier filter is dropped.
        items.setAll(rows);
        // Registration comes after the rows are built, so notifications only ever refresh a
        // complete list.
        definition.getMappingStore().addObserver(this);
        definition.addObserver(this);
    }

    private FieldMappingRow variableRow(QualifierResult.TempVariable v) {
        return new FieldMappingRow(v.getName(), FieldMapping.TargetType.VARIABLE, null, v.getDataType().name());
    }

    public ObservableList<FieldMappingRow> getItems() {
        return items;
    }

    /** Shows the rows that pass every filter given; a null filter passes all. */
    public void applyFilter(String sourceKey, String targetKey, String nameFilter, String typeFilter, boolean mandatoryOnly,
            Set<String> exclude, Set<String> include, String sourceFilter, String mappingTypeFilter) {
        List<FieldMappingRow> shown = new ArrayList<>();
        for (FieldMappingRow r : rows) {
            // A row must pass every non-null filter. The name and source filters match
            // case-insensitive substrings, so "stat" finds Status. The type and mapping type
            // filters need an exact match. include keeps only the listed names and exclude drops
            // them.
            if ((nameFilter == null || r.getTargetName().toLowerCase().contains(nameFilter.toLowerCase()))
                    && (typeFilter == null || typeFilter.equals(r.getTargetType()))
                    && (!mandatoryOnly || r.mandatory.get())
                    && (exclude == null || !exclude.contains(r.getTargetName()))
                    && (include == null || include.contains(r.getTargetName()))
                    && (sourceFilter == null || r.source.get().toLowerCase().contains(sourceFilter.toLowerCase()))
                    && (mappingTypeFilter == null || mappingTypeFilter.equals(r.mappingType.get()))) {
                shown.add(r);
            }
        }
        // Shown rows keep the sorted order of rows.
        items.setAll(shown);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Notifications can arrive on any thread, but the JavaFX lists and properties must be
        // changed on the application thread.
        if (Platform.isFxApplicationThread()) {
            follow(arg);
        } else {
            Platform.runLater(() -> follow(arg));
        }
    }

    /** Gives a temporary variable added its row and takes a removed one's away, then refreshes the rows. */
    private void follow(Object arg) {
        // Events that are not about a temporary variable only refresh the rows.
        if (arg instanceof MappingEvent event && event.getSubject() instanceof QualifierResult.TempVariable variable) {
            // The old row is removed first, so an ADD cannot create a duplicate. Any variable
            // event other than ADD leaves the variable without a row.
            rows.removeIf(r -> r.getTargetName().equals(variable.getName()));
            items.removeIf(r -> r.getTargetName().equals(variable.getName()));
            if (event.getType() == MappingEvent.EventType.ADD) {
                FieldMappingRow row = variableRow(variable);
                rows.add(row);
                rows.sort(BY_NAME);
                // The new row is shown whatever filter is active, and items is sorted again to
                // keep the name order.
                items.add(row);
                FXCollections.sort(items, BY_NAME);
            }
        }
        // Every row recomputes its mapping type, source and difference flag from the store.
        rows.forEach(FieldMappingRow::refresh);
    }

    public void clear() {
        // Stops following the store and the definition before both lists are emptied.
        definition.getMappingStore().deleteObserver(this);
        definition.deleteObserver(this);
        rows.clear();
        items.clear();
    }
}
