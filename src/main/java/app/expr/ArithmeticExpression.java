/*
 * Models one binary arithmetic operation parsed from a character span. The constructor splits the
 * span at the operator position into left and right Assignment operands. resolveType infers both
 * operand types, may retype a string literal to a date or time kind, and stores the result type in
 * dataType. evaluate then computes both operands and picks a calculation from the operator and
 * that stored type, so resolveType must succeed before evaluate is called. The variable-related
 * methods delegate to both operands.
 */
package app.expr;

import app.connection.VariableValue;
import app.expr.Assignment.DataType;
import app.expr.Assignment.ExprKind;
import app.cache.FieldCache;
import data.Entry;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.math.MathContext;

public class ArithmeticExpression extends BaseExpression implements Evaluable {

	public static final char PLUS_SYMBOL = '+';
	public static final char MINUS_SYMBOL = '-';
	public static final char MULTIPLY_SYMBOL = '*';
	public static final char DIVIDE_SYMBOL = '/';
	public static final String MOD_SYMBOL = "MOD";

	public enum Operator {
		NONE, PLUS, MINUS, MULTIPLY, DIVIDE, MOD
	}

	/**
	 * Indexed by Operator ordinal, so its order must match the enum; NONE maps to the empty
	 * string, which is also why operator lookups start at index 1.
	 */
	private static final String[] OPERATOR_SYMBOLS = { "", "+", "-", "*", "/", "MOD" };

	Assignment lhs = null;
	Assignment rhs = null;
	Operator operator = Operator.NONE;
	/**
	 * Stays null until resolveType resolves both operand types; evaluate switches on it and
	 * getDataType refuses to report it while it is null.
	 */
	private DataType dataType = null;

	/**
	 * arithPos is the index of the operator's first character in the shared chars array; the
	 * operand spans are cut on either side of it, and an unrecognised character there aborts
	 * construction.
	 */
	public ArithmeticExpression(BaseExpression parent, int arithPos) throws Exception {
		super(parent);
		chars = parent.chars;
		context = parent.context;
		pos = parent.pos;
		operator = findOperator(arithPos);
		if (operator == Operator.NONE) {
			throw new Exception(
					String.format("operation not found. [position %d]%n%s", arithPos + 1, showPosition(arithPos + 1)));
		}

		// MOD is three characters wide, so the right operand starts three characters after
		// arithPos instead of one.
		int opLen = OPERATOR_SYMBOLS[operator.ordinal()].length();

		int LHSOffset = pos;
		int LHSCount = arithPos - pos;
		int RHSOffset = arithPos + opLen;
		// Makes the right operand end where this expression ends (pos + len). Example: pos 0, len
		// 7, "x MOD y", arithPos 2: left is offset 0 count 2, right is offset 5 count 2.
		int RHSCount = len - arithPos - opLen + pos;

		lhs = new Assignment(new BaseExpression(this, chars, LHSOffset, LHSCount));
		rhs = new Assignment(new BaseExpression(this, chars, RHSOffset, RHSCount));
	}

	/**
	 * Compares only the first character of each symbol, so "MOD" is recognised by its leading 'M'
	 * alone. The loop index doubles as the enum ordinal.
	 */
	private Operator findOperator(int pos) {

		for (int index = 1; index < OPERATOR_SYMBOLS.length; index++) {
			if (chars[pos] == OPERATOR_SYMBOLS[index].charAt(0)) {
				return Operator.values()[index];
			}
		}
		return Operator.NONE;
	}

	/**
	 * @return the opCode
	 */
	public Operator getOperator() {
		return operator;
	}

	/**
	 * @return the lhs
	 */
	public Assignment getLhs() {
		return lhs;
	}

	/**
	 * @return the rhs
	 */
	public Assignment getRhs() {
		return rhs;
	}

	@Override
	public String toString() {
		return String.format("(%s %s %s)", lhs.toString(), OPERATOR_SYMBOLS[operator.ordinal()], rhs.toString());
	}

