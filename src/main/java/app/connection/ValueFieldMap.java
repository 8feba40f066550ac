package app.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import schema.FieldDefinition;
import common.ErrorDetail;
import logging.Logger;
import app.connection.QualifierResult.TempVariable;

/**
 * Maps discrete values of a single source field (or temporary variable) to
 * values in a single target field. Each possible source value may be mapped to
 * an acceptable value in the destination; source values without a mapping are
 * handled according to the configured {@link NoMatchAction}.
 */
public class ValueFieldMap extends FieldMapping implements XmlConfigurable {

  private String sourceField = null;
  private boolean tempVariableSource = false;

  /**
   * The constant names, with underscores shown as spaces, are what gets stored in XML and offered
   * by noMatchActionNames. Renaming a constant stops stored configurations from parsing to it.
   */
  public enum NoMatchAction {

    Set_Null, Skip_Record, Log_Error, Set_Default, Use_Source
  }
  private NoMatchAction noMatchAction = NoMatchAction.Set_Null;
  private String defaultValue;
  private Map<String, ValueMapping> valueMappings;

  public ValueFieldMap(ConnectionContext connectionContext, FieldMapDefinition definition) {
    this.type = FieldMapping.FieldMappingType.Value;
    this.context = connectionContext;
    this.definition = definition;
    valueMappings = new HashMap<>();
  }

  public ValueFieldMap(String targetField, TargetType targetType, boolean hasTempVariableSource,
          String sourceField, String defaultValue, String noMatchActionText,
          Map<String, ValueMapping> valueMappings) {
    this.type = FieldMapping.FieldMappingType.Value;
    this.sourceField = sourceField;
    this.tempVariableSource = hasTempVariableSource;
    this.targetField = targetField;
    this.targetType = targetType;
    this.defaultValue = defaultValue;
    // The caller's map is stored as given, so later add, remove and clear calls also change that
    // map.
    this.valueMappings = valueMappings;
    // Unrecognised action text falls back to Set_Null rather than failing construction.
    try {
      parseNoMatchAction(noMatchActionText);
    } catch (Exception ex) {
      this.noMatchAction = NoMatchAction.Set_Null;
    }
  }

  @Override
  public Set<String> getReferencedFields() {
    Set<String> fields = new HashSet<>();
    // A temporary variable is not a field on the source form, so it is not reported as a
    // referenced field.
    if (!tempVariableSource && sourceField != null && !fields.contains(sourceField)) {
      fields.add(sourceField);
    }
    return fields;
  }

  @Override
  public String describe(String sourceFormName, String targetFormName) {
    if (this.sourceField == null || this.valueMappings.isEmpty()) {
      return "Incomplete Mapping";
    }
    String sourceFieldDescription;
    try {
      sourceFieldDescription = this.context.getSourceServer().getFieldDescription(
              sourceFormName, this.sourceField);
    } catch (Exception e) {
      sourceFieldDescription = "#Error Obtaining Source Information#";
    }

    StringBuilder text = new StringBuilder();

    text.append(String.format("SOURCE #FIELD#: %s%n", sourceFieldDescription));
    text.append(String.format("ON NO MATCH: %s%n", describeNoMatchAction()));
    // The default is shown only when it is actually used, under Set_Default.
    if ((this.noMatchAction == NoMatchAction.Set_Default
            && this.defaultValue != null)) {
      text.append(String.format("DEFAULT: %s%n", this.defaultValue));
    }

    text.append("VALUE MAPPINGS\n")
            .append("('Source' -> 'Target'):\n");

    // Only the first ten mappings are listed
    String[] sourceVals = this.valueMappings.keySet().toArray(new String[0]);
    for (int index = 0; index < 10 && index < sourceVals.length; index++) {
      text.append(this.valueMappings.get(sourceVals[index]).getDescription())
              .append("\n");
    }

    return text.toString();
  }

