/*
 * Describes how the entries of one source form migrate to one target form. It holds the identity,
 * order and status as JavaFX properties, the filter, key, lookup, deletion and attachment options,
 * temporary variables and, through mappingStore, field mappings. A mapping starts blank, is filled
 * by fromXml, then gets its model when the project adds it. Reading forms or fields goes through
 * the model's server caches. findDifferences fills the observed differences list. Source filter
 * and variable changes reach Observable observers as MappingEvents.
 */
package app.connection;

import app.logging.LogContext;
import common.ErrorDetail;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TreeSet;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import app.expr.Assignment;
import connection.KeyMapping;
import connection.MappingEvent;
import schema.FieldDefinition;
import schema.FormInfo;

/**
 * A form mapping: how the entries of one source form are migrated to one target form.
 */
public class DataManagerDef extends Observable implements XmlConfigurable, LogContext {

    private final StringProperty identifier = new SimpleStringProperty("");
    private final ObjectProperty<Integer> order = new SimpleObjectProperty<>(0);
    private final BooleanProperty enabled = new SimpleBooleanProperty(true);
    private final StringProperty sourceForm = new SimpleStringProperty("");
    private final StringProperty targetForm = new SimpleStringProperty("");
    /**
     * Stays NEW until afterLoad marks a loaded mapping UNCHANGED.
     */
    private final ObjectProperty<MappingState.MappingStateKind> status = new SimpleObjectProperty<>(MappingState.MappingStateKind.NEW);
    private final ObservableList<String> differences = FXCollections.observableArrayList();
    /**
     * True whenever differences has at least one entry, and updates as that list changes.
     */
    private final BooleanBinding hasDifferences = Bindings.isNotEmpty(differences);
    /**
     * Keyed by variable name and kept in insertion order, which is the order toXml writes the
     * variables in.
     */
    private final Map<String, QualifierResult.TempVariable> tempVariables = new LinkedHashMap<>();
    /**
     * Set by setModel when the project adds the mapping; null before that.
     */
    private ConnectionContext model;
    private final FieldMapDefinition mappingStore = new FieldMapDefinition(this);
    private final StringProperty notes = new SimpleStringProperty("");
    /**
     * The filter, lookup and deletion texts are never null here, because their setters turn null
     * into an empty string.
     */
    private String sourceFilter = "";
    /**
     * sourceKey and targetKey stay null until a key mapping is set or loaded, and a null key is
     * not written to XML.
     */
    private String sourceKey = null;
    private String lookupQuery = "";
    private boolean deleteUnmatched = false;
    private String deletionQualifier = "";
    private String targetKey = null;

    /** Checks that removing a mapping leaves nothing that needs it. */
    public class RemovalValidator {

        public boolean validateRemoval(DataManagerDef dmd, String prefix, List<Reference> references, boolean quiet) {
            // Passes null as the removed mapping, so every field mapping of the enclosing mapping
            // is checked. A null list is swapped for a throwaway one, and the result is true only
            // when nothing refers to the mapping.
            return !collectReferences(null, prefix, references == null ? new ArrayList<>() : references, quiet);
        }
    }
    private int attachmentMode = 0;
    private final AttachmentOptions attachmentOptions = new AttachmentOptions();

    /** The source attachment fields whose attachments are migrated when the attachment mode is 1. */
    public static class AttachmentOptions {

        private final List<String> fieldNames = new ArrayList<>();

        public List<String> getFieldNames() {
            return fieldNames;
        }
    }

    public DataManagerDef(String identifier, String sourceForm, String targetForm) {
        this.identifier.set(identifier);
        this.sourceForm.set(sourceForm);
        this.targetForm.set(targetForm);
    }

    /** The project the mapping belongs to. */
    public ConnectionContext getModel() { return model; }
    void setModel(ConnectionContext model) {
        this.model = model;
        // Gives the project to every field mapping already in the store, so mappings read by
        // fromXml before the model was known get it too.
        for (FieldMapping m : mappingStore.getFieldMappings()) {
            m.setContext(model, mappingStore);
        }
    }

