/*
 * Evaluates expressions through the shared Evaluator and formats the results with
 * Util.roundCalResult. The tests cover operators, angle units, number formats and bases, library 2
 * at 40-digit precision, fractions, definitions, error messages and the root solver. Each test
 * starts from a fixed baseline applied by set: angle unit 1, decimal input and output, number
 * format 0, library 1, precision 30, no decimal limit and no fractions.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

/**
 * The expression engine through Util.roundCalResult, as rows show results. The settings it
 * changes are set back after each test.
 */
class EvaluatorTest {

	private final Evaluator<Number> evaluator = Evaluator.getInstance();
	private int[] saved;
	private boolean savedFraction;

	@BeforeEach
	void setUp() {
		Config.init();
		Config c = Config.getInstance();
		// The seven integers are kept in the order set takes them, with the decimal limit stored
		// as 1 or 0.
		saved = new int[] { c.getAngleUnit(), c.getInputBase(), c.getOutputBase(), c.getNumberFormat(),
				c.getMathLibrary(), c.getPrecision(), c.isLimitDecimalPlaces() ? 1 : 0 };
		savedFraction = c.isFraction();
		set(1, 10, 10, 0, 1, 30, 0, false);
	}

	@AfterEach
	void tearDown() {
		set(saved[0], saved[1], saved[2], saved[3], saved[4], saved[5], saved[6], savedFraction);
		// Definitions live in the shared Evaluator, so they are cleared to keep names from
		// carrying into the next test.
		evaluator.clearDefinitions();
	}

	private void set(int angle, int in, int out, int format, int library, int precision, int limit, boolean fraction) {
		Config c = Config.getInstance();
		c.setAngleUnit(angle);
		c.setInputBase(in);
		c.setOutputBase(out);
		c.setNumberFormat(format);
		c.setMathLibrary(library);
		c.setPrecision(precision);
		c.setLimitDecimalPlaces(limit == 1);
		c.setFraction(fraction);
		// updateMathLibrary and updateDecimalFormatter make the changed settings take effect in
		// the library and the formatter.
		c.updateMathLibrary();
		Util.updateDecimalFormatter();
	}

	private String calc(String text) throws Exception {
		// Results are compared as formatted text, so digit grouping and rounding are part of every
		// expectation.
		return Util.roundCalResult(evaluator.evaluate(new MathExpression(text), true));
	}

	private void define(String... definitions) throws Exception {
		for (String d : definitions) {
			evaluator.define(new MathExpression(d));
		}
	}

	private String message(String text) {
		// Any exception type is accepted; only its message is compared.
		return assertThrows(Exception.class, () -> calc(text)).getMessage();
	}

	private List<String> solve(String equation) throws Exception {
		MathExpression e = new MathExpression(equation);
		List<String> roots = new ArrayList<String>();
		// getUnknown picks the variable to solve for, roots are searched between -100 and 100, and
		// each one is formatted.
		for (Number root : evaluator.solve(e, evaluator.getUnknown(e), new BigDecimal(-100), new BigDecimal(100))) {
			roots.add(Util.roundCalResult(root));
		}
		return roots;
	}

	@Test
	void operatorsFunctionsAndConstants() throws Exception {
		String[][] cases = { { "1+2*3", "7" }, { "2^10", "1,024" }, { "2^3^2", "512" }, { "-2^2", "-4" },
				{ "5!", "120" }, { "√25", "5" }, { "10,000*5.25%", "525" }, { "rootn(3,-8)", "-2" },
				{ "max(5,8)", "8" }, { "min(3, 10)", "3" }, { "log(1000)", "3" }, { "ln(e)", "1" },
				{ "int(5.623)", "5" }, { "int(-5.6)", "-5" }, { "fraction(110.025)", "0.025" }, { "round(5.5)", "6" },
				{ "ceil(5.01)+floor(5.99)+abs(-4)", "15" }, { "sin(pi/2)", "1" }, { "atan2(1,1)*4", calc("pi") },
				{ "0.1+0.2", "0.3" } };
		// 2^3^2 groups from the right, 2^9 = 512; -2^2 is -(2^2); in 10,000*5.25% the ','
		// separates thousands, 10000*0.0525 = 525; int truncates toward zero; ceil, floor and abs
		// give 6+5+4 = 15; 0.1+0.2 is rounded to 0.3.
		for (String[] c : cases) {
			assertEquals(c[1], calc(c[0]), c[0]);
		}
		// rand() is read as a double without roundCalResult and must lie in [0, 1).
		double r = evaluator.evaluate(new MathExpression("rand()"), false).doubleValue();
		assertTrue(r >= 0 && r < 1);
	}

	@Test
	void angleUnits() throws Exception {
		// Unit 2 reads arguments as degrees, so sin(90) = 1; unit 3 counts 200 per half turn, so
		// cos(200) = -1.
		Config.getInstance().setAngleUnit(2);
		assertEquals("1", calc("sin(90)"));
		assertEquals("0", calc("sin(180)"));
		assertEquals("90", calc("asin(1)"));
		Config.getInstance().setAngleUnit(3);
		assertEquals("-1", calc("cos(200)"));
	}

