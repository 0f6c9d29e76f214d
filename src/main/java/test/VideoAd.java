/*
 * Plays a scripted demo of the calculator GUI: it types equations into text fields one character
 * at a time with pauses, then selects part of an earlier equation, deletes it and types a new
 * value. A background thread waits, positions and sizes the main frame, then runs the second
 * script. Each step looks up the equation panels through the function manager singleton.
 */
package test;

import java.util.ArrayList;

import javax.swing.JTextField;
import javax.swing.text.BadLocationException;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Util;

public class VideoAd {

	public static void start() {
		// Runs on its own thread so the many sleeps pace the demo without stalling the caller.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
					startExample2();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private static void startExample1() throws Exception {
		typeNewEquation("principal=|10,000");
		typeNewEquation("rate=|5.25%");
		typeNewEquation("n=30");
		typeNewEquation("total|=|principal*|(1+rate)|^n", false);
		select(0, 10, -1);
		typeEquation("25,000");
		select(2, 5, -1);
		typeEquation("7.05%");
	}

	private static void startExample2() throws Exception {
		Util.getDialogOwnerAsJFrame().setLocation(100, 50);
		Util.getDialogOwnerAsJFrame().setSize(500, 650);
		Thread.sleep(3000);
		typeNewEquation("stocksN=|200");
		typeNewEquation("buyPrice=|242.80");
		typeNewEquation("sellPrice=|247.00");
		typeNewEquation("brokerFee=7");
		typeNewEquation("profit=|(sellPrice-buyPrice)*|stocksN-|brokerFee*2");
		typeNewEquation("profitPercentage=|profit/|(buyPrice*stocksN+|brokerFee*2)*100", false);
		select(0, 8, -1);
		typeEquation("400");
		select(2, 10, -1);
		typeEquation("250.88");
	}

	/**
	 * Panel index -1 means the last panel, and a start or end of -1 means the text length. For
	 * example, select(0, 8, -1) on "stocksN=200" grows the highlight over "200" and then deletes
	 * it.
	 */
	private static void select(int i, int start, int end) throws Exception {
		Thread.sleep(500);
		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		if (i == -1)
			i = eqPanels.size() - 1;
		EquationPanel equationPanel = eqPanels.get(i);
		JTextField eqTextField = equationPanel.getEqTextFieldCurrent();
		if (start == -1)
			start = eqTextField.getText().length();
		if (end == -1)
			end = eqTextField.getText().length();
		eqTextField.requestFocusInWindow();
		Thread.sleep(500);
		eqTextField.setCaretPosition(start);
		for (int animEnd = start + 1; animEnd <= end; animEnd++) {
			eqTextField.select(start, animEnd);
			Thread.sleep(50);
		}
		// When start equals end, only the caret is placed and nothing is removed.
		if (start != end) {
			Thread.sleep(1000);
			eqTextField.getDocument().remove(start, end - start);
		}
	}

	private static void typeNewEquation(String str) throws Exception {
		typeNewEquation(str, true);
	}

	private static void typeNewEquation(String str, boolean newLine) throws Exception {
		Thread.sleep(500);
		typeEquation(str);
		Thread.sleep(500);
		ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
		// With newLine false, focus is not moved to the last panel.
		if (newLine)
			eqPanels.get(eqPanels.size() - 1).getEqTextFieldCurrent().requestFocusInWindow();
	}

	public static void typeEquation(String str) throws InterruptedException, BadLocationException {
		JTextField eqTextField = FunctionManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent();
		for (int i = 0; i < str.length(); i++) {
			// '|' is not typed; it marks a pause
			if (str.charAt(i) == '|')
				Thread.sleep(500);
			else {
				// Inserting at the caret and then moving the caret one place forward keeps the
				// characters in order, as real typing would.
				int n = eqTextField.getCaretPosition();
				eqTextField.getDocument().insertString(n, "" + str.charAt(i), null);
				eqTextField.setCaretPosition(n + 1);
				Thread.sleep(100);
			}
		}
	}

}
