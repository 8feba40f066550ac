/*
 * Turns parsed qualifier expressions into Oracle SQL WHERE-clause text, and converts Oracle
 * interval and timestamp values into numbers or SQL literals. A shared instance, created on first
 * use, provides the protected overrides that emit Oracle-specific operands, keywords, comparisons
 * and arithmetic during the inherited appendCondition and appendOperand walk. buildQueryFilter
 * parses a string, binds form values, calls buildFilter, and then passes the result through
 * substituteVariables. collectVariables maps current-form field types to the variable types a
 * qualifier needs. buildInclusionQuery narrows an existing filter to the values read from a
 * cursor.
 */
package dbquery;

import app.cache.FieldCache;
import schema.FieldDefinition;
import app.connection.QualifierResult;
import app.connection.VariableValue;
import app.expr.ArithmeticExpression;
import app.expr.Assignment.DataType;
import app.expr.BaseExpression;
import app.expr.Comparison;
import app.expr.FieldExpression;
import app.expr.Keyword;
import app.expr.Literal;
import app.expr.LookupQualifier;
import app.expr.Variable;
import logging.Logger;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

public class OracleQueryBuilder extends DbQueryBuilder {

    /**
     * Shared by every static entry point in this class. It stays null until getInstance first
     * runs.
     */
    protected static DbQueryBuilder instance = null;

    /**
     * Creates the builder on the first call and returns that same object on later calls. The
     * static methods use it to reach the overridden instance hooks.
     */
    public static DbQueryBuilder getInstance() {
        if (instance == null)
            instance = new OracleQueryBuilder();
        return instance;
    }

    /**
     * Parses strQual in source-filter context and replaces form parameters with the given values.
     * It then builds the filter with one cache serving as both field and variable cache, and with
     * no current form, fields or temporary variables. The built text is passed through
     * substituteVariables, so the returned filter string is the substituted text, while the
     * qualifier and bindings come from the buildFilter result.
     */
    public static Server.QualResult buildQueryFilter(FieldCache cache,
                                              Map<String, VariableValue> variableValues,
                                              String formName, String strQual) throws Exception {
        //parse the query string using the LookupQualifier component
        //bind in replacement values for any current form parameters
        LookupQualifier qual = new LookupQualifier(BaseExpression.ExpressionContext.SOURCE_FILTER, strQual);
        qual.bindValues(variableValues);
        Server.QualResult dbQualObject = buildFilter(cache, cache,
                formName, null, null, null, qual);
        //assign any temp variables to an indexed variable marker
        strQual = getInstance().substituteVariables(dbQualObject, variableValues);
        // The guard keeps the filter's toString from running when detail logging is off.
        if (cache.getLogger().isDetailEnabled())
            cache.getLogger().log(Logger.LogLevel.DETAIL, "Create Oracle Query Filter: %s", dbQualObject.filter.toString());
        return new Server.QualResult(cache.getKey(), dbQualObject.qualifier,
                strQual, dbQualObject.bindings);
    }

    /**
     * Writes WHERE text for the qualifier's top condition into queryFilter, and passes
     * variableValues to the append calls so the value bindings can be recorded and returned. A
     * null qualifier yields the always-true condition 1=1 with an empty binding map. For a RELOP
     * top condition the comparison comes from the condition's right side. Any operator other than
     * AND, OR, NOT or RELOP returns an empty filter string.
     */
    public static Server.QualResult buildFilter(FieldCache fieldCache, FieldCache variableCache,
                                         String searchFormName, String currentFormName, Map<String, FieldDefinition> currentFields,
                                         Map<String, QualifierResult.TempVariable> tempVariables, LookupQualifier qual) throws Exception
    {
        Map<Server.TypedValue, String> variableValues = new HashMap<>();
        if (qual == null)
            return new Server.QualResult(fieldCache.getKey(), qual, SqlServer.alwaysTrue, variableValues);


        StringBuilder queryFilter = new StringBuilder();
        switch (qual.getCondition().getOperator()) {
            case AND:
            case OR:
            case NOT:
                getInstance().appendCondition(queryFilter, fieldCache, variableCache, searchFormName,
                        currentFormName,
                        currentFields, tempVariables, qual.getCondition(), variableValues);
                break;
            case RELOP:
                getInstance().appendRelationalOperation(queryFilter, fieldCache, variableCache, searchFormName,
                        currentFormName, currentFields, tempVariables,
                        (Comparison) qual.getCondition().getRight(), variableValues);
                break;
            default:
                break;
        }
        return new Server.QualResult(fieldCache.getKey(), qual, queryFilter.toString(), variableValues);
    }

