/*
 * Checks how the SQL Server and Oracle servers turn one filter expression into their own SQL, then
 * runs the SQL Server result against H2 tables to see which rows it selects. Each test opens a
 * connection through H2Source and builds a qualifier from QUAL with the LEVEL variable. It
 * compares the generated filter text, then narrows the filter with value-set inclusion clauses.
 * Smaller checks cover value quoting, the error for an unbound variable and the conversion of
 * Oracle year-month intervals to months.
 */
package dbquery;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.VariableValue;
import app.expr.Assignment.DataType;
import data.Entry;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import logging.Logger;
import org.junit.jupiter.api.Test;
import schema.FieldDefinition;
import java.sql.Timestamp;
import microsoft.sql.DateTimeOffset;
import oracle.sql.INTERVALYM;

class QueryBuilderTest {

    /**
     * QUAL combines a variable, LIKE, NOT with a NULL comparison, seconds added to a timestamp,
     * and MOD, so one string covers each part of the translation; = NULL is expected to come out
     * as IS NULL in both dialects.
     */
    private static final String QUAL = "\"PRIORITY\" >= #Level# AND (\"TITLE\" LIKE 'P%' OR NOT \"COST\" = NULL)"
            + " AND \"OPENED\" + 3600 > '2024-01-02 09:30:00' AND \"PRIORITY\" MOD 2 = 1";
    /**
     * Binds #Level# to the integer 2, which is why the expected filters read PRIORITY>=2.
     */
    private static final Map<String, VariableValue> LEVEL = Map.of("Level", new VariableValue("2", DataType.INTEGER));

    @Test
    void sqlServerFilterTranslatesConditionsArithmeticVariablesAndValueSets() throws Exception {
        SqlServerServer server = new SqlServerServer(new Logger(Logger.LogLevel.ERROR, System.err));
        server.connection = H2Source.open("MSSQLServer", Map.of("INTEGER", "int", "CHARACTER VARYING", "varchar",
                "TIMESTAMP", "datetime", "NUMERIC", "decimal"),
                "CREATE SCHEMA dbo", "SET SCHEMA dbo",
                "CREATE TABLE INCIDENT(ID INT PRIMARY KEY, TITLE VARCHAR(50), OPENED DATETIME, PRIORITY INT, COST DECIMAL(10,2))",
                "INSERT INTO INCIDENT VALUES (1, 'Printer jam', '2024-01-02 10:00:00', 3, 12.50),"
                + " (2, 'Paper out', '2024-01-01 10:00:00', 3, NULL), (3, 'Mail down', '2024-01-03 11:00:00', 5, 4),"
                + " (4, 'Disk full', '2024-01-03 11:00:00', 5, NULL)");
        H2Source.set(server, "schemaName", "dbo");
        Server.QualResult result = server.buildQualifier("dbo.INCIDENT", LEVEL, QUAL);
        // Traced over the four rows: all have PRIORITY of at least 2; Disk full fails the
        // LIKE/COST test; Paper out opened on 2024-01-01, so even an hour later it is before the
        // cutoff; 3 and 5 are odd. Only IDs 1 and 3 remain, as the fetch below expects.
        assertEquals("(((([PRIORITY]>=2) AND (([TITLE] LIKE 'P%') OR ( NOT ([COST] IS NULL)))) AND "
                + "((DATEADD(second,0+(3600),[OPENED]))>CONVERT(DATETIME, '2024-01-02 09:30:00'))) AND (([PRIORITY]%2)=1))",
                result.filter);

        LinkedHashMap<String, FieldDefinition> fields = new LinkedHashMap<>(Map.of("TITLE", server.getFieldCache().getField("dbo.INCIDENT", "TITLE")));
        assertEquals(List.of("1", "3"), server.fetchEntries(server.getFieldCache().getForm("dbo.INCIDENT"), result, 0, 10, fields)
                .stream().map(Entry::getKey).toList());

        // The value set 3 and 4 is ANDed on as an OR list, so of rows 1 and 3 only 3 survives; ID
        // 4 was already excluded by the filter.
        server.applyValueSet(result, new Server.ValueCursor(List.of(new Server.TypedValue(3, DataType.INTEGER, false),
                new Server.TypedValue(4, DataType.INTEGER, false))), server.getFieldCache().getField("dbo.INCIDENT", "ID"), false);
        assertTrue(result.inclusionClause.toString().endsWith(" AND ([ID]=3  OR [ID]=4 )"));
        assertEquals(List.of("3"), server.fetchEntries(server.getFieldCache().getForm("dbo.INCIDENT"), result, 0, 10, fields)
                .stream().map(Entry::getKey).toList());

        SqlServerFilterBuilder builder = (SqlServerFilterBuilder) server.getQueryBuilder();
        assertEquals("'10:30:00'", builder.quoteValue("10:30:00", DataType.TIME));
        assertEquals("1", builder.quoteValue("true", DataType.BOOLEAN));
        Timestamp opened = Timestamp.valueOf("2024-01-02 10:00:00");
        // A plain Timestamp is wrapped in CONVERT(DATETIME, ...), while a DateTimeOffset is quoted
        // with its offset, the 60 minutes showing as +01:00.
        assertEquals("[OPENED]=CONVERT(DATETIME, '2024-01-02 10:00:00') OR [OPENED]='2024-01-02 11:00:00 +01:00'",
                SqlServerFilterBuilder.buildInclusionClause(server, new Server.QualResult(null, null, null, Map.of()), new Server.ValueCursor(List.of(
                        new Server.TypedValue(opened, DataType.TIMESTAMP, false),
                        new Server.TypedValue(DateTimeOffset.valueOf(opened, 60), DataType.TIMESTAMP, false))), "OPENED", false));

        Exception unbound = assertThrows(Exception.class, () -> server.buildQualifier("dbo.INCIDENT", Map.of(), QUAL));
        assertEquals("Value for Variable Level not found", unbound.getMessage());
    }

