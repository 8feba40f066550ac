package app.expr;

import app.cache.FieldCache;
import app.connection.VariableValue;
import data.Entry;
import app.expr.Assignment.DataType;

import dbquery.QueryUtil;

import java.util.Map;
import java.util.Set;

/**
 * Variables use the Value Expression version of a Literal, but the literal value will always reflect the
 * value of the associated Source or Target variable.
 */
public class Variable extends BaseExpression implements Evaluable.NamedEvaluable, ServerEvaluable {

    /** The Scope indicates which type of object the Variable is aliused for. */
    public enum VariableScope {
        
        /** This Scope indicates that the Variable object is aliased for a parameter passed to the data transfer*/
        EXEC_VARIABLE,
        
        /** This Scope indicates that the Variable object is aliused for a context value taken from source variables */
        CURRENT_SOURCE,
        
        /** This Scope indicates that the Variable object is aliused for a context value taken from target variables */
        CURRENT_TARGET,
        
        /** This Scope indicates that the Variable object is not aliused for any other value, it is stand-alone in the scope of the Expression context */
        TEMP_VARIABLE
    }

    /**
     * Temporary variable names start and end with this marker; prefixChar must hold the same
     * character.
     */
    public static String prefix = "!";
    
    public static char prefixChar = '!';
    
    private String name;

    private Literal value;
    
    private final VariableScope scope;
    
    private boolean resolved;

    public Variable(BaseExpression parent) throws Exception {
        super(parent);
        chars = parent.chars;
        len = parent.len;
        pos = parent.pos;

        if (chars[pos] == '#') {
            int delimEnd = findDelimiterEnd(pos);
            if (delimEnd != lastIndex()) {
                throw new Exception(String.format("Unexpected characters found. [position %d]%n%s", (delimEnd + 2), showPosition(delimEnd + 2)));
            }
            skipLeading(1);
            skipTrailing(1);
            // "##" inside the delimiters stands for one '#'.
            String varName = String.copyValueOf(chars, pos, len).replace("##", "#");
            
            // A temporary variable is recognised only under these parent contexts. Its name keeps
            // the markers: #!tmp!# gives name "!tmp!".
            if ((parent.context == ExpressionContext.ASSIGNMENT || parent.context == ExpressionContext.SOURCE_LOOKUP || parent.context == ExpressionContext.TARGET_LOOKUP) 
                && (varName.startsWith(prefix) && varName.endsWith(prefix))) {
                scope = VariableScope.TEMP_VARIABLE;
                name = varName;
            } else if ((context ==  ExpressionContext.TARGET_LOOKUP) && varName.toUpperCase().startsWith("SRC.")) {
                setContextSource(ContextSource.SOURCE);
                scope = VariableScope.CURRENT_SOURCE;
                name = varName.substring(4);
            } else {
                // The scope follows the parent's context; any context other than the two lookups
                // makes an exec variable.
                switch (parent.context) {
                    case SOURCE_LOOKUP:
                        scope = VariableScope.CURRENT_SOURCE;
                        break;
                    case TARGET_LOOKUP:
                        scope = VariableScope.CURRENT_TARGET;
                        break;
                    default:
                        scope = VariableScope.EXEC_VARIABLE;
                }
                name = varName;
                
                switch (context) {
                    case SOURCE_LOOKUP:
                        setContextSource(ContextSource.SOURCE);
                        break;
                    case TARGET_LOOKUP:
                        setContextSource(ContextSource.TARGET);
                        break;
                    case SOURCE_FILTER:
                    case TARGET_FILTER:
                        // Falls through to the empty default.
                        setContextSource(ContextSource.EXEC);
                    default:
                        // do nothing.
                }

            }
        } else {
            throw new Exception(String.format("Variable expected. [position %d]%n%s", (pos + 1), showPosition(pos + 1)));
        }
    }

    @Override
    public AssignmentValue evaluate(FieldCache sourceRec, FieldCache targetRec, String form, Entry sourceEntry, Entry targetEntry, DataType dataType) throws Exception {
        // Exec variables need bindValues first. Temporary values come from the target server. Both
        // CURRENT scopes read through targetRec and targetEntry.
        if (scope == VariableScope.EXEC_VARIABLE) {
            if (value == null) {
                throw new Exception(String.format("Variable %s has not yet been replaced with a value", name));
            } else {
                return value.evaluateOn(null);
            }
        } else if (scope == VariableScope.TEMP_VARIABLE) {
            return targetRec.getServer().getTempValue(form, name, targetEntry.getField(name));
        } else {
            if (targetEntry == null) {
                throw new Exception(String.format("Value for %s cannot be found", this.name));
            }
            return targetRec.getValue(form, name, targetEntry.getField(name));
        }
    }

