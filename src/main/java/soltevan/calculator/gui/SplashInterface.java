package soltevan.calculator.gui;

/**
 * A start-up screen that shows progress messages.
 */
public interface SplashInterface {

	void progress(String text);
}
