package soltevan.calculator.gui.event;

import java.util.EventListener;

/**
 * Listens to the rows, the keypad and the settings views. The event may be null.
 */
public interface DialogListener extends EventListener {

	void dialogEventOccurred(DialogEvent event);
}
