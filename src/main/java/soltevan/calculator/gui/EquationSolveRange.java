/*
 * Both UpDownText fields report each edit to changed(), which stores the pair in Config as plain
 * strings, makes every other registered panel reload from Config through update(), and then calls
 * the listeners of all panels. The lock flag makes changed() ignore value events raised while
 * update() sets the fields, so a reload does not write back or cascade.
 */
package soltevan.calculator.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import soltevan.calculator.gui.event.CalculatorDialogListener;
import soltevan.calculator.gui.event.ValueChangeEvent;
import soltevan.calculator.gui.event.ValueChangeListener;
import soltevan.calculator.util.Config;

/**
 * The range in which equations are solved. It is kept in Config, and every range panel shows the
 * same values: a change in one is shown by the others and told to each one's listeners.
 */
public class EquationSolveRange extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Each panel is added at the end of its constructor; changed() walks this list.
	 */
	private static final ArrayList<EquationSolveRange> ranges = new ArrayList<EquationSolveRange>();

	private final ArrayList<CalculatorDialogListener> listeners = new ArrayList<CalculatorDialogListener>();
	private UpDownText fromText = null;
	private UpDownText toText = null;
	/**
	 * True only while update() sets the two fields.
	 */
	private boolean lock = false;

	public EquationSolveRange() {
		super(new GridBagLayout());
		setBorder(new TitledBorder("Solve Range"));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 2, 0, 2);
		c.fill = GridBagConstraints.HORIZONTAL;
		add(new JLabel("From"), c);
		c.weightx = 1;
		add(getFromText(), c);
		c.weightx = 0;
		add(new JLabel("To"), c);
		c.weightx = 1;
		add(getToText(), c);
		// Loaded from Config before joining the list, so a new panel starts with the range the
		// others show.
		update();
		ranges.add(this);
	}

	private UpDownText getFromText() {
		if (fromText == null) {
			fromText = new UpDownText();
			fromText.addValueChangeListener(new ValueChangeListener() {
				public void valueChanged(ValueChangeEvent e) {
					changed();
				}
			});
		}
		return fromText;
	}

	private UpDownText getToText() {
		if (toText == null) {
			toText = new UpDownText();
			toText.addValueChangeListener(new ValueChangeListener() {
				public void valueChanged(ValueChangeEvent e) {
					changed();
				}
			});
		}
		return toText;
	}

	/**
	 * Shows the range kept in Config.
	 */
	private void update() {
		lock = true;
		getFromText().setValue(new BigDecimal(Config.getInstance().getSolveFrom()));
		getToText().setValue(new BigDecimal(Config.getInstance().getSolveTo()));
		lock = false;
	}

	private void changed() {
		// While either field holds no value, nothing is stored and no listener is told, so Config
		// keeps the last complete range.
		if (lock || getFromText().getValue() == null || getToText().getValue() == null) {
			return;
		}
		// toPlainString writes no exponent, e.g. 1E+3 is stored as "1000".
		Config.getInstance().setSolveFrom(getFromText().getValue().toPlainString());
		Config.getInstance().setSolveTo(getToText().getValue().toPlainString());
		// This panel is not reloaded, as it already shows the values; the listeners of every
		// panel, this one included, are called once per change.
		for (EquationSolveRange range : ranges) {
			if (range != this) {
				range.update();
			}
			for (CalculatorDialogListener listener : range.listeners) {
				listener.calculatorDialogChanged();
			}
		}
	}

	public void addCalculatorDialogListener(CalculatorDialogListener listener) {
		listeners.add(listener);
	}
}
