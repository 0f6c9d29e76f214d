package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apfloat.ApfloatRuntimeException;

import soltevan.calculator.math.MathExpression.Node;

/**
 * Evaluates expressions and solves equations with the active number library, and holds the
 * definitions of variables and functions. Variables are evaluated from their definitions when
 * used, so the order of definitions does not matter.
 */
public class Evaluator<T extends Number> {

	private static final Evaluator<?> instance = new Evaluator<Number>();

	/** Intervals into which the solve range is divided to find roots. */
	private static final int SAMPLES = 4000;

	/** The largest denominator of a fraction result. */
	private static final long MAX_DENOMINATOR = 1000000;

	@SuppressWarnings("unchecked")
	private volatile MathLib<T> math = (MathLib<T>) new DoubleMathLib();

	private volatile boolean fraction = false;

	private final Map<String, FuncInfo> varTable = new ConcurrentHashMap<String, FuncInfo>();

	private final Map<String, FuncInfo> funcTable = new ConcurrentHashMap<String, FuncInfo>();

	/**
	 * The state of one evaluation: the library, the values of variables evaluated so far, the
	 * names being evaluated (to find cycles) and the unknown bound by solve.
	 */
	private static final class Context<N extends Number> {
		final MathLib<N> math;
		final Map<String, N> values = new HashMap<String, N>();
		final Set<String> active = new HashSet<String>();
		String unknown = null;
		N unknownValue = null;

		Context(MathLib<N> math) {
			this.math = math;
		}
	}

	@SuppressWarnings("unchecked")
	public static <N extends Number> Evaluator<N> getInstance() {
		return (Evaluator<N>) instance;
	}

	public MathLib<T> getMath() {
		return math;
	}

	@SuppressWarnings("unchecked")
	public void setMath(MathLib<? extends Number> lib) {
		math = (MathLib<T>) lib;
	}

	/**
	 * With fraction on, a rational result is given as a {@link Num}, e.g. 7/12.
	 */
	public void setFraction(boolean on) {
		fraction = on;
	}

	public Map<String, FuncInfo> getVarTable() {
		return varTable;
	}

	public Map<String, FuncInfo> getFuncTable() {
		return funcTable;
	}

	public void clearDefinitions() {
		varTable.clear();
		funcTable.clear();
	}

	/**
	 * Adds a definition of a variable or function; it replaces the one with the same name and
	 * number of parameters.
	 */
	public void define(MathExpression definition) {
		(definition.isFunction() ? funcTable : varTable).computeIfAbsent(definition.getName(), new Function<String, FuncInfo>() {
			public FuncInfo apply(String n) {
				return new FuncInfo();
			}
		}).put(definition);
	}

	/**
	 * The value of an expression or of a variable definition's right side; null for a function
	 * definition. An equation cannot be evaluated.
	 * @param define also define a definition
	 */
	public Number evaluate(MathExpression e, boolean define) throws Exception {
		Context<T> c = new Context<T>(math);
		T value = value(e, define, c);
		if (value == null) {
			return null;
		}
		if (fraction) {
			Num f = Num.approximate(value.doubleValue(), MAX_DENOMINATOR, 1e-13);
			if (f != null) {
				return f;
			}
		}
		return c.math.finish(value);
	}

	public BigDecimal evaluateToBigDecimal(MathExpression e, boolean define) throws Exception {
		Context<T> c = new Context<T>(math);
		T value = value(e, define, c);
		if (value == null) {
			throw new Exception("A function definition has no value");
		}
		return c.math.toBigDecimal(c.math.finish(value));
	}

	private T value(MathExpression e, boolean define, Context<T> c) throws Exception {
		if (e.isEquation()) {
			throw new Exception("An equation has no value: solve it");
		}
		if (define && e.isDefinition()) {
			define(e);
		}
		return e.isFunction() ? null : eval(e.body, null, c);
	}

	/**
	 * The unknown of an equation: the one name that is not defined, or the first variable if all
	 * are.
	 */
	public String getUnknown(MathExpression equation) throws Exception {
		List<String> undefined = new ArrayList<String>();
		for (String v : equation.variables) {
			if (!varTable.containsKey(v)) {
				undefined.add(v);
			}
		}
		if (undefined.size() > 1) {
			throw new Exception("Too many unknowns: " + String.join(", ", undefined));
		}
		if (!undefined.isEmpty()) {
			return undefined.get(0);
		}
		if (equation.variables.isEmpty()) {
			throw new Exception("The equation has no unknown: " + equation.getEquationStr());
		}
		return equation.variables.iterator().next();
	}

