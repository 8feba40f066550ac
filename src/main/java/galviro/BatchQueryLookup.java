/*
 * Runs one SQL query per source entry against whichever server the qualification refers to, and
 * caches the results for a batch of entries so the base class can answer per-entry value requests
 * from memory. retrieveBatch builds each entry's query from sqlTemplate and qualMap through
 * buildQuery, executes it with runQuery, and stores a BatchResult per entry. The lookup methods
 * then read these results: single values go through getRowValues and concatenated values through
 * getBatchRows and buildCsv. A call to concat switches the instance to multi-row mode and affects
 * only batches fetched after it.
 */
package galviro;

import app.connection.MultiMatch;
import app.convert.DataTransformer;

import dbquery.ServerConnectionException;
import dbquery.Server;
import dbquery.SqlServer;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import schema.FieldDefinition;
import schema.FormInfo;
import logging.Logger;
import data.Entry;
import data.EntryValue;
import exception.LookupFailedException;
import exception.MultipleMatchException;
import exception.NoMatchException;

public class BatchQueryLookup extends QueryLookup
{
    /**
     * The server the qualification runs on, chosen the same way create picks this class, so the
     * cast to SqlServer holds for instances made there.
     */
    private final SqlServer server;
    /**
     * One result per entry of the current batch, indexed relative to the batch start; null until
     * the first retrieveBatch and again after reset.
     */
    private BatchResult[] batchResults = null;
    /**
     * Data types of the retrieved fields, in the same order as columns.
     */
    private final int[] types;
    private final List<String> columns;
    private final FormInfo tableInfo;
    private boolean batchMode = false;
    /**
     * Row cap passed to runQuery; 2 is enough to tell one match from several, and concat raises it
     * to 100 to collect rows for CSV output.
     */
    private int maxBatch = 2;
    /**
     * Query text holding variable markers that buildQuery copies and fills in for each entry.
     */
    private String sqlTemplate;
    /**
     * Maps each qualification component to the identifier whose value is read from the source or
     * temporary entry.
     */
    private final Map<Server.TypedValue, String> qualMap;
    
    protected BatchQueryLookup(Server sourceServer, Server targetServer, DataTransformer svrTf, String form, 
                               Server.QualResult qualTemplate, LinkedHashMap<String, FieldDefinition> retrieveFields, int batchSize) throws Exception
    {
        super(targetServer, sourceServer, svrTf, form, qualTemplate, retrieveFields, batchSize);

        server = qualTemplate.placement.refersToTarget() ? (SqlServer)targetServer : (SqlServer)sourceServer;
        tableInfo = server.getFieldCache().getForm(form);
        qualMap = qualTemplate.bindings;

        types = new int[retrieveFields.size()];
        columns = new ArrayList<>(retrieveFields.size());

        int idx = 0;
        for (FieldDefinition fld : retrieveFields.values())
        {
            types[idx] = fld.getDataType();
            columns.add(fld.getName());

            idx++;
        }

        // The field list is built from columns; the lookup methods read the row value for
        // columns.get(n) at position n + 1, leaving position 0 for the leading column.
        sqlTemplate = String.format("SELECT %s FROM %s WHERE %s", server.buildFieldList(columns, server.getTypeName(tableInfo)), form, qualTemplate.filter);
    }
    
    @Override
    public void concat()
    {
        // Batch mode makes lookupValue build a CSV from all collected rows when the
        // Concatenate_CSV option is requested.
        batchMode = true;
        maxBatch = 100;

        // Rebuilt with the same clauses, so queries fetched from now on differ from before only in
        // the row cap.
        sqlTemplate = String.format("SELECT %s FROM %s WHERE %s %s", server.buildFieldList(columns, server.getTypeName(tableInfo)), form, qualTemplate.filter, "");
    }

    @Override
    public boolean isBatched()
    {
        return batchMode;
    }
        
    @Override
    protected int retrieveBatch(int start) throws Exception
    {
        if (currentEntries == null)
            throw new Exception("Lookup not yet initialised");

        if (logger.isDetailEnabled())
            logger.log(Logger.LogLevel.DETAIL, "Lookup Batch Retrieve-Start");
        
        // Sized for the entries left from start, capped at batchSize; for example, 250 entries,
        // batch size 100 and start 200 give 50 slots.
        batchResults = new BatchResult[Integer.min(currentEntries.length-start, batchSize)];

        for (int idx = start; idx < currentEntries.length && idx-start < batchSize; idx++)
        {
            try
            {
                // Temporary values are read at the same index as the current entry, which
                // setSourceAndTarget keeps in step by checking the two arrays have equal length.
                String qryString = buildQuery(currentEntries[idx], tempEntries == null ? null : tempEntries[idx]);
                // A connection failure is rethrown and ends the whole batch, while any other
                // failure is stored as an error result for this entry only, so the other entries
                // still get their results.
                batchResults[idx - start] = runQuery(form, qryString, columns, maxBatch);
            }
            catch (ServerConnectionException ex)
            { throw ex; }
            catch (Exception ex)
            {
                // a failed query is kept as an error result for its entry
                batchResults[idx - start] = new BatchResult(String.format("[src=%s] Database Lookup Error: %s", currentEntries[idx].getKey(), ex.getMessage()));
                logger.logError(batchResults[idx - start].error ,ex);
            }
        }
        
        if (logger.isDetailEnabled())
            logger.log(Logger.LogLevel.DETAIL, "Lookup Batch Retrieve-End");
        
        return batchResults.length;
    }
    
