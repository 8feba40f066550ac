/*
 * Base for lookups that run a qualification once per entry against the source or target server and
 * answer value requests from a cached window of results. create picks the subclass by the type of
 * the server the qualification refers to, using that server's page size as the batch size. Callers
 * supply entries through setEntries or setSourceAndTarget, then call getValue, getString or
 * getEntry. Those methods fetch a new batch starting at the requested index whenever it falls
 * outside the cached window. Transformers built in the constructor convert qualification values
 * between the two servers' representations.
 */
package galviro;

import app.connection.MultiMatch;
import app.convert.DataTransformer;
import app.expr.Assignment;

import dbquery.ApiServer;
import dbquery.Server;
import dbquery.ServiceNowServer;
import dbquery.SqlServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import schema.FieldDefinition;
import logging.Logger;
import data.Entry;
import data.EntryValue;
import exception.LookupFailedException;
import exception.MultipleMatchException;
import exception.NoMatchException;

public abstract class QueryLookup
{
    protected final Server targetServer;
    protected final Server.QualResult qualTemplate;
    protected final String form;
    /**
     * Index of the first entry in the cached batch, or -1 when none is cached. Window example:
     * with batchSize 100 and batchStart 200, index 250 reads slot 50, while index 300 fetches a
     * new batch starting at 300.
     */
    int batchStart = -1;
    protected final int batchSize;
    protected final Map<String, FieldDefinition> retrieveFields;
    /**
     * Entries whose values fill the qualification, one query per entry; null until set.
     */
    protected Entry[] currentEntries = null;
    /**
     * Target-side entries supplying temporary variables, at the same indexes as currentEntries.
     */
    protected Entry[] tempEntries = null;
    protected final Logger logger;
    protected final DataTransformer sourceToTarget;
    protected final DataTransformer targetToSource;

    protected QueryLookup(Server targetServer, Server sourceServer, DataTransformer svrTf, String form, 
                          Server.QualResult qualTemplate, LinkedHashMap<String, FieldDefinition> retrieveFields, int batchSize) throws Exception
    {
     
        this.qualTemplate = qualTemplate;
        this.form = form;
        this.retrieveFields = retrieveFields;
        this.batchSize = batchSize;
        
        logger = targetServer.getLogger();
        // Both transformers are fixed at construction and depend on the server type ids and on
        // which sides the qualification references.
        sourceToTarget = sourceTransform(sourceServer, targetServer, qualTemplate, svrTf);
        targetToSource = reverseTransform(sourceServer, targetServer, qualTemplate, svrTf);
        this.targetServer = targetServer;       
    }
    
    public static QueryLookup create(Server sourceServer, Server targetServer, DataTransformer svrTf, String form, 
                                     Server.QualResult qualTemplate, LinkedHashMap<String, FieldDefinition> retrieveFields) throws Exception
    {
        QueryLookup lookup = null;
        
        // The search server is the target when the qualification refers to it, otherwise the
        // source.
        Server searchServer = qualTemplate.placement.refersToTarget() ? targetServer : sourceServer;
        
        if (searchServer instanceof ServiceNowServer)
            lookup = new SoapQueryLookup(sourceServer, targetServer, svrTf, form, qualTemplate, retrieveFields, searchServer.getPageSize());
        else if (searchServer instanceof ApiServer)
            lookup = new ApiQueryLookup(sourceServer, targetServer, svrTf, form, qualTemplate, retrieveFields, searchServer.getPageSize());
        else if (searchServer instanceof SqlServer)
            lookup = new BatchQueryLookup(sourceServer, targetServer, svrTf, form, qualTemplate, retrieveFields, searchServer.getPageSize());
        else
            throw new Exception("Server type does not support query based lookups");

        return lookup;

    }
    
    /**
     * Runs the queries for entries starting at start and returns how many results were stored.
     */
    protected abstract int retrieveBatch(int start) throws Exception;
    
    protected abstract EntryValue lookupValue(int rIndex, String fieldName, MultiMatch.Option multiMatchOption) throws NoMatchException, MultipleMatchException, LookupFailedException;
    protected abstract String lookupString(int rIndex, MultiMatch.Option multiMatchOption) throws NoMatchException, MultipleMatchException, LookupFailedException;
    
    // <editor-fold defaultstate="collapsed" desc="Public Interface">
    public EntryValue getValue(int entryIndex, String fieldName, MultiMatch.Option multiMatchOption) throws NoMatchException, MultipleMatchException, LookupFailedException, Exception
    {
        if (entryIndex > currentEntries.length)
            throw new ArrayIndexOutOfBoundsException("Entry Index out of bounds");

        // A null entry yields null without running any query.
        if (currentEntries[entryIndex] == null)
            return null;
        
        // fetch a new batch when the index is outside the cached one
        if (batchStart == -1 || entryIndex >= batchStart + batchSize || entryIndex < batchStart)
        {
            // The batch always starts at the requested entry, so its result sits at slot 0.
            retrieveBatch(entryIndex);
            batchStart = entryIndex;
            return lookupValue(0, fieldName, multiMatchOption);
        }
        else
            return lookupValue(entryIndex - batchStart, fieldName, multiMatchOption);
    }
    
    public String getString(int entryIndex, MultiMatch.Option multiMatchOption) throws NoMatchException, MultipleMatchException, Exception
    {
        if (entryIndex > currentEntries.length)
            throw new ArrayIndexOutOfBoundsException("Entry Index out of bounds");

        if (currentEntries[entryIndex] == null)
            return null;
        
        if (batchStart == -1 || entryIndex >= batchStart + batchSize || entryIndex < batchStart)
        {
            retrieveBatch(entryIndex);
            batchStart = entryIndex;
            return lookupString(0, multiMatchOption);
        }
        else
            return lookupString(entryIndex - batchStart, multiMatchOption);
    }
    
