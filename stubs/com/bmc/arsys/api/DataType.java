/*
 * Stand-in for the BMC Remedy AR System Java API (com.bmc.arsys.api): only the members this project
 * calls. The data types of AR field values, with their numeric codes.
 */
package com.bmc.arsys.api;

public enum DataType {
    NULL(0),
    KEYWORD(1),
    INTEGER(2),
    REAL(3),
    CHAR(4),
    DIARY(5),
    ENUM(6),
    TIME(7),
    BITMASK(8),
    BYTES(9),
    DECIMAL(10),
    ATTACHMENT(11),
    CURRENCY(12),
    DATE(13),
    TIME_OF_DAY(14);

    private final int code;

    DataType(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }

    public static DataType toDataType(int code) {
        for (DataType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return NULL;
    }
}