    /**
     * Lists the typed variables a qualifier needs from the current form. Temporary variables are
     * skipped, and every other variable name must be a key of currentFields. The field's JDBC type
     * picks the variable type: DATE stays DATE; TIMESTAMP and the codes -101 and -102 become
     * TIMESTAMP; character and CLOB types become STRING; INTEGER stays INTEGER; NUMERIC becomes
     * DECIMAL. Any other type, a missing field, or a qualifier without current-field support
     * throws.
     */
    public static QualifierResult collectVariables(FieldCache cache, Map<String, FieldDefinition> currentFields, LookupQualifier qual) throws Exception {
        Map<String, Variable> varMap = qual.getVariables();
        //build a list of all variables needed to execute the query
		/* conditions that contain variables must have corresponding current field map interface */
        //only Current Form Field variables are supported;
        if (!qual.supportsCurrentFields())
            throw new Exception("Qualification does not support Current Field values.");
        QualifierResult vList = new QualifierResult(cache);
        for (Map.Entry<String, Variable> entry : varMap.entrySet()) {
            if (entry.getValue().isTemporary())  //skip temporary variables
                continue;
            FieldDefinition field = currentFields.get(entry.getKey());
            if (field == null)  //all variable values must be present in the interface
                throw new Exception(String.format("Current Entry Field #%s# was not found ", entry.getKey()));
            //change the data types of the variables to match the Entry Value
            switch (field.getDataType()) {
                case Types.DATE:
                    vList.addVariable(entry.getKey(), DataType.DATE);
                    break;
                case Types.TIMESTAMP:
                case -101:
                case -102:

                    vList.addVariable(entry.getKey(), DataType.TIMESTAMP);
                    break;
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.NCLOB:
                case Types.CLOB:
                    vList.addVariable(entry.getKey(), DataType.STRING);
                    break;

                case Types.INTEGER:
                    vList.addVariable(entry.getKey(), DataType.INTEGER);
                    break;
                case Types.NUMERIC:
                    vList.addVariable(entry.getKey(), DataType.DECIMAL);
                    break;

                default:
                    throw new Exception(String.format("Current Entry Value [%s] Data Type not Supported.", entry.getKey()));
            }
        }
        return vList;
    }


    /**
     * Emits the column name held by the field definition the cache returns for the search form,
     * not the name written in the expression, and does not quote it. An unknown field throws, and
     * the target type is ignored.
     */
    @Override
    protected void appendFieldOperand(StringBuilder dbqueryFilter, FieldCache cache, String searchFormName, FieldExpression expressionField,
                                      DataType targetDataType) throws Exception {
        FieldDefinition field = cache.getField(searchFormName, expressionField.getFieldName());
        if (field == null)
            throw new Exception(String.format("Field [%s] not found.", expressionField.getFieldName()));
        dbqueryFilter.append(field.getName());
    }


