package dbquery;

import static dbquery.QueryUtil.DATE_FORMAT;
import static dbquery.QueryUtil.TIMESTAMP_FORMAT;
import static dbquery.QueryUtil.TIME_FORMAT;

import app.connection.QualifierResult;
import app.connection.QualifierResult.TempVariable;
import app.connection.VariableValue;

import app.cache.FieldCache;
import schema.FieldDefinition;

import app.expr.ArithmeticExpression;
import app.expr.Assignment;
import app.expr.Assignment.DataType;
import app.expr.BaseExpression.ExpressionContext;
import app.expr.Comparison;
import app.expr.Comparison.RelationalOperator;
import app.expr.FieldExpression;
import app.expr.Keyword;
import app.expr.Literal;
import app.expr.LookupQualifier;
import app.expr.Variable;

import dbquery.Server.ValueCursor;
import dbquery.Server.TypedValue;
import dbquery.Server.QualResult;

import logging.Logger.LogLevel;

import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.math.BigDecimal;
import microsoft.sql.DateTimeOffset;

/**
 * Builds SQL Server WHERE-clause text from parsed qualifiers. Columns are bracketed, strings are
 * single-quoted with embedded quotes doubled, and booleans are written as 1 or 0.
 */
public class SqlServerFilterBuilder extends DbQueryBuilder
{
	public static final String SEPARATOR = "#!#";

	protected static DbQueryBuilder INSTANCE=null;
	public static DbQueryBuilder getInstance()
    {
		// if this is called enough, we should synchronize on the INSTANCE to prevent possible creation of a few
		// we can also move to using a factory with registration to properly resolve the builder
		//
		if (INSTANCE == null)
			INSTANCE = new SqlServerFilterBuilder();

		return INSTANCE;
    }

	/**
	 * Convert the given Access Qualifier to a DB Query Filter, but return both if needed
	 *
	 * @param variableValues
	 * @param strQual
	 * @return
	 * @throws Exception
	 */
	public static QualResult buildFilter(FieldCache cache, Map<String, VariableValue> variableValues, String formName, String strQual) throws Exception {
		LookupQualifier qual = new LookupQualifier(ExpressionContext.SOURCE_FILTER, strQual);
		// Values are bound before the filter is built, and the filter's variables are then
		// substituted with these same values.
		qual.bindValues(variableValues);

		// first, parse and generate the query filter
		QualResult dbQualObject = buildFilterClause(cache, cache, formName, null, null, null, qual);

		// now replace the variables in the filter with actual values - this could be done by Prepared
		// Statements in the future
		strQual = getInstance().substituteVariables(dbQualObject, variableValues);

		// The filter is converted to text only when DETAIL logging is enabled.
		if (cache.getLogger().isDetailEnabled())
			cache.getLogger().log(LogLevel.DETAIL, "Create SQL Server Query Filter: %s", dbQualObject.filter.toString());

		// create the query result
		return new QualResult(cache.getKey(), dbQualObject.qualifier, strQual, dbQualObject.bindings);
	}

	/**
	 * Convert the given Access Qualifier to a DB Query Filter
	 *
	 * @param qual
	 * @return
	 * @throws Exception
	 */
	public static QualResult buildFilterClause(FieldCache fieldCache,
			                                    FieldCache variableCache,
			                                    String searchFormName,
			                                    String currentFormName,
			                                    Map<String, FieldDefinition> currentFields,
			                                    Map<String, TempVariable> tempVariables,
			                                    LookupQualifier qual) throws Exception {
		Map<TypedValue, String> variableValues = new HashMap<TypedValue, String>();

		// A missing qualifier matches every row and carries no bindings.
		if (qual == null)
			return new QualResult(fieldCache.getKey(), qual, "1=1", variableValues);

		StringBuilder queryFilter = new StringBuilder();

		// now process the qual object into a list of attribute clauses
		switch (qual.getCondition().getOperator())
		{
		case AND:
		case OR:
		case NOT:
			getInstance().appendCondition(queryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, qual.getCondition(), variableValues);
			break;

		case RELOP:
			// For RELOP, only the right-hand side of the condition, cast to Comparison, is
			// rendered.
			getInstance().appendRelationalOperation(queryFilter,
					                                fieldCache,
					                                variableCache,
					                                searchFormName,
					                                currentFormName,
					                                currentFields,
					                                tempVariables,
					                                (Comparison) qual.getCondition().getRight(),
					                                variableValues);
			break;

		default:
			break;
		}

		return new QualResult(fieldCache.getKey(), qual, queryFilter.toString(), variableValues);
	}

