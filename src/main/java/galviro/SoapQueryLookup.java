/*
 * Supplies the two steps that EntryQueryLookup leaves open: running a qualification as a query on
 * a ServiceNowServer table, and turning a value into text for a qualification.
 */
package galviro;

import app.convert.DataTransformer;
import data.Entry;
import dbquery.Server;
import dbquery.ServiceNowServer;
import java.util.LinkedHashMap;
import java.util.List;
import schema.FieldDefinition;

/**
 * Query lookup on a ServiceNow instance: the qualifier is an encoded query; matches are keyed by sys_id.
 */
public class SoapQueryLookup extends EntryQueryLookup {

    private final ServiceNowServer server;

    protected SoapQueryLookup(Server sourceServer, Server targetServer, DataTransformer svrTf, String form,
            Server.QualResult qualTemplate, LinkedHashMap<String, FieldDefinition> retrieveFields, int batchSize) throws Exception {
        super(sourceServer, targetServer, svrTf, form, qualTemplate, retrieveFields, batchSize);
        // The template's placement decides whether queries go to the target server or the source
        // server, and that server must be a ServiceNowServer or the cast throws.
        server = (ServiceNowServer) (qualTemplate.placement.refersToTarget() ? targetServer : sourceServer);
    }

    @Override
    protected List<Entry> runQuery(String qualification, int maxResults) throws Exception {
        // Reads from row 0 up to maxResults rows of the form's table and returns the columns that
        // the superclass set up.
        return server.queryTableRows(form, qualification, 0, maxResults, columns);
    }

    @Override
    protected String formatValue(Object value) {
        return value == null ? "" : value.toString();
    }
}