    /**
     * Writes the literal in the form the target type requires, not in the literal's own type.
     * Strings get single quotes with embedded quotes doubled, so O'Brien becomes 'O''Brien'.
     * Timestamps are parsed and re-formatted with Server.timestampFormat before being wrapped in
     * TO_TIMESTAMP, so that pattern must match the Oracle mask; text that cannot be parsed throws.
     * A null literal reference and the NULL type both emit NULL, and DATE, CLOB or any other type
     * throws.
     */
    @Override
    protected void appendValueOperand(StringBuilder dbqueryFilter, Literal expressionValue,
                                      DataType targetAssignmentDataType) throws Exception {
        if (expressionValue != null) {
            switch (targetAssignmentDataType) {
                case DECIMAL:
                    dbqueryFilter.append(expressionValue.asDouble());
                    break;
                case INTEGER:
                    dbqueryFilter.append(expressionValue.asInt());
                    break;
                case STRING:
                    dbqueryFilter.append("'").append(expressionValue.getText().replace("'", "''")).append("'");
                    break;
                case TIMESTAMP:
                    Date date = Server.timestampFormat.parse(expressionValue.getText());
                    dbqueryFilter.append("TO_TIMESTAMP('").append(Server.timestampFormat.format(date)).append("','yyyy-mm-dd HH24:MI:SS')");
                    break;
                case NULL:
                    dbqueryFilter.append(SqlServer.nullLiteral);
                    break;
                default:
                    throw new Exception(String.format("Data Type of Value [%s] not supported. [%s]", expressionValue.displayName(), expressionValue.getDataType()));
            }
        } else
            dbqueryFilter.append(SqlServer.nullLiteral);

    }

    /**
     * Only the NULL and TIMESTAMP keywords are translated. TIMESTAMP becomes SYSDATE, the
     * database's current date and time, and any other keyword throws.
     */
    @Override
    protected void appendKeyword(StringBuilder dbqueryFilter, Keyword keyword) throws Exception {
        switch (keyword.getKeywordType()) {
            case NULL:
                dbqueryFilter.append(SqlServer.nullLiteral);
                break;
            case TIMESTAMP:
                dbqueryFilter.append("SYSDATE");
                break;
            default:
                throw new Exception(String.format("Keyword '%s' not supported", keyword.getKeywordType().name()));

        }
    }

    /**
     * Picks the type both sides of a comparison are treated as, testing in order. A NULL on either
     * side gives NULL, and equal types give that type. Next the inherited numeric and temporal
     * resolvers are tried, and the first non-null answer wins. If neither answers, a CLOB is
     * accepted only against a STRING with LIKE, which gives STRING, so CLOB = 'abc' throws. Two
     * CLOBs are already returned by the equality step. Every other pair throws.
     */
    @Override
    protected DataType resolveComparisonType(DataType lhsDataType, DataType rhsDataType, Comparison.RelationalOperator op) throws Exception {
        if (lhsDataType == DataType.NULL || rhsDataType == DataType.NULL)
            return DataType.NULL;
        if (lhsDataType == rhsDataType)
            return lhsDataType;
        //check if either of the expressions are numeric
        DataType dt = resolveNumericType(lhsDataType, rhsDataType);
        if (dt != null)
            return dt;
        dt = resolveTemporalType(lhsDataType, rhsDataType);
        if (dt != null)
            return dt;
        if (lhsDataType == DataType.CLOB || rhsDataType == DataType.CLOB) {
            if (lhsDataType != DataType.STRING && rhsDataType != DataType.STRING)
                throw new Exception(String.format("Data Types %s and %s cannot be compared in a relational operation", lhsDataType, rhsDataType));
            else if (op != Comparison.RelationalOperator.LIKE)
                throw new Exception(String.format("only the 'LIKE' operator can be used to compare a CLOB value", lhsDataType, rhsDataType));
            else
                return DataType.STRING;
        }


        throw new Exception(String.format("Data Types %s and %s cannot be compared in a relational operation", lhsDataType, rhsDataType));
    }


