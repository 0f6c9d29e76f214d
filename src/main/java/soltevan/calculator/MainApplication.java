package soltevan.calculator;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.UIManager;

import soltevan.calculator.gui.MenuBar;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MemoryWarningSystem;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Mac;
import soltevan.calculator.util.Updater;
import soltevan.calculator.util.Util;
import soltevan.etc.oneinstance.OneInstance;
import soltevan.etc.oneinstance.OneInstanceListener;

/**
 * Application entry and singleton. `instance` is assigned only after the constructor returns, so
 * `getInstance()` is null while the constructor runs.
 */
public class MainApplication {

	public static boolean isMacOpeningFile = false;

	protected static volatile MainApplication instance = null;

	public static MainApplication getInstance() {
		return instance;
	}

	public static void main(String[] args) {
		try {
			System.out.println("Initiating...");

			// Config must be ready before the single-instance check, which reads
			// `isMultipleInstance()`.
			Config.init();

			// check for a running instance before the rest of the initialization
			MainApplication.checkSingleInstance(MainApplication.class, args);

			LicenseSMC.init();

			Log.init();

			try {
				UIManager
						.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}

			FunctionManager.init();

			// The singleton is published only after the whole first startup phase has finished.
			instance = new MainApplication(args);
		} catch (Throwable e) {
			Util.reportError(e);
			// Any startup failure is reported and the process exits with status 0.
			System.exit(0);
		}
	}

	protected JFrame jFrame = null;
	protected MenuBar menuBar = null;
	protected MainPanel mainPanel = null;

