package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import soltevan.calculator.util.Config;

/**
 * A parsed row: an expression ("1+2*3"), a definition of a variable ("a=5") or of a function
 * ("f(x,y)=x*y"), or an equation ("x^2=4"). Numbers are read in the input base with
 * {@link #DECIMAL_CHAR} and {@link #GROUP_CHAR}; function arguments are separated by
 * {@link #PARAMETER_COMMA_CHAR}. Operators: + - * / ^ (right-associative), unary minus, postfix !
 * (factorial) and % (per cent), prefix √ and parentheses; constants pi and e.
 */
public class MathExpression {

	public static char PARAMETER_COMMA_CHAR = ',';
	public static char DECIMAL_CHAR = '.';
	public static char GROUP_CHAR = ',';

	/**
	 * The built-in functions (the names on the keypad) and their number of parameters.
	 */
	public static final Map<String, Integer> FUNCTIONS;

	static {
		Map<String, Integer> f = new LinkedHashMap<String, Integer>();
		for (String name : new String[] { "sin", "cos", "tan", "sinh", "cosh", "tanh", "asin", "acos", "atan",
				"fraction", "round", "int", "log", "ln", "abs", "ceil", "floor", "√" }) {
			f.put(name, 1);
		}
		f.put("atan2", 2);
		f.put("min", 2);
		f.put("max", 2);
		f.put("rootn", 2);
		f.put("rand", 0);
		FUNCTIONS = Collections.unmodifiableMap(f);
	}

	private static final Set<String> CONSTANTS = Set.of("pi", "e");

	/** Digits kept when a fraction in another base than 10 is converted. */
	private static final MathContext BASE_CONVERSION = new MathContext(100);

	/**
	 * A node of the parsed tree. op: 'n' number, 'c' constant, 'v' variable or parameter, 'f' call
	 * of a function (also "√" and "!"), 'u' negation, '%' per cent, or a binary operator + - * / ^.
	 */
	static final class Node {
		final char op;
		final String name;
		final BigDecimal value;
		final Node[] args;

		Node(char op, String name, BigDecimal value, Node... args) {
			this.op = op;
			this.name = name;
			this.value = value;
			this.args = args;
		}
	}

	private final String text;
	private final Collection<String> validVariables;
	private String name = null;
	private List<String> parameters = Collections.emptyList();
	private boolean function = false;
	/** The left side of an equation, else null. */
	Node left = null;
	/** The expression, the right side of a definition or of an equation. */
	Node body;
	/** Names used as variables (not parameters or constants), and names of called functions. */
	final Set<String> variables = new LinkedHashSet<String>();
	private final Set<String> calls = new LinkedHashSet<String>();

	// parser state
	private int pos;
	private int end;
	private boolean inArguments = false;

	public MathExpression(String text) throws Exception {
		this(text, null, true, true);
	}

	/**
	 * @param validVariables names that getNewExpressionNames does not report (may be null)
	 * @param definitionAllowed false: "x=5" is no definition but an equation
	 * @param equationAllowed false: '=' is a syntax error unless it makes a definition
	 * @throws Exception on a syntax error, with what and where
	 */
	public MathExpression(String text, Collection<String> validVariables, boolean definitionAllowed,
			boolean equationAllowed) throws Exception {
		this.text = text;
		this.validVariables = validVariables;
		int eq = text.indexOf('=');
		if (eq >= 0 && text.indexOf('=', eq + 1) >= 0) {
			throw syntax("unexpected '='", text.indexOf('=', eq + 1));
		}
		if (eq < 0) {
			body = parse(0, text.length());
		} else if (definitionAllowed && parseHead(text.substring(0, eq).trim())) {
			body = parse(eq + 1, text.length());
		} else if (equationAllowed) {
			left = parse(0, eq);
			body = parse(eq + 1, text.length());
		} else {
			throw syntax("unexpected '='", eq);
		}
	}

	/**
	 * A name of a variable, function or parameter: a letter or '_' then letters, digits or '_';
	 * not a built-in function or constant.
	 */
	public static boolean isValidVarName(String s) {
		if (s == null || s.isEmpty() || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_')) {
			return false;
		}
		for (char c : s.toCharArray()) {
			if (!Character.isLetterOrDigit(c) && c != '_') {
				return false;
			}
		}
		return !FUNCTIONS.containsKey(s) && !CONSTANTS.contains(s);
	}

	public String getEquationStr() {
		return text;
	}

	public boolean isDefinition() {
		return name != null;
	}

	public boolean isFunction() {
		return function;
	}

	public boolean isEquation() {
		return left != null;
	}

	public String getName() {
		return name;
	}

	public List<String> getParameters() {
		return parameters;
	}

