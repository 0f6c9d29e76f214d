package soltevan.calculator.math;

import java.math.BigDecimal;
import java.util.List;

/**
 * A number library the {@link Evaluator} computes with: the number type, its text forms and the
 * arithmetic and built-in functions of an expression.
 */
public interface MathLib<T extends Number> {

	/**
	 * Reads a number typed in the input base, with MathExpression.DECIMAL_CHAR and GROUP_CHAR.
	 * @throws NumberFormatException if the text is not a number
	 */
	T createNumber(String s);

	T createNumber(BigDecimal d);

	/**
	 * The number in the given radix (output base); 10 gives the number itself.
	 */
	T toRadix(T num, int radix);

	/**
	 * The text of the number in the output base, e.g. 255 in base 16 is "ff".
	 */
	String toString(T num);

	BigDecimal toBigDecimal(T num);

	/**
	 * A final result as it is shown: rounded to the library's precision.
	 * @throws ArithmeticException if it is not a finite real number
	 */
	T finish(T num);

	T add(T a, T b);

	T subtract(T a, T b);

	T multiply(T a, T b);

	T divide(T a, T b);

	T pow(T a, T b);

	T negate(T a);

	T pi();

	T e();

	/**
	 * A built-in function of MathExpression.FUNCTIONS by name, or "!" (factorial).
	 */
	T function(String name, List<T> args);
}