	@Test
	void numberFormatsAndBases() throws Exception {
		set(1, 10, 10, 2, 1, 30, 0, false); // 1 234,56 with ';' between arguments
		assertEquals(10000.5, evaluator.evaluate(new MathExpression("10\u00a0000,5"), false).doubleValue());
		assertEquals(2.5, evaluator.evaluate(new MathExpression("max(1,5;2,5)"), false).doubleValue());
		set(1, 16, 16, 0, 1, 30, 0, false);
		// In base 16, 0fe+1 = 254+1 = 255, printed as ff; -3/2 = -1.5 prints as -1.8 because 0.5
		// is 8/16.
		assertEquals("ff", calc("0fe+1"));
		assertEquals(255.0, Evaluator.getInstance().getMath().createNumber("ff").doubleValue());
		assertEquals("-1.8", calc("-3/2"));
		set(1, 2, 10, 0, 2, 30, 0, false);
		// With base 2 input and decimal output, 101 reads as 5.
		assertEquals("5", calc("101"));
	}

	@Test
	void apfloatPrecision() throws Exception {
		set(1, 10, 10, 0, 2, 40, 0, false);
		// At precision 40, 1/3 shows 40 threes after the point.
		assertEquals("0." + "3".repeat(40), calc("1/3"));
		assertEquals("-2", calc("rootn(3,-8)"));
		assertEquals("3", calc("log(1000)"));
		// 5!/int(1.5) = 120/1.
		assertEquals("120", calc("5!/int(1.5)"));
		Config.getInstance().setAngleUnit(2);
		assertEquals("1", calc("sin(90)"));
		assertEquals("0", calc("sin(180)"));
	}

	@Test
	void fractions() throws Exception {
		evaluator.setFraction(true);
		// 1/3+1/4 = 4/12+3/12 = 7/12 and -0.125 = -1/8; whole numbers stay plain, and the
		// irrational √2 stays a rounded decimal.
		assertEquals("7/12", calc("1/3+1/4"));
		assertEquals("-1/8", calc("-0.125"));
		assertEquals("6", calc("2*3"));
		assertEquals("1.4142135623731", calc("√2"));
	}

	@Test
	void definitions() throws Exception {
		define("b=a*2", "a=5", "f(x,y)=x*y"); // b before a: the order does not matter
		// Evaluating a definition defines it and yields null, so f now has a one-argument and a
		// two-argument form.
		assertEquals(null, evaluator.evaluate(new MathExpression("f(x)=x+1"), true));
		// With a=5 and b=10, f(5,10)/f(4)*f(3) = 50/5*4 = 40.
		assertEquals("40", calc("f(a,b)/f(4)*f(3)"));
		// Redefining a through calc makes b follow it: 1*2 = 2.
		calc("a=1");
		assertEquals("2", calc("b"));
		assertEquals(2, evaluator.getFuncTable().get("f").getFunctions().size());
		MathExpression e = new MathExpression("g(x)=x+a+c+h(x)");
		assertTrue(e.isFunction() && e.getParameters().size() == 1 && e.getName().equals("g"));
		// Only names not yet known are listed: a is defined and x is the parameter, leaving c and
		// h.
		assertEquals(List.of("c", "h"), e.getNewExpressionNames());
		assertFalse(new MathExpression("x=5", null, false, true).isDefinition());
		assertTrue(MathExpression.isValidVarName("rate_2"));
		assertFalse(MathExpression.isValidVarName("sin") || MathExpression.isValidVarName("2a"));
	}

	@Test
	void errors() throws Exception {
		// Positions count from 0 and mark where the problem is found, which is the end of the text
		// for '1+' and '(1+2'.
		assertEquals("Syntax error: missing operand after '+' at position 2", message("1+"));
		assertEquals("Unknown variable or function: foo", message("foo+1"));
		assertEquals("Syntax error: missing ')' at position 4", message("(1+2"));
		assertEquals("Syntax error: sin needs 1 argument(s) at position 0", message("sin(1,2)"));
		assertEquals("Syntax error: unexpected '=' at position 1",
				assertThrows(Exception.class, () -> new MathExpression("x=5", null, false, false)).getMessage());
		// p and q refer to each other and r calls itself, so evaluating either one reports the
		// name evaluated.
		define("p=q+1", "q=p*2");
		assertEquals("Circular definition: p", message("p"));
		define("r(x)=r(x)+1");
		assertEquals("Circular definition: r", message("r(1)"));
		assertEquals("Division by zero", message("1/0"));
	}

	@Test
	void solver() throws Exception {
		assertEquals(List.of("-2", "2"), solve("x^2=4"));
		assertEquals(List.of("1"), solve("2*x=x+1"));
		assertEquals(List.of("1"), solve("x^2-2*x+1=0")); // touching root
		List<String> tan = solve("tan(y)=0"); // k*pi, -31 <= k <= 31, no poles
		// Within -100..100, k runs from -31 to 31, since 31π ≈ 97.4 and 32π ≈ 100.5, giving 63
		// roots; entries 30 to 32 are k = -1, 0 and 1.
		assertEquals(63, tan.size());
		assertEquals(List.of("-3.1415926535898", "0", "3.1415926535898"), tan.subList(30, 33));
		assertEquals(List.of(), solve("x^2=-1"));
		define("x=5");
		assertEquals(List.of("-2", "2"), solve("x^2=4")); // the defined x is the unknown
		assertEquals("Too many unknowns: u, v", assertThrows(Exception.class, () -> solve("u+v=3")).getMessage());
		set(1, 10, 10, 0, 2, 40, 0, false);
		// With library 2 at precision 40, the second root of z^2=2 is √2 to 40 significant digits.
		assertEquals(List.of("1.41421356237309504880168872420969807857"), solve("z^2=2").subList(1, 2));
	}
}
