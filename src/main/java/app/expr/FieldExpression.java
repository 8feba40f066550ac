/*
 * Parses a double-quoted field name, where a doubled quote stands for one, and evaluates it on the
 * source entry through the field cache. resolveType looks the field up on the named form, maps its
 * definition to an expression data type through the cache's server and stores the result.
 * getDataType fails until resolveType has run. The field's name counts as an identifier but not as
 * a variable, so renaming leaves it unchanged.
 */
package app.expr;

import app.cache.FieldCache;
import app.expr.Assignment.DataType;
import data.Entry;
import schema.FieldDefinition;
import java.util.Set;

/**
 * A field of the form an expression is evaluated on, written in double quotes: "Field Name".
 */
public class FieldExpression extends BaseExpression implements Evaluable.NamedEvaluable {

    private final String fieldName;
    private DataType dataType = null;

    public FieldExpression(BaseExpression parent) throws Exception {
        super(parent);
        if (chars[pos] != '"') {
            throw new Exception(String.format("Field expected. [position %d]%n%s", (pos + 1), showPosition(pos + 1)));
        }
        int delimEnd = findDelimiterEnd(pos);
        // The closing quote must end the window, so text after it, as in "Name" x, fails. The
        // reported 1-based position, delimEnd + 2, is the character after the quote.
        if (delimEnd != lastIndex()) {
            throw new Exception(String.format("Unexpected characters found. [position %d]%n%s", (delimEnd + 2), showPosition(delimEnd + 2)));
        }
        skipLeading(1);
        skipTrailing(1);
        // After the two quotes are dropped, the text "A""B" becomes the name A"B.
        fieldName = text().replace("\"\"", "\"");
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public AssignmentValue evaluate(FieldCache sourceRec, FieldCache targetRec, String form, Entry sourceEntry, Entry targetEntry,
            DataType targetDataType) throws Exception {
        // The value is read only from the source entry; the target record and entry are not used.
        if (sourceEntry == null) {
            throw new Exception(String.format("Value for field %s cannot be found", fieldName));
        }
        return sourceRec.getValue(form, fieldName, sourceEntry.getField(fieldName));
    }

    @Override
    public DataType resolveType(FieldCache sourceRec, String mapName, DataType targetDataType) throws Exception {
        FieldDefinition field = sourceRec.getField(mapName, fieldName);
        if (field == null) {
            throw new Exception(String.format("Field [%s] not found on %s", fieldName, mapName));
        }
        // The mapped type is stored so that getDataType can return it later.
        dataType = sourceRec.getServer().mapFieldType(mapName, field);
        return dataType;
    }

    @Override
    public DataType getDataType() throws Exception {
        if (dataType == null) {
            throw new Exception(String.format("Data type of field [%s] not resolved", fieldName));
        }
        return dataType;
    }

    @Override
    public void collectIdentifiers(Set<String> identifiers) {
        identifiers.add(fieldName);
    }

    @Override
    public int renameVariable(String oldIdentifier, String newIdentifier) {
        // A field holds no variable, so there is nothing to rename and 0 is returned.
        return 0;
    }

    @Override
    public String displayName() {
        return fieldName;
    }

    @Override
    public String toString() {
        // Quotes are doubled back, so the output parses to the same field name.
        return String.format("\"%s\"", fieldName.replace("\"", "\"\""));
    }
}