    public String getNotes() { return notes.get(); }
    public StringProperty getNotesProperty() { return notes; }
    public void setNotes(String text) { notes.set(text == null ? "" : text); }
    public String getSourceFilter() { return sourceFilter; }
    public void setSourceFilter(String filter) {
        // A null filter counts as empty, and an unchanged value returns before any notice is sent.
        if (sourceFilter.equals(filter == null ? "" : filter)) {
            return;
        }
        sourceFilter = filter == null ? "" : filter;
        // Observable notifies only after setChanged, so observers hear QUAL_CHANGE only for a real
        // change.
        setChanged();
        notifyObservers(new MappingEvent(MappingEvent.EventType.QUAL_CHANGE, this));
    }
    /** The target lookup that finds the record an entry updates. */
    public String getLookupQuery() { return lookupQuery; }
    public void setLookupQuery(String query) { lookupQuery = query == null ? "" : query; }
    /** Whether target records that no source entry matches are deleted, and which of them may be. */
    public boolean isDeleteUnmatched() { return deleteUnmatched; }
    public String getDeletionQualifier() { return deletionQualifier; }
    public void setDeletionOptions(boolean deleteUnmatched, String qualifier) {
        this.deleteUnmatched = deleteUnmatched;
        this.deletionQualifier = qualifier == null ? "" : qualifier;
    }
    public String getSourceKey() { return sourceKey; }
    public String getTargetKey() { return targetKey; }

    /** The key mapping in force, as a list of none or one. */
    public List<KeyMapping> getKeyMappings() {
        // Both keys are needed; with only one set, the list is empty.
        return sourceKey == null || targetKey == null ? List.of() : List.of(new KeyMapping(sourceKey, targetKey));
    }

    public void setKeyMapping(KeyMapping mapping) {
        // A null mapping clears both keys.
        sourceKey = mapping == null ? null : mapping.getSourceField();
        targetKey = mapping == null ? null : mapping.getTargetField();
    }

    public RemovalValidator getRemovalValidator() { return new RemovalValidator(); }

    /**
     * Lists what depends on the removed mapping (all mappings when null is given): the key mapping on its
     * target, and assignments that read its temporary variable. Tells whether anything does.
     */
    public boolean collectReferences(FieldMapping removed, String prefix, List<Reference> references, boolean quiet) {
        // Counting from the list's size on entry lets one list gather references over several
        // calls, while the result reflects only this call.
        int before = references.size();
        for (FieldMapping gone : removed == null ? mappingStore.getFieldMappings() : List.of(removed)) {
            // For a single removal, the key is reported only when the store no longer has a
            // mapping for the key target. When checking all mappings, every mapping onto the key
            // target reports it.
            if (gone.getTargetField() != null && gone.getTargetField().equals(targetKey) && (removed == null || mappingStore.getMapping(targetKey) == null)) {
                Reference r = new Reference();
                r.description = String.format("%sThe key mapping uses the target [%s]%n", prefix, targetKey);
                references.add(r);
            }
            for (FieldMapping m : mappingStore.getFieldMappings()) {
                // A variable is referred to as #name# in the expression text: removing a variable
                // called total flags any assignment whose expression contains "#total#".
                // String.valueOf turns a null expression into the text "null".
                if (gone.getTargetType() == FieldMapping.TargetType.VARIABLE && m instanceof AssignmentFieldMapping
                        && String.valueOf(((AssignmentFieldMapping) m).getExpression()).contains("#" + gone.getTargetField() + "#")) {
                    Reference r = new Reference();
                    r.description = String.format("%sThe assignment to [%s] uses the variable %s%n", prefix, m.getTargetField(), gone.getTargetField());
                    references.add(r);
                }
            }
        }
        return references.size() > before;
    }

