package app.connection;

import common.ErrorDetail;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;
import logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import app.expr.Assignment;
import dbquery.Server;
import java.math.BigDecimal;
import schema.FieldDefinition;

/**
 * How one target field (or temporary variable) of a form mapping gets its value. Each kind saves and
 * loads its own details within the FieldMapping element of the project file.
 */
public abstract class FieldMapping extends Observable implements XmlConfigurable {

    /**
     * Constant names are written as the Type attribute and read back with valueOf, so renaming one
     * stops existing project files from loading.
     */
    public enum FieldMappingType {
        Simple,
        Reference,
        Assignment,
        Value,
        Lookup
    }

    /** What a mapping writes to: a field of the target form or a temporary variable. */
    public enum TargetType {
        FIELD,
        VARIABLE
    }

    public static final String UNUSED_DISPLAY = "--UNUSED--";

    protected FieldMappingType type;
    protected ConnectionContext context;
    protected FieldMapDefinition definition;
    protected String targetField = null;
    protected TargetType targetType = TargetType.FIELD;
    protected boolean disabled = false;

    /** The names of the mapping types a project allows, after an empty first option. */
    public static List<String> typeNames(List<String> allowedTypes) {
        List<String> names = new ArrayList<>();
        // The empty first entry stands for no type, and typeFromName maps it back to null.
        names.add("");
        for (FieldMappingType t : FieldMappingType.values()) {
            // A null list allows every type. Entries are matched against the constant names
            // exactly.
            if (allowedTypes == null || allowedTypes.contains(t.name())) {
                names.add(typeName(t));
            }
        }
        return names;
    }

    public static String typeName(FieldMappingType type) {
        return type.name();
    }

    public static FieldMappingType typeFromName(String name) {
        // An unknown non-empty name throws IllegalArgumentException.
        return name == null || name.isEmpty() ? null : FieldMappingType.valueOf(name);
    }

    /** A new, empty mapping of the type for the form mapping's store. */
    public static FieldMapping create(ConnectionContext context, FieldMapDefinition definition, FieldMappingType type) {
        FieldMapping mapping;
        switch (type) {
            case Simple:
                mapping = new SimpleFieldMapping();
                break;
            case Reference:
                mapping = new Reference();
                break;
            case Assignment:
                mapping = new AssignmentFieldMapping();
                break;
            case Lookup:
                mapping = new LookupFieldMapping();
                break;
            case Value:
                // This kind takes context and store through its constructor, so it returns before
                // the assignments below.
                return new ValueFieldMap(context, definition);
            default:
                return null;
        }
        mapping.context = context;
        mapping.definition = definition;
        return mapping;
    }

    public void assignDefaults(String targetName, TargetType kind) {
        targetField = targetName;
        targetType = kind;
    }

    /** Tells whether the other mapping is one of the same type for the same target. */
    public boolean matches(FieldMapping other) {
        // Only type, target kind and target name count, so two mappings with different sources
        // still match. Two null targets are equal.
        return other != null && type == other.type && targetType == other.targetType && Objects.equals(targetField, other.targetField);
    }

    public FieldMappingType getMappingType() {
        return type;
    }