  /**
   * Provide a one-line description suitable for inclusion in the mappings list
   *
   * @return A one-line description of this field mapping
   */
  @Override
  public String describe() {
    if (disabled) {
      return UNUSED_DISPLAY;
    }
    if (sourceField == null || this.valueMappings.isEmpty()) {
      return "--INCOMPLETE--";
    } else {
      return String.format("%s [%d mapped values]",
              sourceField,
              this.valueMappings.size());
    }
  }

  @Override
  public String getSummary(String sourceFormName, String targetFormName) throws Exception {
    if (disabled) {
      return UNUSED_DISPLAY;
    }
    if (sourceField == null || this.valueMappings.isEmpty()) {
      return "--INCOMPLETE--";
    } else {
      // The label comes from the context rather than the raw field name. "value" is pluralised for
      // any count other than one.
      return String.format("%s [%d mapped value%s]",
              this.context.getFieldLabel(sourceFormName, sourceField),
              this.valueMappings.size(), (this.valueMappings.size() == 1 ? "" : "s"));
    }
  }

  /**
   * Add a mapping of a source field value to a value in the destination form
   *
   * @param value Instance of a Value
   * @return True if the source value was not already mapped; an existing
   * mapping for the same source value is replaced
   */
  public boolean addValueMapping(ValueMapping value) {
    setChanged();
    // Mappings are keyed by source value, so adding one for an existing source value replaces it
    // and returns false. A change is recorded either way.
    return valueMappings.put(value.getSourceValue(), value) == null;
  }

  /**
   * Remove the mapping for a single potential source value
   *
   * @param sourceVal The potential source value
   * @return True if a mapping was removed
   */
  public boolean removeValueMapping(String sourceVal) {
    setChanged();
    return valueMappings.remove(sourceVal) != null;
  }

  /**
   * Obtain the full list of mappings configured in this FieldMap
   *
   * @return The set of value mappings for this FieldMap
   */
  public Map<String, ValueMapping> getValueMappings() {
    // This is the live map; changes made through it bypass setChanged.
    return valueMappings;
  }

  /**
   * Clear/remove all value mappings from this FieldMap
   */
  public void clearValueMappings() {
    setChanged();
    valueMappings.clear();
  }

  public NoMatchAction getNoMatchAction() {
    return noMatchAction;
  }

  public String getSourceField() {
    return sourceField;
  }

  public boolean isTempVariableSource() {
    return tempVariableSource;
  }
  
  public String getDefaultValue() {
    return defaultValue;
  }

  public String describeNoMatchAction() {
    return this.noMatchAction.toString().replace("_", " ");
  }

  /**
   * Set the default value for this mapping
   *
   * @param defVal The default value
   */
  public void setDefaultValue(String defVal) {
    // Null-safe comparison, so a change is recorded only when the value really differs, including
    // null versus non-null.
    if (this.defaultValue == null ? defVal != null : !this.defaultValue.equals(defVal)) {
      setChanged();
    }
    this.defaultValue = defVal;
  }

  /**
   * Set the source field or temporary variable
   *
   * @param srcFldOrVariable The value to set as the source field
   * @param isTempVariable True if the provided text is the name of a temporary
   * variable, false if it is an actual source field name
   */
  public void setSourceField(String srcFldOrVariable, boolean isTempVariable) {
    // A change is recorded if either the name or the temp-variable flag differs.
    if ((this.sourceField == null ? srcFldOrVariable != null : !this.sourceField.equals(srcFldOrVariable))
            || this.tempVariableSource != isTempVariable) {
      setChanged();
    }
    this.sourceField = srcFldOrVariable;
    this.tempVariableSource = isTempVariable;
  }

  public void setNoMatchAction(NoMatchAction action) {
    if (this.noMatchAction == null ? action != null : !this.noMatchAction.equals(action)) {
      setChanged();
    }
    this.noMatchAction = action;
  }

  /**
   * Takes either the constant name or the display form with spaces, so "Set Default" becomes
   * Set_Default. This is the form toXml writes. valueOf is case-sensitive and throws
   * IllegalArgumentException for unknown names.
   */
  public final void parseNoMatchAction(String text) throws IllegalArgumentException {
    if (text != null && !text.isEmpty()) {
      setNoMatchAction(NoMatchAction.valueOf(text.replace(" ", "_")));
    } else {
      // Null or empty resets to Set_Null directly, bypassing setNoMatchAction, so no change is
      // recorded.
      this.noMatchAction = NoMatchAction.Set_Null;
    }
  }

