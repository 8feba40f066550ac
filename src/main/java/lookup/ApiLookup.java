/*
 * Fetches one record by id through the API server, requesting fields by their numeric ids and
 * pairing the returned values with the field names. Field ids, types and names are kept in
 * parallel arrays in definition order.
 */
package lookup;

import dbquery.ApiServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import schema.FieldDefinition;
import data.Entry;
import data.EntryValue;
import exception.NoMatchException;

/**
 * Lookup through the server's API using numeric field ids
 */
public class ApiLookup extends Lookup
{
    private final int[] ids;
    private final int[] types;
    private final ApiServer server;
    private final List<String> columns;
    
    protected ApiLookup(ApiServer server, String form, LinkedHashMap<String, FieldDefinition> retrieveFields)
    {
        super(server, form, retrieveFields);
        this.server = server;
        
        ids = new int[retrieveFields.size()];
        types = new int[retrieveFields.size()];
        columns = new ArrayList<>(retrieveFields.size());
        
        int i = 0;
        for (FieldDefinition fld : retrieveFields.values())
        {
            // Field ids must be numeric strings; any other id makes parseInt throw a
            // NumberFormatException and the construction fails.
            int id = Integer.parseInt(fld.getFieldId());
            ids[i] = id;
            types[i] = fld.getDataType();

            columns.add(fld.getName());
            i++;
        }
    }

    @Override
    public Entry lookup(String id) throws NoMatchException, Exception
    {
        try
        {
            EntryValue[] values = server.queryRecord(table, id, ids, types);
            
            // A null result from the server means no record has that id.
            if (values == null)
                throw new NoMatchException();
            
            // Unlike the SQL and SOAP lookups, the entry also records the id it was found by.
            return new Entry(columns, values, id);
        }
        catch (Exception ex)
        { throw ex; }
    }
}