	/**
	 * Append the required arithmetic operands of a String operation
	 *
	 * @param dbQueryFilter
	 * @param searchFormName
	 * @param currentFormName
	 * @param currentFields
	 * @param arith
	 * @param variableValues
	 * @throws Exception
	 */
	@Override
	protected void appendStringArithmetic(StringBuilder dbQueryFilter,
									      FieldCache fieldCache,
									      FieldCache variableCache,
									      String searchFormName,
									      String currentFormName,
									      Map<String, FieldDefinition> currentFields,
									      Map<String, TempVariable> tempVariables,
									      ArithmeticExpression arith,
									      Map<TypedValue, String> variableValues,
				                          DataType targetDataType) throws Exception {
		// now calculate the left hand side value, and append an operator
		appendOperand(dbQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, arith.getLhs(), "", variableValues, Assignment.DataType.STRING);

		// we only support additon operator
		dbQueryFilter.append("+");

		// now calculate the right hand side value
		appendOperand(dbQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, arith.getRhs(), "", variableValues, Assignment.DataType.STRING);
	}

	/**
	 * Append an expression to the given string that contains the SQL Server query
	 * to execute Arithemtic operations against Numeric Data
	 *
	 * @param dbQueryFilter
	 * @param searchFormName
	 * @param currentFormName
	 * @param currentFields
	 * @param arith
	 * @param variableValues
	 * @throws Exception
	 */
	@Override
	protected void appendNumericArithmetic(StringBuilder dbQueryFilter,
			                               FieldCache fieldCache,
			                               FieldCache variableCache,
			                               String searchFormName,
				                           String currentFormName,
				                           Map<String, FieldDefinition> currentFields,
				                           Map<String, TempVariable> tempVariables,
									       ArithmeticExpression arith,
									       Map<TypedValue, String> variableValues,
				                           DataType targetDataType) throws Exception {
		// now calculate the left hand side value, and append an operator
		appendOperand(dbQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, arith.getLhs(), "", variableValues, targetDataType);


		// before we move to the right-hand side, append the arithmetic operation in
		// the middle of the two operands
		switch(arith.getOperator())
		{
		case PLUS:
			dbQueryFilter.append("+");
			break;

		case MINUS:
			dbQueryFilter.append("-");
			break;

		case DIVIDE:
			dbQueryFilter.append("/");
			break;

		case MULTIPLY:
			dbQueryFilter.append("*");
			break;

		// MOD is written as SQL Server's % operator. No parentheses are added around the operands,
		// so SQL precedence applies to the joined text.
		case MOD:
			dbQueryFilter.append("%");
			break;
		}


		// now calculate the right hand side value
		appendOperand(dbQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, arith.getRhs(), "", variableValues, targetDataType);
	}

	/**
	 * Append an expression to the given string that contains the SQL Server query
	 * to execute Arithemtic operations against Timestamp Data
	 *
	 * @param dbQueryFilter
	 * @param searchFormName
	 * @param currentFormName
	 * @param currentFields
	 * @param arith
	 * @param variableValues
	 * @throws Exception
	 */
	@Override
	protected void appendTimestampArithmetic(StringBuilder dbQueryFilter,
			                                   FieldCache fieldCache,
			                                   FieldCache variableCache,
			                                   String searchFormName,
				                               String currentFormName,
				                               Map<String, FieldDefinition> currentFields,
				                               Map<String, TempVariable> tempVariables,
									           ArithmeticExpression arith,
									           Map<TypedValue, String> variableValues,
				                               DataType targetDataType) throws Exception {
		// DATEADD (datepart , number ,date )
		// Add seconds (expr2) to a datetime (expr1)
		//
		dbQueryFilter.append("DATEADD(second,");

		switch(arith.getOperator())
		{
		case PLUS:
			// DATEADD takes the amount before the date, so the right side is written first and the
			// left side last. Subtraction becomes a negated amount, and the parenthesis negates a
			// compound right side as a whole. For example, ts - 3600 gives
			// DATEADD(second,0-(3600),[ts]).
			dbQueryFilter.append("0+(");
			break;

		case MINUS:
			dbQueryFilter.append("0-(");
			break;

		default:
			// Only + and - are accepted, because DATEADD can only shift a value by an amount.
			throw new Exception(String.format("Timestamp Arithmatic only supports the '+ and -' (Add/Subtract Seconds) operators\n[%s]", arith.toString()));
		}

		// now calculate the right hand side value
		// NumberOfSeconds
		appendOperand(dbQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, arith.getRhs(), "", variableValues, Assignment.DataType.INTEGER);

		// DateTimeStamp
		dbQueryFilter.append("),");
		appendOperand(dbQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, arith.getLhs(), "", variableValues, Assignment.DataType.TIMESTAMP);

		dbQueryFilter.append(")");
	}