	/**
	 * Names this expression uses that are neither built-in, constants, parameters, valid variables
	 * nor defined in the Evaluator, in the order of first use.
	 */
	public ArrayList<String> getNewExpressionNames() {
		Evaluator<?> evaluator = Evaluator.getInstance();
		ArrayList<String> names = new ArrayList<String>();
		for (String v : variables) {
			if (!v.equals(name) && !isValid(v) && !evaluator.getVarTable().containsKey(v)) {
				names.add(v);
			}
		}
		for (String f : calls) {
			if (!f.equals(name) && !isValid(f) && !evaluator.getFuncTable().containsKey(f) && !names.contains(f)) {
				names.add(f);
			}
		}
		return names;
	}

	private boolean isValid(String s) {
		return validVariables != null && validVariables.contains(s);
	}

	/**
	 * Reads a definition's left side, "a" or "f(x,y)"; false if it is none.
	 */
	private boolean parseHead(String head) {
		int bracket = head.indexOf('(');
		String n = (bracket < 0 ? head : head.substring(0, bracket)).trim();
		if (!isValidVarName(n)) {
			return false;
		}
		List<String> params = new ArrayList<String>();
		if (bracket >= 0) {
			if (!head.endsWith(")")) {
				return false;
			}
			String inner = head.substring(bracket + 1, head.length() - 1).trim();
			String separator = Pattern.quote(String.valueOf(PARAMETER_COMMA_CHAR));
			for (String p : inner.isEmpty() ? new String[0] : inner.split(separator, -1)) {
				if (!isValidVarName(p.trim()) || params.contains(p.trim())) {
					return false;
				}
				params.add(p.trim());
			}
		}
		name = n;
		parameters = Collections.unmodifiableList(params);
		function = bracket >= 0;
		return true;
	}