	/**
	 * Returns "" for NONE, matching the table's first entry.
	 */
	public static String symbolOf(Operator opCode) {
		return OPERATOR_SYMBOLS[opCode.ordinal()];
	}

	@Override
	public AssignmentValue evaluate(FieldCache fieldCache, FieldCache variableCache, String form, Entry sourceEntry,
			Entry targetEntry, DataType targetDataType) throws Exception {
		// select the number crunching operation based on the operator...
		AssignmentValue lhsValue = lhs.evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
		// Both operands are always evaluated before any null check, so side effects or errors from
		// either operand happen regardless of the operator.
		AssignmentValue rhsValue = rhs.evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);

		// The null rule applies to every operator. For a STRING result, a null side is dropped and
		// the other side's text is returned; both null gives an empty value. For any other result
		// type, one null side makes the whole result empty.
		if (lhsValue.isNull() || rhsValue.isNull()) {
			switch (dataType) {
			case STRING:
				if (rhsValue.isNull()) {
					if (lhsValue.isNull()) {
						return new AssignmentValue();
					} else {
						return new AssignmentValue(lhsValue.asString());
					}
				} else {
					return new AssignmentValue(rhsValue.asString());
				}
			default:
				return new AssignmentValue();
			}
		}

		switch (operator) {
		case PLUS:
			switch (dataType) {
			case STRING:
				return new AssignmentValue(lhsValue.asString() + rhsValue.asString());

			case ENUM:
				return new AssignmentValue(lhsValue.asString() + rhsValue.asString());

			case INTEGER:
				return new AssignmentValue(lhsValue.asInt() + rhsValue.asInt());

			case DECIMAL:
				return new AssignmentValue(lhsValue.asDecimal().add(rhsValue.asDecimal()));

			// Within a currency sum, a side whose runtime type is STRING contributes only its
			// currency code. Its amount is ignored and the value comes from the other side alone.
			case CURRENCY: {
				BigDecimal value;
				if (lhsValue.dataType == DataType.STRING) {
					value = rhsValue.asDecimal();
				} else if (rhsValue.dataType == DataType.STRING) {
					value = lhsValue.asDecimal();
				} else {
					value = lhsValue.asDecimal().add(rhsValue.asDecimal());
				}

				String lhsCode = "";
				String rhsCode = "";

				if (lhsValue.dataType == DataType.STRING) {
					lhsCode = lhsValue.currencyCode();
				}
				if (rhsValue.dataType == DataType.STRING) {
					rhsCode = rhsValue.currencyCode();
				}

				// Formats to two decimals followed by the code. Example: a STRING side with code
				// "EUR" plus decimal 10.5 gives "10.50 EUR". Two different non-empty codes throw,
				// and with no code at all the result ends in a space.
				if (lhsCode.isEmpty()) {
					return new AssignmentValue(String.format("%.2f %s", value, rhsCode));
				} else if (rhsCode.isEmpty() || lhsCode.equals(rhsCode)) {
					return new AssignmentValue(String.format("%.2f %s", value, lhsCode));
				} else {
					throw new Exception("Currency Codes in Arithmatical Expression do not Match");
				}
			}

			// The seconds offset keeps the operand's own type, so TIME + 60 stays TIME. Any other
			// pairing breaks out to the final exception.
			case TIMESTAMP:
				if ((lhsValue.dataType == DataType.TIMESTAMP || lhsValue.dataType == DataType.TIME)
						&& rhsValue.dataType == DataType.INTEGER) {
					return addSeconds(lhsValue.asDate(), rhsValue.asInt(), lhsValue.dataType);
				} else if ((rhsValue.dataType == DataType.TIMESTAMP || rhsValue.dataType == DataType.TIME)
						&& lhsValue.dataType == DataType.INTEGER) {
					return addSeconds(rhsValue.asDate(), lhsValue.asInt(), rhsValue.dataType);
				}
				break;

			// An integer beside a DATE counts whole days, in either order.
			case DATE:
				if (lhsValue.dataType == DataType.DATE && rhsValue.dataType == DataType.INTEGER) {
					return addDays(lhsValue.asDate(), rhsValue.asInt());
				} else if (rhsValue.dataType == DataType.DATE && lhsValue.dataType == DataType.INTEGER) {
					return addDays(rhsValue.asDate(), lhsValue.asInt());
				}
				break;

			case TIME:
				if (lhsValue.dataType == DataType.TIME && rhsValue.dataType == DataType.INTEGER) {
					return addSeconds(lhsValue.asDate(), rhsValue.asInt(), lhsValue.dataType);
				} else if (rhsValue.dataType == DataType.TIME && lhsValue.dataType == DataType.INTEGER) {
					return addSeconds(rhsValue.asDate(), lhsValue.asInt(), rhsValue.dataType);
				}
				break;

			default:
			}
			break;

		case MINUS:
			switch (dataType) {
			case INTEGER:
				return new AssignmentValue(lhsValue.asInt() - rhsValue.asInt());

			case DECIMAL:
				return new AssignmentValue(lhsValue.asDecimal().subtract(rhsValue.asDecimal()));

			// Unlike addition, the value is always left minus right, even when a side carries only
			// a currency code.
			case CURRENCY: {
				BigDecimal value = lhsValue.asDecimal().subtract(rhsValue.asDecimal());

				String lhsCode = "";
				String rhsCode = "";

				if (lhsValue.dataType == DataType.STRING) {
					lhsCode = lhsValue.currencyCode();
				}
				if (rhsValue.dataType == DataType.STRING) {
					rhsCode = rhsValue.currencyCode();
				}

				if (lhsCode.isEmpty()) {
					return new AssignmentValue(String.format("%.2f %s", value, rhsCode));
				} else if (rhsCode.isEmpty() || lhsCode.equals(rhsCode)) {
					return new AssignmentValue(String.format("%.2f %s", value, lhsCode));
				} else {
					throw new Exception("Currency Codes in Arithmatical Expression do not Match");
				}
			}

			case TIMESTAMP:
				if ((lhsValue.dataType == DataType.TIMESTAMP || lhsValue.dataType == DataType.TIME)
						&& rhsValue.dataType == DataType.INTEGER) {
					return addSeconds(lhsValue.asDate(), -rhsValue.asInt(), lhsValue.dataType);
				} else if ((rhsValue.dataType == DataType.TIMESTAMP || rhsValue.dataType == DataType.TIME)
						&& lhsValue.dataType == DataType.INTEGER) {
					return addSeconds(rhsValue.asDate(), -lhsValue.asInt(), rhsValue.dataType);
				}
				break;

			case DATE:
				if (lhsValue.dataType == DataType.DATE && rhsValue.dataType == DataType.INTEGER) {
					return addDays(lhsValue.asDate(), -rhsValue.asInt());
				} else if (rhsValue.dataType == DataType.DATE && lhsValue.dataType == DataType.INTEGER) {
					// With the integer on the left, the days are still subtracted from the date.
					// Example: 3 - D yields D moved back three days, not a negated date.
					return addDays(rhsValue.asDate(), -lhsValue.asInt());
				}
				break;

			case TIME:
				if (lhsValue.dataType == DataType.TIME && rhsValue.dataType == DataType.INTEGER) {
					return addSeconds(lhsValue.asDate(), -rhsValue.asInt(), lhsValue.dataType);
				} else if (rhsValue.dataType == DataType.TIME && lhsValue.dataType == DataType.INTEGER) {
					return addSeconds(rhsValue.asDate(), -lhsValue.asInt(), rhsValue.dataType);
				}
				break;

			default:
			}
			break;

		case MULTIPLY:
			switch (dataType) {
			case INTEGER:
				return new AssignmentValue(lhsValue.asInt() * rhsValue.asInt());

			case DECIMAL:
			case CURRENCY:
				// The product of currency operands is returned as a bare decimal, without the
				// two-decimal currency-code formatting used by + and -.
				return new AssignmentValue(lhsValue.asDecimal().multiply(rhsValue.asDecimal()));

			default:
			}
			break;

		case DIVIDE:
			switch (dataType) {
			case INTEGER:
				// Integer division truncates toward zero, and a zero divisor raises
				// ArithmeticException.
				return new AssignmentValue(lhsValue.asInt() / rhsValue.asInt());

			case DECIMAL:
			case CURRENCY:
				// DECIMAL128 bounds the quotient to 34 significant digits with half-even rounding,
				// so non-terminating results such as 1/3 return instead of throwing.
				return new AssignmentValue(lhsValue.asDecimal().divide(rhsValue.asDecimal(), MathContext.DECIMAL128));

			default:
			}
			break;

		case MOD:
			switch (dataType) {
			case INTEGER:
				// Java's remainder takes the sign of the dividend: -7 MOD 3 gives -1.
				return new AssignmentValue(lhsValue.asInt() % rhsValue.asInt());

			default:
			}
			break;
		default:
		}
		// Reached when no branch above matched the operator and result-type combination, for
		// example a TIMESTAMP result whose operands are not a time value plus an integer.
		throw new Exception(String.format("Unable to calculate <%s><%s><%s>", lhsValue.asString(),
				OPERATOR_SYMBOLS[operator.ordinal()], rhsValue.asString()));
	}

	@Override
	public void bindValues(Map<String, VariableValue> variableValues) throws VariableException {
		// Binding is passed on to both operands, right first. The null checks mean the method also
		// tolerates a missing side.
		if (rhs != null) {
			rhs.bindValues(variableValues);
		}
		if (lhs != null) {
			lhs.bindValues(variableValues);
		}
	}

	@Override
	public int renameVariable(String oldIdentifier, String newIdentifier) {
		int changeCount = 0;
		if (rhs != null) {
			changeCount += rhs.renameVariable(oldIdentifier, newIdentifier);
		}
		if (lhs != null) {
			changeCount += lhs.renameVariable(oldIdentifier, newIdentifier);
		}
		return changeCount;
	}

	@Override
	public boolean isTempVariable() {
		// True if either operand reports a temporary variable.
		boolean result = false;
		if (rhs != null) {
			result = rhs.isTempVariable();
		}
		if (lhs != null) {
			result |= lhs.isTempVariable();
		}
		return result;
	}

	@Override
	public void collectIdentifiers(Set<String> set) {
		// No null checks here, because the constructor always assigns both operands.
		lhs.collectIdentifiers(set);
		rhs.collectIdentifiers(set);
	}

	@Override
	public DataType resolveType(FieldCache cache, String form, DataType targetDataType) throws Exception {
		DataType lhsDataType = lhs.resolveType(cache, form, targetDataType);
		DataType rhsDataType = rhs.resolveType(cache, form, targetDataType);

		// If either side's type is still unknown, this returns null and leaves dataType unchanged,
		// so a later evaluate or getDataType sees its previous state.
		if (lhsDataType != null && rhsDataType != null) {
			if (targetDataType != null) {
				// A string literal next to a number is reinterpreted according to the target type.
				// Example: with target DATE, a quoted date plus 5 is handed to
				// Literal.convertToDate and treated as DATE, so the result type becomes DATE
				// rather than STRING. Other targets leave the literal as a string.
				if (lhsDataType == DataType.STRING && lhs.getKind() == ExprKind.VALUE
						&& (rhsDataType == DataType.INTEGER || rhsDataType == DataType.DECIMAL)) {
					switch (targetDataType) {
					case TIMESTAMP:
						Literal.convertToTimestamp(lhs.getLiteral());
						lhsDataType = targetDataType;
						break;

					case DATE:
						Literal.convertToDate(lhs.getLiteral());
						lhsDataType = targetDataType;
						break;

					case TIME:
						Literal.convertToTime(lhs.getLiteral());
						lhsDataType = targetDataType;
						break;

					default:
					}
				}

				// The same retyping is applied to the right operand. It tests lhsDataType after
				// any change made above, so when both sides are string literals only the left one
				// can be retyped.
				if (rhsDataType == DataType.STRING && rhs.getKind() == ExprKind.VALUE
						&& (lhsDataType == DataType.INTEGER || lhsDataType == DataType.DECIMAL)) {
					switch (targetDataType) {
					case TIMESTAMP:
						Literal.convertToTimestamp(rhs.getLiteral());
						rhsDataType = targetDataType;
						break;

					case DATE:
						Literal.convertToDate(rhs.getLiteral());
						rhsDataType = targetDataType;
						break;

					case TIME:
						Literal.convertToTime(rhs.getLiteral());
						rhsDataType = targetDataType;
						break;

					default:
					}
				}
			}

			// The result is cached for evaluate as well as returned.
			dataType = resolveResultType(lhsDataType, rhsDataType);
			return dataType;
		} else {
			return null;
		}
	}

	@Override
	public DataType getDataType() throws Exception {
		if (dataType == null) {
			throw new Exception("Unknown Assignment Data Type");
		} else {
			return dataType;
		}
	}

	/**
	 * The order of the helper checks decides precedence. For +, date arithmetic wins first, then
	 * any string operand makes the result a string (so STRING + INTEGER concatenates), and only
	 * then are numeric types tried. - allows date and numeric rules but no strings, * and / allow
	 * numeric rules only, and MOD requires two integers. Any combination not covered throws.
	 */
	public DataType resolveResultType(DataType lhsDataType, DataType rhsDataType) throws Exception {
		switch (operator) {
		case PLUS: {
			DataType dt;

			dt = dateArithmeticType(lhsDataType, rhsDataType);
			if (dt != null) {
				return dt;
			}

			dt = stringDateType(lhsDataType, rhsDataType);
			if (dt != null) {
				return dt;
			}

			dt = stringType(lhsDataType, rhsDataType);
			if (dt != null) {
				return dt;
			}

			dt = numericType(lhsDataType, rhsDataType);
			if (dt != null) {
				return dt;
			}
			break;
		}

		case MINUS: {
			DataType dt;

			dt = dateArithmeticType(lhsDataType, rhsDataType);
			if (dt != null) {
				return dt;
			}

			dt = numericType(lhsDataType, rhsDataType);
			if (dt != null) {
				return dt;
			}
			break;
		}

		case MULTIPLY:
		case DIVIDE: {
			DataType dt;

			dt = numericType(lhsDataType, rhsDataType);
			if (dt != null) {
				return dt;
			}
			break;
		}

		case MOD:
			if (lhsDataType == DataType.INTEGER && rhsDataType == DataType.INTEGER) {
				return DataType.INTEGER;
			}
			break;

		default:
		}

		throw new Exception(String.format("Arithmatical operation '%s' not valid between these two data types",
				OPERATOR_SYMBOLS[operator.ordinal()]));
	}

	/**
	 * Accepts an integer on either side of a DATE, TIMESTAMP or TIME and returns the date-like
	 * type. Two date-like operands give null, so D1 - D2 is rejected.
	 */
	private static DataType dateArithmeticType(DataType lhsDataType, DataType rhsDataType) {
		if (lhsDataType == DataType.INTEGER && (rhsDataType == DataType.DATE || rhsDataType == DataType.TIMESTAMP
				|| rhsDataType == DataType.TIME)) {
			return rhsDataType;
		}
		if (rhsDataType == DataType.INTEGER && (lhsDataType == DataType.DATE || lhsDataType == DataType.TIMESTAMP
				|| lhsDataType == DataType.TIME)) {

			return lhsDataType;
		}
		return null;
	}

	/**
	 * Returns the string side's type, so string + date resolves to STRING.
	 */
	private static DataType stringDateType(DataType lhsDataType, DataType rhsDataType) {
		if (lhsDataType == DataType.STRING && (rhsDataType == DataType.DATE || rhsDataType == DataType.TIMESTAMP
				|| rhsDataType == DataType.TIME)) {
			return lhsDataType;
		}
		if (rhsDataType == DataType.STRING && (lhsDataType == DataType.DATE || lhsDataType == DataType.TIMESTAMP
				|| lhsDataType == DataType.TIME)) {
			return rhsDataType;
		}
		return null;
	}

	private static DataType enumType(DataType lhsDataType, DataType rhsDataType) {
		if (lhsDataType == DataType.STRING && rhsDataType == DataType.ENUM) {
			return DataType.ENUM;
		}
		if (rhsDataType == DataType.STRING && lhsDataType == DataType.ENUM) {
			return DataType.ENUM;
		}
		return null;
	}

	/**
	 * Widening order: INTEGER with INTEGER stays INTEGER, any DECIMAL with INTEGER or DECIMAL
	 * gives DECIMAL, and CURRENCY with INTEGER, DECIMAL or CURRENCY gives CURRENCY. Example:
	 * INTEGER and CURRENCY skip the first four tests and match the rule for a currency right side.
	 */
	private static DataType numericType(DataType lhsDataType, DataType rhsDataType) {
		if (lhsDataType == DataType.INTEGER && (rhsDataType == DataType.INTEGER || rhsDataType == DataType.DECIMAL)) {
			return rhsDataType;
		}
		if (lhsDataType == DataType.DECIMAL && (rhsDataType == DataType.INTEGER || rhsDataType == DataType.DECIMAL)) {
			return DataType.DECIMAL;
		}
		if (rhsDataType == DataType.INTEGER && (lhsDataType == DataType.INTEGER || lhsDataType == DataType.DECIMAL)) {
			return lhsDataType;
		}
		if (rhsDataType == DataType.DECIMAL && (lhsDataType == DataType.INTEGER || lhsDataType == DataType.DECIMAL)) {
			return DataType.DECIMAL;
		}
		if (rhsDataType == DataType.CURRENCY
				&& (lhsDataType == DataType.INTEGER || lhsDataType == DataType.DECIMAL || lhsDataType == DataType.CURRENCY)) {
			return DataType.CURRENCY;
		}
		if (lhsDataType == DataType.CURRENCY
				&& (rhsDataType == DataType.INTEGER || rhsDataType == DataType.DECIMAL || rhsDataType == DataType.CURRENCY)) {
			return DataType.CURRENCY;
		}
		return null;
	}

	/**
	 * Any STRING operand makes the result STRING.
	 */
	private static DataType stringType(DataType lhsDataType, DataType rhsDataType) {
		if (lhsDataType == DataType.STRING) {
			return lhsDataType;
		}
		if (rhsDataType == DataType.STRING) {
			return rhsDataType;
		}
		return null;
	}

	private static AssignmentValue addSeconds(Date date, int seconds, DataType dataType) {
		// The cast to long comes before multiplying. 3,000,000 seconds times 1000 is 3,000,000,000
		// milliseconds, which would overflow int.
		Date result = new Date(date.getTime() + ((long) seconds) * 1000);
		return new AssignmentValue(result, dataType);
	}

	private static AssignmentValue addDays(Date date, int days) {
		// One day is a fixed 86,400,000 ms with no calendar or daylight-saving adjustment.
		// Example: 2 days adds 172,800,000 ms, and the result is always typed DATE.
		Date result = new Date(date.getTime() + ((long) days) * 60 * 60 * 24 * 1000);
		return new AssignmentValue(result, DataType.DATE);
	}

	@Override
	public boolean usesVariable(String variableIdentifier) {
		// True if either operand refers to the identifier.
		boolean found = false;
		if (rhs != null) {
			found = rhs.usesVariable(variableIdentifier);
		}
		if (lhs != null) {
			found |= lhs.usesVariable(variableIdentifier);
		}
		return found;
	}

	@Override
	public void registerVariables(Map<String, Variable> variableList) throws Exception {
		// Each operand adds its variables to the shared map, right side first.
		if (rhs != null) {
			rhs.registerVariables(variableList);
		}
		if (lhs != null) {
			lhs.registerVariables(variableList);
		}
	}

}
