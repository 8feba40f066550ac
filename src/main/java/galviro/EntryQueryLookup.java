/*
 * Base for lookups that run one server query per source entry. retrieveBatch takes up to batchSize
 * entries from currentEntries, starting at the given index. It fills each entry's values into the
 * qualifier template through buildQuery and stores either the query's entries or an error message
 * at that entry's position in the batch. lookupValue and lookupString then read those positions,
 * turning recorded errors, empty results and unwanted multiple matches into exceptions. Subclasses
 * supply only the query call and the literal format of a value.
 */
package galviro;

import app.connection.MultiMatch;
import app.convert.DataTransformer;
import data.Entry;
import data.EntryValue;
import dbquery.DbQueryBuilder;
import dbquery.Server;
import dbquery.ServerConnectionException;
import exception.LookupFailedException;
import exception.MultipleMatchException;
import exception.NoMatchException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import schema.FieldDefinition;

/**
 * A query lookup on a server that returns matching entries: for each entry of a batch the qualifier's
 * variable markers are filled with the entry's values and the query run, keeping up to two matches
 * (more when matches are concatenated).
 */
abstract class EntryQueryLookup extends QueryLookup {

    /**
     * Names of the retrieve fields, in the map's order; subclasses pass them as query columns.
     */
    protected final List<String> columns;
    /**
     * Two results are enough to tell a single match from several, and concat raises this limit.
     */
    private int maxResults = 2;
    private List<Entry>[] results = null;
    private String[] errors = null;

    protected EntryQueryLookup(Server sourceServer, Server targetServer, DataTransformer svrTf, String form,
            Server.QualResult qualTemplate, LinkedHashMap<String, FieldDefinition> retrieveFields, int batchSize) throws Exception {
        super(targetServer, sourceServer, svrTf, form, qualTemplate, retrieveFields, batchSize);
        columns = new ArrayList<>(retrieveFields.keySet());
    }

    /** Runs the filled-in qualification on the server and returns the matching entries, keyed by their ids. */
    protected abstract List<Entry> runQuery(String qualification, int maxResults) throws Exception;

    /** Writes a value as the server's qualifications take it. */
    protected abstract String formatValue(Object value);

    @Override
    public void concat() {
        // From now on, queries ask for up to 100 matches so that they can be concatenated.
        maxResults = 100;
    }

    @Override
    public boolean isBatched() {
        // The lookup counts as batched only after concat has raised the limit.
        return maxResults > 2;
    }

    @Override
    protected int retrieveBatch(int start) throws Exception {
        // The superclass must fill currentEntries before any batch can be retrieved.
        if (currentEntries == null) {
            throw new Exception("Lookup not yet initialised");
        }
        // For example, with 250 entries, a batchSize of 100 and a start of 200, count is 50 and
        // the results take positions 0 to 49.
        int count = Integer.min(currentEntries.length - start, batchSize);
        // New arrays are made for each batch, so positions are relative to start and the previous
        // batch's results are dropped.
        results = new List[count];
        errors = new String[count];
        for (int idx = start; idx < start + count; idx++) {
            try {
                results[idx - start] = runQuery(buildQuery(currentEntries[idx], tempEntries == null ? null : tempEntries[idx]), maxResults);
            } catch (ServerConnectionException ex) {
                throw ex;
            } catch (Exception ex) {
                errors[idx - start] = String.format("[src=%s] Lookup Error: %s", currentEntries[idx].getKey(), ex.getMessage());
                logger.logError(errors[idx - start], ex);
            }
        }
        return count;
    }

    private String buildQuery(Entry currentValues, Entry tempValues) throws Exception {
        String query = qualTemplate.filter.toString();
        for (Server.TypedValue variable : qualTemplate.bindings.keySet()) {
            String id = qualTemplate.bindings.get(variable);
            // Temporary variables take their values from the temp entry and all others from the
            // current entry. A missing entry or field fails the query for this entry only.
            Entry values = variable.temporary ? tempValues : currentValues;
            EntryValue val = values == null ? null : values.get(id);
            if (val == null) {
                throw new Exception(String.format("No Value provided for identifier '%s'", id));
            }
            // Temporary values are converted target-to-source and all others source-to-target,
            // before they are formatted.
            Object value = transformValue(val, variable.dataType, variable.temporary ? targetToSource : sourceToTarget);
            // Every occurrence of the identifier wrapped in the variable delimiter on both sides
            // is replaced by the formatted value.
            query = query.replace(DbQueryBuilder.VARIABLE_DELIMITER + id + DbQueryBuilder.VARIABLE_DELIMITER, formatValue(value));
        }
        return query;
    }

    private List<Entry> matches(int rIndex, MultiMatch.Option multiMatchOption) throws NoMatchException, MultipleMatchException, LookupFailedException {
        // An error recorded during retrieval takes precedence over any result.
        if (errors[rIndex] != null) {
            throw new LookupFailedException(errors[rIndex]);
        }
        List<Entry> found = results[rIndex];
        if (found == null || found.isEmpty()) {
            throw new NoMatchException();
        }
        // Several matches are only accepted when the multi-match option allows them; otherwise the
        // lookup fails.
        if (found.size() > 1 && !matchesOption(multiMatchOption)) {
            throw new MultipleMatchException();
        }
        return found;
    }

    @Override
    protected EntryValue lookupValue(int rIndex, String fieldName, MultiMatch.Option multiMatchOption) throws NoMatchException, MultipleMatchException, LookupFailedException {
        List<Entry> found = matches(rIndex, multiMatchOption);
        if (multiMatchOption == MultiMatch.Option.Concatenate_CSV) {
            List<String> texts = new ArrayList<>();
            for (Entry e : found) {
                EntryValue v = e.get(fieldName);
                // Each value is quoted with inner quotes doubled, and a null becomes empty quotes.
                // For example, the values a and b"c give "a","b""c".
                texts.add("\"" + (v == null || v.value == null ? "" : v.toString().replace("\"", "\"\"")) + "\"");
            }
            return new EntryValue(String.join(",", texts), Types.VARCHAR);
        }
        // Without concatenation the first match's field is used, and a field that match lacks
        // gives null.
        return found.get(0).get(fieldName);
    }

    @Override
    protected String lookupString(int rIndex, MultiMatch.Option multiMatchOption) throws NoMatchException, MultipleMatchException, LookupFailedException {
        // Returns the key that the query set on the first match.
        return matches(rIndex, multiMatchOption).get(0).getKey();
    }

    @Override
    public void reset() {
        super.reset();
        // Drops the last batch's results together with the superclass's state.
        results = null;
    }
}
