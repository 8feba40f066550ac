/*
 * Checks that DataTransformer.create picks a converter class for each source and target server
 * pair and import mode, and that each chosen converter turns sample values into the form its
 * target expects. Each test builds a transformer through the create helper and runs values through
 * convert, with the source data type set on a throwaway field definition. It also checks which
 * class reverse and invert return, so that paired converters stay matched, and that an unlisted
 * pair is refused.
 */
package app.convert;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.Settings;
import app.expr.Assignment;
import app.expr.AssignmentValue;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;
import conversion.ConversionContext;
import dbquery.ApiServer;
import dbquery.OracleSourceServer;
import dbquery.QueryUtil;
import dbquery.Server;
import dbquery.ServiceNowServer;
import dbquery.SqlServerServer;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import logging.Logger;
import org.junit.jupiter.api.Test;
import schema.FieldDefinition;
import javax.sql.rowset.serial.SerialClob;
import oracle.jdbc.OracleTypes;
import oracle.sql.INTERVALDS;

/** Through DataTransformer.create, one group of cases per converter (type ids: 0 Remedy, 1 ServiceNow, 2 Oracle, 3 SQL Server). */
class TransformerTest {

    /**
     * One logger at ERROR level, shared by the four server objects below; those servers are built
     * once and reused by every test.
     */
    static final Logger LOG = new Logger(Logger.LogLevel.ERROR, System.err);
    static final Server REMEDY = new ApiServer(LOG);
    static final Server SNOW = new ServiceNowServer(LOG);
    static final Server ORACLE = new OracleSourceServer(LOG);
    static final Server SQL = new SqlServerServer(LOG);
    /**
     * Held in milliseconds since the epoch; the Remedy timestamps in these tests hold seconds, so
     * the same instant appears as 1704189600 after dividing by 1000.
     */
    static final Date JAN_2 = new Date(1704189600000L);

    static DataTransformer create(Server source, Server target, Server.ImportMode mode) throws Exception {
        // A default Settings is used, and the mode goes both into the context and to create; the
        // merge case needs other settings, so it builds its own context.
        return DataTransformer.create(new ConversionContext(source, target, new Settings(), mode), mode);
    }

    static Object convert(DataTransformer t, Object value, int sourceType, int targetType) throws Exception {
        // The field carries the source data type into convert; its other constructor values are
        // the same for every call.
        FieldDefinition f = new FieldDefinition("F", "F", "T", false);
        f.setDataType(sourceType);
        Object result = t.convert("1", value, f, targetType);
        // Remedy-bound results come back wrapped in a Value and are unwrapped to the plain Java
        // object; string results for ServiceNow targets pass through unchanged.
        return result instanceof Value ? ((Value) result).getValue() : result;
    }

    @Test
    void serviceNowToRemedyMakesArValues() throws Exception {
        DataTransformer t = create(SNOW, REMEDY, Server.ImportMode.DIRECT);
        assertInstanceOf(ValueConverter.class, t);
        assertEquals("Printer jam", convert(t, "Printer jam", 1, 4));
        assertEquals(42, convert(t, "42", 2, 2));
        assertEquals(new BigDecimal("2.5"), convert(t, "2.5", 5, 10));
        // The timestamp text is produced with the same format the converter parses, and the
        // resulting Remedy Timestamp holds whole seconds: 1704189600000 ms becomes 1704189600.
        assertEquals(1704189600L, ((Timestamp) convert(t, QueryUtil.TIMESTAMP_FORMAT.format(JAN_2), 4, 7)).getValue());
        assertEquals("2024-01-02", convert(t, "2024-01-02", 7, 13).toString());
        assertEquals(Time.class, convert(t, "1970-01-01 10:30:00", 8, 14).getClass());
        // Only the time of day survives: 10 h * 3600 + 30 min * 60 gives 37800 seconds, and the
        // date part is dropped.
        assertEquals(37800L, ((Time) convert(t, "2024-01-02 10:30:00", 4, 14)).getValue());
        // A duration written as an offset from the epoch, here one hour, becomes its length in
        // seconds, 3600.
        assertEquals(3600, convert(t, "1970-01-01 01:00:00", 13, 2));
        // Currency text is the code and the amount separated by a semicolon, the same form the
        // Remedy-to-text direction writes back.
        CurrencyValue cost = (CurrencyValue) convert(t, "EUR;12.50", 12, 12);
        assertEquals("EUR", cost.getCurrencyCode());
        assertEquals(1, convert(t, "1", 3, 2));
        assertEquals("True", convert(t, "1", 3, 4));
        List<ServiceNowServer.JournalEntry> journal = List.of(new ServiceNowServer.JournalEntry("Called user", "ann", "2024-01-02 10:00:00"));
        // In DIRECT mode the journal list converts to null; the merging transformer built below
        // returns a diary list instead.
        assertNull(convert(t, journal, 11, 5));
        Settings merge = new Settings();
        merge.setServerType(REMEDY, Server.ImportMode.MERGE, false);
        DataTransformer merging = DataTransformer.create(new ConversionContext(SNOW, REMEDY, merge, Server.ImportMode.MERGE), Server.ImportMode.MERGE);
        assertEquals("ann", ((DiaryListValue) convert(merging, journal, 11, 5)).get(0).getUser());
        assertNull(convert(t, "", 1, 4));
        // An unparseable number surfaces as the plain NumberFormatException, not wrapped in
        // another exception type.
        assertThrows(NumberFormatException.class, () -> convert(t, "forty", 2, 2));
        Exception unsupported = assertThrows(Exception.class, () -> convert(t, "1", 3, 7));
        assertEquals("[1] boolean to TIME conversion is unsupported", unsupported.getMessage());
        // RemedyToStringTransformer and ValueConverter are each other's reverse, as the
        // Remedy-to-ServiceNow test confirms from the other side.
        assertInstanceOf(RemedyToStringTransformer.class, t.reverse());
    }

