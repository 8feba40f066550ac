/*
 * Stand-in for the BMC Remedy AR System Java API (com.bmc.arsys.api): only the members this project
 * calls. A field value with its data type.
 */
package com.bmc.arsys.api;

import java.math.BigDecimal;

public class Value {

    private final Object value;
    private final DataType dataType;

    public Value() {
        this(null, DataType.NULL);
    }

    public Value(String value) {
        this(value, DataType.CHAR);
    }

    public Value(int value) {
        this(value, DataType.INTEGER);
    }

    public Value(double value) {
        this(value, DataType.REAL);
    }

    public Value(BigDecimal value) {
        this(value, DataType.DECIMAL);
    }

    public Value(Timestamp value) {
        this(value, DataType.TIME);
    }

    public Value(Time value) {
        this(value, DataType.TIME_OF_DAY);
    }

    public Value(DateInfo value) {
        this(value, DataType.DATE);
    }

    public Value(CurrencyValue value) {
        this(value, DataType.CURRENCY);
    }

    public Value(DiaryListValue value) {
        this(value, DataType.DIARY);
    }

    public Value(AttachmentValue value) {
        this(value, DataType.ATTACHMENT);
    }

    public Value(Object value, DataType dataType) {
        this.value = value;
        this.dataType = value == null ? DataType.NULL : dataType;
    }

    public Object getValue() {
        return value;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return value == null ? null : value.toString();
    }
}