	/**
	 * The real roots of left-right=0 in [from,to], ascending. The range is sampled densely; sign
	 * changes are refined by bisection (rejecting poles, where |f| grows), local minima of |f| that
	 * reach 0 by golden section search (touching roots). A root within tolerance of a short number
	 * is that number.
	 */
	public List<Number> solve(MathExpression equation, String unknown, BigDecimal from, BigDecimal to)
			throws Exception {
		MathLib<T> lib = math;
		// found in double, which is fast, then refined in the library
		DoubleMathLib m = new DoubleMathLib();
		double a = from.min(to).doubleValue(), b = from.max(to).doubleValue();
		double[] x = new double[SAMPLES + 1], y = new double[SAMPLES + 1];
		for (int i = 0; i <= SAMPLES; i++) {
			x[i] = a + (b - a) * i / SAMPLES;
			y[i] = f(equation, unknown, m, x[i]);
		}
		List<Double> found = new ArrayList<Double>();
		for (int i = 0; i <= SAMPLES; i++) {
			if (y[i] == 0) {
				found.add(x[i]);
			} else if (i < SAMPLES && y[i + 1] != 0 && Math.signum(y[i]) == -Math.signum(y[i + 1])) {
				double r = bisect(equation, unknown, m, x[i], y[i], x[i + 1], y[i + 1]);
				double scale = Math.max(1, Math.min(Math.abs(y[i]), Math.abs(y[i + 1])));
				if (Math.abs(f(equation, unknown, m, r)) <= 1e-6 * scale) { // else a pole
					found.add(r);
				}
			} else if (i > 0 && i < SAMPLES && Math.abs(y[i]) < Math.abs(y[i - 1])
					&& Math.abs(y[i]) <= Math.abs(y[i + 1]) && Math.signum(y[i - 1]) == Math.signum(y[i])
					&& Math.signum(y[i]) == Math.signum(y[i + 1])) {
				double r = minimize(equation, unknown, m, x[i - 1], x[i + 1]);
				double scale = Math.max(1, Math.max(Math.abs(y[i - 1]), Math.abs(y[i + 1])));
				if (Math.abs(f(equation, unknown, m, r)) <= 1e-12 * scale) {
					found.add(r);
				}
			}
		}
		TreeMap<Double, T> roots = new TreeMap<Double, T>();
		for (double r : found) {
			double clean = clean(equation, unknown, m, r, Math.abs(f(equation, unknown, m, r)));
			Double near = roots.floorKey(clean);
			if (near == null || Math.abs(clean - near) > 1e-7 * Math.max(1, Math.abs(clean))) {
				T root = lib.createNumber(BigDecimal.valueOf(clean));
				if (clean == r && !(lib instanceof DoubleMathLib)) {
					root = polish(equation, unknown, lib, root);
				}
				roots.put(clean, lib.finish(root));
			}
		}
		return new ArrayList<Number>(roots.values());
	}

	/**
	 * left-right of the equation with the unknown bound to x, in the number library m.
	 */
	private <N extends Number> N value(MathExpression equation, String unknown, MathLib<N> m, N x) throws Exception {
		Context<N> c = new Context<N>(m);
		c.unknown = unknown;
		c.unknownValue = x;
		return m.subtract(eval(equation.left, null, c), eval(equation.body, null, c));
	}

	/**
	 * f as a double; NaN where it is not defined (log of a negative number, division by zero).
	 */
	private double f(MathExpression equation, String unknown, MathLib<Double> m, double x) throws Exception {
		try {
			return value(equation, unknown, m, x);
		} catch (ArithmeticException e) {
			return Double.NaN;
		}
	}

	private double bisect(MathExpression eq, String u, MathLib<Double> m, double a, double fa, double b, double fb)
			throws Exception {
		for (int i = 0; i < 200; i++) {
			double mid = (a + b) / 2;
			if (mid <= a || mid >= b) {
				break;
			}
			double fm = f(eq, u, m, mid);
			if (fm == 0 || Double.isNaN(fm)) {
				return mid;
			}
			if (Math.signum(fm) == Math.signum(fa)) {
				a = mid;
				fa = fm;
			} else {
				b = mid;
				fb = fm;
			}
		}
		return Math.abs(fa) < Math.abs(fb) ? a : b;
	}

	/**
	 * Golden section search for the minimum of |f| in [a,b].
	 */
	private double minimize(MathExpression eq, String u, MathLib<Double> m, double a, double b) throws Exception {
		double g = (Math.sqrt(5) - 1) / 2;
		double c = b - g * (b - a), d = a + g * (b - a);
		double fc = Math.abs(f(eq, u, m, c)), fd = Math.abs(f(eq, u, m, d));
		for (int i = 0; i < 100 && c < d; i++) {
			if (fc <= fd) {
				b = d;
				d = c;
				fd = fc;
				c = b - g * (b - a);
				fc = Math.abs(f(eq, u, m, c));
			} else {
				a = c;
				c = d;
				fc = fd;
				d = a + g * (b - a);
				fd = Math.abs(f(eq, u, m, d));
			}
		}
		return fc <= fd ? c : d;
	}

