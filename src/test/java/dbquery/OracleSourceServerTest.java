/*
 * Runs OracleSourceServer against an Oracle-mode H2 database with two schemas, a table, a view and
 * a CLOB column. It checks table and view listing, column metadata, type mapping, and conversion
 * of row values to AssignmentValue. Private fields are set through H2Source.set to switch the
 * schema filter and the server name between checks.
 */
package dbquery;

import static org.junit.jupiter.api.Assertions.*;

import app.expr.Assignment.DataType;
import app.expr.AssignmentValue;
import data.EntryValue;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import logging.Logger;
import org.junit.jupiter.api.Test;
import schema.FieldDefinition;
import schema.FormInfo;
import java.sql.Types;
import javax.sql.rowset.serial.SerialClob;

class OracleSourceServerTest {

    @Test
    void listsTablesViewsAndColumnsAndConvertsValues() throws Exception {
        OracleSourceServer server = new OracleSourceServer(new Logger(Logger.LogLevel.ERROR, System.err));
        server.connection = H2Source.open("Oracle", Map.of("CHARACTER VARYING", "VARCHAR2", "NUMERIC", "NUMBER",
                "CHARACTER LARGE OBJECT", "CLOB"),
                "CREATE SCHEMA HR", "CREATE SCHEMA OPS", "CREATE SCHEMA SYS",
                "CREATE TABLE HR.EMPLOYEE(ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40) NOT NULL, SALARY NUMBER(10,2), HIRED TIMESTAMP, NOTES CLOB)",
                "CREATE TABLE OPS.EMPLOYEE(ID NUMBER(10))",
                "CREATE VIEW HR.STAFF AS SELECT ID, NAME FROM HR.EMPLOYEE",
                "CREATE VIEW SYS.ALL_TABLES AS SELECT TABLE_NAME, TABLE_SCHEMA AS OWNER FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'",
                "CREATE VIEW SYS.ALL_VIEWS AS SELECT TABLE_NAME AS VIEW_NAME, TABLE_SCHEMA AS OWNER FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'VIEW'",
                "INSERT INTO HR.EMPLOYEE VALUES (7, 'Ann', 1234.50, '2024-03-04 05:06:07', 'first day')");
        // With upperUser set to HR, OPS.EMPLOYEE is left out of the listing below.
        H2Source.set(server, "upperUser", "HR");

        Map<String, FormInfo> forms = server.buildFormMap();
        // Keys take the form SCHEMA.NAME and are compared in order.
        assertEquals(List.of("HR.EMPLOYEE", "HR.STAFF"), List.copyOf(forms.keySet()));
        assertEquals("View", forms.get("HR.STAFF").getType());
        H2Source.set(server, "allSchemas", true);
        // Setting allSchemas changes the label to name [schema], while the key stays HR.EMPLOYEE.
        assertEquals("EMPLOYEE [HR]", server.buildFormMap().get("HR.EMPLOYEE").getLabel());

        Map<String, FieldDefinition> fields = server.buildFieldMap("HR.EMPLOYEE");
        // NAME is declared NOT NULL, so it is reported as mandatory.
        assertTrue(fields.get("NAME").isMandatory());
        assertEquals(DataType.STRING, server.mapFieldType("HR.EMPLOYEE", fields.get("NAME")));
        assertEquals(DataType.DECIMAL, server.mapFieldType("HR.EMPLOYEE", fields.get("SALARY")));
        assertEquals(DataType.CLOB, server.mapFieldType("HR.EMPLOYEE", fields.get("NOTES")));
        // The length is kept as a string property, taken from VARCHAR2(40).
        assertEquals("40", fields.get("NAME").getProperty("Length"));

        ResultSet row = server.executeQuery("SELECT NAME, SALARY, HIRED, NOTES FROM HR.EMPLOYEE");
        // The cursor must be moved onto the single row before getObject is called.
        row.next();
        String[] names = {"NAME", "SALARY", "HIRED", "NOTES"};
        AssignmentValue[] values = new AssignmentValue[4];
        for (int i = 0; i < 4; i++) {
            // JDBC columns are 1-based, hence i + 1; the data type comes from each field's
            // definition.
            values[i] = server.convertToValue("HR.EMPLOYEE", names[i], new EntryValue(row.getObject(i + 1), fields.get(names[i]).getDataType()));
        }
        assertEquals("Ann", values[0].asString());
        assertEquals(new BigDecimal("1234.50"), values[1].asDecimal());
        assertEquals(DataType.TIMESTAMP, values[2].dataType);
        assertEquals("first day", values[3].asString());
        SerialClob notes = new SerialClob("first day – café".toCharArray());
        // A CLOB holding non-ASCII characters, a dash and an accented letter, is read back whole.
        assertEquals("first day – café", server.convertToValue("HR.EMPLOYEE", "NOTES", new EntryValue(notes, Types.CLOB)).asString());
        assertEquals("first day – café", server.toSqlValue(notes, DataType.CLOB));
        // 12345678901 is beyond int range; although it is typed INTEGER, it still comes back as an
        // exact decimal.
        assertEquals(new BigDecimal("12345678901"), server.convertToValue("HR.EMPLOYEE", "ID", new EntryValue(new BigDecimal("12345678901"), Types.INTEGER)).asDecimal());
        // A column of type LONG, built by hand and absent from the table, maps to STRING.
        assertEquals(DataType.STRING, server.mapFieldType("HR.EMPLOYEE", new FieldDefinition("MEMO", "MEMO", "LONG", false)));
        H2Source.set(server, "server", "db.local");
        assertEquals("db.local", server.getServerName());
        // A null database value yields a null AssignmentValue, not an exception.
        assertTrue(server.convertToValue("HR.EMPLOYEE", "SALARY", new EntryValue(null, Types.NUMERIC)).isNull());
    }
}