    public EntryValue[] getValues(int entryIndex, List<String> fieldNames) throws Exception
    {
        // Reads the values straight from the current entry, with no query run.
        EntryValue[] values = new EntryValue[fieldNames.size()];
        
        for (int idx = 0; idx < values.length; idx++)
            values[idx] = currentEntries[entryIndex].get(fieldNames.get(idx));
        
        return values;
    }
    
    public EntryValue[] getMatchedValues(int entryIndex, List<String> fieldNames, MultiMatch.Option multiMatchOption) throws NoMatchException, MultipleMatchException, Exception
    {
        EntryValue[] values = new EntryValue[fieldNames.size()];
        
        // Only the first field can trigger a batch fetch; the rest reuse the cached results for
        // the same entry.
        for (int idx = 0; idx < values.length; idx++)
            values[idx] = getValue(entryIndex, fieldNames.get(idx), multiMatchOption);
        
        return values;
    }
    
    public Entry getEntry(int entryIndex, List<String> fieldNames, MultiMatch.Option mm) throws NoMatchException, MultipleMatchException, Exception
    {
        EntryValue[] values = new EntryValue[fieldNames.size()];
        
        for (int idx = 0; idx < values.length; idx++)
            values[idx] = getValue(entryIndex, fieldNames.get(idx), mm);
        
        // getString runs under the same multi-match option, so the entry's id follows the same
        // match rules as its values.
        return new Entry(fieldNames, values, getString(entryIndex, mm));
    }
    
    public void setEntries(Entry[] entries) throws Exception
    {
        currentEntries = entries;
        // For a qualification with temporary variables this throws, so such lookups must be given
        // entries through setSourceAndTarget.
        setTempValues(null);
        // Resetting the window forces the next read to query the new entries.
        batchStart = -1;
    }
    
    public void setSourceAndTarget(Entry[] sourceEntries, Entry[] targetEntries) throws Exception
    {
        // Source entries drive the queries when the qualification refers to the source side;
        // target entries also serve as the temporary variable values.
        if (qualTemplate.placement.refersToSource())
            currentEntries = sourceEntries;
        else
            currentEntries = targetEntries;
        
        setTempValues(targetEntries);
        
        // Temporary values are read at the same index as each current entry, so the arrays must be
        // the same length.
        if (tempEntries != null && tempEntries.length != currentEntries.length)
            throw new Exception("Temporary Variables are referenced in the Query, but the array of values provided is not the correct size");
        
        batchStart = -1;
    }
    
    public void reset()
    {
        currentEntries = null;
        batchStart = -1;
    }
    
    public boolean isTargetSide()
    {
        return qualTemplate.placement.refersToTarget();
    }
    
    public int getBatchSize()
    {
        return batchSize;
    }
    
    public Server.QualResult getQualTemplate()
    {
    	return qualTemplate;
    }
    // </editor-fold>
    
    private void setTempValues(Entry[] values) throws Exception
    {
        if (qualTemplate.hasTempVars())
        {
            // Only qualifications with temporary variables need values; otherwise tempEntries is
            // left as it is.
            if (values == null)
                throw new Exception("Temporary Variables are referenced in the Query, but vaues have not been provided");
            
            tempEntries = values;
        }
    }
    
    public void concat()
    {
        // Only subclasses that collect several rows per entry override this.
        throw new UnsupportedOperationException("Concatenation of Lookup results is not supported");
    }
    
    public boolean isBatched()
    {
        return false;
    }
    
    private static DataTransformer sourceTransform(Server targetServer, Server sourceServer, Server.QualResult query, DataTransformer s2tTransformer) throws Exception
    {
        // When both servers report the same type id, the supplied transformer is returned as is,
        // null included.
        if (sourceServer.getTypeId() == targetServer.getTypeId())
            return s2tTransformer == null ? null : s2tTransformer;

        // When both sides are referenced, values have to be converted before they can be compared,
        // so a missing transformer is an error.
        if (query.placement.refersToTarget() && query.placement.refersToSource())
        {
            if (s2tTransformer == null)
                throw new Exception("Source values are referenced in the Query and their values need to be transformed to target values, but the transformer has not been provided");
            
            return s2tTransformer;
        }
        
        return null;
    }
    
    private static DataTransformer reverseTransform(Server targetServer, Server sourceServer, Server.QualResult query, DataTransformer s2tTransformer) throws Exception
    {
        if (sourceServer.getTypeId() == targetServer.getTypeId())
            return null;

        // Temporary values come from the target side, so they need the reverse of the supplied
        // transformer.
        if (query.placement.refersToTemp() && query.hasTempVars())
        {
            if (s2tTransformer == null)
                throw new Exception("Temporary Variables are referenced in the Query and their values need to be reverse transformed to source values, but the reverse transformer cannot be created");
            
            return s2tTransformer.reverse();
        }
        
        return null;
    }
    
    protected static Object transformValue(EntryValue val, Assignment.DataType assDataType, DataTransformer tf) throws Exception
    {
        if (val == null)
            return null;
        
        // Without a transformer the raw value is used unchanged.
        if (tf == null)
            return val.value;

        return tf.convert(val.value, assDataType);
    }
    
    // <editor-fold defaultstate="collapsed" desc="Support Methods">
    protected boolean matchesOption(MultiMatch.Option multiMatchOption)
    {
        // These options accept several matches by using the first row.
        return multiMatchOption == MultiMatch.Option.Use_First || multiMatchOption == MultiMatch.Option.Concatenate_CSV;
    }
    // </editor-fold>
}
