package app.connection;

import app.expr.Assignment.DataType;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * The value bound to a variable of an expression: its text and its data type.
 */
public class VariableValue {

    private final String text;
    /**
     * The text is fixed. Only the data type can change later, through an observable property.
     */
    private final ObjectProperty<DataType> dataType;

    public VariableValue(String text, DataType dataType) {
        this.text = text;
        this.dataType = new SimpleObjectProperty<>(dataType);
    }

    public String getText() {
        return text;
    }

    public ObjectProperty<DataType> dataTypeProperty() {
        return dataType;
    }
}
