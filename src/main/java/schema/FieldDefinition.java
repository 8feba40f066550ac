package schema;

/**
 * A field (or column) of a form on a server.
 */
public class FieldDefinition {

    private final String name;
    private final String label;
    private final String typeName;
    private final boolean mandatory;
    private int dataType;

    public FieldDefinition(String name, String label, String typeName, boolean mandatory) {
        this.name = name;
        this.label = label;
        this.typeName = typeName;
        this.mandatory = mandatory;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    /** The server's type code of the field, such as a java.sql.Types code. */
    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
}
