package app.expr;

import app.cache.FieldCache;
import app.connection.VariableValue;
import data.Entry;
import app.expr.Assignment.DataType;

import java.util.Map;
import java.util.Set;

/**
 * Implemented by every expression node that yields a value; each operation is expected to recurse
 * into sub-expressions where they exist.
 */
public interface Evaluable {

    AssignmentValue evaluate(FieldCache sourceRec, FieldCache targetRec, String form, Entry sourceEntry, Entry targetEntry,
            DataType targetDataType) throws Exception;
    
    /**
     * Returns the type the node settles on for the given target type and may change the node, as
     * Literal does when converting STRING text.
     */
    DataType resolveType(FieldCache sourceRec, String mapName, DataType targetDataType) throws Exception;
    
    DataType getDataType() throws Exception;
    
    /**
     * Fills the Set 'identifiers' with the fully qualified names of all Expression 'identifier' objects
     * recursively accessible from this Evaluable object
     * @param identifiers
     */
    public void collectIdentifiers(Set<String> identifiers);

    /**
     * Registers all variables found in the Expression in the supplied map, keyed by variable name
     * @param variableMap
     * @throws java.lang.Exception 
     */
    void registerVariables(Map<String, Variable> variableMap) throws Exception;

    /**
     * Bind the available variable values to this Expression and any sub-expressions
     * @param variableValues
     * @throws VariableException
     */
    void bindValues(Map<String, VariableValue> variableValues) throws VariableException;

    /**
     * An Evaluable that can show a short name of its own.
     */
    public interface NamedEvaluable extends Evaluable {

        String displayName();
    }
    
    /**
     * Returns the number of occurrences renamed, so results from sub-expressions can be summed.
     */
    public int renameVariable(String oldIdentifier, String newIdentifier);
    
    public boolean usesVariable(String variableIdentifier);

    public boolean isTempVariable();
    
}