    /**
     * Only + is allowed on strings. It becomes CONCAT(lhs,rhs), and both sides are appended with
     * STRING as their target type.
     */
    @Override
    protected void appendStringArithmetic(StringBuilder dbqQueryFilter, FieldCache fieldCache, FieldCache variableCache, String searchFormName, String currentFormName, Map<String, FieldDefinition> currentFields, Map<String, QualifierResult.TempVariable> tempVariables, ArithmeticExpression arith, Map<Server.TypedValue, String> variableValues,
                                          DataType targetDataType) throws Exception {
        //use the CONCAT operator if the + operator is applied to Strings
        if (!arith.getOperator().equals(ArithmeticExpression.Operator.PLUS))
            throw new Exception(String.format("String Arithmatic only supports the '+' (Concatenate) operator\n[%s]", arith.toString()));

        dbqQueryFilter.append("CONCAT(");
        appendOperand(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields,
                tempVariables, arith.getLhs(), "", variableValues, DataType.STRING);
        dbqQueryFilter.append(",");
        appendOperand(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields,
                tempVariables, arith.getRhs(), "", variableValues, DataType.STRING);
        dbqQueryFilter.append(")");
    }

    /**
     * MOD is written as the function MOD(lhs,rhs), while PLUS, MINUS, DIVIDE and MULTIPLY are
     * written infix between the operands. Both operands pass the caller's target type down to
     * appendOperand.
     */
    @Override
    protected void appendNumericArithmetic(StringBuilder dbqQueryFilter, FieldCache fieldCache, FieldCache variableCache, String searchFormName, String currentFormName, Map<String, FieldDefinition> currentFields, Map<String, QualifierResult.TempVariable> tempVariables, ArithmeticExpression arith, Map<Server.TypedValue, String> variableValues,
                                           DataType targetDataType) throws Exception {
        //Numeric Operands Only Support (+, -, /, *, MOD ) Operators
        if (arith.getOperator().equals(ArithmeticExpression.Operator.MOD)) {
            dbqQueryFilter.append("MOD(");
            appendOperand(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields,
                    tempVariables, arith.getLhs(), "", variableValues, targetDataType);
            dbqQueryFilter.append(",");
            appendOperand(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields,
                    tempVariables, arith.getRhs(), "", variableValues, targetDataType);
            dbqQueryFilter.append(")");

        } else {
            appendOperand(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                    arith.getLhs(), "", variableValues, targetDataType);
            switch (arith.getOperator()) {
                case PLUS:
                    dbqQueryFilter.append("+");
                    break;
                case MINUS:
                    dbqQueryFilter.append("-");
                    break;
                case DIVIDE:
                    dbqQueryFilter.append("/");
                    break;
                case MULTIPLY:
                    dbqQueryFilter.append("*");
                    break;
                default:
                    break;
            }
            appendOperand(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                    arith.getRhs(), "", variableValues, targetDataType);
        }
    }

    /**
     * The right operand counts seconds and is divided by 86400, because adding a number to an
     * Oracle date or timestamp adds days. For example, ts + 3600 becomes ts+(3600/86400), which is
     * one twenty-fourth of a day, or one hour. Only + and - are accepted.
     */
    @Override
    protected void appendTimestampArithmetic(StringBuilder dbqQueryFilter, FieldCache fieldCache, FieldCache variableCache, String searchFormName, String currentFormName, Map<String, FieldDefinition> currentFields, Map<String, QualifierResult.TempVariable> tempVariables, ArithmeticExpression arith, Map<Server.TypedValue, String> variableValues,
                                             DataType targetDataType) throws Exception {
        //TIMESTAMP data types can be incremented by adding/subtracting a value in seconds
        appendOperand(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getLhs(), "", variableValues, DataType.TIMESTAMP);
        switch (arith.getOperator()) {
            case PLUS:
                dbqQueryFilter.append("+(");
                break;
            case MINUS:
                dbqQueryFilter.append("-(");
                break;
            default:
                throw new Exception(String.format("Timestamp Arithmatic only supports the '+ and -' (Add/Subtract Seconds) operators\n[%s]",
                        arith.toString()));
        }
        appendOperand(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getRhs(), "", variableValues, DataType.INTEGER);
        dbqQueryFilter.append("/86400)"); //literal value 86400 is equal to the number of seconds in 1 day
    }

