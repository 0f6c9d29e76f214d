package soltevan.calculator.gui.event;

/**
 * Told when a setting of a calculator dialog, such as the solve range, changes.
 */
public interface CalculatorDialogListener {

	void calculatorDialogChanged();
}