    @Test
    void remedyToRemedyPassesValuesThrough() throws Exception {
        DataTransformer t = create(REMEDY, REMEDY, Server.ImportMode.DIRECT);
        assertInstanceOf(PassthroughTransformer.class, t);
        Value enumValue = new Value(2, DataType.ENUM);
        assertSame(enumValue, t.convert("1", enumValue, null, 6));
        assertEquals("2024-02-01", ((Value) t.convert(QueryUtil.DATE_FORMAT.parse("2024-02-01"), Assignment.DataType.DATE)).getValue().toString());
        assertInstanceOf(PassthroughTransformer.class, t.invert());
    }

    @Test
    void remedyToServiceNowWritesTexts() throws Exception {
        DataTransformer t = create(REMEDY, SNOW, Server.ImportMode.DIRECT);
        assertInstanceOf(RemedyToStringTransformer.class, t);
        // The same Remedy timestamp is written as full timestamp text for one target type and as
        // date-only text for the other.
        assertEquals(QueryUtil.TIMESTAMP_FORMAT.format(JAN_2), convert(t, new Value(new Timestamp(1704189600L)), 7, 4));
        assertEquals(QueryUtil.DATE_FORMAT.format(JAN_2), convert(t, new Value(new Timestamp(1704189600L)), 7, 7));
        assertEquals("2", convert(t, new Value(2, DataType.ENUM), 6, 1));
        // The integer 5 written to type 3, which the earlier error message calls boolean, comes
        // out as "1", not "5".
        assertEquals("1", convert(t, new Value(5), 2, 3));
        assertEquals("EUR;12.50", convert(t, new Value(new CurrencyValue(new BigDecimal("12.50"), "EUR", null, null)), 12, 12));
        assertEquals("10:30:00", convert(t, new Value(new Time(37800)), 14, 8));
        DiaryListValue diary = new DiaryListValue();
        diary.add(new DiaryItem("Called user", "Demo", new Timestamp(1704189600L)));
        // The diary text ends with the user, a newline and the entry text; the timestamp part in
        // front of them is not asserted.
        assertTrue(convert(t, new Value(diary), 5, 11).toString().endsWith("Demo\nCalled user"));
        // A null Value becomes an empty string here, the mirror of an empty string becoming null
        // on the way into Remedy.
        assertEquals("", convert(t, new Value(), 4, 1));
        assertInstanceOf(ValueConverter.class, t.reverse());
    }

    @Test
    void serviceNowToServiceNowKeepsTextsAndSuffixesDatesForImportSets() throws Exception {
        DataTransformer t = create(SNOW, SNOW, Server.ImportMode.IMPORT_SET);
        assertInstanceOf(ServerAwareTransformer.class, t);
        assertEquals("INC0001", convert(t, "INC0001", 1, 1));
        // Under IMPORT_SET a date gains a midnight time part; the DIRECT transformer below keeps
        // the bare date.
        assertEquals("2024-01-02 00:00:00", t.convertValue(new AssignmentValue(QueryUtil.DATE_FORMAT.parse("2024-01-02"), Assignment.DataType.DATE), Assignment.DataType.DATE, 7));
        DataTransformer direct = create(SNOW, SNOW, Server.ImportMode.DIRECT);
        assertEquals("2024-01-02", direct.convertValue(new AssignmentValue(QueryUtil.DATE_FORMAT.parse("2024-01-02"), Assignment.DataType.DATE), Assignment.DataType.DATE, 7));
        assertInstanceOf(ServerAwareTransformer.class, t.invert());
    }

