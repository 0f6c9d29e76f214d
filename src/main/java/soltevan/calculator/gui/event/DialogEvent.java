package soltevan.calculator.gui.event;

import java.util.EventObject;

/**
 * An event of a row or a view. Commands of EquationPanel: 1 Enter in a field, 2 value edited, 4
 * field gained focus, 5 enable check box toggled, 8 double click; 0 for any other.
 */
public class DialogEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final int command;

	public DialogEvent(Object source) {
		this(source, 0);
	}

	public DialogEvent(Object source, int command) {
		super(source);
		this.command = command;
	}

	public int getCommand() {
		return command;
	}
}