    /** The mappings whose target field the target form no longer has. */
    public List<FieldMapping> getOrphanedMappings() throws Exception {
        List<FieldMapping> orphans = new ArrayList<>();
        // Needs the target server connected. Only mappings onto form fields are checked, so a
        // variable target is never an orphan.
        Map<String, FieldDefinition> fields = model.getTargetServer().getFields(getTargetForm());
        for (FieldMapping m : mappingStore.getFieldMappings()) {
            if (m.getTargetType() == FieldMapping.TargetType.FIELD && !fields.containsKey(m.getTargetField())) {
                orphans.add(m);
            }
        }
        return orphans;
    }

    /**
     * Works out the differences against the forms on the project's servers: a missing source or target form,
     * each mapped target field the target form lacks and each source field a mapping reads that the source form lacks.
     */
    public void findDifferences() {
        List<String> found = new ArrayList<>();
        // Any failure, such as a server that is not yet connected, is logged, and the differences
        // found so far are still published.
        try {
            // A missing source form gives one message, and the field mappings are then not checked
            // against it.
            if (!model.getSourceServer().getForms().containsKey(getSourceForm())) {
                found.add(String.format("The source form [%s] does not exist on the source server", getSourceForm()));
            } else {
                Map<String, FieldDefinition> sourceFields = model.getSourceServer().getFields(getSourceForm());
                for (FieldMapping m : mappingStore.getFieldMappings()) {
                    // The TreeSet drops repeated field names and reports them in sorted order.
                    for (String field : new TreeSet<>(m.getReferencedFields())) {
                        if (!sourceFields.containsKey(field)) {
                            found.add(String.format("The source [%s] of the mapping of [%s] does not exist on %s", field, m.getTargetField(), getSourceForm()));
                        }
                    }
                }
            }
            // A missing target form likewise gives one message instead of one per orphan.
            if (!model.getTargetServer().getForms().containsKey(getTargetForm())) {
                found.add(String.format("The target form [%s] does not exist on the target server", getTargetForm()));
            } else {
                for (FieldMapping m : getOrphanedMappings()) {
                    found.add(String.format("The target [%s] does not exist on %s", m.getTargetField(), getTargetForm()));
                }
            }
        } catch (Exception ex) {
            getLogger().error(String.format("Failed to compare [%s] with its forms", getIdentifier()), ex);
        }
        // setAll replaces the whole list, so entries from an earlier run disappear and
        // hasDifferences follows.
        differences.setAll(found);
    }

    /**
     * Maps each target field to the source field of the same name (match type 0) or label (1) with a
     * Simple mapping; mapped targets are kept unless overwriting, and sys_ fields are left out unless included.
     */
    public void generateMappings(int matchType, boolean overwrite, boolean includeSystemFields) throws Exception {
        // Both servers must be connected.
        Map<String, FieldDefinition> sourceFields = model.getSourceServer().getFields(getSourceForm());
        for (FieldDefinition target : model.getTargetServer().getFields(getTargetForm()).values()) {
            // Skips targets whose names start with sys_ unless they are included, and targets the
            // store already maps unless overwriting.
            if ((!includeSystemFields && target.getName().startsWith("sys_")) || (!overwrite && mappingStore.getMapping(target.getName()) != null)) {
                continue;
            }
            for (FieldDefinition source : sourceFields.values()) {
                // Match type 1 compares labels and any other value compares names, ignoring case,
                // so target Priority matches source PRIORITY. A null source label never matches.
                String a = matchType == 1 ? source.getLabel() : source.getName();
                String b = matchType == 1 ? target.getLabel() : target.getName();
                if (a != null && a.equalsIgnoreCase(b)) {
                    SimpleFieldMapping mapping = new SimpleFieldMapping();
                    mapping.assignDefaults(target.getName(), FieldMapping.TargetType.FIELD);
                    mapping.setSourceField(source.getName());
                    mappingStore.addMapping(mapping);
                    // Only the first match in the source map's iteration order is used.
                    break;
                }
            }
        }
    }
    public Map<String, QualifierResult.TempVariable> getTempVariables() { return tempVariables; }

