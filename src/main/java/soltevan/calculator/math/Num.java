package soltevan.calculator.math;

import java.math.BigInteger;

/**
 * An exact fraction, the result of a calculation when Fraction is on; shown as "7/12".
 */
public class Num extends Number {

	private static final long serialVersionUID = 1L;

	private final BigInteger numerator;
	private final BigInteger denominator;

	Num(BigInteger numerator, BigInteger denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	/**
	 * The fraction nearest to value with a denominator up to maxDenominator, found with continued
	 * fractions; null when none is within tolerance (relative), or when value is an integer.
	 */
	static Num approximate(double value, long maxDenominator, double tolerance) {
		if (!Double.isFinite(value) || value == Math.rint(value)) {
			return null;
		}
		// convergents h/k of the continued fraction of |value|
		double x = Math.abs(value);
		long h0 = 1, h1 = 0, k0 = 0, k1 = 1;
		double rest = x;
		while (true) {
			long a = (long) Math.floor(rest);
			long h, k;
			try {
				h = Math.addExact(Math.multiplyExact(a, h0), h1);
				k = Math.addExact(Math.multiplyExact(a, k0), k1);
			} catch (ArithmeticException e) {
				return null;
			}
			if (k > maxDenominator) {
				return null;
			}
			if (Math.abs(x - (double) h / k) <= tolerance * x) {
				return new Num(BigInteger.valueOf(value < 0 ? -h : h), BigInteger.valueOf(k));
			}
			h1 = h0;
			h0 = h;
			k1 = k0;
			k0 = k;
			rest = 1 / (rest - a);
			if (!Double.isFinite(rest)) {
				return null;
			}
		}
	}

	@Override
	public String toString() {
		return numerator + "/" + denominator;
	}

	@Override
	public double doubleValue() {
		return numerator.doubleValue() / denominator.doubleValue();
	}

	@Override
	public float floatValue() {
		return (float) doubleValue();
	}

	@Override
	public long longValue() {
		return numerator.divide(denominator).longValue();
	}

	@Override
	public int intValue() {
		return (int) longValue();
	}
}