	/**
	 * Append an expression to the given string that contains the SQL Server query
	 * to execute Arithemtic operations against Date Data
	 *
	 * @param dbQueryFilter
	 * @param searchFormName
	 * @param currentFormName
	 * @param currentFields
	 * @param arith
	 * @param variableValues
	 * @throws Exception
	 */
	@Override
	protected void appendDateArithmetic(StringBuilder dbQueryFilter,
			                              FieldCache fieldCache,
			                              FieldCache variableCache,
			                              String searchFormName,
				                          String currentFormName,
				                          Map<String, FieldDefinition> currentFields,
				                          Map<String, TempVariable> tempVariables,
									      ArithmeticExpression arith,
									      Map<TypedValue, String> variableValues,
				                          DataType targetDataType) throws Exception {
		// DATEADD (datepart , number ,date )
		// Add days (expr2) to a datetime (expr1)
		//
		dbQueryFilter.append("DATEADD(day,");

		switch(arith.getOperator())
		{
		case PLUS:
			// Same layout as timestamp arithmetic, but counted in days. For example, d + 7 gives
			// DATEADD(day,0+(7),[d]). The date operand is still rendered with the TIMESTAMP target
			// type.
			dbQueryFilter.append("0+(");
			break;

		case MINUS:
			dbQueryFilter.append("0-(");
			break;

		default:
			throw new Exception(String.format("Date Arithmatic only supports the '+ and -' (Add/Subtract Days) operators\n[%s]", arith.toString()));
		}

		// now calculate the right hand side value
		// NumberOfDays
		appendOperand(dbQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, arith.getRhs(), "", variableValues, Assignment.DataType.INTEGER);

		// DateTimeStamp
		dbQueryFilter.append("),");
		appendOperand(dbQueryFilter, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, arith.getLhs(), "", variableValues, Assignment.DataType.TIMESTAMP);

		dbQueryFilter.append(")");
	}

	/**
	 * APPEND the passed field to the query
	 *
	 * @param dbqueryFilter
	 * @param searchFormName
	 * @param expressionField
	 * @param targetDataTypes
	 * @throws Exception
	 */
	@Override
	protected void appendFieldOperand(StringBuilder dbqueryFilter, FieldCache cache, String searchFormName, FieldExpression expressionField, DataType targetDataTypes) throws Exception {
		FieldDefinition field = cache.getField(searchFormName, expressionField.getFieldName());
		// A field that is not in the search form stops the build.
		if (field ==null)
			throw new Exception(String.format("Field [%s] not found.", expressionField.getFieldName()));

		// The column is cast to VARCHAR(20) only when the target is STRING and the field's own
		// type differs. Otherwise the bracketed name is used as it is. The name comes from the
		// field definition found in the cache, not from the expression.
		if (expressionField.getDataType() != targetDataTypes
			&& targetDataTypes == DataType.STRING)
			dbqueryFilter.append("CAST([").append(field.getName()).append("] AS VARCHAR(20))");
		else
			dbqueryFilter.append("[").append(field.getName()).append("]");
	}

