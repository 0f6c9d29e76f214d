/*
 * Checked exception that carries only a message, passed to Exception.
 */
package soltevan.calculator.gui;

public class GUIException extends Exception{
	private static final long serialVersionUID = 1L;
	public GUIException(String message){
		super(message);
	}
}