    /**
     * Works like timestamp arithmetic but without scaling, because the right operand is a whole
     * number of days. For example, d + 7 becomes d+7 and moves the date forward a week. The left
     * side is still appended with TIMESTAMP as its target type.
     */
    @Override
    protected void appendDateArithmetic(StringBuilder dbqQueryFilter, FieldCache fieldCache, FieldCache variableCache, String searchFormName, String currentFormName, Map<String, FieldDefinition> currentFields, Map<String, QualifierResult.TempVariable> tempVariables, ArithmeticExpression arith, Map<Server.TypedValue, String> variableValues,
                                        DataType targetDataType) throws Exception {
        //DATE data types can be incremented by adding/subtracting a value in days
        appendOperand(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getLhs(), "", variableValues, DataType.TIMESTAMP);
        switch (arith.getOperator()) {
            case PLUS:
                dbqQueryFilter.append("+");
                break;
            case MINUS:
                dbqQueryFilter.append("-");
                break;
            default:
                throw new Exception(String.format("Date Arithmatic only supports the '+ and -' (Add/Subtract Days) operators\n[%s]",
                        arith.toString()));
        }
        appendOperand(dbqQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables,
                arith.getRhs(), "", variableValues, DataType.INTEGER);
    }

    /**
     * Wraps text that is already formatted. DATE text must be in YYYY-MM-DD form and TIMESTAMP
     * text in YYYY-MM-DD HH24:MI:SS form to match the TO_TIMESTAMP masks. Strings are quoted with
     * single quotes doubled, and numbers and any other type pass through unchanged. A null value
     * or the NULL type yields NULL.
     */
    @Override
    protected String quoteValue(String val, DataType dType) {
        if (val == null || dType == DataType.NULL)
            return "NULL";
        else {
            switch (dType) {
                case DATE:
                    return String.format("TO_TIMESTAMP('%s','YYYY-MM-DD')", val);
                case TIMESTAMP:
                    return String.format("TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS')", val);
                case STRING:
                    return String.format("'%s'", val.replace("'", "''"));
                case DECIMAL:
                case INTEGER:
                default:
                    return val;
            }
        }
    }

    /**
     * Turns an Oracle day-to-second interval into whole seconds by reading its string value as an
     * optional day count, a space, then hours:minutes:seconds. For example, '2 03:04:05.5' gives
     * 172800 + 10800 + 240 + 5.5, which is stored as 183845 because the compound assignment to a
     * long drops the fraction. A negative day count flips the sign of the time fields, so '-1
     * 02:00:00' gives -93600. A string with more than one space returns 0.
     */
    public static long intervalDsToSeconds(INTERVALDS interval) {
        long seconds = 0;
        String strVal = interval.stringValue();
        String[] parts = strVal.split(" ");
        String dayFraction;
        int negate = 1;
        switch (parts.length) {
            case 1:
                dayFraction = parts[0];
                break;
            case 2:
                seconds += Integer.parseInt(parts[0]) * 60 * 60 * 24;
                if (seconds < 0)
                    negate = -1;
                dayFraction = parts[1];
                break;
            default:
                return 0;
        }
        parts = dayFraction.split(":");
        if (parts.length >= 1)
            seconds += Integer.parseInt(parts[0]) * 60 * 60 * negate;
        if (parts.length >= 2)
            seconds += Integer.parseInt(parts[1]) * 60 * negate;
        if (parts.length >= 3)
            seconds += Double.parseDouble(parts[2]) * negate;
        return seconds;

    }

    /**
     * Example: the bytes 0x80, 0x00, 0x00, 0x01, 0x3F give years 0x80000001 - 0x80000000 = 1 and
     * month 63 - 60 = 3, so 1*12 + 3 = 15 months. The shift into the top byte makes years negative
     * as an int, but the subtraction wraps back to the right count. Any other byte length returns
     * 0.
     */
    public static long intervalYmToMonths(INTERVALYM interval) {
        byte[] bytes = interval.toBytes();
        int months = 0;
        //only a 5 byte encoding is decoded
        if (bytes.length == 5) {
            // four bytes of years offset by 2^31, then the month offset by 60
            int years = (bytes[0] & 0xFF) << 24;
            years |= (bytes[1] & 0xFF) << 16;
            years |= (bytes[2] & 0xFF) << 8;
            years |= bytes[3] & 0xFF;
            months += (years - 0x80000000) * 12 + (bytes[4] & 0xFF) - 60;
        }
        return months;

    }

