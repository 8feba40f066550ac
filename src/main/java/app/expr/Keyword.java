package app.expr;

import app.cache.FieldCache;
import app.connection.VariableValue;
import data.Entry;
import app.expr.Assignment.DataType;

import dbquery.QueryUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A built-in keyword such as NULL, TRUE or DAYSAGO(n). The server of the source field cache
 * produces its value; this class only parses it and checks types.
 */
public class Keyword extends BaseExpression implements Evaluable, ServerEvaluable {

    public enum KeywordType {
        NULL,
        TIMESTAMP,
        DATE,
        TIME,
        MONTHSAGO,
        YEARSAGO,
        DAYSAGO,
        HOURSAGO,
        MINUTESAGO,
        TRUE,
        FALSE
    }

    /**
     * Shared by all instances and filled lazily by getKeywords; initKeywords clears it before
     * refilling, so repeated calls never leave stale entries.
     */
    protected static final Map<KeywordType, KeywordDefinition> keywords = new HashMap<>();
    
    private KeywordDefinition definition = null;
    
    private Assignment parameter = null;

    /**
     * When defining a Keyword, if the 'argumentDataType' is NULL then the keyword
     * is treated as a constant and is not associated with parentheses when interpreted
     * or rendered. If a Keyword has any other argumentDataType value, keyword definitions
     * require parentheses and one parameter at minimum. Our definiton treats all keywords
     * that don't require parenthese as constants.
     */
    public static class KeywordDefinition {
        
        public final String name;
        
        public final KeywordType type;
        
        /** The data type of this keyword */
        public final DataType dataType;
        
        /** A value other than NULL means this keyword requires an argument */
        public final DataType argumentDataType;

        private KeywordDefinition(String name, KeywordType type, DataType dataType, DataType argumentDataType) {
            // "No argument" is DataType.NULL, never Java null, so both types must be set.
            assert !(dataType == null || argumentDataType == null);
            this.name = name;
            this.type = type;
            this.dataType = dataType;
            this.argumentDataType = argumentDataType;
        }

        @Override
        public String toString() {
            if (argumentDataType != DataType.NULL) {
                return String.format("%s(%s)", name, argumentDataType.name());
            } else {
                return name;
            }
        }

        public String describe() {
            if (argumentDataType != DataType.NULL) {
                return String.format("%s(<<%s>>)", name, argumentDataType.name());
            } else {
                return name;
            }
        }

    }

    /**
     * Parsing starts from the parent's cursor. parseKeywordHeader advances pos and len up to '(',
     * and whatever remains is treated as the parenthesised parameter.
     */
    public Keyword(BaseExpression parent) throws Exception {
        super(parent);
        chars = parent.chars;
        len = parent.len;
        pos = parent.pos;
        
        definition = parseKeywordHeader();
        
        if (definition == null) {
            // Positions in messages are 1-based, hence pos + 1.
            throw new Exception(String.format("Keyword not recognised. [position %d]%n%s", (pos + 1), showPosition(pos+1)));
        }
        
        // Anything left here begins at the '(' that stopped the header scan.
        if (len > 0) {
            /* we have some remaining chars and should have parentheses here*/
            parameter = parseParameter();
        }
    }
    
    @Override
    public DataType getDataType() {
        return definition.dataType;
    }
    

    /* ---------------------------------------------------------------------------------------------
     * INTERFACE Evaluable
     * --------------------------------------------------------------------------------------------- */

    /**
     * Evaluates the Keyword through the server of the source field cache
     * @param form The name of the form we are evaluating
     * @return 
     * @throws java.lang.Exception 
     */
    @Override
    public AssignmentValue evaluate(FieldCache sourceRec, FieldCache targetRec, String form, Entry sourceEntry, Entry targetEntry, DataType targetDataType) throws Exception {
        /* Keyword values are resolved by the server. */
        return sourceRec.getServer().evaluateKeyword(this);
    }
    
    /**
     * Delegates the evaluation of this Keyword to the given server
     * @param svr
     * @return 
     */
    @Override
    public AssignmentValue evaluateOn(QueryUtil svr) throws Exception {
        return svr.evaluateKeyword(this);
    }

    /*
     * Returns the Expression parameters that drive the result of this expression, plus the 
     * Value Expressions that are part of those expressions, etc. That is, this method returns
     * the complete set of boundary/terminal Value Expressions that effect this Expression's value
     * @param identifiers Where to place the names of all inputs to this expression
     */
    @Override
    public void collectIdentifiers(Set<String> identifiers) {
        
    }
    
