/*
 * Builds lookup qualifiers with the ServiceNow and Remedy servers and checks how QueryLookup
 * resolves them for each source entry. Source field references such as #SRC.Title# or #Level# come
 * out wrapped in #!# markers. Each entry passed to setSourceAndTarget or setEntries supplies the
 * values for getValue at the same index. The MultiMatch option then decides between one match, the
 * first of several, a CSV list or an exception.
 */
package galviro;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.MultiMatch;
import app.connection.Settings;
import app.convert.DataTransformer;
import com.bmc.arsys.api.ARServerUser;
import conversion.ConversionContext;
import data.Entry;
import dbquery.ApiServer;
import dbquery.Server;
import dbquery.ServiceNowServer;
import exception.LookupFailedException;
import exception.MultipleMatchException;
import exception.NoMatchException;
import java.io.File;
import java.util.List;
import logging.Logger;
import lookup.LookupTest;
import org.junit.jupiter.api.Test;
import servicenow.StandInInstance;

/** QueryLookup.create with qualifiers built by the Remedy and ServiceNow servers, against their stand-ins. */
class QueryLookupTest {

    static final Logger LOG = new Logger(Logger.LogLevel.ERROR, System.err);

    static Entry entry(String name, Object value) {
        Entry e = new Entry(List.of(name));
        e.set(name, value, 1);
        return e;
    }

    @Test
    void targetLookupsOnServiceNowMatchTheSourceValues() throws Exception {
        // ARServerUser.login reads its users, forms and entries from the file this property names,
        // so Remedy sessions need it set first.
        System.setProperty(ARServerUser.DATA_PROPERTY, "stubs/data/arserver.xml");
        StandInInstance instance = new StandInInstance(0, new File("stubs/data/servicenow.xml"));
        instance.start();
        try {
            ApiServer remedy = new ApiServer(LOG);
            ServiceNowServer snow = new ServiceNowServer(LOG);
            snow.configure(instance.getUrl(), "admin", "admin");
            DataTransformer toSnow = DataTransformer.create(new ConversionContext(remedy, snow, new Settings(), Server.ImportMode.DIRECT),
                    Server.ImportMode.DIRECT);
            Server.QualResult qual = snow.buildQualifierFromCache(null, "incident", "\"short_description\" LIKE #SRC.Title#", true);
            // The SRC. prefix is dropped and the field name is marked with #!#, where a value from
            // each source entry is put in.
            assertEquals("short_descriptionLIKE#!#Title#!#", qual.filter);
            qual = snow.buildQualifierFromCache(null, "incident", "\"short_description\" = #SRC.Title# OR \"active\" = 'never'", true);
            QueryLookup lookup = QueryLookup.create(remedy, snow, toSnow, "incident", qual, LookupTest.fields(snow, "incident", "number"));
            assertInstanceOf(SoapQueryLookup.class, lookup);
            // Entry 0 matches one incident and entry 1 matches none. Entry 2 has no Title field at
            // all, which fails the lookup instead of giving no match.
            lookup.setSourceAndTarget(new Entry[]{entry("Title", "Mail down"), entry("Title", "Lost"), entry("Other", "x")}, null);
            assertEquals("INC0000002", lookup.getValue(0, "number", null).toString());
            assertEquals("e8caedcbc0a80164017df472f39eaed1", lookup.getString(0, null));
            assertThrows(NoMatchException.class, () -> lookup.getValue(1, "number", MultiMatch.Option.Use_First));
            assertThrows(LookupFailedException.class, () -> lookup.getValue(2, "number", MultiMatch.Option.Use_First));

            qual = snow.buildQualifierFromCache(null, "incident", "\"priority\" >= 2 AND \"active\" = 'true' OR \"short_description\" = 'Mail down'", true);
            // AND binds tighter than OR, so the two AND terms form one group and the OR starts a
            // new query with ^NQ.
            assertEquals("priority>=2^active=true^NQshort_description=Mail down", qual.filter);
            QueryLookup grouped = QueryLookup.create(remedy, snow, toSnow, "incident", qual, LookupTest.fields(snow, "incident", "number"));
            grouped.setEntries(new Entry[]{entry("Title", "any")});
            assertThrows(MultipleMatchException.class, () -> grouped.getValue(0, "number", null));
            // The parenthesized OR is spread over the outer AND: (p=1 OR a AND n) AND s becomes
            // p=1 AND s, then ^NQ, then a AND n AND s.
            assertEquals("priority=1^short_description=Mail down^NQactive=true^number=x^short_description=Mail down", snow.buildQualifierFromCache(null,
                    "incident", "(\"priority\" = 1 OR \"active\" = 'true' AND \"number\" = 'x') AND \"short_description\" = 'Mail down'", true).filter);
        } finally {
            instance.stop();
        }
    }

    @Test
    void sourceLookupsOnRemedyFollowTheMultiMatchOption() throws Exception {
        System.setProperty(ARServerUser.DATA_PROPERTY, "stubs/data/arserver.xml");
        ApiServer remedy = new ApiServer(LOG);
        remedy.connectToServer("remedy.local", "Demo", "secret", 0);
        // Remedy syntax puts field names in single quotes, writes NULL as $NULL$ and wraps the
        // negated term in NOT (...).
        Server.QualResult qual = remedy.buildQualifierFromCache(null, "HPD:Help Desk", "\"Status\" >= #Level# AND NOT \"Short Description\" = NULL", false);
        assertEquals("'Status'>=#!#Level#!# AND NOT ('Short Description'=$NULL$)", qual.filter);
        QueryLookup lookup = QueryLookup.create(remedy, remedy, null, "HPD:Help Desk", qual, LookupTest.fields(remedy, "HPD:Help Desk", "Short Description"));
        assertInstanceOf(ApiQueryLookup.class, lookup);
        // Against the Remedy data file, Level 1 matches one entry, Level 0 two and Level 2 none,
        // which the following assertions rely on.
        lookup.setEntries(new Entry[]{entry("Level", 1), entry("Level", 0), entry("Level", 2)});
        assertEquals("Printer jam", lookup.getValue(0, "Short Description", null).toString());
        assertThrows(MultipleMatchException.class, () -> lookup.getValue(1, "Short Description", null));
        // Use_First picks the first of the two matches, and getString returns its entry id.
        assertEquals("000000000000001", lookup.getString(1, MultiMatch.Option.Use_First));
        assertThrows(NoMatchException.class, () -> lookup.getValue(2, "Short Description", MultiMatch.Option.Use_First));
        lookup.concat();
        lookup.setEntries(new Entry[]{entry("Level", 0)});
        assertEquals("\"Printer jam\",\"Mail down\"", lookup.getValue(0, "Short Description", MultiMatch.Option.Concatenate_CSV).toString());
    }
}