    /**
     * Narrows baseQuery's filter to rows whose serverValueFieldName equals one of the cursor's
     * values, joined with OR and optionally starting with an IS NULL test. A null cursor returns
     * the base filter unchanged. An empty cursor without the null clause returns null, meaning
     * nothing can match. Reading stops at 50 clauses, with the null clause counted, or once the
     * base and inclusion text together reach 3000 characters, and any values beyond that stay
     * unread in the cursor.
     */
    public static Object buildInclusionQuery(OracleSourceServer sourceServer, Server.QualResult baseQuery, Server.ValueCursor inclusion, String serverValueFieldName, boolean includeNULLCause) throws Exception {
        if (inclusion == null)
            return baseQuery.filter;

        if (!inclusion.hasNext() && !includeNULLCause)  //no records match the query
            return null;

        String baseQual = (String) baseQuery.filter;
        StringBuilder inclusionQual = new StringBuilder(1000);
        //Need to leave room for other Qualifiers

        int remainingQueryLength = 3000 - (baseQual == null ? 0 : baseQual.length());
        int clauseCount = 0;
        if (includeNULLCause) {
            inclusionQual.append(serverValueFieldName).append(" IS NULL ");
            clauseCount++;
        }
        while (remainingQueryLength > 0 && clauseCount < 50 && inclusion.hasNext()) {
            //build a query that will return include any records match any Filter column or variable
            clauseCount++;

            // Each value's Java type picks its SQL literal. Strings are quoted with single quotes
            // doubled, and BigDecimal uses plain notation without an exponent. Null becomes IS
            // NULL. The Oracle timestamp types are converted to a date through sourceServer, then
            // formatted with Server.timestampFormat and wrapped in TO_TIMESTAMP, as JDBC
            // Timestamps are. Any other type throws.
            Object val = inclusion.next().value;
            if (inclusionQual.length() > 0)
                inclusionQual.append(" OR ");
            inclusionQual.append(serverValueFieldName);
            if (val instanceof String)
                inclusionQual.append("='").append(val.toString().replace("'", "''")).append("'");
            else if (val instanceof BigDecimal)
                inclusionQual.append("=").append(((BigDecimal) val).toPlainString()).append(" ");
            else if (val == null)
                inclusionQual.append(" IS NULL");
            else if (val instanceof TIMESTAMP)
                inclusionQual.append(String.format("=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS')",
                        Server.timestampFormat.format(sourceServer.dateFromTimestamp((TIMESTAMP) val))));
            else if (val instanceof TIMESTAMPTZ)
                inclusionQual.append(String.format("=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS')",
                        Server.timestampFormat.format(sourceServer.dateFromTimestampTz((TIMESTAMPTZ) val))));
            else if (val instanceof TIMESTAMPLTZ)
                inclusionQual.append(String.format("=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS')",
                        Server.timestampFormat.format(sourceServer.dateFromTimestampLtz((TIMESTAMPLTZ) val))));
            else if (val instanceof Timestamp)
                inclusionQual.append(String.format("=TO_TIMESTAMP('%s','YYYY-MM-DD HH24:MI:SS')",
                        Server.timestampFormat.format((Timestamp) val)));
            else
                throw new Exception("Data type not supported in inclusion query");
            remainingQueryLength = 3000 - (baseQual == null ? 0 : baseQual.length()) - inclusionQual.length();
        }
        // A missing or empty base returns the OR list on its own. Otherwise the list is
        // parenthesised so its ORs stay grouped under the AND.
        if (baseQual == null || baseQual.isEmpty())
            return inclusionQual.toString();
        else {
            return baseQual + " AND (" + inclusionQual.toString() + ")";
        }
    }

}
