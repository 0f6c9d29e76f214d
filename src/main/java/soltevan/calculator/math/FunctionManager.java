package soltevan.calculator.math;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.Statistics;
import soltevan.calculator.util.Util;

/**
 * Keeps the rows of the window and calculates them. The definitions of every checked row and of
 * the function library are shared, so any row may use them whatever their order.
 */
public class FunctionManager {

	private static FunctionManager instance = null;

	private final ArrayList<EquationPanel> eqPanels = new ArrayList<EquationPanel>();
	private final Map<EquationPanel, Graph> graphs = new WeakHashMap<EquationPanel, Graph>();
	private EquationPanel currentEqPanel = null;

	public static void init() {
		instance = new FunctionManager();
	}

	public static FunctionManager getInstance() {
		return instance;
	}

	/**
	 * The shared list of rows, in window order.
	 */
	public ArrayList<EquationPanel> getEqPanels() {
		return eqPanels;
	}

	/**
	 * The row whose field last gained focus; it receives inserted text.
	 */
	public EquationPanel getCurrentEqPanel() {
		return currentEqPanel;
	}

	public void setCurrentEqPanel(EquationPanel currentEqPanel) {
		this.currentEqPanel = currentEqPanel;
	}

	public synchronized Graph get(EquationPanel eqPanel) {
		Graph graph = graphs.get(eqPanel);
		if (graph == null) {
			graph = new Graph();
			graphs.put(eqPanel, graph);
		}
		return graph;
	}

	public Graph getCurrentGraph() {
		return get(currentEqPanel);
	}

	/**
	 * The names defined by the rows and the library.
	 */
	public Set<String> getValidVariables() {
		Set<String> names = new TreeSet<String>(Evaluator.getInstance().getVarTable().keySet());
		names.addAll(Evaluator.getInstance().getFuncTable().keySet());
		return names;
	}

	/**
	 * Calculates every row: first the definitions of the library and of the checked rows, then
	 * each row's result. With showResult the current row's result or error goes to the main
	 * window's result area, and with popErrorMsg its error is shown in a dialog; with solve every
	 * row with '=' is solved as an equation. The keypad's list of names follows, and the status
	 * line shows the time taken.
	 */
	public void calculateAll(boolean showResult, boolean popErrorMsg, boolean solve) {
		Statistics.start();
		synchronized (this) {
			Evaluator<Number> evaluator = Evaluator.getInstance();
			evaluator.clearDefinitions();
			for (LibraryInfo function : LibraryDB.getInstance().getFunctions()) {
				for (String definition : function.getFunctionsAsArray()) {
					try {
						evaluator.define(new MathExpression(definition));
					} catch (Exception e) {
						Util.printStackTraceShort(e);
					}
				}
			}
			for (EquationPanel eqPanel : eqPanels) {
				MathExpression expression = null;
				if (eqPanel.getEqCheckBox().isSelected()) {
					try {
						expression = new MathExpression(eqPanel.getEqTextField(1).getText());
						if (expression.isDefinition()) {
							evaluator.define(expression);
						}
					} catch (Exception e) {
						// the error is shown when the row is calculated
					}
				}
				get(eqPanel).setEquation(expression);
			}
			JTextArea resultArea = showResult ? MainPanel.getInstance().getResultTextArea() : null;
			for (EquationPanel eqPanel : eqPanels) {
				boolean current = eqPanel == currentEqPanel;
				if (eqPanel.getEqCheckBox().isSelected()) {
					calculate(eqPanel.getEqTextField(1), eqPanel.getEqResultTextField(), current ? resultArea : null,
							current && popErrorMsg, eqPanel.getEqTextField(1).getText(), eqPanel, solve);
				} else {
					eqPanel.getEqResultTextField().setText("");
					if (current && resultArea != null) {
						resultArea.setText("");
					}
				}
			}
		}
		Statistics.stop();
		MainPanel.getInstance().getKeyboard().updateVarList();
	}

	/**
	 * Calculates one expression. An equation, or with solve any text with '=', gives its roots in
	 * the solve range; a definition of a variable gives its value; a function definition gives
	 * nothing. The result goes to resultField (joined) and resultArea (a line each); an error
	 * colours input and sets its tooltip, and with popErrorMsg is shown in a dialog.
	 */
	public synchronized void calculate(JTextField input, JTextField resultField, JTextArea resultArea,
			boolean popErrorMsg, String equation, EquationPanel eqPanel, boolean solve) {
		List<String> result = new ArrayList<String>();
		String error = null;
		try {
			if (!equation.trim().isEmpty()) {
				MathExpression expression = solve
						? new MathExpression(equation, getValidVariables(), false, true)
						: new MathExpression(equation);
				if (expression.isEquation()) {
					result = solve(expression);
				} else {
					result.add(Util.roundCalResult(Evaluator.getInstance().evaluate(expression, false)));
				}
			}
		} catch (Exception e) {
			error = e.getMessage() == null ? e.toString() : e.getMessage();
			result.clear();
		}
		input.setForeground(error == null ? Color.BLACK : Color.RED);
		input.setToolTipText(error);
		if (resultField != null) {
			resultField.setText(String.join("; ", result));
			resultField.setCaretPosition(0);
		}
		if (resultArea != null) {
			resultArea.setText(error == null ? String.join("\n", result) : error);
		}
		if (error != null && popErrorMsg) {
			Util.reportWarning(error);
		}
	}

	/**
	 * The roots of the equation within the solve range, each as "x = 2".
	 */
	private List<String> solve(MathExpression equation) throws Exception {
		Evaluator<Number> evaluator = Evaluator.getInstance();
		String unknown = evaluator.getUnknown(equation);
		BigDecimal from = new BigDecimal(Config.getInstance().getSolveFrom());
		BigDecimal to = new BigDecimal(Config.getInstance().getSolveTo());
		List<Number> roots = evaluator.solve(equation, unknown, from.min(to), from.max(to));
		List<String> result = new ArrayList<String>();
		for (Number root : roots) {
			result.add(unknown + " = " + Util.roundCalResult(root));
		}
		if (result.isEmpty()) {
			result.add("no solution");
		}
		return result;
	}
}