  /**
   * Display names in declaration order, in the spaced form that parseNoMatchAction accepts back.
   */
  public static List<String> noMatchActionNames() {
    List<String> names = new ArrayList<>();
    for (NoMatchAction value : NoMatchAction.values()) {
      names.add(value.name().replace("_", " "));
    }
    return names;
  }

  /**
   * Produce a formatted XML representation of this FieldMap
   *
   * @param doc The document used to create the elements
   * @param parent The parent element
   * @return The XML Element representing this ValueMap
   */
  @Override
  public Element toXml(Document doc, Element parent) {

    Element element = super.toXml(doc, parent);

    element.setAttribute("Type", FieldMapping.typeName(FieldMappingType.Value));

    // The element is written only when true; fromXml treats its absence as false.
    if (tempVariableSource) {
      Element srcField;
      srcField = doc.createElement("HasTempVariableSource");
      srcField.appendChild(doc.createTextNode("YES"));
      element.appendChild(srcField);
    }
    
    if (sourceField != null) {
      Element srcField;
      srcField = doc.createElement("SourceField");
      srcField.appendChild(doc.createTextNode(sourceField));
      element.appendChild(srcField);
    }

    if (defaultValue != null) {
      Element defValue;
      defValue = doc.createElement("DefaultValue");
      defValue.appendChild(doc.createTextNode(defaultValue));
      element.appendChild(defValue);
    }

    Element noMatchActionElement;
    noMatchActionElement = doc.createElement("NoMatchAction");
    // Always written, in display form, so a stored mapping keeps its action even when it is the
    // Set_Null default.
    noMatchActionElement.appendChild(doc.createTextNode(describeNoMatchAction()));
    element.appendChild(noMatchActionElement);

    String[] sourceVals = this.valueMappings.keySet().toArray(new String[0]);
    for (String src : sourceVals) {
      ValueMapping vm = valueMappings.get(src);
      element.appendChild(vm.toXml(doc, element));
    }

    return element;
  }

  /**
   * Take an existing FieldMap element and apply the XML configuration to it
   *
   * @param doc An XML document
   * @param root The root element for a FieldMap, presumably within the
   * document's XML tree
   */
  @Override
  public void fromXml(Document doc, Element root) {
    // The source name and its temp-variable flag are collected first and applied together at the
    // end. This way setSourceField compares both against the current state and marks a change only
    // if either differs.
    String source = null;
    boolean isTempVariableSource = false;

    super.fromXml(doc, root);

    NodeList nodes = root.getChildNodes();
    for (int index = 0; index < nodes.getLength(); index++) {
      String textContent = nodes.item(index).getTextContent();
      Node node = nodes.item(index);
      if (node.getNodeName().equalsIgnoreCase("SourceField")) {
        if (!textContent.isEmpty()) {
          source = textContent;
        }
      } else if (node.getNodeName().equalsIgnoreCase("HasTempVariableSource")){
        if (!textContent.isEmpty()
                && textContent.equalsIgnoreCase("YES")) {
          isTempVariableSource = true;
        }
      } else if (node.getNodeName().equalsIgnoreCase("DefaultValue")) {
        if (!textContent.isEmpty()) {
          setDefaultValue(textContent);
        } else {
          setDefaultValue(null);
        }
      } else if (node.getNodeName().equalsIgnoreCase("NoMatchAction")) {
        // Text that names no known action falls back to Set_Null, the same as an empty element.
        if (!textContent.isEmpty()) {
          try {
            parseNoMatchAction(textContent);
          } catch (IllegalArgumentException ex) {
            parseNoMatchAction(null);
          }
        } else {
          parseNoMatchAction(null);
        }
      } else if (node.getNodeName().equalsIgnoreCase("ValueMapping")) {
        Element element = (Element) node;
        ValueMapping vm = new ValueMapping(this.context, this);
        vm.fromXml(doc, element);
        if (vm.getSourceValue() != null) {
          valueMappings.put(vm.getSourceValue(), vm);
        }
      }
    }
    setSourceField(source, isTempVariableSource);
  }