    @Override
    public AssignmentValue evaluateOn(QueryUtil svr) throws Exception {
        if (value == null) {
            throw new Exception(String.format("Variable %s has not yet been replaced with a value", name));
        } else {
            return value.evaluateOn(svr);
        }
    }

    /**
     * Null while unbound, which makes Keyword.resolveType skip its argument-type check.
     */
    @Override
    public DataType resolveType(FieldCache sourceRec, String mapName, DataType targetDataType) throws Exception {
        if (value == null) {
            return null;
        } else {
            boolean invalid = false;
            return value.getDataType();
        }
    }

    /** Returns the Assignment.DataType for this Expression. 
     * @return  
     * @throws java.lang.Exception  */
   @Override
    public DataType getDataType() throws Exception {
        if (value == null) {
            /* Variable Data Types are unknown and will not be known until the query is run. */
            return DataType.STRING;
        } else {
            return value.getDataType();
        }
    }
    
    /**
     * A Variable adds no identifiers to the set
     * @param identifiers 
     */
    @Override
    public void collectIdentifiers(Set<String> identifiers) {
        
    }
    
    /**
     * Returns the qualified name of a Variable expression
     * @return 
     */
    @Override
    public String toString() {
        // The "SRC." prefix is added back only in TARGET_LOOKUP, so the text parses back to the
        // same scope.
        if ((scope == VariableScope.CURRENT_SOURCE) && (getContext() == ExpressionContext.TARGET_LOOKUP) && !isTemporary()) {
            return String.format("#SRC.%s#", name);
        } else {
            return String.format("#%s#", name);
        }
    }

    public boolean isTemporary() {
        return scope == VariableScope.TEMP_VARIABLE;
    }
    public boolean isCurrentSource() {
        return scope == VariableScope.CURRENT_SOURCE;
    }
    public boolean isCurrentTarget() {
        return scope == VariableScope.CURRENT_TARGET;
    }
    
    /**
     * Binds the value supplied for this Variable's name. A value of {Null} binds a NULL literal.
     * @param variableValues The available values, keyed by variable name
     */
    @Override
    public void bindValues(Map<String, VariableValue> variableValues) throws VariableException {
        // Looks up by the exact name. A missing name throws, carrying this variable.
        VariableValue val = variableValues.get(this.name);
        
        if (val == null) {
            throw new VariableException(this, String.format("Value for Variable %s not found", this.name), null);
        }

        // The marker "{Null}" is matched ignoring case and binds a NULL literal. Any other text is
        // bound with the value's own data type and is not checked here.
        if (val.getText().equalsIgnoreCase("{Null}")) {
            this.value = new Literal(this, (String) null, DataType.NULL);
            return;
        } else {
            this.value = new Literal(this, val.getText(), (DataType) val.dataTypeProperty().getValue());
        }
    }

    @Override
    public boolean usesVariable(String variableIdentifier) {
        return this.name.equals(variableIdentifier);
    }
    
    @Override
    public int renameVariable(String oldIdentifier, String newIdentifier) {
        // Returns 1 or 0 so callers can count the renames across an expression tree.
        if (this.name.equals(oldIdentifier)) {
            this.name = newIdentifier;
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean isTempVariable() {
        return isTemporary();
    }

    @Override
    public void registerVariables(Map<String, Variable> variableMap) throws Exception {
        // A later variable with the same name replaces an earlier one in the map.
        variableMap.put(name, this);
    }

    public Literal getValue() {
        return value;
    }
    
    public void markResolved() {
        resolved = true;
    }
    
    public boolean isResolved() {
        return resolved;
    }

    @Override
    public String displayName() {
        if ((scope == VariableScope.CURRENT_SOURCE) && (getContext() == ExpressionContext.TARGET_FILTER) && !isTemporary()) {
            return String.format("SRC.%s", name);
        } else {
            return name;
        }
    }
    
    public String getName() {
        return name;
    }

    /**
     * Binds a default value for the given type, for example the current time for TIMESTAMP.
     */
    public void assignDefault(DataType assignDataType) {
        this.value = Literal.defaultValueFor(this, assignDataType);
    }
    
    
    
}
