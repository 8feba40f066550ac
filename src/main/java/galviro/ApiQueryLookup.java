/*
 * Runs entry lookups against an ApiServer. The server is taken from whichever side the qualifier's
 * placement refers to. Each filled-in qualification is queried on the form with the retrieve
 * fields, and every bound value is written as a qualification literal.
 */
package galviro;

import app.convert.DataTransformer;
import com.bmc.arsys.api.Value;
import data.Entry;
import dbquery.ApiServer;
import dbquery.Server;
import java.util.LinkedHashMap;
import java.util.List;
import schema.FieldDefinition;

/**
 * Query lookup on a Remedy server: the qualifier is a Remedy qualification; matches are keyed by entry id.
 */
public class ApiQueryLookup extends EntryQueryLookup {

    private final ApiServer server;
    private final LinkedHashMap<String, FieldDefinition> fields;

    protected ApiQueryLookup(Server sourceServer, Server targetServer, DataTransformer svrTf, String form,
            Server.QualResult qualTemplate, LinkedHashMap<String, FieldDefinition> retrieveFields, int batchSize) throws Exception {
        super(sourceServer, targetServer, svrTf, form, qualTemplate, retrieveFields, batchSize);
        // The cast throws ClassCastException when the chosen side is not an ApiServer.
        server = (ApiServer) (qualTemplate.placement.refersToTarget() ? targetServer : sourceServer);
        fields = retrieveFields;
    }

    @Override
    protected List<Entry> runQuery(String qualification, int maxResults) throws Exception {
        return server.queryEntries(form, qualification, maxResults, fields);
    }

    @Override
    protected String formatValue(Object value) {
        // A Value wrapper is unwrapped first. Null becomes $NULL$ and numbers stay bare. Any other
        // value is double-quoted with inner quotes doubled, so a"b becomes "a""b".
        Object v = value instanceof Value ? ((Value) value).getValue() : value;
        if (v == null) {
            return "$NULL$";
        }
        return v instanceof Number ? v.toString() : "\"" + v.toString().replace("\"", "\"\"") + "\"";
    }
}
