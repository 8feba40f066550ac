/*
 * Checks that Lookup.create picks ApiLookup for an ApiServer and SoapLookup for a
 * ServiceNowServer. It also checks that each finds a record by its id and throws NoMatchException
 * for an unknown one. The Remedy test logs in as the Demo user from the file named by the
 * ARServerUser property. The ServiceNow test starts its own instance and stops it in finally.
 */
package lookup;

import static org.junit.jupiter.api.Assertions.*;

import com.bmc.arsys.api.ARServerUser;
import data.Entry;
import dbquery.ApiServer;
import dbquery.ServiceNowServer;
import exception.NoMatchException;
import java.io.File;
import java.util.LinkedHashMap;
import logging.Logger;
import org.junit.jupiter.api.Test;
import schema.FieldDefinition;
import servicenow.StandInInstance;

/** Lookup.create(server, form, fields).lookup(id) on each kind of server. */
public class LookupTest {

    static final Logger LOG = new Logger(Logger.LogLevel.ERROR, System.err);

    /**
     * Collects field definitions from the server's field cache, in the order of the names given;
     * QueryLookupTest uses it too.
     */
    public static LinkedHashMap<String, FieldDefinition> fields(dbquery.Server server, String form, String... names) throws Exception {
        LinkedHashMap<String, FieldDefinition> fields = new LinkedHashMap<>();
        for (String name : names) {
            fields.put(name, server.getFieldCache().getField(form, name));
        }
        return fields;
    }

    @Test
    void findsARemedyEntryById() throws Exception {
        System.setProperty(ARServerUser.DATA_PROPERTY, "stubs/data/arserver.xml");
        ApiServer server = new ApiServer(LOG);
        server.connectToServer("remedy.local", "Demo", "secret", 0);
        Lookup lookup = Lookup.create(server, "HPD:Help Desk", fields(server, "HPD:Help Desk", "Short Description", "Priority"));
        assertInstanceOf(ApiLookup.class, lookup);
        Entry entry = lookup.lookup("000000000000001");
        assertEquals("Printer jam", entry.get("Short Description").toString());
        assertEquals("000000000000001", entry.getKey());
        assertThrows(NoMatchException.class, () -> lookup.lookup("000000000000099"));
    }

    @Test
    void findsAServiceNowRecordBySysId() throws Exception {
        StandInInstance instance = new StandInInstance(0, new File("stubs/data/servicenow.xml"));
        instance.start();
        try {
            ServiceNowServer server = new ServiceNowServer(LOG);
            server.configure(instance.getUrl(), "admin", "admin");
            Lookup lookup = Lookup.create(server, "incident", fields(server, "incident", "number", "short_description"));
            assertInstanceOf(SoapLookup.class, lookup);
            // The ServiceNow key is a 32-character sys_id, while the Remedy key above is a
            // 15-digit entry id.
            Entry entry = lookup.lookup("9d385017c611228701d22104cc95c371");
            assertEquals("INC0000001", entry.get("number").toString());
            assertEquals("Printer jam", entry.get("short_description").toString());
            assertThrows(NoMatchException.class, () -> lookup.lookup("0000"));
        } finally {
            instance.stop();
        }
    }
}
