/*
 * Numbers are created at the working precision, the set precision plus the guard digits, and
 * arithmetic passes through to Apfloat; finish() rounds back to the set precision. function()
 * picks a computation by name. Trigonometric functions convert angles in the unit read from
 * Config: 2 as degrees, 3 as 200 per half turn, any other as radians.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;
import org.apfloat.ApintMath;

import soltevan.calculator.util.Config;

/**
 * "Apfloat (High Precision)": computes with a few guard digits more than the precision set by
 * {@link #setPrecision(int)} and rounds results to that precision.
 */
public class ApfloatMathLib implements MathLib<Apfloat> {

	/**
	 * With precision 30, numbers are created at 40 digits and finish() rounds back to 30.
	 */
	private static final int GUARD_DIGITS = 10;

	/**
	 * Volatile, so a change made on one thread is seen by computations on another.
	 */
	private volatile int precision = 30;

	/**
	 * Sets the number of significant digits of results.
	 */
	public void setPrecision(int digits) {
		precision = digits;
	}

	private long workingPrecision() {
		return precision + GUARD_DIGITS;
	}

	public Apfloat createNumber(String s) {
		// parseNumber reads the text in Config's input base; the BigDecimal is then taken at
		// working precision.
		return createNumber(MathExpression.parseNumber(s, Config.getInstance().getInputBase()));
	}

	public Apfloat createNumber(BigDecimal d) {
		return new Apfloat(d, workingPrecision());
	}

	public Apfloat toRadix(Apfloat num, int radix) {
		return num.radix() == radix ? num : num.toRadix(radix);
	}

	public String toString(Apfloat num) {
		return num.toString(true).replace('.', MathExpression.DECIMAL_CHAR);
	}

	public BigDecimal toBigDecimal(Apfloat num) {
		// Converted to radix 10 first, as BigDecimal parses decimal digits only.
		return new BigDecimal(toRadix(num, 10).toString(true));
	}

	public Apfloat finish(Apfloat num) {
		// Only results with more digits than the precision are rounded, half up.
		return num.precision() > precision ? ApfloatMath.roundToPrecision(num, precision, RoundingMode.HALF_UP) : num;
	}

	public Apfloat add(Apfloat a, Apfloat b) {
		return a.add(b);
	}

	public Apfloat subtract(Apfloat a, Apfloat b) {
		return a.subtract(b);
	}

	public Apfloat multiply(Apfloat a, Apfloat b) {
		return a.multiply(b);
	}

	public Apfloat divide(Apfloat a, Apfloat b) {
		// Checked here so the message is the same one DoubleMathLib gives.
		if (b.signum() == 0) {
			throw new ArithmeticException("Division by zero");
		}
		return a.divide(b);
	}

	public Apfloat pow(Apfloat a, Apfloat b) {
		// A whole exponent uses the long overload, so (-2)^3 gives -8.
		return b.isInteger() ? ApfloatMath.pow(a, b.longValue()) : ApfloatMath.pow(a, b);
	}

	public Apfloat negate(Apfloat a) {
		return a.negate();
	}

	public Apfloat pi() {
		return ApfloatMath.pi(workingPrecision());
	}

	public Apfloat e() {
		return ApfloatMath.e(workingPrecision());
	}