    /** Adds (or replaces) a temporary variable; observers hear ADD with the variable. */
    public void addTempVariable(QualifierResult.TempVariable variable) {
        // A variable with an existing name replaces the old one but keeps its place in the map,
        // and observers still hear ADD.
        tempVariables.put(variable.getName(), variable);
        setChanged();
        notifyObservers(new MappingEvent(MappingEvent.EventType.ADD, variable));
    }

    /** Removes a temporary variable; observers hear VARIABLE_REMOVE with the variable. */
    public void removeTempVariable(String name) {
        QualifierResult.TempVariable removed = tempVariables.remove(name);
        // An unknown name changes nothing and notifies no one.
        if (removed != null) {
            setChanged();
            notifyObservers(new MappingEvent(MappingEvent.EventType.VARIABLE_REMOVE, removed));
        }
    }
    public FieldMapDefinition getMappingStore() { return mappingStore; }
    public javafx.collections.ObservableList<QualifierResult.TempVariable> getTempVariableList() {
        // A new list is built from the current variables on each call, so edits to it do not reach
        // the map.
        return javafx.collections.FXCollections.observableArrayList(tempVariables.values());
    }
    /** Which attachments migrate: 0 none, 1 those of the fields the options name, 2 those of every attachment field. */
    public int getAttachmentMode() { return attachmentMode; }
    public void setAttachmentMode(int mode) { attachmentMode = mode; }
    public AttachmentOptions getAttachmentOptions() { return attachmentOptions; }
    /** The source form with its fields. */
    public FormInfo getSourceFields() throws Exception { return model.getSourceServer().getForm(getSourceForm()); }

    @Override
    public Logger getLogger() { return model.getLogger(); }

    public String getIdentifier() { return identifier.get(); }
    public StringProperty identifierProperty() { return identifier; }
    public int getOrder() { return order.get(); }
    public ObjectProperty<Integer> orderProperty() { return order; }
    public boolean isEnabled() { return enabled.get(); }
    public BooleanProperty enabledProperty() { return enabled; }
    public String getSourceForm() { return sourceForm.get(); }
    public StringProperty sourceFormProperty() { return sourceForm; }
    public String getTargetForm() { return targetForm.get(); }
    public StringProperty targetFormProperty() { return targetForm; }
    public ObjectProperty<MappingState.MappingStateKind> statusProperty() { return status; }

    public String getSourceName() { return getSourceForm(); }
    public String getTargetName() { return getTargetForm(); }

    /** The differences found between the mapping and the target and source forms it was defined on. */
    public ObservableList<String> getDifferences() { return differences; }
    public BooleanBinding differencesProperty() { return hasDifferences; }

    public String getSourceTooltip() {
        return String.format("Source: %s", getSourceForm());
    }

