/*
 * Turns a parsed filter expression tree into the text of a database WHERE clause, built up in a
 * StringBuilder. appendCondition walks boolean nodes down to comparisons.
 * appendRelationalOperation picks the SQL operator, gets one common type from
 * resolveRelationalType, and writes both sides through appendOperand, which hands dialect-specific
 * formatting to abstract methods a subclass supplies. Variables are not written as values: each
 * becomes a delimited marker, and the variableValues map records a ColumnInfo for it.
 * substituteVariables and replaceVariableMarker later swap each marker for a quoted value or a
 * NULL test. The static buildLookupQuery methods parse a qualifier string, bind variable values
 * and pick a dialect builder by the server's type id.
 */
package dbquery;

import app.connection.QualifierResult;
import app.connection.VariableValue;
import app.expr.BaseExpression;
import app.expr.LookupQualifier;
import app.expr.VariableException;
import logging.Logger;

import java.util.Map;
import app.cache.FieldCache;
import app.connection.DataManagerDef;
import app.expr.ArithmeticExpression;
import app.expr.Assignment;
import app.expr.BooleanExpression;
import app.expr.Comparison;
import app.expr.FieldExpression;
import app.expr.Keyword;
import app.expr.Literal;
import app.expr.Variable;
import schema.FieldDefinition;