    public String getTargetField() {
        return targetField;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public String getDisplayName() {
        return targetField;
    }

    public ConnectionContext getContext() {
        return context;
    }

    void setContext(ConnectionContext context, FieldMapDefinition definition) {
        this.context = context;
        this.definition = definition;
    }

    /** The source fields the mapping reads. */
    public Set<String> getReferencedFields() {
        return new HashSet<>();
    }

    /** A description of where the value comes from, for the mapping's tooltip. */
    public String describe(String sourceFormName, String targetFormName) {
        return describe();
    }

    /** A one-line summary for the mappings list. */
    public String getSummary(String sourceFormName, String targetFormName) throws Exception {
        return String.format("%s: %s", typeName(type), describe());
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element element = doc.createElement("FieldMapping");
        element.setAttribute("Type", typeName(type));
        element.setAttribute("Target", targetField);
        element.setAttribute("TargetType", targetType.name());
        parent.appendChild(element);
        return element;
    }

    /** Appends a child element with the text, when there is one. */
    static void appendText(Document doc, Element parent, String name, String text) {
        // A null text writes no element, so childText gives null on reload. An empty string writes
        // an empty element and reads back as "".
        if (text != null) {
            Element e = doc.createElement(name);
            e.appendChild(doc.createTextNode(text));
            parent.appendChild(e);
        }
    }

    /** The text of the first child element of the name, or null. */
    static String childText(Element root, String name) {
        // getElementsByTagName searches all descendants, not only direct children, in document
        // order, so a nested element of the same name can be the one found.
        org.w3c.dom.NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    @Override
    public void fromXml(Document doc, Element root) {
        // DOM getAttribute returns "" for a missing attribute, so Target reads as "" rather than
        // null. A missing TargetType makes valueOf throw.
        targetField = root.getAttribute("Target");
        targetType = TargetType.valueOf(root.getAttribute("TargetType"));
    }

    /** Reads a mapping of the type the element names. */
    public static FieldMapping load(ConnectionContext context, FieldMapDefinition definition, Document doc, Element element) {
        FieldMapping mapping = create(context, definition, typeFromName(element.getAttribute("Type")));
        if (mapping != null) {
            mapping.fromXml(doc, element);
        }
        return mapping;
    }

    @Override
    public boolean validate(List<ErrorDetail> errorList, String source) {
        if (targetField == null || targetField.isEmpty()) {
            errorList.add(new ErrorDetail(String.format("%s: %s", source, "Target field is empty"), Logger.LogLevel.WARNING));
            return false;
        }
        return true;
    }

    /** Lists where the item is used by this mapping; tells whether it is. */
    public boolean findReferences(ConfigItem object, String sourceDescription, List<ItemReference> references, boolean deepSearch) {
        return false;
    }

    /** Counts the problems of a value for the target field: of the wrong type, or not in an exclusive list. */
    protected int validateFieldValue(String value, FieldDefinition field, StringBuilder errors, Server format) {
        // At most one problem is counted: a value outside the list returns before the number
        // check.
        if (field.isValid() && !field.hasProperty(value)) {
            errors.append(String.format("Value '%s' is not in the list of %s\n", value, field.getName()));
            return 1;
        }
        try {
            switch (format.mapFieldType(null, field)) {
                case INTEGER:
                    // Trimmed, so " 42 " passes. Values beyond the int range, such as
                    // "3000000000", are reported as not a number.
                    Integer.parseInt(value.trim());
                    break;
                case DECIMAL:
                    // BigDecimal also accepts exponent forms such as "1.5E3".
                    new BigDecimal(value.trim());
                    break;
                default:
                    break;
            }
            return 0;
        } catch (NumberFormatException ex) {
            errors.append(String.format("Value '%s' is not a number for %s\n", value, field.getName()));
            return 1;
        }
    }

    /** Counts the problems of a value for a temporary variable: a number variable needs a number. */
    protected int validateVariableValue(String value, QualifierResult.TempVariable variable, StringBuilder errors) {
        try {
            // Null passes. Both number types are checked with BigDecimal, so an INTEGER variable
            // also takes "2.5".
            if (value != null && (variable.getDataType() == Assignment.DataType.INTEGER || variable.getDataType() == Assignment.DataType.DECIMAL)) {
                new BigDecimal(value.trim());
            }
            return 0;
        } catch (NumberFormatException ex) {
            errors.append(String.format("Value '%s' is not a number for variable %s\n", value, variable.getName()));
            return 1;
        }
    }

    @Override
    public void afterLoad() {
    }

    @Override
    public boolean isReady() {
        // Runs validate with a throwaway list, so only the verdict is used.
        return validate(new ArrayList<>(), "");
    }
}