	/**
	 * APPEND the passed value to the query. Convert the value from TIMESTAMP to DB TIMESTAMP
	 * value
	 *
	 * @param dbqueryFilter
	 * @param expressionValue
	 * @param targetAssignmentDataType
	 * @throws Exception
	 */
	@Override
	protected void appendValueOperand(StringBuilder dbqueryFilter, Literal expressionValue, DataType targetAssignmentDataType) throws Exception {
		if (expressionValue != null) {
			switch(targetAssignmentDataType)
			{
			case STRING:
				// using single quotes allows double quotes to appear within the value
				//
				dbqueryFilter.append("'").append(String.valueOf(expressionValue.getText()).replace("'", "''")).append("'");
				break;

			case DECIMAL:
				dbqueryFilter.append(expressionValue.asDouble());
				break;

			case INTEGER:
				switch(targetAssignmentDataType)
				{
				case STRING:
					dbqueryFilter.append("CAST(").append(expressionValue.asInt()).append(" AS VARCHAR(20)) ");
					break;

				default:
					dbqueryFilter.append(expressionValue.asInt());
					break;
				}
				break;

			case TIMESTAMP:
				// Parsing and re-formatting writes the literal in the format's own layout before
				// it goes into the SQL text.
				Date d = TIMESTAMP_FORMAT.parse(expressionValue.getText());
				dbqueryFilter.append("CONVERT(DATETIME, '").append(TIMESTAMP_FORMAT.format(d)).append("')");
				break;

			case DATE:
				d = DATE_FORMAT.parse(expressionValue.getText());
				dbqueryFilter.append("CONVERT(DATE, '").append(DATE_FORMAT.format(d)).append("')");
				break;

			case TIME:
				d = TIME_FORMAT.parse(expressionValue.getText());
				dbqueryFilter.append("CONVERT(TIME, '").append(TIME_FORMAT.format(d)).append("')");
				break;

			case NULL:
				dbqueryFilter.append("NULL");
				break;

			default:
				throw new Exception(String.format("Data Type of Value [%s] not supported. [%s]", expressionValue.displayName(), expressionValue.getDataType()));
			}
		} else {
			// A missing literal is written as SQL NULL, whatever the target type.
			dbqueryFilter.append("NULL");
		}
	}

	/**
	 * APPEND the passed keyword to the query
	 *
	 * @param dbqueryFilter
	 * @param keyword
	 * @throws Exception
	 */
	@Override
	protected void appendKeyword(StringBuilder dbqueryFilter, Keyword keyword) throws Exception {
		switch (keyword.getKeywordType()) {
		case NULL:
			dbqueryFilter.append("NULL");
			break;

		case TIMESTAMP:
			// The time comes from the database server, not from this process.
			dbqueryFilter.append("CURRENT_TIMESTAMP");
			break;

		// SQL Server has no boolean literal, so TRUE and FALSE become the BIT values 1 and 0.
		case TRUE:
			dbqueryFilter.append("1");
			break;

		case FALSE:
			dbqueryFilter.append("0");
			break;

		default:
			throw new Exception(String.format("Keyword '%s' not supported", keyword.getKeywordType().name()));
		}
	}

	/**
	 * Resolve the type that will be used during comparisons
	 *
	 * @param lhsDataType
	 * @param rhsDataType
	 * @param op
	 * @return
	 * @throws Exception
	 */
	@Override
	protected DataType resolveComparisonType(DataType lhsDataType, DataType rhsDataType, RelationalOperator op) throws Exception
	{
		// if either values are null, return the null
		//
		if (lhsDataType != DataType.NULL && rhsDataType != DataType.NULL) {
			// Matching types, CLOB included, are returned without further checks.
			if (lhsDataType == rhsDataType)
				return lhsDataType;

			// if both numeric values are numeric, pick the most significant numeric
			// we need to resolve to the largest value - for DECIMAL values, we may want to resolve to the largest precision
			DataType dt = resolveNumericType(lhsDataType, rhsDataType);
			if (dt != null)
				return dt;

			dt = resolveTemporalType(lhsDataType, rhsDataType);
			if (dt != null)
				return dt;

			// A CLOB may meet a STRING only under LIKE. Any other operator on that pair throws.
			if ((lhsDataType == DataType.CLOB || rhsDataType == DataType.CLOB) && (lhsDataType == DataType.STRING || rhsDataType == DataType.STRING)) {
				if (op == RelationalOperator.LIKE)
					return DataType.STRING;

				throw new Exception(String.format("only the 'LIKE' operator can be used to compare a CLOB value", lhsDataType, rhsDataType));
			}

			// return an Exception for any values we do not currently support
			//
			throw new Exception(String.format("Data Types %s and %s cannot be compared in a relational operation", lhsDataType, rhsDataType));
		}

		// If either side is NULL, the comparison resolves to NULL.
		return DataType.NULL;
	}

