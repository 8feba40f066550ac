package app.expr;

import app.connection.VariableValue;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A qualifier, such as "Status" = 'New' AND ("Priority" > #Level# OR NOT "Closed" = TRUE), that the
 * query builders translate for a server.
 */
public class LookupQualifier extends BaseExpression {

    private final BooleanExpression condition;

    public LookupQualifier(ExpressionContext context, String text) throws Exception {
        super(context, text);
        // The whole text must be one condition; a syntax error throws here.
        condition = new BooleanExpression(this);
    }

    public BooleanExpression getCondition() {
        return condition;
    }

    /** The variables of the qualifier, keyed by name. */
    public Map<String, Variable> getVariables() throws Exception {
        // A LinkedHashMap keeps the variables in the order registration adds them.
        Map<String, Variable> variables = new LinkedHashMap<>();
        condition.registerVariables(variables);
        return variables;
    }

    /** Tells whether the variables take their values from a current entry's fields, as in lookups. */
    public boolean supportsCurrentFields() {
        // Only the two lookup contexts take variable values from the current entry.
        return context == ExpressionContext.SOURCE_LOOKUP || context == ExpressionContext.TARGET_LOOKUP;
    }

    @Override
    public void bindValues(Map<String, VariableValue> variableValues) throws VariableException {
        condition.bindValues(variableValues);
    }

    @Override
    public boolean usesVariable(String variableIdentifier) {
        return condition.usesVariable(variableIdentifier);
    }

    @Override
    public String toString() {
        return condition.toString();
    }
}