    // <editor-fold defaultstate="collapsed" desc="Get Values">
    private Object[] getRowValues(int rIndex, MultiMatch.Option multiMatchOption) throws NoMatchException, MultipleMatchException, LookupFailedException
    {
        // A null slot or a result with no rows counts as no match; an error result becomes
        // LookupFailedException carrying its message.
        BatchResult rst = batchResults[rIndex];
        
        if (rst == null)
            throw new NoMatchException();
        switch (rst.matchCount)
        {
            case -1:
                throw new LookupFailedException(rst.error);
            case 0:
                throw new NoMatchException();
            case 1:
                break;
            default:
                // Several rows are accepted only for options that take the first row; the values
                // returned are then those of the first row.
                if (!matchesOption(multiMatchOption))
                    throw new MultipleMatchException();
                break;
        }
        
        return rst.values;
    }
    
    private Object[][] getBatchRows(int rIndex) throws NoMatchException, LookupFailedException
    {
        if (rIndex > batchResults.length)
            throw new NoMatchException();
        
        BatchResult rst = batchResults[rIndex];
        
        // Results made by the single-row constructor have no row sets and count as no match here,
        // but error results pass on so they raise LookupFailedException rather than
        // NoMatchException.
        if (rst == null || (rst.valueSets == null && rst.matchCount != -1))
            throw new NoMatchException();
        
        switch (batchResults[rIndex].matchCount)
        {
            case -1:
                throw new LookupFailedException(batchResults[rIndex].error);
            case 0:
                throw new NoMatchException();
            default:
                return batchResults[rIndex].valueSets;
        }
    }
    
    private EntryValue buildCsv(int rIndex, int fieldIndex) throws NoMatchException, LookupFailedException
    {
        Object[][] eList = getBatchRows(rIndex);
        StringBuilder str = new StringBuilder(1000);
        
        for (int idx = 0; idx < eList.length; idx++)        
        {
            // Each value is quoted and inner quotes are doubled, so rows a and b"c give
            // "a","b""c". A null value becomes an empty quoted string.
            String strVal = eList[idx][fieldIndex] == null ? "" : eList[idx][fieldIndex].toString();
            str.append("\"");
            if (strVal.contains("\""))
                str.append(strVal.replace("\"", "\"\""));
            else
                str.append(strVal);
            str.append("\",");
        }

        if (str.length() > 0)
            str.delete(str.length()-1, str.length()); // removes the trailing ','
        
        // An empty row list gives an empty string typed as VARCHAR.
        return new EntryValue(str.length() == 0 ? "" : str.toString(), Types.VARCHAR);
    }
    // </editor-fold>
    
    @Override
    protected EntryValue lookupValue(int rIndex, String fieldName, MultiMatch.Option multiMatchOption) throws NoMatchException, MultipleMatchException, LookupFailedException
    {
        // Shifted by one to skip the leading column; a name not in columns gives -1 + 1 = 0.
        int fieldIndex = this.columns.indexOf(fieldName) + 1;
        
        if (batchMode && multiMatchOption == MultiMatch.Option.Concatenate_CSV)
            return buildCsv(rIndex, fieldIndex);
        
        // Applies the match-count rules before any value is read, so a missing or ambiguous match
        // throws instead of returning a value.
        Object[] e = getRowValues(rIndex, multiMatchOption);
        
        // an unknown field name maps to the leading row id column
        if (fieldIndex == 0)
            return new EntryValue(e[fieldIndex], Types.ROWID);
        else
            return new EntryValue(e[fieldIndex], types[fieldIndex - 1]);
    }
    
    @Override
    protected String lookupString(int rIndex, MultiMatch.Option multiMatchOption) throws NoMatchException, MultipleMatchException, LookupFailedException
    {
        Object[] e = getRowValues(rIndex, multiMatchOption);
        // Position 0 of the matched row is returned as the entry's identifying string.
        return (String) e[0];
    }
    
