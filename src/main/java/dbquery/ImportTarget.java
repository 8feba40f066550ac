/*
 * Holds a target name, a FORM or IMPORT_SET_FORM type, a field list and an
 * include-source-identifiers flag, all in final fields.
 */
package dbquery;

import schema.FieldDefinition;

import java.util.List;

public class ImportTarget {
	public static enum TargetType {FORM, IMPORT_SET_FORM}
	public final String name;
	public final TargetType type;
	public final List<FieldDefinition> fields;
	public final boolean includeSourceIdentifiers;
	/**
	 * Leaves includeSourceIdentifiers false. Both constructors store the given list reference
	 * itself rather than a copy.
	 */
	public ImportTarget(String tgtName, TargetType tgtType, List<FieldDefinition> tgtFields) {
		 
		name = tgtName;
		type = tgtType;
		fields = tgtFields;
		includeSourceIdentifiers = false;
	}
	public ImportTarget(String tgtName, TargetType tgtType, List<FieldDefinition> tgtFields, boolean includeSourceIdentifiers) {
		 
		name = tgtName;
		type = tgtType;
		fields = tgtFields;
		this.includeSourceIdentifiers = includeSourceIdentifiers;
	}

}
