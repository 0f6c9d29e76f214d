/*
 * Receives each new value of a spinner or slider.
 */
package soltevan.calculator.gui.event;

public interface ValueChangeListener {

	void valueChanged(ValueChangeEvent event);
}
