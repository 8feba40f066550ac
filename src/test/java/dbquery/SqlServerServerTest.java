/*
 * Tests SqlServerServer's metadata, paging and value conversion against an H2Source connection
 * opened with the MSSQLServer mode name. Before each test the connection is rebuilt with a
 * three-row dbo.INCIDENT table and a keyless dbo.NOTES table. The form and field maps come from
 * these tables, and a qualifier on PRIORITY selects rows for fetchEntries. The field cache then
 * turns the fetched raw values into typed AssignmentValues, which an Assignment expression also
 * evaluates.
 */
package dbquery;

import static org.junit.jupiter.api.Assertions.*;

import app.cache.FieldCache;
import app.connection.VariableValue;
import app.expr.Assignment;
import app.expr.Assignment.DataType;
import app.expr.AssignmentValue;
import app.expr.BaseExpression.ExpressionContext;
import data.DataSet;
import data.Entry;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import logging.Logger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import schema.FieldDefinition;
import schema.FormInfo;
import data.EntryValue;
import java.sql.Types;

class SqlServerServerTest {

    /**
     * Maps type names as H2 reports them to SQL Server names, for example CHARACTER VARYING to
     * varchar.
     */
    private static final Map<String, String> TYPE_NAMES = Map.of("INTEGER", "int", "CHARACTER VARYING", "varchar",
            "TIMESTAMP", "datetime", "NUMERIC", "decimal", "DECIMAL", "decimal", "BOOLEAN", "bit", "DATE", "date");

    SqlServerServer server;

    @BeforeEach
    void connectBehindTheLicenceCheck() throws Exception {
        server = new SqlServerServer(new Logger(Logger.LogLevel.ERROR, System.err));
        server.connection = H2Source.open("MSSQLServer", TYPE_NAMES,
                "CREATE SCHEMA dbo",
                "CREATE TABLE dbo.INCIDENT(ID INT PRIMARY KEY, TITLE VARCHAR(50), OPENED DATETIME, PRIORITY INT, COST DECIMAL(10,2), DUE DATE)",
                "CREATE TABLE dbo.NOTES(TEXT VARCHAR(20))",
                "INSERT INTO dbo.INCIDENT VALUES (1, 'Printer jam', '2024-01-02 10:00:00', 2, 12.50, '2024-02-01'),"
                + " (2, 'Mail down', '2024-01-03 11:00:00', 1, NULL, NULL), (3, 'Paper out', '2024-01-04 12:00:00', 3, 1, NULL)");
        H2Source.set(server, "schemaName", "dbo");
    }

    @Test
    void listsTablesWithKeysAndTheirColumns() throws Exception {
        Map<String, FormInfo> forms = server.buildFormMap();
        // NOTES has no primary key and is not expected in the form map; INCIDENT's key column is
        // reported bracketed as [ID].
        assertEquals(List.of("dbo.INCIDENT"), List.copyOf(forms.keySet()));
        assertEquals("[ID]", forms.get("dbo.INCIDENT").getProperty("H_SQL_KEY_FIELD", true));
        assertEquals("INCIDENT", forms.get("dbo.INCIDENT").getLabel());

        Map<String, FieldDefinition> fields = server.buildFieldMap("dbo.INCIDENT");
        assertEquals(DataType.INTEGER, server.mapFieldType("dbo.INCIDENT", fields.get("PRIORITY")));
        assertEquals(DataType.TIMESTAMP, server.mapFieldType("dbo.INCIDENT", fields.get("OPENED")));
        assertEquals("50", fields.get("TITLE").getProperty("Length"));
        assertEquals("2", fields.get("COST").getProperty("Scale"));
    }

    @Test
    void fetchesAPageOfRowsWithTheirKeysAndConvertsTheirValues() throws Exception {
        FormInfo form = server.getFieldCache().getForm("dbo.INCIDENT");
        LinkedHashMap<String, FieldDefinition> fields = new LinkedHashMap<>();
        for (String name : new String[]{"TITLE", "OPENED", "PRIORITY", "COST", "DUE"}) {
            fields.put(name, server.getFieldCache().getField("dbo.INCIDENT", name));
        }
        // PRIORITY >= 2 keeps row 1 (priority 2) and row 3 (priority 3) and drops row 2 (priority
        // 1).
        Server.QualResult qual = server.buildQualifier("dbo.INCIDENT",
                Map.of("Level", new VariableValue("2", DataType.INTEGER)), "\"PRIORITY\" >= #Level#");
        DataSet page = server.fetchEntries(form, qual, 0, 10, fields);
        assertEquals(List.of("1", "3"), page.stream().map(Entry::getKey).toList());
        // Offset 1 and limit 1 return only the second matching row.
        assertEquals(1, server.fetchEntries(form, qual, 1, 1, fields).size());

        Entry first = page.get(0);
        FieldCache cache = server.getFieldCache();
        assertEquals("Printer jam", cache.getValue("dbo.INCIDENT", "TITLE", first.getField("TITLE")).asString());
        AssignmentValue opened = cache.getValue("dbo.INCIDENT", "OPENED", first.getField("OPENED"));
        assertEquals(DataType.TIMESTAMP, opened.dataType);
        assertEquals("2024-01-02 10:00:00", opened.asString());
        assertEquals(new BigDecimal("12.50"), cache.getValue("dbo.INCIDENT", "COST", first.getField("COST")).asDecimal());
        assertEquals("2024-02-01", cache.getValue("dbo.INCIDENT", "DUE", first.getField("DUE")).asString());
        // page.get(1) is row 3, whose DUE is NULL, so its converted value reports isNull.
        assertTrue(cache.getValue("dbo.INCIDENT", "DUE", page.get(1).getField("DUE")).isNull());
        assertEquals("2024-02-01", server.toSqlValue(QueryUtil.DATE_FORMAT.parse("2024-02-01"), DataType.DATE));
        // 2.5 is exact in binary floating point, so the REAL value converts to the BigDecimal 2.5
        // with no rounding noise.
        assertEquals(new BigDecimal("2.5"), server.convertToValue("dbo.INCIDENT", "COST", new EntryValue(2.5f, Types.REAL)).asDecimal());
        H2Source.set(server, "serverName", "db.local");
        assertEquals("db.local", server.getServerName());

        // Concatenates TITLE, literal text and the integer PRIORITY; with a STRING target the
        // number becomes text, so row 1 gives Printer jam (P2).
        Assignment assignment = new Assignment(ExpressionContext.ASSIGNMENT, "\"TITLE\" + ' (P' + \"PRIORITY\" + ')'");
        assertEquals(DataType.STRING, assignment.resolveType(cache, "dbo.INCIDENT", DataType.STRING));
        assertEquals("Printer jam (P2)", assignment.evaluate(cache, cache, "dbo.INCIDENT", first, null, DataType.STRING).asString());
    }
}