    @Override
    public DataType resolveType(FieldCache sourceRec, String mapName, DataType targetDataType) throws Exception {
        // Support is checked before the parameter, so an unsupported keyword fails even when its
        // argument is valid.
        if (!sourceRec.getServer().supportsKeyword(definition.type)) {
            throw new Exception(String.format("The Keyword '%s' is not supported by this server", definition.name));
        }
        
        DataType dataType = null;
        
        // The argument is resolved against the keyword's argument type, which lets a quoted
        // literal be converted in place to a date or time type.
        if (parameter != null) {
            switch (parameter.kind) {
                case VALUE:
                    dataType = parameter.getLiteral().resolveType(sourceRec, mapName, definition.argumentDataType);
                    break;
                case VARIABLE:
                    dataType = parameter.getVariable().resolveType(sourceRec, mapName, definition.argumentDataType);
                    break;
                default:
                    throw new Exception(String.format("Keyword '%s' only supports a value or keyword parameter", definition.name));
            }
        }
        
        // A null type means there is no parameter or the variable is still unbound
        // (Variable.resolveType returns null), and the check is skipped. A STRING literal given to
        // an INTEGER argument stays STRING and is rejected here.
        if (dataType != null && dataType != getArgumentDataType()) {
            throw new Exception(String.format("incorrect paraneter data type for Keyword '%s' ", definition.name));
        }
        
        return getDataType();
    }
   

    /* ---------------------------------------------------------------------------------------------
     * END INTERFACE Evaluable
     * --------------------------------------------------------------------------------------------- */
    
    
    /**
     * This method returns the name of the Keyword, extended with the parameter argument name when applicable
     * @return 
     */
    @Override
    public String toString() {
        // A constant keyword, or one parsed without a parameter, prints as its bare name. DAYSAGO
        // with parameter 3 prints as "DAYSAGO(3)".
        if (definition.argumentDataType == DataType.NULL || parameter == null) {
            return definition.name;
        } else {
            return String.format("%s(%s)", definition.name, parameter.toString());
        }
    }
    
    public KeywordType getKeywordType() {
        return definition.type;
    }
    
    public DataType getArgumentDataType() {
        return definition.argumentDataType;
    }
    
    /**
     * Returns DataType.NULL when there is no parameter or the parameter is neither a value nor a
     * variable.
     */
    public DataType getParameterDataType() throws Exception {
        if (parameter == null) {
            return DataType.NULL;
        } else {
            switch (parameter.kind) {
                case VALUE:
                    return parameter.getLiteral().getDataType();
                case VARIABLE:
                    return parameter.getVariable().getDataType();
                default:
                    return DataType.NULL;
            }
        }
    }
    
    
    /* ---------------------------------------------------------------------------------------------
     * BEGIN PARSING METHODS 
     * --------------------------------------------------------------------------------------------- */

    private Assignment parseParameter() throws Exception {
        // The parentheses are removed before the Assignment parses their content.
        trimWhitespace();
        stripParentheses();
        // Built before the argument-type check, so a parse error inside the parentheses is
        // reported ahead of the "takes no parameters" error.
        Assignment param = new Assignment(this);
        
        switch (definition.argumentDataType) {
            case NULL:
                if (len > 0) {
                    throw new Exception(String.format("Keyword '%s' not take any parameters", definition.type.name()));
                } else {
                    // Empty parentheses after a constant keyword are accepted and leave no
                    // parameter.
                    return null;
                }
            default:
                return param;
        }
    }
    
    public Assignment getParameter() {
        return parameter;
    }

    @Override
    public void registerVariables(Map<String, Variable> variableMap) throws Exception {
        if (parameter != null) {
            parameter.registerVariables(variableMap);
        }
    }
    
    @Override
    public void bindValues(Map<String, VariableValue> variableValues) throws VariableException {
        if (parameter != null) {
            parameter.bindValues(variableValues);
        }
    }
    


    /* ---------------------------------------------------------------------------------------------
     * FINISH PARSING METHODS 
     * --------------------------------------------------------------------------------------------- */
    
    
    /*
     * Keyword definitions for Aggregate interpretation and processing 
     * -------------------------------------------------------------------------------------------*/
    