	/**
	 * The shortest number near root r where |f| is no larger than at r, or r.
	 */
	private double clean(MathExpression eq, String u, MathLib<Double> m, double r, double fr) throws Exception {
		if (Math.abs(r) <= 1e-6 && Math.abs(f(eq, u, m, 0)) <= fr) {
			return 0;
		}
		for (int digits = 1; digits < 16; digits++) {
			double c = new BigDecimal(r).round(new MathContext(digits)).doubleValue();
			if (Math.abs(c - r) <= 1e-6 * Math.max(1, Math.abs(r)) && Math.abs(f(eq, u, m, c)) <= fr) {
				return c;
			}
		}
		return r;
	}

	/**
	 * Refines a root found with double precision to the library's precision (secant method).
	 */
	private T polish(MathExpression eq, String u, MathLib<T> m, T root) throws Exception {
		try {
			T x0 = root, x1 = m.multiply(root, m.createNumber(new BigDecimal("1.000000000001")));
			if (root.doubleValue() == 0) {
				x1 = m.createNumber(new BigDecimal("1e-12"));
			}
			T f0 = value(eq, u, m, x0), f1 = value(eq, u, m, x1);
			T start = f0;
			for (int i = 0; i < 20 && m.toBigDecimal(f1).signum() != 0; i++) {
				T df = m.subtract(f1, f0);
				if (m.toBigDecimal(df).signum() == 0) {
					break;
				}
				T x2 = m.subtract(x1, m.divide(m.multiply(f1, m.subtract(x1, x0)), df));
				x0 = x1;
				f0 = f1;
				x1 = x2;
				f1 = value(eq, u, m, x1);
			}
			return m.toBigDecimal(f1).abs().compareTo(m.toBigDecimal(start).abs()) <= 0 ? x1 : root;
		} catch (ArithmeticException | ApfloatRuntimeException e) {
			return root;
		}
	}

	private <N extends Number> N eval(Node n, Map<String, N> locals, Context<N> c) throws Exception {
		MathLib<N> m = c.math;
		switch (n.op) {
		case 'n':
			return m.createNumber(n.value);
		case 'c':
			return n.name.equals("pi") ? m.pi() : m.e();
		case 'v':
			return variable(n.name, locals, c);
		case 'f':
			return call(n, locals, c);
		case 'u':
			return m.negate(eval(n.args[0], locals, c));
		case '%':
			return m.divide(eval(n.args[0], locals, c), m.createNumber(BigDecimal.valueOf(100)));
		}
		N a = eval(n.args[0], locals, c), b = eval(n.args[1], locals, c);
		switch (n.op) {
		case '+':
			return m.add(a, b);
		case '-':
			return m.subtract(a, b);
		case '*':
			return m.multiply(a, b);
		case '/':
			return m.divide(a, b);
		default:
			return m.pow(a, b);
		}
	}

	private <N extends Number> N variable(String name, Map<String, N> locals, Context<N> c) throws Exception {
		if (locals != null && locals.containsKey(name)) {
			return locals.get(name);
		}
		if (name.equals(c.unknown)) {
			return c.unknownValue;
		}
		N value = c.values.get(name);
		if (value != null) {
			return value;
		}
		FuncInfo info = varTable.get(name);
		MathExpression definition = info == null ? null : info.get(0);
		if (definition == null) {
			throw new Exception("Unknown variable or function: " + name);
		}
		if (!c.active.add(name)) {
			throw new Exception("Circular definition: " + name);
		}
		try {
			value = eval(definition.body, null, c);
		} finally {
			c.active.remove(name);
		}
		c.values.put(name, value);
		return value;
	}

	private <N extends Number> N call(Node n, Map<String, N> locals, Context<N> c) throws Exception {
		List<N> args = new ArrayList<N>();
		for (Node a : n.args) {
			args.add(eval(a, locals, c));
		}
		if (MathExpression.FUNCTIONS.containsKey(n.name) || n.name.equals("!")) {
			return c.math.function(n.name, args);
		}
		FuncInfo info = funcTable.get(n.name);
		MathExpression definition = info == null ? null : info.get(args.size());
		if (info == null) {
			throw new Exception("Unknown variable or function: " + n.name);
		}
		if (definition == null) {
			throw new Exception("Function " + n.name + " has no definition with " + args.size() + " parameter(s)");
		}
		String key = n.name + "(" + args.size() + ")";
		if (!c.active.add(key)) {
			throw new Exception("Circular definition: " + n.name);
		}
		Map<String, N> parameters = new HashMap<String, N>();
		for (int i = 0; i < args.size(); i++) {
			parameters.put(definition.getParameters().get(i), args.get(i));
		}
		try {
			return eval(definition.body, parameters, c);
		} finally {
			c.active.remove(key);
		}
	}
}
