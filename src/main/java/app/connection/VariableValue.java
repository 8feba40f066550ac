package app.connection;

import app.expr.Assignment.DataType2;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * The value bound to a variable of an expression: its text and its data type.
 */
public class VariableValue {

    private final String text;
    private final ObjectProperty<DataType2> dataType;

    public VariableValue(String text, DataType2 dataType) {
        this.text = text;
        this.dataType = new SimpleObjectProperty<>(dataType);
    }

    public String getText() {
        return text;
    }

    public ObjectProperty<DataType2> dataTypeProperty() {
        return dataType;
    }
}
