/*
 * Base for single-record lookups by id. create picks the subclass from the server's type, checking
 * the types in order so the first match wins; subclasses prepare their requests from the ordered
 * field definitions and implement lookup.
 */
package lookup;

import dbquery.ApiServer;
import dbquery.ServiceNowServer;
import dbquery.Server;
import dbquery.SqlServer;

import java.util.LinkedHashMap;
import java.util.Map;

import schema.FieldDefinition;
import logging.Logger;
import data.Entry;
import exception.NoMatchException;

/**
 * Looks up a single record by its id on the given server
 */
public abstract class Lookup
{
    protected final String table;
    int rowIndex = 0;
    protected final Map<String, FieldDefinition> fields;
    protected final Logger log;

    protected Lookup(Server server, String form, LinkedHashMap<String, FieldDefinition> retrieveFields)
    {
        this.table = form;
        this.fields = retrieveFields;
        // The logger is taken from the server given at construction.
        this.log = server.getLogger();
    }
    
    public static Lookup create(Server server, String form, LinkedHashMap<String, FieldDefinition> retrieveFields) throws Exception
    {
        if (server instanceof ServiceNowServer)
            return new SoapLookup((ServiceNowServer)server, form, retrieveFields);
        
        if (server instanceof ApiServer)
            return new ApiLookup((ApiServer)server, form, retrieveFields);
        
        if (server instanceof SqlServer)
            return new DbLookup((SqlServer)server, form, retrieveFields);
        
        // Any other server type cannot serve id lookups.
        throw new Exception("Server type does not support id based lookups");
    }
    
    /**
     * Returns the record with the given id, or throws NoMatchException when none is found.
     */
    public abstract Entry lookup(String id) throws NoMatchException, Exception;
}
