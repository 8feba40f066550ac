package schema;

/**
 * One entry of a field's value list: the stored value and the label shown for it.
 */
public class ChoiceValue {

    private final String value;
    private final String label;

    public ChoiceValue(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