    // <editor-fold defaultstate="collapsed" desc="Build Query">
    private String buildQuery(Entry currentValues, Entry tempValues) throws Exception
    {
        // Works on a fresh copy of the template, so markers filled for one entry never leak into
        // the next.
        StringBuilder sbQuery = new StringBuilder(sqlTemplate);
        
        for (Server.TypedValue qualComponent : qualMap.keySet())
        {
        	EntryValue val = null;
            Object dbValue = null;
            // Each key's value is expected to be a SqlServer column marker; its data type drives
            // the SQL literal built for the value.
            SqlServer.ColumnInfo marker = (SqlServer.ColumnInfo)qualComponent.value;
            String id = qualMap.get(qualComponent);
            
            // Temporary components read from the target-side entry and convert with
            // targetToSource, while the others read from the current entry and use sourceToTarget.
            // A missing value throws, which retrieveBatch turns into an error result for that
            // entry.
            if (qualComponent.temporary)
            {
                if (tempValues == null)
                    throw new Exception(String.format("Temporary Variables not Initialised [%s[", id));

                val = tempValues.get(id);
                if (val == null)
                    throw new Exception(String.format("No Value provided for identifier '%s'", id));

                dbValue = transformValue(val, qualComponent.dataType, targetToSource);
            }
            else
            {
                val = currentValues.get(id);
                if (val == null)
                    throw new Exception(String.format("No Value provided for identifier '%s'", id));

                dbValue = transformValue(val, qualComponent.dataType, sourceToTarget);
            }
            
            // Substitutes the SQL form of the converted value for this marker inside the builder.
            server.getQueryBuilder().replaceVariableMarker(marker, server.toSqlValue(dbValue, marker.dataType), sbQuery);
        }
        
        return sbQuery.toString();
    }
    // </editor-fold>
        
    @Override
    public void reset()
    {
        super.reset();
        // Clearing the cached results keeps a later read from returning rows of a previous entry
        // set.
        batchResults = null;
    }
    
    // <editor-fold defaultstate="collapsed" desc="Run Query">
    public class BatchResult
    {
        /**
         * -1 marks a failed query, 0 no rows, and any higher number the rows found, up to the row
         * cap.
         */
        public final int matchCount;
        public final Object[] values;
        public final Object[][] valueSets;
        public final String error;

        /**
         * Single-row form: matchCount is given directly, and valueSets is null, so getBatchRows
         * treats it as no match.
         */
        public BatchResult(int matchCount, Object[] valueSet)
        {
            this.matchCount = matchCount;
            this.values = valueSet;
            this.valueSets = null;
            this.error = null;
        }

        /**
         * Multi-row form: the count is the number of rows kept, and values points to the first row
         * so single-value reads still work.
         */
        public BatchResult(Object[][] valueSets)
        {
            this.matchCount = valueSets.length;
            this.values = this.matchCount > 0 ? valueSets[0] : null;
            this.valueSets = valueSets;
            this.error = null;
        }

        public BatchResult(String error)
        {
            this.matchCount = -1;
            this.values = null;
            this.valueSets = null;
            this.error = error;
        }
    }

    /**
     * Executes the query and reads at most maxResults rows into arrays of raw column objects, one
     * array per row.
     */
    public BatchResult runQuery(String form, String sql, List<String> retriveCols, int maxResults) throws Exception
    {
        ResultSet rst = null;
        Object[][] batch = new Object[maxResults][];

        try
        {
            rst = server.executeQuery(sql);
            int colCount = rst.getMetaData().getColumnCount();

            // In multi-row mode, with 3 matching rows and maxResults 2, the loop stops at 2 rows
            // and the result reports matchCount 2 with the first row as values.
            if (maxResults > 1)
            {
                if (!rst.next())
                    return new BatchResult(0, null);
                
                int rowCount = 0;

                do
                {
                    Object[] rowData = new Object[colCount];

                    for (int idx = 0; idx < colCount; idx++)
                        rowData[idx] = rst.getObject(idx + 1);

                    batch[rowCount++] = rowData;
                }
                while (rst.next() && rowCount < maxResults);

                // Trims the preallocated array to the rows actually read, so valueSets.length
                // equals matchCount.
                return new BatchResult(Arrays.copyOf(batch, rowCount));
            }
            else
            {
                if (!rst.next())
                    return new BatchResult(0, null);

                // Reads only the first row; a further row is not read but makes the result report
                // 2 matches.
                Object[] rowData = new Object[colCount];

                for (int idx = 0; idx < colCount; idx++)
                    rowData[idx] = rst.getObject(idx + 1);

                // a further row means more than one match
                return new BatchResult(rst.next() ? 2 : 1, rowData);
            }
        } 
        catch (ServerConnectionException ex)
        { throw ex; }
        catch (Exception ex)
        { throw new Exception("Remedy Server Lookup Failed", ex); }
        finally
        {
            // Closes the statement as well as the result set; when executeQuery itself fails, rst
            // is still null and nothing is closed.
            if (rst != null)
            {
                rst.getStatement().close();
                rst.close();
            }
        }
    }
    // </editor-fold>
}