	public Apfloat function(String name, List<Apfloat> args) {
		// x is null for an empty argument list; rand is the only case that does not read it.
		Apfloat x = args.isEmpty() ? null : args.get(0);
		switch (name) {
		case "sin":
			return trig(ApfloatMath.sin(toRadians(x)), x);
		case "cos":
			return trig(ApfloatMath.cos(toRadians(x)), x);
		case "tan":
			return trig(ApfloatMath.tan(toRadians(x)), x);
		case "sinh":
			return ApfloatMath.sinh(x);
		case "cosh":
			return ApfloatMath.cosh(x);
		case "tanh":
			return ApfloatMath.tanh(x);
		case "asin":
			return fromRadians(ApfloatMath.asin(x));
		case "acos":
			return fromRadians(ApfloatMath.acos(x));
		case "atan":
			return fromRadians(ApfloatMath.atan(x));
		case "atan2":
			return fromRadians(ApfloatMath.atan2(x, args.get(1)));
		case "fraction":
			return x.frac();
		case "rand":
			return ApfloatMath.random(workingPrecision());
		case "round": // halves away from zero
			// HALF_UP rounds round(-2.5) to -3.
			return ApfloatMath.roundToInteger(x, RoundingMode.HALF_UP).precision(workingPrecision());
		case "int":
			// truncate drops the fraction toward zero: int(-2.7) is -2.
			return x.truncate().precision(workingPrecision());
		case "min":
			// On a tie, x is returned.
			return x.compareTo(args.get(1)) <= 0 ? x : args.get(1);
		case "max":
			return x.compareTo(args.get(1)) >= 0 ? x : args.get(1);
		case "log":
			return ApfloatMath.log(x, new Apfloat(10, workingPrecision()));
		case "ln":
			return ApfloatMath.log(x);
		case "rootn":
			// The first argument is the degree and the second the radicand: rootn(3, -8) gives -2.
			return root(args.get(1), x);
		case "abs":
			return ApfloatMath.abs(x);
		case "ceil":
			return x.ceil().precision(workingPrecision());
		case "floor":
			return x.floor().precision(workingPrecision());
		case "√":
			return ApfloatMath.sqrt(x);
		case "!":
			if (!x.isInteger() || x.signum() < 0) {
				throw new ArithmeticException("Factorial needs a non-negative integer: " + x.toString(true));
			}
			return ApintMath.factorial(x.longValue()).precision(workingPrecision());
		}
		throw new IllegalArgumentException("Unknown function: " + name);
	}

	/**
	 * The n-th root of v; odd roots of negative numbers are real.
	 */
	private Apfloat root(Apfloat v, Apfloat n) {
		if (!n.isInteger()) {
			// A fractional degree becomes the power 1/n, e.g. n 0.5 gives v squared.
			return ApfloatMath.pow(v, new Apfloat(1, workingPrecision()).divide(n));
		}
		long k = n.longValue();
		// For v -8 and k 3, the root of 8 is 2, negated to -2; negative v with an even k goes to
		// ApfloatMath.root as is.
		if (v.signum() < 0 && k % 2 != 0) {
			return ApfloatMath.root(v.negate(), k).negate();
		}
		return ApfloatMath.root(v, k);
	}

	/**
	 * A sine, cosine or tangent that is only rounding noise of a multiple of pi is 0.
	 */
	private Apfloat trig(Apfloat result, Apfloat angle) {
		Apfloat rad = ApfloatMath.abs(toRadians(angle));
		// For precision 30 and rad pi, noise is pi times 1e-35, so a smaller result counts as
		// zero.
		Apfloat noise = rad.multiply(new Apfloat("1e-" + (precision + GUARD_DIGITS / 2), workingPrecision()));
		// Angles under one radian are never zeroed, so the tiny sine of a tiny angle is kept.
		return rad.compareTo(new Apfloat(1)) >= 0 && ApfloatMath.abs(result).compareTo(noise) < 0
				? createNumber(BigDecimal.ZERO) : result;
	}

	private Apfloat toRadians(Apfloat angle) {
		switch (Config.getInstance().getAngleUnit()) {
		case 2:
			// For example 90 becomes pi/2.
			return angle.multiply(pi()).divide(new Apfloat(180));
		case 3:
			// For example 100 becomes pi/2.
			return angle.multiply(pi()).divide(new Apfloat(200));
		}
		return angle;
	}

	private Apfloat fromRadians(Apfloat rad) {
		switch (Config.getInstance().getAngleUnit()) {
		case 2:
			// The inverse of toRadians, applied to the results of the inverse functions.
			return rad.multiply(new Apfloat(180)).divide(pi());
		case 3:
			return rad.multiply(new Apfloat(200)).divide(pi());
		}
		return rad;
	}
}