/**** Class to implement filter query translation for Database queries
 *
 */
 public abstract class DbQueryBuilder{

    /**
     * Wraps a variable name on both sides, so a variable named CUST becomes the marker
     * "#!#CUST#!#". appendVariable builds the same string again for ColumnInfo.variableMarker, and
     * replaceVariableMarker finds the marker by exact text, so both places must build it the same
     * way.
     */
    public static final String VARIABLE_DELIMITER = "#!#";


    /**
     * Appends a field operand to the query builder.
     *
     * @param dbQueryFilter Builder to append the formatted operand to
     * @param fieldCache Cache containing field metadata
     * @param searchFormName Current form being processed
     * @param field Field expression to append
     * @param targetDataType Expected data type of the operand
     * @throws Exception If the operand cannot be appended
     */
    protected abstract void appendFieldOperand(StringBuilder dbQueryFilter, FieldCache fieldCache, String searchFormName, FieldExpression field, Assignment.DataType targetDataType) throws Exception;

    /**
     * Appends a literal value operand to the query builder.
     *
     * @param dbQueryFilter Builder to append the formatted value to
     * @param value Literal value to append
     * @param targetDataType Expected data type for value formatting
     * @throws Exception If the value cannot be appended
     */
    protected abstract void appendValueOperand(StringBuilder dbQueryFilter, Literal value, Assignment.DataType targetDataType) throws Exception;

    /**
     * Appends a keyword (such as NULL) to the query builder.
     *
     * @param dbQueryFilter Builder to append the keyword to
     * @param keyword Keyword expression to append
     * @throws Exception If the keyword cannot be appended
     */
    protected abstract void appendKeyword(StringBuilder dbQueryFilter, Keyword keyword) throws Exception;

    /**
     * Resolves the data types for a comparison between two operands and returns
     * the appropriate data type for the comparison operation.
     *
     * @param lhsDataType Data type of left-hand side operand
     * @param rhsDataType Data type of right-hand side operand
     * @param relOp Relational operator being used in the comparison
     * @return Resolved data type for the comparison
     * @throws Exception If the type cannot be resolved
     */
    protected abstract Assignment.DataType resolveComparisonType(Assignment.DataType lhsDataType, Assignment.DataType rhsDataType, Comparison.RelationalOperator relOp) throws Exception;

    /**
     * Protected, so only a dialect subclass that supplies the abstract formatting methods can
     * create a builder.
     */
    protected DbQueryBuilder() {
    }

    /**
     * Appends a boolean condition, wrapped in parentheses, to the filter.
     ****/
    protected void appendCondition(StringBuilder dbQueryFilter,

            FieldCache fieldCache, FieldCache variableCache,
            String searchFormName,
            String currentFormName,
            Map<String, FieldDefinition> currentFields,
            Map<String, QualifierResult.TempVariable> tempVariables,
            BooleanExpression condition,
            Map<Server.TypedValue, String> variableValues) throws Exception {
        // Every condition node gets its own parentheses, so nesting from the tree is kept whatever
        // the database's operator precedence is. For example, (a AND b) OR c becomes "(((a) AND
        // (b)) OR (c))" with each leaf wrapped again.
        dbQueryFilter.append("(");
        // Only binary AND and OR have a left subtree. It is written first, so the connective below
        // falls between the two sides.
        switch (condition.getOperator()) {
            case AND:
            case OR:
                appendCondition(dbQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, (BooleanExpression) condition.getLeft(), variableValues);
                break;
        }
        // NOT has no left side, so " NOT " is written directly after the opening parenthesis,
        // giving "( NOT (...))".
        switch (condition.getOperator()) {
            case AND:
                dbQueryFilter.append(" AND ");
                break;
            case OR:
                dbQueryFilter.append(" OR ");
                break;
            case NOT:
                dbQueryFilter.append(" NOT ");
                break;
        }
        // AND, OR and NOT all carry their remaining operand on the right. A RELOP node keeps its
        // Comparison there, which is why getRight() is cast to different types in the two
        // branches.
        switch (condition.getOperator()) {
            case NOT:
            case OR:
            case AND:
                appendCondition(dbQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, (BooleanExpression) condition.getRight(), variableValues);
                break;
            case RELOP:
                appendRelationalOperation(dbQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, (Comparison) condition.getRight(), variableValues);
                break;
        }
        dbQueryFilter.append(")");
    }

    /**
     * Appends Relational Operation Expression in the filter in either the order
     * Expression(Field|Arithmetic) Operator Expression(Value) <br>or<br>
     * Expression(Value) Operator Expression(Field|Arithmetic).
     *
     ***/
    protected void appendRelationalOperation(StringBuilder dbqueryFilter,

            FieldCache fieldCache, FieldCache variableCache,
            String searchFormName,
            String currentFormName,
            Map<String, FieldDefinition> currentFields,
            Map<String, QualifierResult.TempVariable> tempVariables,
            Comparison relOp,
            Map<Server.TypedValue, String> variableValues) throws Exception {
        // Holds the operator text that is later put in front of the right-hand operand; the
        // left-hand operand always gets an empty prefix.
        String op;

        switch (relOp.getOperator()) {
            case EQUALS:
                // A field compared to the NULL keyword is written as "IS" / "IS NOT", because "=
                // NULL" never matches in SQL. This only applies when the field is on the left and
                // the keyword on the right. A variable whose value turns out to be null is handled
                // later through the nullOperator kept in ColumnInfo.
                if (relOp.getLeft().getKind() == Assignment.ExprKind.FIELD
                        && relOp.getRight().getKind() == Assignment.ExprKind.KEYWORD
                        && relOp.getRight().getKeyword().getKeywordType() == Keyword.KeywordType.NULL) {
                    op = " IS ";
                } else {
                    op = "=";
                }
                break;
            case NOT_EQUALS:
                if (relOp.getLeft().getKind() == Assignment.ExprKind.FIELD
                        && relOp.getRight().getKind() == Assignment.ExprKind.KEYWORD
                        && relOp.getRight().getKeyword().getKeywordType() == Keyword.KeywordType.NULL) {
                    op = " IS NOT ";
                } else {
                    op = "!=";
                }
                break;
            case LESS:
                op = "<";
                break;
            case LESS_EQUALS:
                op = "<=";
                break;
            case GREATER:
                op = ">";
                break;
            case GREATER_EQUALS:
                op = ">=";
                break;
            // Word operators carry their own spaces because they are appended with no spacing
            // around them; symbols such as "=" are not padded.
            case LIKE:
                op = " LIKE ";
                break;
            // An unknown operator fails here, before either operand is written. The exception
            // still leaves the "(" already appended by appendCondition in the caller's buffer.
            default:
                throw new Exception("Invalid Relational Operator");
        }
        // The type is resolved once and passed to both sides, so a literal, field or variable on
        // either side is formatted for the same comparison type.
        Assignment.DataType targetDataType = resolveRelationalType(fieldCache, variableCache, searchFormName, relOp);
        // The left operand gets an empty prefix and the right gets the operator, so field A EQUALS
        // literal 5 gives "A" then "=5" (exact text depends on the subclass formatting).
        appendOperand(dbqueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, relOp.getLeft(), "", variableValues, targetDataType);
        appendOperand(dbqueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, relOp.getRight(), op, variableValues, targetDataType);
    }

    /**
     * Resolves the data type of an operand by examining its type and context.
     *
     * @param fieldCache Cache containing field metadata
     * @param variableCache Cache containing variable mapping information
     * @param formName Current form being processed
     * @param operand The operand to resolve
     * @return Resolved data type for the operand
     * @throws Exception If operand type cannot be determined
     */
    protected Assignment.DataType resolveOperandType(FieldCache fieldCache, FieldCache variableCache,
            String formName, Assignment operand) throws Exception {
        // Finds an operand's type without regard to what it is compared with. ARITH recurses
        // through resolveArithmeticType, so nested expressions resolve from the bottom up.
        switch (operand.getKind()) {
            case ARITH:
                return resolveArithmeticType(fieldCache, variableCache, formName, operand.getArith());
            case FIELD:
                // Fields get TIMESTAMP as the third argument to resolveType, whereas
                // resolveRelationalType passes null for the same argument.
                return operand.getField().resolveType(fieldCache, formName, Assignment.DataType.TIMESTAMP);
            case VALUE:
                return operand.getLiteral().getDataType();
            case VARIABLE:
                return operand.getVariable().getDataType();
            case KEYWORD:
                return operand.getKeyword().getDataType();
            // Any kind not listed fails here, so every operand inside arithmetic must be one of
            // these five kinds.
            default:
                throw new Exception("Unable to identify data type. Unrecognised operand type");
        }
    }

    /**
     * Resolves the data type of an arithmetic expression by examining
     * its operands and operation.
     *
     * @param fieldCache Cache containing field metadata
     * @param variableCache Cache containing variable mapping information
     * @param formName Current form being processed
     * @param arith Arithmetic expression
     * @return Resolved data type for the expression
     * @throws Exception If types are incompatible or operation is invalid
     */
    protected Assignment.DataType resolveArithmeticType(FieldCache fieldCache, FieldCache variableCache,
            String formName, ArithmeticExpression arith) throws Exception {
        Assignment.DataType lhsDataType, rhsDataType;

        // Both sides are resolved first and can recurse into nested arithmetic, so an error deep
        // in a sub-expression comes up through this call.
        lhsDataType = resolveOperandType(fieldCache, variableCache, formName, arith.getLhs());
        rhsDataType = resolveOperandType(fieldCache, variableCache, formName, arith.getRhs());

        Assignment.DataType dt;
        switch (arith.getOperator()) {
            // The order of checks decides the result. Date arithmetic is tried first, so INTEGER +
            // DATE gives DATE. Next, a STRING on either side makes it concatenation, so STRING +
            // INTEGER gives STRING. Only then does numeric widening apply.
            case PLUS:
                dt = resolveDateArithmeticType(lhsDataType, rhsDataType);
                if (dt != null) return dt;
                dt = resolveStringType(lhsDataType, rhsDataType);
                if (dt != null) return dt;
                dt = resolveNumericType(lhsDataType, rhsDataType);
                if (dt != null) return dt;
                break;
            // MINUS has no string rule. DATE - INTEGER gives DATE, but DATE - DATE matches neither
            // date nor numeric rules and falls through to the exception.
            case MINUS:
                dt = resolveDateArithmeticType(lhsDataType, rhsDataType);
                if (dt != null) return dt;
                dt = resolveNumericType(lhsDataType, rhsDataType);
                if (dt != null) return dt;
                break;
            // Division and multiplication accept only numeric pairs (or NULL with anything, via
            // resolveNumericType). INTEGER / INTEGER resolves to INTEGER, and INTEGER * DECIMAL to
            // DECIMAL.
            case DIVIDE:
            case MULTIPLY:
                dt = resolveNumericType(lhsDataType, rhsDataType);
                if (dt != null) return dt;
                break;
            // Modulo is accepted only when both sides are exactly INTEGER; DECIMAL or NULL
            // operands throw.
            case MOD:
                if (lhsDataType == Assignment.DataType.INTEGER && rhsDataType == Assignment.DataType.INTEGER) {
                    return Assignment.DataType.INTEGER;
                }
                break;
        }

        // Reached through each break above when no rule returned a type. The message names the
        // operator symbol, not the operand types.
        throw new Exception(String.format("Arithmatical operation '%s' not valid between these two data types",
                ArithmeticExpression.symbolOf(arith.getOperator())));
    }

    /**
     * Returns STRING if either side is STRING, and null when neither is, so the caller can go on
     * to the next rule.
     */
    protected Assignment.DataType resolveStringType(Assignment.DataType lhsDataType, Assignment.DataType rhsDataType) {
        if (lhsDataType == Assignment.DataType.STRING) return lhsDataType;
        if (rhsDataType == Assignment.DataType.STRING) return rhsDataType;
        return null;
    }

    /**
     * A NULL side takes on the other side's type, even a non-numeric one. For example NULL -
     * TIMESTAMP is resolved here as TIMESTAMP, and NULL with NULL returns NULL.
     */
    protected Assignment.DataType resolveNumericType(Assignment.DataType lhsDataType, Assignment.DataType rhsDataType) {
        if (lhsDataType == Assignment.DataType.NULL) {
            return rhsDataType;
        }
        if (rhsDataType == Assignment.DataType.NULL) {
            return lhsDataType;
        }
        // lhs - INT
        // rhs - INT | DECIMAL
        if (lhsDataType == Assignment.DataType.INTEGER && (rhsDataType == Assignment.DataType.INTEGER || rhsDataType == Assignment.DataType.DECIMAL)) {
            return rhsDataType;
        }
        // lhs - DECIMAL
        // rhs - INT | DECIMAL
        else if (lhsDataType == Assignment.DataType.DECIMAL && (rhsDataType == Assignment.DataType.INTEGER || rhsDataType == Assignment.DataType.DECIMAL)) {
            return lhsDataType;
        }

        // Null tells the caller that no numeric rule applied, for example INTEGER with STRING.
        return null;
    }

    /**
     * A NULL side takes the other side's type, and equal types keep that type. A DATE / TIMESTAMP
     * mix resolves to DATE in either order, for example TIMESTAMP vs DATE gives DATE. Any other
     * pair returns null.
     */
    protected Assignment.DataType resolveTemporalType(Assignment.DataType lhsDataType, Assignment.DataType rhsDataType) {
        if (lhsDataType == Assignment.DataType.NULL) {
            return rhsDataType;
        }
        if (rhsDataType == Assignment.DataType.NULL) {
            return lhsDataType;
        }
        if (rhsDataType == lhsDataType) {
            return lhsDataType;
        }

        if (lhsDataType == Assignment.DataType.TIMESTAMP && rhsDataType == Assignment.DataType.DATE) {
            return rhsDataType;
        } else if (lhsDataType == Assignment.DataType.DATE && rhsDataType == Assignment.DataType.TIMESTAMP) {
            return lhsDataType;
        }

        return null;

    }

    /**
     * Covers only an INTEGER offset added to or subtracted from a DATE or TIMESTAMP, in either
     * order, and the result keeps the temporal type. INTEGER with INTEGER returns null so the
     * numeric rule can handle it.
     */
    protected Assignment.DataType resolveDateArithmeticType(Assignment.DataType lhsDataType, Assignment.DataType rhsDataType) {
        // lhs - INT
        // rhs - DATE | TIMESTAMP
        if (lhsDataType == Assignment.DataType.INTEGER && (rhsDataType == Assignment.DataType.DATE || rhsDataType == Assignment.DataType.TIMESTAMP)) {
            return rhsDataType;
        } // lhs - DATE | TIMESTAMP
        // rhs - INT
        else if (rhsDataType == Assignment.DataType.INTEGER && (lhsDataType == Assignment.DataType.DATE || lhsDataType == Assignment.DataType.TIMESTAMP)) {
            return lhsDataType;
        }

        return null;
    }

    /**
     * Writes one side of a comparison. For every kind except VARIABLE the operator prefix is
     * appended at once, ahead of the operand text.
     */
    protected void appendOperand(StringBuilder dbqueryFilter,

            FieldCache fieldCache, FieldCache variableCache,
            String searchFormName,
            String currentFormName,
            Map<String, FieldDefinition> currentFields,
            Map<String, QualifierResult.TempVariable> tempVariables,
            Assignment fieldArithOrValue,
            String relopOperator,
            Map<Server.TypedValue, String> variableValues,
            Assignment.DataType targetAssignmentDataType) throws Exception {
        switch (fieldArithOrValue.getKind()) {
            case ARITH:
                dbqueryFilter.append(relopOperator);
                appendArithmeticExpression(dbqueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, fieldArithOrValue.getArith(), variableValues);
                break;
            case FIELD:
                dbqueryFilter.append(relopOperator);
                appendFieldOperand(dbqueryFilter, fieldCache, searchFormName, fieldArithOrValue.getField(), targetAssignmentDataType);
                break;
            case VALUE:
                dbqueryFilter.append(relopOperator);
                appendValueOperand(dbqueryFilter, fieldArithOrValue.getLiteral(), targetAssignmentDataType);
                break;
            case VARIABLE:
                // The operator is not appended for variables. It is stored in ColumnInfo instead,
                // so replaceVariableMarker can later write either operator plus value or a NULL
                // test such as " IS NULL" in place of the marker.
                appendVariable(dbqueryFilter, variableCache, currentFormName, currentFields, tempVariables,
                        fieldArithOrValue.getVariable(),
                        relopOperator, variableValues, targetAssignmentDataType);
                // Runs after appendVariable, so the getValue() null check there reads the variable
                // as it was before this call.
                fieldArithOrValue.getVariable().assignDefault(targetAssignmentDataType);
                break;
            case KEYWORD:
                dbqueryFilter.append(relopOperator);
                appendKeyword(dbqueryFilter, fieldArithOrValue.getKeyword());
                break;
        }
    }

    /**
     * Writes a variable's marker and records in variableValues how to replace it later. Filter
     * contexts only write the marker. Lookup contexts also check that the name exists and note the
     * table and column for ColumnInfo.
     */
    protected void appendVariable(StringBuilder dbqueryFilter,

            FieldCache cache,
            String currentFormName,
            Map<String, FieldDefinition> currentFields,
            Map<String, QualifierResult.TempVariable> tempVariables,
            Variable variable, String dbOperator,
            Map<Server.TypedValue, String> variableValues,
            Assignment.DataType assumedDataType) throws Exception {

        String table = null;
        String fieldName = null;

        // TARGET_FILTER and SOURCE_FILTER leave table and fieldName null, so their ColumnInfo
        // carries no column, only the marker and operator.
        switch (variable.getContext()) {
            case TARGET_FILTER:
            case SOURCE_FILTER:
                dbqueryFilter.append(VARIABLE_DELIMITER).append(variable.getName())
                        .append(VARIABLE_DELIMITER);
                break;
            case SOURCE_LOOKUP:
            case TARGET_LOOKUP:
                // Temporary variables must be in tempVariables and are tagged with the table name
                // "TEMP". Other lookup variables must be fields of the current form and take
                // currentFormName as their table. A missing name throws in either helper.
                if (variable.isTemporary()) {
                    appendTempVariable(dbqueryFilter, tempVariables, variable);
                    table = "TEMP";
                } else {
                    appendCurrentFieldVariable(dbqueryFilter, currentFields, variable);
                    table = currentFormName;
                }
                fieldName = variable.getName();
                break;
            // Any other context throws, so variables are only accepted in filter and lookup
            // expressions.
            default:
                throw new Exception("Expression does not support Variables");
        }

        // Only "=" and "!=" have a NULL form. A null variable compared with "<" keeps nullOperator
        // null and becomes "<NULL" in replaceVariableMarker. The left-hand side arrives with ""
        // and also gets no NULL form.
        String nullOperator = null;
        if (dbOperator != null) {
            switch (dbOperator) {
                case "=":
                    nullOperator = " IS NULL";
                    break;
                case "!=":
                    nullOperator = " IS NOT NULL";
                    break;
            }
        }

        // The marker text is rebuilt in exactly the form appended above. The data type is stored
        // as NULL when the variable has no value yet, and substituteVariables then skips its type
        // check for this marker.
        SqlServer.ColumnInfo columnInfo = new SqlServer.ColumnInfo(table, fieldName, String.format("%s%s%s", VARIABLE_DELIMITER, variable.getName(), VARIABLE_DELIMITER), dbOperator, nullOperator, variable.getValue() == null ? Assignment.DataType.NULL : assumedDataType);
        // The key wraps the ColumnInfo with the assumed type and temp flag, and the value is the
        // variable name. substituteVariables later uses that name to look up the runtime value.
        variableValues.put(new Server.TypedValue(columnInfo, assumedDataType, variable.isTemporary()),
                variable.getName());
    }

    private void appendCurrentFieldVariable(StringBuilder snowQual,
            Map<String, FieldDefinition> currentFields,
            Variable variable) throws Exception {
        // A name that is not a field of the current form is rejected before any marker is written,
        // so the filter never holds a marker that cannot be bound to a column.
        FieldDefinition field = currentFields.get(variable.getName());
        if (field == null) {
            throw new Exception(String.format("Current Field [%s] not found or invalid.", variable.getName()));
        }
        snowQual.append(VARIABLE_DELIMITER).append(variable.getName())
                .append(VARIABLE_DELIMITER);
    }

    protected void appendTempVariable(StringBuilder snowQual,
            Map<String, QualifierResult.TempVariable> tempVariables,
            Variable variable) throws Exception {
        // Same check as for current fields, but against the temporary variables passed in; when
        // the map holds no entry for the name, the lookup throws.
        QualifierResult.TempVariable var = tempVariables.get(variable.getName());
        if (var == null) {
            throw new Exception(String.format("Temporary variable [%s] not found or invalid.", variable.getName()));
        }
        snowQual.append(VARIABLE_DELIMITER).append(variable.getName())
                .append(VARIABLE_DELIMITER);
    }

    protected void appendArithmeticExpression(StringBuilder dbQqueryFilter,

            FieldCache fieldCache, FieldCache variableCache,
            String searchFormName,
            String currentFormName,
            Map<String, FieldDefinition> currentFields,
            Map<String, QualifierResult.TempVariable> tempVariables,
            ArithmeticExpression arith,
            Map<Server.TypedValue, String> variableValues) throws Exception {
        // Each arithmetic expression is parenthesised as a whole, so it stays one operand inside
        // the comparison.
        dbQqueryFilter.append("(");
        // The type is resolved again from the expression's own operands, not from the comparison
        // type. For example INTEGER + DATE resolves to DATE and is sent to appendDateArithmetic.
        Assignment.DataType targetDataType = resolveArithmeticType(fieldCache, variableCache, searchFormName, arith);
        switch (targetDataType) {
            case STRING:
                appendStringArithmetic(dbQqueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, arith, variableValues, targetDataType);
                break;
            case INTEGER:
            case DECIMAL:
                appendNumericArithmetic(dbQqueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, arith, variableValues, targetDataType);
                break;
            case TIMESTAMP:
                appendTimestampArithmetic(dbQqueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, arith, variableValues, targetDataType);
                break;
            case DATE:
                appendDateArithmetic(dbQqueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, arith, variableValues, targetDataType);
                break;
            // NULL, which resolveNumericType returns for NULL with NULL, and any type not listed
            // end here with the same error text resolveArithmeticType uses.
            default:
                throw new Exception(String.format("Arithmatical operation '%s' not valid between these two data types",
                        ArithmeticExpression.symbolOf(arith.getOperator())));
        }
        dbQqueryFilter.append(")");
    }

    /**
     * Dialect hook for STRING results, reached only from appendArithmeticExpression. The subclass
     * writes both operands and the concatenation between the parentheses already opened.
     */
    protected abstract void appendStringArithmetic(StringBuilder dbQueryFilter,

            FieldCache fieldCache, FieldCache variableCache,
            String searchFormName,
            String currentFormName,
            Map<String, FieldDefinition> currentFields,
            Map<String, QualifierResult.TempVariable> tempVariables,
            ArithmeticExpression arith,
            Map<Server.TypedValue, String> variableValues, Assignment.DataType targetDataType) throws Exception;

    /**
     * Dialect hook for INTEGER and DECIMAL results; targetDataType tells the subclass which of the
     * two was resolved.
     */
    protected abstract void appendNumericArithmetic(StringBuilder dbQueryFilter,

            FieldCache fieldCache, FieldCache variableCache,
            String searchFormName,
            String currentFormName,
            Map<String, FieldDefinition> currentFields,
            Map<String, QualifierResult.TempVariable> tempVariables,
            ArithmeticExpression arith,
            Map<Server.TypedValue, String> variableValues, Assignment.DataType targetDataType) throws Exception;

    /**
     * Dialect hook for a TIMESTAMP plus or minus an INTEGER offset, the only combinations that
     * resolve to TIMESTAMP in resolveArithmeticType apart from NULL with TIMESTAMP.
     */
    protected abstract void appendTimestampArithmetic(StringBuilder dbQueryFilter,

            FieldCache fieldCache, FieldCache variableCache,
            String searchFormName,
            String currentFormName,
            Map<String, FieldDefinition> currentFields,
            Map<String, QualifierResult.TempVariable> tempVariables,
            ArithmeticExpression arith,
            Map<Server.TypedValue, String> variableValues, Assignment.DataType targetDataType) throws Exception;

    /**
     * Dialect hook for DATE results, reached the same way as the timestamp hook.
     */
    protected abstract void appendDateArithmetic(StringBuilder dbQueryFilter,

            FieldCache fieldCache, FieldCache variableCache,
            String searchFormName,
            String currentFormName,
            Map<String, FieldDefinition> currentFields,
            Map<String, QualifierResult.TempVariable> tempVariables,
            ArithmeticExpression arith,
            Map<Server.TypedValue, String> variableValues, Assignment.DataType targetDataType) throws Exception;

    /**
     * Resolves the data type for a relational operation between two operands.
     * Analyzes the types of both operands and the relational operator to determine
     * the appropriate common type for the comparison operation.
     *
     * @param fieldCache Cache containing field metadata
     * @param variableCache Cache containing variable mapping information
     * @param searchFormName Current form being processed
     * @param relop The relational expression to analyze
     * @return The resolved data type for the comparison
     * @throws Exception If the type cannot be resolved
     */
    protected Assignment.DataType resolveRelationalType(FieldCache fieldCache, FieldCache variableCache,
            String searchFormName, Comparison relop) throws Exception {
        // Non-literal sides are resolved first, and a literal is then typed against the other
        // side. VALUE matches no case in either switch, so its type stays null until the literal
        // checks below.
        Assignment LHS, RHS;
        Assignment.DataType LHSDataType = null, RHSDataType = null;

        LHS = relop.getLeft();
        RHS = relop.getRight();

        switch (LHS.getKind()) {
            case ARITH:
                LHSDataType = resolveArithmeticType(fieldCache, variableCache, searchFormName, LHS.getArith());
                break;
            case FIELD:
                LHSDataType = LHS.getField().resolveType(fieldCache, searchFormName, null);
                break;
            case VARIABLE:
                LHSDataType = LHS.getVariable().resolveType(fieldCache, searchFormName, null);
                break;
            case KEYWORD:
                LHSDataType = LHS.getKeyword().resolveType(fieldCache, searchFormName, null);
                break;
        }

        switch (RHS.getKind()) {
            case ARITH:
                RHSDataType = resolveArithmeticType(fieldCache, variableCache, searchFormName, RHS.getArith());
                break;
            case FIELD:
                RHSDataType = RHS.getField().resolveType(fieldCache, searchFormName, null);
                break;
            case VARIABLE:
                RHSDataType = RHS.getVariable().resolveType(fieldCache, searchFormName, null);
                break;
            case KEYWORD:
                RHSDataType = RHS.getKeyword().resolveType(fieldCache, searchFormName, null);
                break;
        }

        Assignment.DataType valueTargetDataType = null;

        // The right side's type is preferred as the hint, so a field on the right decides how a
        // literal on the left is read. When the right side is itself a literal, the left side's
        // type is used. For example, INTEGER field = literal 5 gives a hint of INTEGER.
        if (RHSDataType == null) {
            valueTargetDataType = LHSDataType;
        } else {
            valueTargetDataType = RHSDataType;
        }

        // When both sides are literals, both are resolved with a null hint, because neither switch
        // gave a type.
        if (RHS.getKind() == Assignment.ExprKind.VALUE) {
            RHSDataType = RHS.getLiteral().resolveType(fieldCache, searchFormName, valueTargetDataType);
        }

        if (LHS.getKind() == Assignment.ExprKind.VALUE) {
            LHSDataType = LHS.getLiteral().resolveType(fieldCache, searchFormName, valueTargetDataType);
        }

        // The subclass makes the final choice from the two resolved types and the operator.
        return resolveComparisonType(LHSDataType, RHSDataType, relop.getOperator());
    }

    /**
     * Replaces a variable marker in the query with its value.
     ***/
    public void replaceVariableMarker(SqlServer.ColumnInfo varMarker, String val, StringBuilder queryBuilder) {
        // Replace the marker with the variable value
        // Locate the marker properly and replace the entire marker with the variable value
        int varPos = queryBuilder.indexOf(varMarker.variableMarker);

        // Only the first occurrence of the marker is replaced, and an absent marker leaves the
        // query unchanged. null, empty, "{NULL}" and "NULL" all count as a null value. With no
        // operator the marker is removed; with "=" or "!=" it becomes " IS NULL" / " IS NOT NULL";
        // otherwise the operator is followed by NULL, for example "<NULL".
        if (varPos >= 0) {
            if (val == null || val.isEmpty() || val.equals("{NULL}") || val.equals("NULL")) {
                if (varMarker.defaultOperator == null) {
                    queryBuilder.replace(varPos, varPos + varMarker.variableMarker.length(), "");
                } else if (varMarker.nullOperator != null) {
                    queryBuilder.replace(varPos, varPos + varMarker.variableMarker.length(), varMarker.nullOperator);
                } else if (varMarker.defaultOperator == null) {
                    queryBuilder.replace(varPos, varPos + varMarker.variableMarker.length(), "NULL");
                } else {
                    queryBuilder.replace(varPos, varPos + varMarker.variableMarker.length(), varMarker.defaultOperator + "NULL");
                }
            } else {
                // A non-null value is quoted for the marker's data type by the subclass before the
                // operator is put in front. For example, operator "=" with a STRING "abc" gives
                // "=" followed by the quoted text.
                val = this.quoteValue(val, varMarker.dataType);
                if (varMarker.defaultOperator == null) {
                    queryBuilder.replace(varPos, varPos + varMarker.variableMarker.length(), val);
                } else {
                    queryBuilder.replace(varPos, varPos + varMarker.variableMarker.length(), varMarker.defaultOperator + val);
                }
            }
        }
    }

    /**
     * Quotes a value according to the target data type's SQL representation
     * 
     * @param val       The value to quote
     * @param dataType  The data type of the value
     * @return The properly quoted value for use in SQL queries
     */
    protected abstract String quoteValue(String val, Assignment.DataType dataType);

    /**
     * Builds a lookup WHERE clause from a qualifier string, using the searched form on both sides
     * and no temporary variables.
     */
    public static Server.QualResult buildLookupQuery(FieldCache sourceCache, FieldCache targetCache, String searchFormName, boolean isTargetQuery, String strQual) throws Exception {
        // The lookup context decides later that variables in the qualifier take the lookup path in
        // appendVariable, with name checks and column info.
        LookupQualifier qual = new LookupQualifier(isTargetQuery ? BaseExpression.ExpressionContext.TARGET_LOOKUP : BaseExpression.ExpressionContext.SOURCE_LOOKUP, strQual);

        FieldCache fieldCache;

        // fieldCache describes the form being searched, and its server type picks the dialect
        // below.
        if (isTargetQuery) {
            fieldCache = targetCache;
        } else {
            fieldCache = sourceCache;
        }

        FieldCache currentValueCache;
        // The qualifier's context source decides which side supplies current field values,
        // separately from which side is searched.
        if (qual.getContextSource() == BaseExpression.ContextSource.TARGET) {
            currentValueCache = targetCache;
        } else {
            currentValueCache = sourceCache;
        }



        Map<String, FieldDefinition> currentFieldMap;
        String currentFormName;

        // The current field map is read from the value cache using searchFormName, so this variant
        // assumes both sides share the searched form's name.
        currentFieldMap = currentValueCache.getForm(searchFormName).getFields();
        currentFormName = searchFormName;

        QualifierResult vList = null;

        // The server builds the variable value list for the qualifier. bindValues is called
        // directly here, so a VariableException reaches the caller unchanged, unlike in
        // buildLookupQueryForModel.
        vList = currentValueCache.getServer().buildFilter(currentFieldMap, qual);

        Map<String, VariableValue> variableValues = vList.getVariableValues();
        qual.bindValues(variableValues);

        Server.QualResult serverQualObject;
        // Create the where clause for a database lookup
        switch (fieldCache.getServer().getTypeId()) {
            case 2:
                serverQualObject = OracleQueryBuilder.buildFilter(fieldCache, currentValueCache, searchFormName, currentFormName, currentFieldMap, null, qual);
                break;
            default:
                throw new Exception("DB type not supported");
        }

        // Logs the built filter, not the input string, and only when detail logging is enabled.
        if (fieldCache.getLogger().isDetailEnabled()) {
            fieldCache.getLogger().log(Logger.LogLevel.DETAIL, "Create DB Lookup Query: %s", serverQualObject.filter.toString());
        }

        return serverQualObject;
    }

    /**
     * Like buildLookupQuery, but the current form and field map come from the data manager's
     * model, and its temporary variables are included.
     */
    public static Server.QualResult buildLookupQueryForModel(FieldCache sourceCache, FieldCache targetCache, String searchFormName, DataManagerDef dmd, boolean isTargetQuery, String strQual) throws Exception {
        LookupQualifier qual = new LookupQualifier(isTargetQuery ? BaseExpression.ExpressionContext.TARGET_LOOKUP : BaseExpression.ExpressionContext.SOURCE_LOOKUP, strQual);

        FieldCache fieldCache;

        if (isTargetQuery) {
            fieldCache = targetCache;
        } else {
            fieldCache = sourceCache;
        }

        FieldCache currentValueCache;
        if (qual.getContextSource() == BaseExpression.ContextSource.TARGET) {
            currentValueCache = targetCache;
        } else {
            currentValueCache = sourceCache;
        }

        Map<String, FieldDefinition> currentFieldMap;
        String currentFormName;

        // A target query reads target-form fields unless the qualifier says its values come from
        // the source; every other case uses the source form.
        if (isTargetQuery && qual.getContextSource() != BaseExpression.ContextSource.SOURCE) {
            currentFieldMap = dmd.getModel().getTargetServer().getFields(dmd.getTargetForm());
            currentFormName = dmd.getTargetForm();
        } else {
            currentFieldMap = dmd.getModel().getSourceServer().getFields(dmd.getSourceForm());
            currentFormName = dmd.getSourceForm();
        }

        QualifierResult vList = currentValueCache.getServer().buildFilter(currentFieldMap, qual);

        Map<String, QualifierResult.TempVariable> tempVariables = dmd.getTempVariables();
        // Temporary variables are added before the value map is read, so bindLookupVariables can
        // bind them too.
        vList.addTempVariables(tempVariables.values());

        Map<String, VariableValue> variableValues = vList.getVariableValues();
        bindLookupVariables(variableValues, qual);

        Server.QualResult serverQualObject;
        // Create the where clause for a database lookup
        switch (fieldCache.getServer().getTypeId()) {
            case 2:
                serverQualObject = OracleQueryBuilder.buildFilter(fieldCache, currentValueCache, searchFormName, currentFormName, currentFieldMap, tempVariables, qual);
                break;
            case 3:
                serverQualObject = SqlServerFilterBuilder.buildFilterClause(fieldCache, currentValueCache, searchFormName, currentFormName, currentFieldMap, tempVariables, qual);
                break;
            default:
                throw new Exception("DB type not supported");
        }

        // Logs the original qualifier string, not the built filter.
        if (fieldCache.getLogger().isDetailEnabled()) {
            fieldCache.getLogger().log(Logger.LogLevel.DETAIL, "Create DB Lookup Query: %s", strQual);
        }

        return serverQualObject;
    }

    /**
     * Turns an unbound variable into an error that names it for lookup contexts. For any other
     * context the VariableException is dropped and no error is raised.
     */
    private static void bindLookupVariables(Map<String, VariableValue> variableValues, LookupQualifier qual) throws Exception {
        try {
            qual.bindValues(variableValues);
        } catch (VariableException ex) {
            switch (qual.getContext()) {
                case SOURCE_LOOKUP:
                case TARGET_LOOKUP:
                    throw new Exception(String.format("Variable %s does not exist or has not been mapped.", ex.variable.getName()));
            }
        }
    }

    /**
     * Scan the Query result for the Column info object to provide Column and Operator
     * for variable setting.
     *
     * @param qual           QualResult query and binding variables
     * @param varValues      Values for variables in Qualifier
     * @return The query with variable values substituted
     * @throws Exception If there are any errors during variable substitution
     */
    protected String substituteVariables(Server.QualResult qual, Map<String, VariableValue>  varValues) throws Exception {

        // The filter is cast to String, so the builder must have stored it as text.
        String svrQual = (String)qual.filter;
        StringBuilder queryBuilder = new StringBuilder(svrQual);

        // We scan the Query Binding to see if any of the Values are ColumnInfo markers
        for (Server.TypedValue qs : qual.bindings.keySet()) {
            // Only bindings holding a ColumnInfo are variable markers; any other binding is left
            // in the query as it is.
            if (qs.value instanceof SqlServer.ColumnInfo) {
                SqlServer.ColumnInfo varMarker = (SqlServer.ColumnInfo)qs.value;

                // Each binding stores the variable name, and that name is the key into the runtime
                // values.
                VariableValue val = varValues.get(qual.bindings.get(qs));

                // A marker with no runtime value stops substitution with an error, so a partly
                // substituted query is never returned.
                if (val == null) {
                    throw new Exception(String.format("Identifier #%s# is not recognised.", qual.bindings.get(qs)));
                } else if (!isTypeCompatible((Assignment.DataType)val.dataTypeProperty().getValue(), varMarker.dataType) && varMarker.dataType != Assignment.DataType.NULL) {
                    throw new Exception(String.format("Variable #%s# is expected to be of type %s",
                            qual.bindings.get(qs), varMarker.dataType.name()));
                }

                replaceVariableMarker(varMarker, val.getText(), queryBuilder);
            }
        }

        return queryBuilder.toString();
    }

    // Helper method to check type compatibility
    protected static boolean isTypeCompatible(Assignment.DataType sourceDataType, Assignment.DataType targetDataType) {
        // Compatibility is one-way. Equal types, a NULL source or a STRING target always pass.
        // INTEGER and DECIMAL are accepted in both directions. DATE fits TIMESTAMP, but TIMESTAMP
        // into DATE returns false.
        if (sourceDataType == targetDataType) return true;
        if (sourceDataType == Assignment.DataType.NULL) return true;
        if (targetDataType == Assignment.DataType.STRING) return true;
        if (targetDataType == Assignment.DataType.DECIMAL &&
            sourceDataType == Assignment.DataType.INTEGER) return true;
        if (targetDataType == Assignment.DataType.INTEGER &&
            sourceDataType == Assignment.DataType.DECIMAL) return true;
        if (targetDataType == Assignment.DataType.TIMESTAMP &&
            sourceDataType == Assignment.DataType.DATE) return true;
        return false;
    }

}
