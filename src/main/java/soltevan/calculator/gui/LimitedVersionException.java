package soltevan.calculator.gui;

/**
 * Thrown when the Free Edition refuses an action, such as a row past its limit.
 */
public class LimitedVersionException extends Exception {

	private static final long serialVersionUID = 1L;
}