	/*
	 * Quote Special Database Value
	 * @see dbquery.DbQueryBuilder#quoteValue(java.lang.String, app.expr.Assignment.DataType)
	 */
	@Override
	protected String quoteValue(String val, DataType dType) {
		// A null value or the NULL type is always written as the bare keyword NULL.
		if (val == null || dType == DataType.NULL)
			return "NULL";

		switch(dType)
		{
		case TIME:
		case STRING:
			return String.format("'%s'", val.replace("'", "''"));

		case BOOLEAN:
			// Trimmed and case-insensitive. Only true, yes, t, y and 1 give "1"; anything else,
			// including an empty string, gives "0".
			return val.trim().matches("(?i)true|yes|t|y|1") ? "1" : "0";

		case TIMESTAMP:
			return String.format("CONVERT(DATETIME, '%s')", val.replace("'", "''"));

		case DATE:
			return String.format("CONVERT(DATETIME,'%s')", val.replace("'", "''"));

		case INTEGER:
		case DECIMAL:
			// Text that is not numeric throws here. toPlainString avoids exponent form, so "1E+3"
			// is written as 1000.
			return new BigDecimal(val.trim()).toPlainString();

		default:
			// Other types are placed into the SQL without quoting.
			return val;
		}
	}

	/**
	 * Convert the inclusion object to a query object, and ensure that it's not too long for
	 * processing by the DB
	 * An inclusion value can have NULL values in it when we are trying to handle Foreign Key Values
	 *
	 * @param sourceServer
	 * @param baseQuery
	 * @param inclusion
	 * @param serverValueFieldName
	 * @param includeNULLCause
	 * @return
	 * @throws Exception
	 */
	public static Object buildInclusionClause(SqlServerServer sourceServer, QualResult baseQuery, ValueCursor inclusion, String serverValueFieldName, boolean includeNULLCause) throws Exception
	{
		// if no inclusion, then return the base query - this can and should be null if there is no base query
		if (inclusion == null)
			return baseQuery.filter;

		// if we do not have any inclusion entries and we are not trying to include the NULL option,
		// then we must not include anything at all in this query
		if (!inclusion.hasNext() && !includeNULLCause)
			return null;

		// obtain the WHERE query so we know how much we can use
		String baseQual = (String)baseQuery.filter;

		// now add as many values as we can to the end, up to 50 clauses
		StringBuilder inclusionQual = new StringBuilder(1000);
		// The budget is 3000 characters minus the base filter. For example, a 400-character base
		// filter leaves 2600 characters for the OR list.
		int remainingQueryLength = 3000 - (baseQual == null ? 0 : baseQual.length());
		int clauseCount = 0;
		if (includeNULLCause)
		{
			inclusionQual.append(serverValueFieldName).append(" IS NULL ");
			clauseCount++;
		}

		// The loop stops at 50 clauses, when the length budget runs out, or when the cursor is
		// empty. The budget is checked before a value is added, so the last clause can run past
		// 3000 characters. The IS NULL clause counts toward the 50, so with includeNULLCause set
		// at most 49 values are added. Values still in the cursor are left out of the returned
		// clause.
		while (remainingQueryLength > 0 && clauseCount<50 && inclusion.hasNext())
		{
			clauseCount++;
			Object val = inclusion.next().value;
			// " OR " is added only when text already exists, which includes a leading IS NULL
			// clause.
			if (inclusionQual.length() > 0)
				inclusionQual.append(" OR ");

			inclusionQual.append("[").append(serverValueFieldName).append("]");

			// The null test comes after the instanceof tests, which are all false for null, so a
			// null value still reaches " IS NULL". Any type not listed here throws and ends the
			// whole build.
			if (val instanceof String)
				inclusionQual.append("='").append(val.toString().replace("'", "''")).append("'");
			else if (val instanceof Long)
				inclusionQual.append("=").append(((Long)val).toString()).append(" ");
			else if (val instanceof Integer)
				inclusionQual.append("=").append(((Integer)val).toString()).append(" ");
			else if (val instanceof Short)
				inclusionQual.append("=").append(((Short)val).toString()).append(" ");
			else if (val == null)
				inclusionQual.append(" IS NULL");
			else if (val instanceof Date)
				inclusionQual.append("=").append(String.format("CONVERT(DATETIME, '%s')", TIMESTAMP_FORMAT.format((Date)val)));
			else if (val instanceof DateTimeOffset)
				inclusionQual.append("='").append(val.toString()).append("'");
			else if (val instanceof Boolean)
				inclusionQual.append("=").append(((Boolean)val).booleanValue() ? 1 : 0);
			else if (val instanceof BigDecimal)
				inclusionQual.append("=").append(((BigDecimal)val).toPlainString()).append(" ");
			else
				throw new Exception("Data type not supported in inclusion query");
			// The budget is recomputed from the full clause text, separators included. For
			// example, a base of 400 and an OR list of 2550 leaves 50, so one more value is still
			// added.
			remainingQueryLength = 3000 - (baseQual == null ? 0 : baseQual.length()) - inclusionQual.length();
		}

		// The OR list is wrapped in parentheses so its ORs cannot bind across the base filter's
		// AND. For example, "a=1 AND ([f]=2 OR [f]=3)".
		if (baseQual == null || baseQual.isEmpty())
			return inclusionQual.toString();

		return baseQual + " AND (" + inclusionQual.toString() + ")";
	}