	public MainApplication(String[] args) {
		System.out.println("Arguments:");

		for (String arg : args) {
			System.out.println(arg);
		}

		// Kept final so the file-opening thread below can capture it.
		final String file = getFileFromArgs(args);

		try {
			// setup Mac if needed
			if (License.isMacOS()) {
				// This property is set before `getJFrame()` builds the frame and its menu bar.
				System.setProperty("apple.laf.useScreenMenuBar", "true");
			}

			// initialize look and feel
			UIManager.put("TextArea.font", new Font("SansSerif", Font.PLAIN, 12));

			System.out.println("Locale = " + Util.getDefaultLocale());
			System.out.println("Switching to English Locale");
			// The default locale is switched before the decimal formatter is refreshed.
			Locale.setDefault(Locale.ENGLISH);
			JComponent.setDefaultLocale(Locale.ENGLISH);

			// update number formatter
			Util.updateDecimalFormatter();

			// Prompt only when no file was passed and the previous run did not end successfully.
			Util.setPromptBeforeLoadingTempFile(file == null
					&& !Config.getInstance().isLastRunSuccessful());

			Config.getInstance().updateMathLibrary();

			// create and setup frame now
			getJFrame();

			Util.initGUI();

			// setup Mac specific icons and apps handler
			if (License.isMacOS()) {
				Mac.init();
			}

			// if it wasn't autostarted, show the frame
			if (args.length == 0 || !"-autostart".equals(args[0])) {
				// show main frame
				getJFrame().setVisible(true);
			} else {
				// start minimized when autostarted
				if (!License.isMacOS()
						&& Config.getInstance().getTaskbar() == 0) {
					// An autostart shows the frame iconified only off macOS and with taskbar
					// setting 0; otherwise the frame stays hidden.
					getJFrame().setState(Frame.ICONIFIED);
					getJFrame().setVisible(true);
				}
			}

			// download update
			Updater.download();

			new MemoryWarningSystem().start();

			System.out.println("Initiatialization done.");
		} catch (Throwable e) {
			Util.reportError(e);
			System.exit(0);
		}

		try {
			new Thread() {
				@Override
				public void run() {
					try {
						if (MainApplication.isMacOpeningFile) {
							return;
						}

						// no file given: restore the temp file if the last run was successful
						if (file == null) {
							// When the last run failed, nothing is restored here; the prompt flag
							// set earlier in the constructor covers that case.
							if (Config.getInstance().isLastRunSuccessful()) {
								// prepare to listen to crashes
								Config.getInstance().setLastRunSuccessful(false);

								// open the file
								getMainPanel().openTempFile();

								// start temp file saving thread now
								getMainPanel().startSaveTempFileThread();
							}
						} else {
							MainPanel.getInstance().openFile(new File(file));
						}
					} catch (Exception e) {
						Util.reportError(e);
						// Any failure while opening falls back to a new file.
						MainPanel.getInstance().newFile(true);
					}
				}
			}.start();

			// setup taskbar icon if enabled
			if (Config.getInstance().getTaskbar() > 0) {
				try {
					Util.processTaskbarIcon();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Util.addShutdownThread();

			Util.analyticsInit();

			System.out.println("Initiatialization phase 2 done.");
		} catch (Throwable e) {
			// Failures after the frame is up are only printed and the application keeps running.
			e.printStackTrace();
		}
	}

	/**
	 * This method initializes jFrame
	 * 
	 * @return javax.swing.JFrame
	 */
	protected JFrame getJFrame() {
		if (jFrame == null) {
			jFrame = new JFrame();

			Util.setDialogOwner(jFrame);

			// Closing the window does nothing by itself; Util.initGUI attaches the close handling.
			jFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

			if (License.isSMC()) {
				jFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(
						getClass().getResource("/soltevan/calculator/icons/main.gif")));
			}

			jFrame.setContentPane(getMainPanel());

			jFrame.setJMenuBar(getMenuBar());

			jFrame.setTitle(License.productName());
		}

		return jFrame;
	}

	protected MainPanel getMainPanel() {
		if (mainPanel == null) {
			mainPanel = MainPanel.getInstance();
		}

		return mainPanel;
	}

	public void showPreferences() {
		// Uses the field directly; it is set once `getJFrame()` has run in the constructor.
		mainPanel.showDialog(3);
	}

	public MenuBar getMenuBar() {
		if (menuBar == null) {
			menuBar = new MenuBar(getJFrame(), getMainPanel());
		}

		return menuBar;
	}

	/**
	 * A first argument without a leading "-" is the file. An argument starting with "-open" takes
	 * the next one. For example, ["a.txt"] gives "a.txt", ["-open","b.txt"] gives "b.txt", and
	 * ["-autostart"] gives null.
	 */
	private String getFileFromArgs(String[] args) {
		if (args == null) {
			return null;
		}

		if (args.length > 0 && !args[0].startsWith("-")) {
			return args[0];
		} else if (args.length > 1 && args[0].startsWith("-open")) {
			return args[1];
		}

		return null;
	}

	/**
	 * The listener is added before `register` so that activations from later launches reach this
	 * instance. This exits when another instance runs and multiple instances are not allowed.
	 */
	protected static void checkSingleInstance(Class<?> mainClass, String[] args) {
		System.out.println("Checking single instance...");

		OneInstance oneInstance = OneInstance.getInstance();
		oneInstance.addListener(new OneInstanceListener() {
			@Override
			public boolean newInstanceCreated(File workingDir, String[] args) {
				System.out.println("SingleInstance.open()");
				// a launch that comes while this one is still starting waits until it has started
				while (MainApplication.getInstance() == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return false;
					}
				}
				MainApplication.getInstance().newActivation(workingDir, args);

				// return false because the
				// program in this new instance
				// should terminate after
				// extracting arguments
				// for the running instance
				return false;
			}
		});

		boolean isSingleInstance = oneInstance.register(mainClass, args);

		// multiple instance?
		if (!isSingleInstance && !Config.getInstance().isMultipleInstance()) {
			// exit program
			System.out.println("Already running...exit");

			System.exit(0);
		}
	}

	public void newActivation(File workingDir, String[] args) {
		// When multiple instances are allowed, activations from other launches are ignored.
		if (Config.getInstance().isMultipleInstance()) { return; }

		mainPanel.getSettingPanel().updateGUI();

		System.out.println("newActivation()");
		for (String s : args) {
			System.out.println(s);
		}

		final String file = getFileFromArgs(args);

		if (file != null) {
			// a relative name is the later launch's, in its working folder
			mainPanel.openFile(new File(file).isAbsolute() ? new File(file) : new File(workingDir, file));
		}

		showAndBringToFront();
	}

	public void showAndBringToFront() {
		System.out.println("showAndBringToFront");

		// show if hidden
		if (!getJFrame().isVisible()) {
			getJFrame().setVisible(true);
		}

		// An iconified frame is restored instead of raised. Raising is deferred to the event
		// dispatch thread.
		if (getJFrame().getState() == Frame.ICONIFIED) {
			getJFrame().setState(Frame.NORMAL);
		} else if (License.isMacOS()) {
			Mac.bringToFront();
		} else {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					getJFrame().toFront();
				}
			});
		}
	}

}