	/**
	 * Reads a number: optional sign, digits of the base with group separators, the decimal
	 * separator and, in base 10, an exponent "E-5" as results in scientific format show it.
	 * @throws NumberFormatException if it is no number
	 */
	static BigDecimal parseNumber(String text, int base) {
		String s = text.trim();
		boolean negative = s.startsWith("-");
		if (negative || s.startsWith("+")) {
			s = s.substring(1);
		}
		StringBuilder digits = new StringBuilder();
		int fractionDigits = -1;
		int exponent = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.digit(c, base) >= 0) {
				digits.append(c);
				fractionDigits += fractionDigits >= 0 ? 1 : 0;
			} else if (c == DECIMAL_CHAR && fractionDigits < 0) {
				fractionDigits = 0;
			} else if (isGroup(c) && fractionDigits < 0 && digits.length() > 0) {
				continue;
			} else if (c == 'E' && base == 10 && digits.length() > 0 && i + 1 < s.length()) {
				exponent = Integer.parseInt(s.substring(i + 1));
				break;
			} else {
				throw new NumberFormatException("Invalid number: " + text);
			}
		}
		if (digits.length() == 0) {
			throw new NumberFormatException("Invalid number: " + text);
		}
		BigDecimal v = new BigDecimal(new BigInteger(digits.toString(), base));
		if (fractionDigits > 0) {
			v = base == 10 ? v.scaleByPowerOfTen(-fractionDigits)
					: v.divide(BigDecimal.valueOf(base).pow(fractionDigits), BASE_CONVERSION);
		}
		v = v.scaleByPowerOfTen(exponent);
		return negative ? v.negate() : v;
	}

	/**
	 * The group separator; where it is a no-break space, a plain space too.
	 */
	private static boolean isGroup(char c) {
		return c == GROUP_CHAR || (GROUP_CHAR == '\u00a0' && c == ' ');
	}

	private static Exception syntax(String what, int position) {
		return new Exception("Syntax error: " + what + " at position " + position);
	}

	// recursive-descent parser: expression := term {(+|-) term}, term := unary {(*|/) unary},
	// unary := (-|+) unary | power, power := postfix [^ unary], postfix := primary {!|%},
	// primary := number | name | name(arguments) | (expression) | √postfix

	private Node parse(int from, int to) throws Exception {
		pos = from;
		end = to;
		if (skip() >= end) {
			throw syntax("missing expression", pos);
		}
		Node n = expression();
		if (skip() < end) {
			throw syntax("unexpected '" + text.charAt(pos) + "'", pos);
		}
		return n;
	}

	private int skip() {
		while (pos < end && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		return pos;
	}

	private boolean eat(char c) {
		if (skip() < end && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	/**
	 * Checks that an operand follows the operator just read.
	 */
	private void operand(char op) throws Exception {
		if (skip() >= end || "*/^!%)=".indexOf(text.charAt(pos)) >= 0 || text.charAt(pos) == PARAMETER_COMMA_CHAR) {
			throw syntax("missing operand after '" + op + "'", pos);
		}
	}

	private Node expression() throws Exception {
		Node n = term();
		for (char op; skip() < end && ((op = text.charAt(pos)) == '+' || op == '-');) {
			pos++;
			operand(op);
			n = new Node(op, null, null, n, term());
		}
		return n;
	}

	private Node term() throws Exception {
		Node n = unary();
		for (char op; skip() < end && ((op = text.charAt(pos)) == '*' || op == '/');) {
			pos++;
			operand(op);
			n = new Node(op, null, null, n, unary());
		}
		return n;
	}

	private Node unary() throws Exception {
		if (eat('-')) {
			operand('-');
			return new Node('u', null, null, unary());
		}
		if (eat('+')) {
			operand('+');
			return unary();
		}
		Node n = postfix();
		if (eat('^')) {
			operand('^');
			n = new Node('^', null, null, n, unary());
		}
		return n;
	}

	private Node postfix() throws Exception {
		Node n = primary();
		while (true) {
			if (eat('!')) {
				n = new Node('f', "!", null, n);
			} else if (eat('%')) {
				n = new Node('%', null, null, n);
			} else {
				return n;
			}
		}
	}

	private Node primary() throws Exception {
		if (skip() >= end) {
			throw syntax("unexpected end", pos);
		}
		char c = text.charAt(pos);
		int start = pos;
		if (Character.isDigit(c) || (c == DECIMAL_CHAR && pos + 1 < end && Character.isDigit(text.charAt(pos + 1)))) {
			return number();
		}
		if (c == '√') {
			pos++;
			operand(c);
			return new Node('f', "√", null, eat('-') ? new Node('u', null, null, postfix()) : postfix());
		}
		if (c == '(') {
			pos++;
			boolean outer = inArguments;
			inArguments = false;
			Node n = expression();
			if (!eat(')')) {
				throw syntax("missing ')'", pos);
			}
			inArguments = outer;
			return n;
		}
		if (!Character.isLetter(c) && c != '_') {
			throw syntax("unexpected '" + c + "'", pos);
		}
		while (pos < end && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
			pos++;
		}
		String n = text.substring(start, pos);
		if (eat('(')) {
			List<Node> args = new ArrayList<Node>();
			boolean outer = inArguments;
			inArguments = true;
			if (!eat(')')) {
				do {
					args.add(expression());
				} while (eat(PARAMETER_COMMA_CHAR));
				if (!eat(')')) {
					throw syntax("missing ')'", pos);
				}
			}
			inArguments = outer;
			Integer count = FUNCTIONS.get(n);
			if (count != null && count != args.size()) {
				throw syntax(n + " needs " + count + " argument(s)", start);
			}
			if (count == null) {
				calls.add(n);
			}
			return new Node('f', n, null, args.toArray(new Node[0]));
		}
		if (FUNCTIONS.containsKey(n)) {
			throw syntax("missing '(' after " + n, pos);
		}
		if (parameters.contains(n)) {
			return new Node('v', n, null);
		}
		if (CONSTANTS.contains(n)) {
			return new Node('c', n, null);
		}
		variables.add(n);
		return new Node('v', n, null);
	}

	/**
	 * A number in the input base. A group separator counts only before three digits, and not
	 * inside function arguments when it is also the argument separator: "max(5,8)".
	 */
	private Node number() throws Exception {
		int base = Config.getInstance().getInputBase();
		int start = pos;
		boolean decimal = false;
		while (pos < end) {
			char c = text.charAt(pos);
			if (Character.digit(c, base) >= 0) {
				pos++;
			} else if (c == DECIMAL_CHAR && !decimal) {
				decimal = true;
				pos++;
			} else if (isGroup(c) && !decimal && !(inArguments && c == PARAMETER_COMMA_CHAR) && threeDigits(pos + 1, base)) {
				pos++;
			} else if (c == 'E' && base == 10 && exponent(pos + 1)) {
				pos += 2;
				while (pos < end && Character.isDigit(text.charAt(pos))) {
					pos++;
				}
				break;
			} else {
				break;
			}
		}
		if (pos == start) {
			throw syntax("'" + text.charAt(pos) + "' is no digit in base " + base, pos);
		}
		try {
			return new Node('n', null, parseNumber(text.substring(start, pos), base));
		} catch (NumberFormatException e) {
			throw syntax("invalid number " + text.substring(start, pos), start);
		}
	}

	private boolean threeDigits(int i, int base) {
		for (int j = i; j < i + 3; j++) {
			if (j >= end || Character.digit(text.charAt(j), base) < 0) {
				return false;
			}
		}
		return i + 3 >= end || Character.digit(text.charAt(i + 3), base) < 0;
	}

	private boolean exponent(int i) {
		if (i < end && (text.charAt(i) == '-' || text.charAt(i) == '+')) {
			i++;
		}
		return i < end && Character.isDigit(text.charAt(i));
	}
}
