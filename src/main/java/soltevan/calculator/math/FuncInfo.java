package soltevan.calculator.math;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The definitions of one name: a variable has one, a function one for each number of parameters.
 */
public class FuncInfo {

	private final List<MathExpression> functions = new CopyOnWriteArrayList<MathExpression>();

	public List<MathExpression> getFunctions() {
		return functions;
	}

	/**
	 * The definition with that many parameters, or null.
	 */
	MathExpression get(int parameterCount) {
		for (MathExpression f : functions) {
			if (f.getParameters().size() == parameterCount) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Adds a definition; it replaces the one with the same number of parameters.
	 */
	synchronized void put(MathExpression definition) {
		functions.remove(get(definition.getParameters().size()));
		functions.add(definition);
	}
}
