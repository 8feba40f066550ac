package app.connection;

import common.ErrorDetail;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

/**
 * A form mapping: how the entries of one source form are migrated to one target form.
 */
public class DataManagerDef implements XmlConfigurable, app.logging.LogContext {

    private final StringProperty identifier = new SimpleStringProperty("");
    private final ObjectProperty<Integer> order = new SimpleObjectProperty<>(0);
    private final BooleanProperty enabled = new SimpleBooleanProperty(true);
    private final StringProperty sourceForm = new SimpleStringProperty("");
    private final StringProperty targetForm = new SimpleStringProperty("");
    private final ObjectProperty<MappingState.MappingStateKind> status = new SimpleObjectProperty<>(MappingState.MappingStateKind.NEW);
    private final ObservableList<String> differences = FXCollections.observableArrayList();
    private final BooleanBinding hasDifferences = Bindings.isNotEmpty(differences);
    private final Map<String, QualifierResult.TempVariable> tempVariables = new LinkedHashMap<>();
    private ConnectionContext model;
    private final FieldMapDefinition mappingStore = new FieldMapDefinition();
    private int attachmentMode = 0;
    private final AttachmentOptions attachmentOptions = new AttachmentOptions();

    /** The source attachment fields whose attachments are migrated when the attachment mode is 1. */
    public static class AttachmentOptions {

        private final List<String> fieldNames = new java.util.ArrayList<>();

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
    void setModel(ConnectionContext model) { this.model = model; }
    public Map<String, QualifierResult.TempVariable> getTempVariables() { return tempVariables; }
    public FieldMapDefinition getMappingStore() { return mappingStore; }
    /** Which attachments migrate: 0 none, 1 those of the fields the options name, 2 those of every attachment field. */
    public int getAttachmentMode() { return attachmentMode; }
    public void setAttachmentMode(int mode) { attachmentMode = mode; }
    public AttachmentOptions getAttachmentOptions() { return attachmentOptions; }
    /** The source form with its fields. */
    public schema.FormInfo getSourceFields() throws Exception { return model.getSourceServer().getForm(getSourceForm()); }

    @Override
    public logging.Logger getLogger() { return model.getLogger(); }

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
        String[][] values = {{"Identifier", getIdentifier()}, {"Order", Integer.toString(getOrder())},
            {"Enabled", Boolean.toString(isEnabled())}, {"SourceForm", getSourceForm()}, {"TargetForm", getTargetForm()}};
        for (String[] value : values) {
            Element e = doc.createElement(value[0]);
            e.appendChild(doc.createTextNode(value[1]));
            mapping.appendChild(e);
        }
        parent.appendChild(mapping);
        return mapping;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            String textContent = nl.item(i).getTextContent();
            switch (nl.item(i).getNodeName()) {
                case "Identifier": identifier.set(textContent); break;
                case "Order": order.set(Integer.parseInt(textContent)); break;
                case "Enabled": enabled.set(Boolean.parseBoolean(textContent)); break;
                case "SourceForm": sourceForm.set(textContent); break;
                case "TargetForm": targetForm.set(textContent); break;
                default: break;
            }
        }
        afterLoad();
    }

    @Override
    public boolean validate(List<ErrorDetail> errorList, String source) {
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
        return String.format("%s [%s -> %s]", getIdentifier(), getSourceForm(), getTargetForm());
    }

    @Override
    public boolean isReady() {
        return !getSourceForm().isEmpty() && !getTargetForm().isEmpty();
    }
}