    protected static void initKeywords() {
        // Every KeywordType needs an entry here; parseKeywordHeader only finds names that are
        // registered.
        keywords.clear();
        
        keywords.put(KeywordType.NULL, new KeywordDefinition("NULL", KeywordType.NULL, DataType.NULL, DataType.NULL));
        keywords.put(KeywordType.TIMESTAMP, new KeywordDefinition("TIMESTAMP", KeywordType.TIMESTAMP, DataType.TIMESTAMP, DataType.NULL));
        keywords.put(KeywordType.DATE, new KeywordDefinition("DATE", KeywordType.DATE, DataType.DATE, DataType.NULL));
        keywords.put(KeywordType.TIME, new KeywordDefinition("TIME", KeywordType.TIME, DataType.TIME, DataType.NULL));

        // The "...AGO" keywords take an INTEGER count and yield a TIMESTAMP.
        keywords.put(KeywordType.DAYSAGO, new KeywordDefinition("DAYSAGO", KeywordType.DAYSAGO, DataType.TIMESTAMP, DataType.INTEGER));
        keywords.put(KeywordType.MONTHSAGO, new KeywordDefinition("MONTHSAGO", KeywordType.MONTHSAGO, DataType.TIMESTAMP, DataType.INTEGER));
        keywords.put(KeywordType.YEARSAGO, new KeywordDefinition("YEARSAGO", KeywordType.YEARSAGO, DataType.TIMESTAMP, DataType.INTEGER));
        keywords.put(KeywordType.HOURSAGO, new KeywordDefinition("HOURSAGO", KeywordType.HOURSAGO, DataType.TIMESTAMP, DataType.INTEGER));
        keywords.put(KeywordType.MINUTESAGO, new KeywordDefinition("MINUTESAGO", KeywordType.MINUTESAGO, DataType.TIMESTAMP, DataType.INTEGER));
        
        keywords.put(KeywordType.TRUE, new KeywordDefinition("TRUE", KeywordType.TRUE, DataType.BOOLEAN, DataType.NULL));
        keywords.put(KeywordType.FALSE, new KeywordDefinition("FALSE", KeywordType.FALSE, DataType.BOOLEAN, DataType.NULL));
}

    /** Returns an unmodifiable view of the definitions of the built-in Keywords. */
    public static Map<KeywordType, KeywordDefinition> getKeywords() {
        /* the definitions are created lazily on first use */
        if (keywords.isEmpty()) {
            initKeywords();
        }
        // Callers get a read-only view of the shared map, not a copy.
        return Collections.unmodifiableMap(keywords);
    }
    
    /** Returns a List of Keywords that are supported by the specified Server. */
    public static List<KeywordDefinition> listKeywords(QueryUtil svr, boolean includeParameterisedKeywords) {
        List<KeywordDefinition> list = new ArrayList<>();
        for (KeywordDefinition keywordDefinition : getKeywords().values()) {
            if (svr.supportsKeyword(keywordDefinition.type)) {
                // Keywords that need an argument are listed only when includeParameterisedKeywords
                // is true.
                if (includeParameterisedKeywords || keywordDefinition.argumentDataType == DataType.NULL) {
                    list.add(keywordDefinition);
                }
            }
        }
        return list;
    }
    
    /**
     * Consumes characters up to, but not including, the first '('. The trimmed text must match a
     * name exactly and with the same case: "DAYSAGO (3)" gives "DAYSAGO", while "daysago(3)" gives
     * null.
     */
    public final KeywordDefinition parseKeywordHeader() {

        /* read the keyword name up to an opening parenthesis. */
        int startPos = pos;
        while (len > 0 && (chars[pos] != '(')) {
            pos++;
            len--;
        }
        String keywordHeader = new String(chars, startPos, pos - startPos).trim();
        
        for (KeywordDefinition keywordDefinition : getKeywords().values()) {
            if (keywordDefinition.name.equals(keywordHeader)) {
                return keywordDefinition;
            }
        }
        
        return null;
    }

    @Override
    public int renameVariable(String oldIdentifier, String newIdentifier) {
       // A keyword with no parameter has nothing to rename.
       if (parameter != null) {
           return parameter.renameVariable(oldIdentifier, newIdentifier);
       } else {
           return 0;
       }
    }

    @Override
    public boolean isTempVariable() {
        if (parameter != null) {
            return parameter.isTempVariable();
        } else {
            return false;
        }
    }

    @Override
    public boolean usesVariable(String variableIdentifier) {
        if (parameter != null) {
            return parameter.usesVariable(variableIdentifier);
        } else {
            return false;
        }
    }
    
}
