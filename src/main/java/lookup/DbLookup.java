/*
 * Fetches one record by row id with SQL, filling a query prepared at construction and typing each
 * column value by its field definition.
 */
package lookup;

import dbquery.ServerConnectionException;
import dbquery.SqlServer;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import schema.FieldDefinition;
import data.Entry;
import data.EntryValue;
import exception.NoMatchException;

/**
 * SQL based lookup
 */
public class DbLookup extends Lookup
{
    private final SqlServer server;
    private final int[] types;
    private final List<String> columns;
    private final String query;
    
    protected DbLookup(SqlServer server, String form, LinkedHashMap<String, FieldDefinition> retrieveFields) throws Exception
    {
        super(server, form, retrieveFields);
        this.server = server;
        
        types = new int[retrieveFields.size()];
        columns = new ArrayList<>(retrieveFields.size());

        int i = 0;
        for (FieldDefinition fld : retrieveFields.values())
        {
            types[i] = fld.getDataType();
            columns.add(fld.getName());

            i++;
        }

        // the row id placeholder is filled in per lookup
        query = String.format("SELECT %s FROM %s WHERE %s %s", this.server.buildFieldList(columns, null), form, "ROWID=%s", "");
    }

    @Override
    public Entry lookup(String id) throws Exception, NoMatchException
    {
        ResultSet rs = null;
        try
        {
            String query = String.format(this.query, id);
            rs = server.executeQuery(query);

            EntryValue[] values = new EntryValue[columns.size()];

            // An empty result set is reported as no match.
            if (!rs.first())
                throw new NoMatchException();

            for (int i = 0; i < columns.size(); i++)
                values[i] = new EntryValue(rs.getObject(i + 1), types[i]);

            // The entry is built without the id it was found by.
            return new Entry(columns, values);
        } 
        catch (ServerConnectionException ex)
        {
            // Connection failures are rethrown as they are; other exceptions also propagate to the
            // caller.
            throw ex;
        } 
        finally
        {
            if (rs != null)
            {
                // The statement is closed along with the result set once the lookup ends, whether
                // it returned or threw.
                rs.getStatement().close();
                rs.close();
            }
        }
    }
}
