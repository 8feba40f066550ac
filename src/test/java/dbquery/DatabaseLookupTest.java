/*
 * Checks Lookup and QueryLookup against an Oracle-mode H2 database holding a small DEPT table. It
 * covers single-row lookup by row id, and batched lookups whose outcome for zero, one or several
 * matching rows depends on the MultiMatch option. Each test opens its own in-memory database, so
 * the table drop in the last test does not reach the other test.
 */
package dbquery;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.MultiMatch;
import data.Entry;
import exception.LookupFailedException;
import exception.MultipleMatchException;
import exception.NoMatchException;
import galviro.QueryLookup;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import logging.Logger;
import lookup.Lookup;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import schema.FieldDefinition;

/**
 * Lookups on an Oracle source behind the licence check: H2 stands in, with a ROWID column for
 * Oracle's row id pseudo-column.
 */
class DatabaseLookupTest {

    OracleSourceServer server;

    @BeforeEach
    void oracleOnH2() throws Exception {
        server = new OracleSourceServer(new Logger(Logger.LogLevel.ERROR, System.err));
        // The SYS.ALL_TABLES and SYS.ALL_VIEWS views are rebuilt from H2's catalogue with the
        // schema exposed as OWNER, and the type map renames H2's column type names to the Oracle
        // ones.
        server.connection = H2Source.open("Oracle", Map.of("CHARACTER VARYING", "VARCHAR2", "NUMERIC", "NUMBER"),
                "CREATE SCHEMA SYS",
                "CREATE VIEW SYS.ALL_TABLES AS SELECT TABLE_NAME, TABLE_SCHEMA AS OWNER FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'",
                "CREATE VIEW SYS.ALL_VIEWS AS SELECT TABLE_NAME AS VIEW_NAME, TABLE_SCHEMA AS OWNER FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'VIEW'",
                "CREATE TABLE PUBLIC.DEPT(ROWID VARCHAR(18), CODE VARCHAR2(10), NAME VARCHAR2(40), BUDGET NUMBER(10,2))",
                "INSERT INTO PUBLIC.DEPT VALUES ('R1', 'HR', 'Human Resources', 100.50), ('R2', 'IT', 'Service Desk', 200),"
                + " ('R3', 'IT', 'Networks', 300), ('R4', 'OPS', NULL, NULL)");
        // Sets the schema, PUBLIC, in which DEPT was created.
        H2Source.set(server, "upperUser", "PUBLIC");
    }

    LinkedHashMap<String, FieldDefinition> fields(String... names) throws Exception {
        LinkedHashMap<String, FieldDefinition> fields = new LinkedHashMap<>();
        for (String name : names) {
            // Field definitions come from the server's cache, keyed by the schema-qualified table
            // name; the LinkedHashMap keeps the requested order.
            fields.put(name, server.getFieldCache().getField("PUBLIC.DEPT", name));
        }
        return fields;
    }

    @Test
    void findsARowById() throws Exception {
        Lookup lookup = Lookup.create(server, "PUBLIC.DEPT", fields("CODE", "NAME"));
        // The id is passed as a quoted SQL literal.
        Entry entry = lookup.lookup("'R2'");
        assertEquals("Service Desk", entry.get("NAME").toString());
        assertThrows(NoMatchException.class, () -> lookup.lookup("'R9'"));
    }

    @Test
    void batchLookupsFollowTheMultiMatchOption() throws Exception {
        // #CODE# names the column that each batch entry supplies a value for.
        Server.QualResult qual = DbQueryBuilder.buildLookupQuery(server.getFieldCache(), server.getFieldCache(), "PUBLIC.DEPT", false,
                "\"CODE\" = #CODE#");
        QueryLookup lookup = QueryLookup.create(server, server, null, "PUBLIC.DEPT", qual, fields("NAME", "BUDGET"));
        List<String> names = List.of("CODE");
        Entry hr = new Entry(names);
        hr.set("CODE", "HR", Types.VARCHAR);
        Entry it = new Entry(names);
        it.set("CODE", "IT", Types.VARCHAR);
        Entry none = new Entry(names);
        none.set("CODE", "XX", Types.VARCHAR);
        Entry ops = new Entry(names);
        ops.set("CODE", "OPS", Types.VARCHAR);
        lookup.setEntries(new Entry[]{hr, it, none});

        assertEquals("Human Resources", lookup.getValue(0, "NAME", null).toString());
        assertEquals(new BigDecimal("100.50"), lookup.getValue(0, "BUDGET", null).value);
        // getString returns the matched row's ROWID, R1 for HR.
        assertEquals("R1", lookup.getString(0, null));
        // IT matches two rows, so without an option the lookup refuses; Use_First takes the
        // Service Desk row.
        assertThrows(MultipleMatchException.class, () -> lookup.getValue(1, "NAME", null));
        assertEquals("Service Desk", lookup.getValue(1, "NAME", MultiMatch.Option.Use_First).toString());
        // Use_First does not turn a missing row into a value: XX still fails.
        assertThrows(NoMatchException.class, () -> lookup.getValue(2, "NAME", MultiMatch.Option.Use_First));

        lookup.concat();
        lookup.setEntries(new Entry[]{it, ops});
        assertEquals("\"Service Desk\",\"Networks\"", lookup.getValue(0, "NAME", MultiMatch.Option.Concatenate_CSV).toString());
        // OPS has one row whose NAME is NULL, which comes out as a pair of quotes.
        assertEquals("\"\"", lookup.getValue(1, "NAME", MultiMatch.Option.Concatenate_CSV).toString());

        server.connection.createStatement().execute("DROP TABLE PUBLIC.DEPT");
        lookup.setEntries(new Entry[]{it});
        // With the table gone the query itself fails, reported as LookupFailedException rather
        // than NoMatchException.
        assertThrows(LookupFailedException.class, () -> lookup.getValue(0, "NAME", MultiMatch.Option.Use_First));
    }
}