    @Test
    void oracleToRemedyAndToServiceNow() throws Exception {
        DataTransformer r = create(ORACLE, REMEDY, Server.ImportMode.DIRECT);
        assertInstanceOf(OracleToRemedyConverter.class, r);
        assertEquals("abc", convert(r, "abc", Types.VARCHAR, 4));
        assertEquals(42, convert(r, new BigDecimal("42"), Types.NUMERIC, 2));
        assertEquals(1704189600L, ((Timestamp) convert(r, new java.sql.Timestamp(JAN_2.getTime()), Types.TIMESTAMP, 7)).getValue());
        // The source number carries no currency code and USD is applied; the ServiceNow case below
        // shows the same code with the amount at two decimals.
        assertEquals("USD", ((CurrencyValue) convert(r, new BigDecimal("12.5"), Types.NUMERIC, 12)).getCurrencyCode());
        // The CLOB content is read into a String with its non-ASCII character intact.
        assertEquals("Café ok", convert(r, new SerialClob("Café ok".toCharArray()), Types.CLOB, 4));
        assertInstanceOf(ExportConverter.class, r.reverse());

        DataTransformer s = create(ORACLE, SNOW, Server.ImportMode.DIRECT);
        assertInstanceOf(OracleToStringConverter.class, s);
        assertEquals("2.5", convert(s, new BigDecimal("2.5"), Types.NUMERIC, 5));
        assertEquals("USD;12.50", convert(s, new BigDecimal("12.5"), Types.NUMERIC, 12));
        // Both the twenty-digit integer part and the fraction are written in full.
        assertEquals("12345678901234567890.5", convert(s, new BigDecimal("12345678901234567890.5"), Types.NUMERIC, 1));
        // 3000000000 is beyond the int maximum of 2147483647, yet it is written unchanged for each
        // target type tried and from both INTEGER and NUMERIC sources.
        assertEquals("3000000000", convert(s, new BigDecimal("3000000000"), Types.INTEGER, 2));
        assertEquals("3000000000", convert(s, new BigDecimal("3000000000"), Types.INTEGER, 5));
        assertEquals("3000000000", convert(s, new BigDecimal("3000000000"), Types.INTEGER, 13));
        assertEquals("3000000000", convert(s, new BigDecimal("3000000000"), Types.NUMERIC, 2));
        assertEquals("3", convert(s, 3.0d, OracleTypes.BINARY_DOUBLE, 2));
        assertEquals("Café ok", convert(s, new SerialClob("Café ok".toCharArray()), Types.CLOB, 1));
        // A one-hour day-to-second interval is written as one hour after the epoch, the same form
        // the ServiceNow-to-Remedy case reads as 3600 seconds.
        assertEquals("1970-01-01 01:00:00", convert(s, new INTERVALDS("0 1:0:0.0"), OracleTypes.INTERVALDS, 13));
        assertInstanceOf(ServerSqlTransformer.class, s.reverse());
    }

    @Test
    void sqlServerToRemedyAndToServiceNow() throws Exception {
        DataTransformer r = create(SQL, REMEDY, Server.ImportMode.DIRECT);
        assertInstanceOf(SqlToArTransformer.class, r);
        assertEquals(42, convert(r, 42, Types.INTEGER, 2));
        assertEquals(new BigDecimal("2.5"), convert(r, new BigDecimal("2.5"), Types.DECIMAL, 10));
        assertEquals("2024-01-02", convert(r, java.sql.Date.valueOf("2024-01-02"), Types.DATE, 13).toString());
        assertEquals(1, convert(r, true, Types.BIT, 2));
        // 2.5 is exact in binary floating point, so the REAL value arrives as BigDecimal 2.5 with
        // no stray digits.
        assertEquals(new BigDecimal("2.5"), convert(r, 2.5f, Types.REAL, 10));
        assertEquals("2.75", convert(r, new BigDecimal("2.75"), Types.DECIMAL, 4));
        assertEquals("3000000000", convert(r, 3_000_000_000L, Types.BIGINT, 4));

        DataTransformer s = create(SQL, SNOW, Server.ImportMode.IMPORT_SET);
        assertInstanceOf(SqlToStringTransformer.class, s);
        assertEquals("1", convert(s, true, Types.BIT, 3));
        assertEquals("2024-01-02 00:00:00", convert(s, java.sql.Date.valueOf("2024-01-02"), Types.DATE, 7));
        // Text holding an amount gets the USD code and two decimal places: 12.5 becomes USD;12.50.
        assertEquals("USD;12.50", convert(s, "12.5", Types.VARCHAR, 12));
        // Text containing a comma is wrapped in double quotes for target type 13.
        assertEquals("\"a,b\"", convert(s, "a,b", Types.VARCHAR, 13));
        Exception bad = assertThrows(Exception.class, () -> convert(s, "maybe", Types.VARCHAR, 3));
        // This converter's message shows the value in brackets, the JDBC type name of the source
        // and the target type as a bare number.
        assertEquals("[maybe] VARCHAR to 3 conversion is unsupported", bad.getMessage());
        assertInstanceOf(ExportConverter.class, s.reverse());
    }

    @Test
    void pairsItDoesNotListAreRefused() {
        Exception refused = assertThrows(Exception.class, () -> create(REMEDY, ORACLE, Server.ImportMode.DIRECT));
        // The wording is matched exactly, so any change to the message text breaks this check.
        assertEquals("Transformation of data between from Remedy to Oracle DB servers is not supported!", refused.getMessage());
    }
}