	/**
	 * Build a query Object for the passed qualifier
	 *
	 * @param cache
	 * @return
	 * @throws Exception
	 */
	public static QualifierResult buildVariableList(FieldCache cache, Map<String, FieldDefinition> currentFields, LookupQualifier qual) throws Exception
	{
		Map<String, Variable> varMap = qual.getVariables();

		// can this qualification support the binding of the current Entry Object? It can only do this
		// if there is a current entry object and there are no field/value expressions
		//
		if (!qual.supportsCurrentFields())
			throw new Exception("Qualification does not support Current Field values.");

		QualifierResult vList = new QualifierResult(cache);

		for (Entry<String, Variable> e : varMap.entrySet())
		{
			// Temporary variables need no current field, so they are skipped.
			if (e.getValue().isTemporary())
				continue;

			// Each key must exactly match a name in currentFields, or the build throws.
			FieldDefinition field = currentFields.get(e.getKey());
			if (field ==null)
				throw new Exception(String.format("Current Entry Field #%s# was not found ", e.getKey()));

			switch(field.getDataType())
			{
			case Types.SMALLINT:
			case Types.TINYINT:
			case Types.INTEGER:
				vList.addVariable(e.getKey(), DataType.INTEGER);
				break;

			// BIGINT is typed as INTEGER, the same as the smaller integer types.
			case Types.BIGINT:
				vList.addVariable(e.getKey(), DataType.INTEGER);
				break;

			case Types.REAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.DECIMAL:
				vList.addVariable(e.getKey(), DataType.DECIMAL);
				break;

			case Types.DATE:
				vList.addVariable(e.getKey(), DataType.DATE);
				break;

			case Types.TIME:
				vList.addVariable(e.getKey(), DataType.TIME);
				break;

			// DATETIMEOFFSET is treated as an ordinary TIMESTAMP.
			case microsoft.sql.Types.DATETIMEOFFSET:
			case Types.TIMESTAMP:
				vList.addVariable(e.getKey(), DataType.TIMESTAMP);
				break;

			case Types.BIT:
				vList.addVariable(e.getKey(), DataType.BOOLEAN);
				break;

			case Types.CHAR:
			case Types.NCHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.NVARCHAR:
				vList.addVariable(e.getKey(), DataType.STRING);
				break;

			// Any other JDBC type, such as binary or large-object columns, stops the build.
			default:
				throw new Exception (String.format("Current Entry Value [%s] Data Type not Supported.", e.getKey()));
			}
		}

		return vList;
	}

}
