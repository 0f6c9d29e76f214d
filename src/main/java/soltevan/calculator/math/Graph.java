package soltevan.calculator.math;

/**
 * What was computed for one row: the expression parsed from its field.
 */
public class Graph {

	private MathExpression equation = null;

	/**
	 * The expression of field 1, or null when the row is empty or does not parse. Fields 2 and 3
	 * are not used by this calculator.
	 */
	public MathExpression getEquation(int index) {
		return index == 1 ? equation : null;
	}

	void setEquation(MathExpression equation) {
		this.equation = equation;
	}
}
