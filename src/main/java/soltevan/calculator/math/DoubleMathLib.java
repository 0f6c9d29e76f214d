package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.List;

import soltevan.calculator.util.Config;

/**
 * "Double (Fast)": computes with double. Results are rounded to 14 significant digits, except
 * integers up to 2^53, which a double holds exactly; sums are exact for the decimal digits of
 * their operands, so 0.1+0.2 gives 0.3.
 */
public class DoubleMathLib implements MathLib<Double> {

	private static final MathContext DIGITS = new MathContext(14);

	public Double createNumber(String s) {
		return MathExpression.parseNumber(s, Config.getInstance().getInputBase()).doubleValue();
	}

	public Double createNumber(BigDecimal d) {
		return d.doubleValue();
	}

	/**
	 * A double has no radix: the output base is applied by {@link #toString(Double)}.
	 */
	public Double toRadix(Double num, int radix) {
		return num;
	}

	public String toString(Double num) {
		int radix = Config.getInstance().getOutputBase();
		if (!Double.isFinite(num)) {
			return num.toString();
		}
		BigDecimal v = new BigDecimal(num).abs();
		BigInteger whole = v.toBigInteger();
		StringBuilder s = new StringBuilder(num < 0 ? "-" : "").append(whole.toString(radix));
		BigDecimal frac = v.subtract(new BigDecimal(whole));
		// as many digits as 14 decimal digits need
		int digits = (int) Math.ceil(DIGITS.getPrecision() * Math.log(10) / Math.log(radix));
		if (frac.signum() != 0) {
			s.append(MathExpression.DECIMAL_CHAR);
		}
		for (int i = 0; i < digits && frac.signum() != 0; i++) {
			frac = frac.multiply(BigDecimal.valueOf(radix));
			int d = frac.intValue();
			s.append(Character.forDigit(d, radix));
			frac = frac.subtract(BigDecimal.valueOf(d));
		}
		return s.toString();
	}

	public BigDecimal toBigDecimal(Double num) {
		return BigDecimal.valueOf(num);
	}

	public Double finish(Double num) {
		if (Double.isNaN(num)) {
			throw new ArithmeticException("Result is not a real number");
		}
		if (Double.isInfinite(num)) {
			throw new ArithmeticException("Result is too large");
		}
		// exact integers have no rounding noise, and keep all their digits for other output bases
		if (num == Math.rint(num) && Math.abs(num) <= 0x1p53) {
			return num + 0.0;
		}
		return BigDecimal.valueOf(num).round(DIGITS).doubleValue();
	}

	public Double add(Double a, Double b) {
		if (Double.isFinite(a) && Double.isFinite(b)) {
			return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
		}
		return a + b;
	}

	public Double subtract(Double a, Double b) {
		return add(a, -b);
	}

	public Double multiply(Double a, Double b) {
		return a * b;
	}

	public Double divide(Double a, Double b) {
		if (b == 0) {
			throw new ArithmeticException("Division by zero");
		}
		return a / b;
	}

	public Double pow(Double a, Double b) {
		return Math.pow(a, b);
	}

	public Double negate(Double a) {
		return -a;
	}

	public Double pi() {
		return Math.PI;
	}

	public Double e() {
		return Math.E;
	}

	public Double function(String name, List<Double> args) {
		double x = args.isEmpty() ? 0 : args.get(0);
		switch (name) {
		case "sin":
			return trig(Math.sin(toRadians(x)), x);
		case "cos":
			return trig(Math.cos(toRadians(x)), x);
		case "tan":
			return trig(Math.tan(toRadians(x)), x);
		case "sinh":
			return Math.sinh(x);
		case "cosh":
			return Math.cosh(x);
		case "tanh":
			return Math.tanh(x);
		case "asin":
			return fromRadians(Math.asin(x));
		case "acos":
			return fromRadians(Math.acos(x));
		case "atan":
			return fromRadians(Math.atan(x));
		case "atan2":
			return fromRadians(Math.atan2(x, args.get(1)));
		case "fraction": // of the decimal digits, so fraction(110.025) is 0.025
			return Double.isFinite(x) ? BigDecimal.valueOf(x).remainder(BigDecimal.ONE).doubleValue() : Double.NaN;
		case "rand":
			return Math.random();
		case "round": // halves away from zero
			return Math.signum(x) * Math.floor(Math.abs(x) + 0.5);
		case "int":
			return x < 0 ? Math.ceil(x) : Math.floor(x);
		case "min":
			return Math.min(x, args.get(1));
		case "max":
			return Math.max(x, args.get(1));
		case "log":
			return Math.log10(x);
		case "ln":
			return Math.log(x);
		case "rootn":
			return root(args.get(1), x);
		case "abs":
			return Math.abs(x);
		case "ceil":
			return Math.ceil(x);
		case "floor":
			return Math.floor(x);
		case "√":
			return Math.sqrt(x);
		case "!":
			return factorial(x);
		}
		throw new IllegalArgumentException("Unknown function: " + name);
	}

	/**
	 * The n-th root of v; odd roots of negative numbers are real.
	 */
	private static double root(double v, double n) {
		double r = n == 3 ? Math.cbrt(Math.abs(v)) : Math.pow(Math.abs(v), 1 / n);
		if (v >= 0) {
			return r;
		}
		return Math.abs(n % 2) == 1 ? -r : Double.NaN;
	}

	private static double factorial(double n) {
		if (n < 0 || n != Math.rint(n)) {
			throw new ArithmeticException("Factorial needs a non-negative integer: " + n);
		}
		double r = 1;
		for (int i = 2; i <= n && r < Double.POSITIVE_INFINITY; i++) {
			r *= i;
		}
		return r;
	}

	/**
	 * A sine, cosine or tangent that is only rounding noise of a multiple of pi is 0.
	 */
	private static double trig(double result, double angle) {
		double rad = Math.abs(toRadians(angle));
		return rad >= 1 && Math.abs(result) < 1e-15 * rad ? 0 : result;
	}

	private static double toRadians(double angle) {
		switch (Config.getInstance().getAngleUnit()) {
		case 2:
			return Math.toRadians(angle);
		case 3:
			return angle * Math.PI / 200;
		}
		return angle;
	}

	private static double fromRadians(double rad) {
		switch (Config.getInstance().getAngleUnit()) {
		case 2:
			return Math.toDegrees(rad);
		case 3:
			return rad * 200 / Math.PI;
		}
		return rad;
	}
}