    public String getTargetTooltip() {
        return String.format("Target: %s", getTargetForm());
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element mapping = doc.createElement("FormMapping");
        // Each pair is an element name and its text. Variables holds name:type pairs joined by
        // commas, and AttachmentFields holds the field names joined by commas.
        String[][] values = {{"Identifier", getIdentifier()}, {"Order", Integer.toString(getOrder())},
            {"Enabled", Boolean.toString(isEnabled())}, {"SourceForm", getSourceForm()}, {"TargetForm", getTargetForm()},
            {"Notes", getNotes()}, {"SourceFilter", sourceFilter}, {"SourceKey", sourceKey}, {"TargetKey", targetKey},
            {"LookupQuery", lookupQuery}, {"DeleteUnmatched", Boolean.toString(deleteUnmatched)}, {"DeletionQualifier", deletionQualifier},
            {"Variables", String.join(",", tempVariables.values().stream().map(v -> v.getName() + ":" + v.getDataType()).toList())},
            {"AttachmentMode", Integer.toString(attachmentMode)}, {"AttachmentFields", String.join(",", attachmentOptions.getFieldNames())}};
        for (String[] value : values) {
            // A null value, such as an unset key, writes no element, so fromXml leaves that key
            // null.
            if (value[1] == null) {
                continue;
            }
            Element e = doc.createElement(value[0]);
            e.appendChild(doc.createTextNode(value[1]));
            mapping.appendChild(e);
        }
        // The field mappings add their own children after these values.
        mappingStore.toXml(doc, mapping);
        parent.appendChild(mapping);
        return mapping;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        NodeList nl = root.getChildNodes();
        // Child nodes include the whitespace text between elements, which falls to the default
        // case; each element's name picks the setting it fills.
        for (int i = 0; i < nl.getLength(); i++) {
            String textContent = nl.item(i).getTextContent();
            switch (nl.item(i).getNodeName()) {
                case "Identifier": identifier.set(textContent); break;
                // A non-numeric Order throws NumberFormatException and ends the load.
                case "Order": order.set(Integer.parseInt(textContent)); break;
                case "Enabled": enabled.set(Boolean.parseBoolean(textContent)); break;
                case "SourceForm": sourceForm.set(textContent); break;
                case "TargetForm": targetForm.set(textContent); break;
                case "Notes": notes.set(textContent); break;
                case "SourceFilter": sourceFilter = textContent; break;
                case "SourceKey": sourceKey = textContent; break;
                case "LookupQuery": lookupQuery = textContent; break;
                case "Variables":
                    // Empty text means no variables. Each entry splits at a colon into a name and
                    // a DataType constant name, and valueOf throws on a type it does not know.
                    for (String v : textContent.isEmpty() ? new String[0] : textContent.split(",")) {
                        String[] nameType = v.split(":");
                        tempVariables.put(nameType[0], new QualifierResult.TempVariable(nameType[0], Assignment.DataType.valueOf(nameType[1])));
                    }
                    break;
                case "DeleteUnmatched": deleteUnmatched = Boolean.parseBoolean(textContent); break;
                case "DeletionQualifier": deletionQualifier = textContent; break;
                case "TargetKey": targetKey = textContent; break;
                case "AttachmentMode": attachmentMode = Integer.parseInt(textContent); break;
                case "AttachmentFields":
                    // The names are added to any already in the options.
                    attachmentOptions.getFieldNames().addAll(textContent.isEmpty() ? List.of() : List.of(textContent.split(",")));
                    break;
                default: break;
            }
        }
        mappingStore.fromXml(doc, root);
        // Runs once everything, field mappings included, has been read, so the loaded mapping
        // starts UNCHANGED.
        afterLoad();
    }

    @Override
    public boolean validate(List<ErrorDetail> errorList, String source) {
        // Returns true only when this call added nothing. An empty form is reported as a warning
        // led by source, for example "Mapping 3: Target Form is empty".
        int errors = errorList.size();
        if (getSourceForm().isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "Source Form is empty"), Logger.LogLevel.WARNING));
        }
        if (getTargetForm().isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "Target Form is empty"), Logger.LogLevel.WARNING));
        }
        return errorList.size() == errors;
    }

    @Override
    public void afterLoad() {
        status.set(MappingState.MappingStateKind.UNCHANGED);
    }

    @Override
    public String describe() {
        // Identifier Orders with forms A and B gives "Orders [A -> B]".
        return String.format("%s [%s -> %s]", getIdentifier(), getSourceForm(), getTargetForm());
    }

    @Override
    public boolean isReady() {
        // Ready once both form names are set; unlike validate, it reports nothing.
        return !getSourceForm().isEmpty() && !getTargetForm().isEmpty();
    }
}
