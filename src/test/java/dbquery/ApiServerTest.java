/*
 * Drives ApiServer against AR server data read from an XML file named by a system property. It
 * covers form and field listing, qualified entry fetches, single-record queries, attachments, and
 * value conversion in both directions. Each test connects a fresh server through connected(), and
 * the expected values match the records in that file.
 */
package dbquery;

import static org.junit.jupiter.api.Assertions.*;

import app.expr.Assignment;
import app.expr.AssignmentValue;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;
import data.EntryValue;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import logging.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import schema.FieldDefinition;
import java.util.Base64;
import java.util.LinkedHashMap;

class ApiServerTest {

    static final String FORM = "HPD:Help Desk";

    @BeforeAll
    static void standInServer() {
        // Set once for the class, before any connected() call.
        System.setProperty(ARServerUser.DATA_PROPERTY, "stubs/data/arserver.xml");
    }

    static ApiServer connected() throws Exception {
        ApiServer server = new ApiServer(new Logger(Logger.LogLevel.ERROR, System.err));
        server.connectToServer("remedy.local", "Demo", "secret", 0);
        return server;
    }

    @Test
    void listsFormsAndFieldsAndReadsEntriesAndAttachments() throws Exception {
        ApiServer server = connected();
        // The keys are compared as an ordered list, so the form map's iteration order is part of
        // what is checked.
        assertEquals(List.of("CTM:People", FORM), List.copyOf(server.buildFormMap().keySet()));
        Map<String, FieldDefinition> fields = server.getFieldCache().getFields(FORM);
        FieldDefinition status = fields.get("Status");
        assertEquals("7", status.getFieldId());
        assertEquals(Assignment.DataType.ENUM, server.mapFieldType(FORM, status));
        // Option index 1 carries "Assigned", the same label the Status value converts to in the
        // second test.
        assertEquals("Assigned", status.getOptions().get(1).getLabel());
        assertTrue(fields.get("Short Description").isMandatory());
        assertTrue(server.isAttachmentField(fields.get("Attachment")));
        assertFalse(server.isAttachmentField(status));

        LinkedHashMap<String, FieldDefinition> read = new LinkedHashMap<>(Map.of("Short Description", fields.get("Short Description")));
        Server.QualResult urgent = server.buildQualifierFromCache(null, FORM, "\"Priority\" >= 2", false);
        // Only Short Description is read, and the "Priority >= 2" qualifier with start 0 and limit
        // 10 returns a single entry.
        assertEquals(List.of("Printer jam"), server.fetchEntries(server.getFieldCache().getForm(FORM), urgent, 0, 10, read).stream()
                .map(e -> e.get("Short Description").toString()).toList());

        // Field ids and their data types are parallel arrays, and the returned values follow the
        // id order, so values[0] is field 8.
        EntryValue[] values = server.queryRecord(FORM, "000000000000001", new int[]{8, 7}, new int[]{4, 6});
        assertEquals("Printer jam", values[0].toString());
        // An unknown request id gives null rather than an exception.
        assertNull(server.queryRecord(FORM, "000000000000099", new int[]{8}, new int[]{4}));
        // Attachment content comes back Base64-encoded and is decoded here to compare the text.
        assertEquals("Paper stuck in tray 2", new String(Base64.getDecoder().decode(server.getAttachmentData("000000000000001", 536870913, FORM))));
        Exception missing = assertThrows(Exception.class, () -> server.getAttachmentData("000000000000002", 536870913, FORM));
        assertTrue(missing.getMessage().startsWith("ERROR (302)"));
    }

    @Test
    void convertsValuesBothWays() throws Exception {
        ApiServer server = connected();
        EntryValue[] v = server.queryRecord(FORM, "000000000000001", new int[]{7, 3, 536870914, 536870915, 536870916, 536870917},
                new int[]{6, 7, 2, 12, 13, 10});
        // The names line up by index with the six field ids above, because convertToValue looks
        // each field up by name.
        String[] names = {"Status", "Submit Date", "Priority", "Cost", "Due Date", "Effort"};
        AssignmentValue[] converted = new AssignmentValue[names.length];
        for (int i = 0; i < names.length; i++) {
            converted[i] = server.convertToValue(FORM, names[i], v[i]);
        }
        assertEquals("Assigned", converted[0].asString());
        assertEquals(Assignment.DataType.TIMESTAMP, converted[1].dataType);
        // The converted timestamp is in milliseconds; convertTo below turns it back into a
        // seconds-based Remedy Timestamp, 1704189600.
        assertEquals(1704189600000L, converted[1].asDate().getTime());
        assertEquals(2, converted[2].asInt());
        assertEquals("EUR", converted[3].currencyCode());
        assertEquals("2024-02-01", converted[4].asString());
        assertEquals(new BigDecimal("1.25"), converted[5].asDecimal());
        // A Value holding no data converts to a null AssignmentValue.
        assertTrue(server.convertToValue(FORM, "Status", new EntryValue(new Value(), 6)).isNull());

        Value time = (Value) server.convertTo(converted[1], DataType.TIME.toInt());
        assertEquals(1704189600L, ((Timestamp) time.getValue()).getValue());
        Value date = (Value) server.convertTo(converted[4], DataType.DATE.toInt());
        assertEquals("2024-02-01", date.getValue().toString());
        // Here the currency text is the amount, a space, then the code, unlike the semicolon form
        // used by the transformers.
        Value cost = (Value) server.convertTo(new AssignmentValue("7.5 GBP"), DataType.CURRENCY.toInt());
        assertEquals("GBP", ((CurrencyValue) cost.getValue()).getCurrencyCode());
        assertEquals(DataType.ENUM, ((Value) server.convertTo(new AssignmentValue(2), DataType.ENUM.toInt())).getDataType());
        // An empty AssignmentValue gives a NULL-typed Value even when CHAR is requested.
        assertEquals(DataType.NULL, ((Value) server.convertTo(new AssignmentValue(), DataType.CHAR.toInt())).getDataType());
        assertThrows(Exception.class, () -> server.convertTo(new AssignmentValue("x"), DataType.ATTACHMENT.toInt()));
    }
}