  /**
   * Confirm completeness and appropriate values for all properties of this
   * component
   *
   * @param errorList List to which validation warnings are added
   * @param source Some textual identification of where the error originated
   * within the Connection being validated
   * @return True if no warnings were added
   */
  @Override
  public boolean validate(List<ErrorDetail> errorList, String source) {
    // Only warnings added by this call are counted, so a list that already holds entries still
    // yields true when nothing new is found.
    int errorCount = errorList.size();

    // Without a target field the remaining checks are skipped and two warnings are added instead.
    if (this.targetField == null || this.targetField.isEmpty()) {
      errorList.add(new ErrorDetail(
              this.context.localize(String.format("%s: %s",
                      source, "Target [#Field#] is empty")),
              Logger.LogLevel.WARNING)
      );
      errorList.add(new ErrorDetail(
              String.format("%s: %s",
                      source, "Unable to validate Value Mapping properties"),
              Logger.LogLevel.WARNING)
      );
    } else {
      if (sourceField == null || sourceField.isEmpty()) {
        errorList.add(new ErrorDetail(
                String.format("%s: [Target] %s : %s",
                        source, this.targetField,
                        this.context.localize("No source field specified")),
                Logger.LogLevel.WARNING)
        );
      }

      if (this.noMatchAction == NoMatchAction.Set_Default
              && (this.defaultValue == null
              || this.defaultValue.isEmpty())) {
        errorList.add(new ErrorDetail(
                String.format("%s: [Target] %s : %s",
                        source, this.targetField,
                        this.context.localize("No default specified to use when value not mapped")),
                Logger.LogLevel.WARNING)
        );
      }

      if (valueMappings.isEmpty()) {
        errorList.add(new ErrorDetail(
                String.format("%s: [Target] %s : %s",
                        source, this.targetField,
                        this.context.localize("No value mappings have been specified")),
                Logger.LogLevel.WARNING)
        );
      }

      for (ValueMapping vm : this.valueMappings.values()) {
        String vmSource = String.format(String.format("%s: [Target] %s : ",
                source, this.targetField));
        // Each mapping's warnings go into the same list, so a failing mapping also makes this
        // method return false.
        vm.validate(errorList, vmSource);
      }
    }
    if (errorList.size() > errorCount) {
      return false;
    }
    return true;
  }

  /**
   * Check every value mapping against the source and target field definitions.
   * Messages are written for the first six failing mappings; further failures
   * are only counted.
   *
   * @param source The source field definition
   * @param target The target field definition
   * @param valueMappings The value mappings to check
   * @param errors Buffer receiving the error messages
   * @return The number of failing value mappings
   */
  public static int validateValueMappings(ConnectionInfo source, ConnectionInfo target,
          Map<String, ValueMapping> valueMappings, StringBuilder errors) {
    int errorCount = 0;
    StringBuilder valStr = errors;
    for (ValueMapping mapping : valueMappings.values()) {
      if (!mapping.validateFields(source, target, valStr)) {
        if (valStr != null) {
          valStr.append("\n");
        }
        errorCount++;
      }
      // From the fifth failing mapping on, later mappings are still checked and counted, but they
      // get null instead of the buffer, so only the first five failures write messages.
      if (errorCount >= 5) {
        valStr = null;
      }
    }
    if (errorCount > 0) {
      if (errorCount > 5) {
        errors.append(String.format("...[%d further value mapping errors found]",
                errorCount - 5));
      } else {
        // With five or fewer failures every one wrote a message, so this drops the trailing
        // newline added after the last one. With seven failures there are five messages and then
        // "...[2 further value mapping errors found]", with no newline removed.
        errors.deleteCharAt(errors.length() - 1);
      }
    }
    return errorCount;
  }