    @Test
    void oracleFilterTranslatesConditionsArithmeticAndVariables() throws Exception {
        OracleSourceServer server = new OracleSourceServer(new Logger(Logger.LogLevel.ERROR, System.err));
        server.connection = H2Source.open("Oracle", Map.of("CHARACTER VARYING", "VARCHAR2", "NUMERIC", "NUMBER"),
                "CREATE TABLE INCIDENT(ID INT PRIMARY KEY, TITLE VARCHAR2(50), OPENED TIMESTAMP, PRIORITY INTEGER, COST NUMBER(10,2))");
        Server.QualResult result = server.buildQualifier("INCIDENT", LEVEL, QUAL);
        // Oracle adds numbers to timestamps in days, so the 3600 seconds become 3600/86400, one
        // twenty-fourth of a day; MOD stays a function call rather than SQL Server's % operator.
        assertEquals("((((PRIORITY>=2) AND ((TITLE LIKE 'P%') OR ( NOT (COST IS NULL)))) AND "
                + "((OPENED+(3600/86400))>TO_TIMESTAMP('2024-01-02 09:30:00','yyyy-mm-dd HH24:MI:SS'))) AND ((MOD(PRIORITY,2))=1))",
                result.filter);
        Object inclusion = OracleQueryBuilder.buildInclusionQuery(server, result, new Server.ValueCursor(
                List.of(new Server.TypedValue("A'1", DataType.STRING, false))), "TITLE", true);
        // With true as the last argument the clause starts with TITLE IS NULL, and the quote in
        // A'1 is doubled to A''1.
        assertTrue(inclusion.toString().endsWith(" AND (TITLE IS NULL  OR TITLE='A''1')"), inclusion.toString());
        // An empty QualResult yields the bare OR list without the leading AND; the null value adds
        // a second OPENED IS NULL beside the one the true flag gives.
        assertEquals("OPENED IS NULL  OR OPENED IS NULL OR OPENED=TO_TIMESTAMP('2024-01-02 10:00:00','YYYY-MM-DD HH24:MI:SS')",
                OracleQueryBuilder.buildInclusionQuery(server, new Server.QualResult(null, null, null, Map.of()), new Server.ValueCursor(List.of(
                        new Server.TypedValue(null, DataType.TIMESTAMP, false),
                        new Server.TypedValue(Timestamp.valueOf("2024-01-02 10:00:00"), DataType.TIMESTAMP, false))), "OPENED", true));
        // A year-month interval counts as years times 12 plus months: 1-2 is 14, and the sign of
        // -1-3 applies to both parts, giving -15.
        assertEquals(14, OracleQueryBuilder.intervalYmToMonths(new INTERVALYM("1-2")));
        assertEquals(-15, OracleQueryBuilder.intervalYmToMonths(new INTERVALYM("-1-3")));
    }
}