  /**
   * Validate this mapping against the fields and variables available on the
   * source and target servers
   *
   * @param errors Buffer receiving the error messages
   * @param project The connection context providing server access
   * @param fmd The field map definition this mapping belongs to
   * @return The number of errors found
   * @throws Exception If the server data cannot be obtained
   */
  public int validateAgainstServer(StringBuilder errors, ConnectionContext project,
          FieldMapDefinition fmd) throws Exception {
    int errorCount = 0;
    StringBuilder valStr = errors;
    FieldDefinition src = null;
    FieldDefinition tgt = null;
    if (sourceField == null) {
      errors.append(String.format("%s cannot be NULL\n",
              tempVariableSource ? "Temporary Variable" : "Source Field"));
      errorCount++;
    }
    if (targetField == null) {
      errors.append("Target field cannot be NULL\n");
      errorCount++;
    }
    if (targetField != null) {
      // A variable target is looked up among the connection's temporary variables rather than on
      // the target server. The default is checked against that variable's definition.
      if (targetType == TargetType.VARIABLE) {
        TempVariable variable = fmd.getConnection().getTempVariables().get(targetField);
        if (variable == null) {
          errors.append(String.format("Variable %s is not defined\n", targetField));
          errorCount++;
        } else {
          errorCount += validateVariableValue(defaultValue, variable, errors);
        }
      } else {
        tgt = project.getTargetServer().getField(fmd.getTargetFormName(), targetField);
        if (tgt == null) {
          errors.append(String.format("Target field %s does not exist on the server\n", targetField));
          errorCount++;
        } else if (defaultValue != null) {
          errorCount += validateFieldValue(defaultValue, tgt, errors, project.getValueFormat());
        }
      }
    }
    if (noMatchAction == null) {
      errors.append("No Match Action cannot be NULL\n");
      errorCount++;
    }
    if (noMatchAction == NoMatchAction.Set_Default && (defaultValue == null || defaultValue.isEmpty())) {
      errors.append("Default value cannot be NULL is 'Set Default' is specified as the No Match Action\n");
      errorCount++;
    }
    if (tgt != null && defaultValue != null) {
      errorCount += validateFieldValue(defaultValue, tgt, errors, project.getValueFormat());
    }
    if (valueMappings.isEmpty()) {
      errors.append("No value mappings have been specified\n");
      errorCount++;
    }
    // Server lookup failures are rethrown with a message naming the stage, keeping the original as
    // the cause.
    try {
      if (sourceField != null) {
        if (tempVariableSource) {
          if (fmd.getConnection().getTempVariables().get(sourceField) == null) {
            errors.append(String.format("Temporary Variable %s used as the Source value has not been defined\n",
                    sourceField));
            errorCount++;
          }
        } else {
          src = project.getSourceServer().getField(fmd.getSourceFormName(), sourceField);
          if (src == null) {
            errors.append(String.format("Source field %s does not exist on the server\n", sourceField));
            errorCount++;
          }
        }
      }
      if (targetField != null && targetType == TargetType.FIELD) {
        tgt = project.getTargetServer().getField(fmd.getTargetFormName(), targetField);
        if (tgt == null) {
          errors.append(String.format("Target field %s does not exist on the server\n", targetField));
          errorCount++;
        }
      }
    } catch (Exception ex) {
      throw new Exception(String.format("Failure while obtaining source and target server data\n%s\n",
              ex.getMessage()), ex);
    }
    // Mappings are checked against field definitions only when both ends resolved to server
    // fields. A temporary-variable source or a variable target leaves one side null, so the
    // mappings go unchecked here.
    if (src != null && tgt != null) {
      errorCount += validateValueMappings(src, tgt, valueMappings, valStr);
    }
    return errorCount;
  }

  @Override
  public boolean findReferences(ConfigItem object, String sourceDescription,
          List<ItemReference> references, boolean deepSearch) {
    // Only a temporary variable used as the source is reported; the target is not examined here.
    if (object instanceof TempVariable) {
      TempVariable tempVariable = (TempVariable) object;
      if (tempVariableSource && tempVariable.getName().equals(sourceField)) {
        references.add(new ItemReference(tempVariable, sourceDescription));
        return true;
      }
    }
    return false;
  }

}
