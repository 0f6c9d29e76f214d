/*
 * Static helpers shared across the calculator: number display and parsing, error and warning
 * dialogs, object persistence, main-window setup, OS autostart and tray icon, analytics events, a
 * delayed "Loading" dialog, a single-instance lock and restart. Formatting runs through two shared
 * DecimalFormat instances that updateDecimalFormatter configures from Config; roundCalResult and
 * createNumberBig read them. Most dialog and window methods use the static dialogOwner, so
 * setDialogOwner must be called first, and initGUI, the window listeners and the tray code also
 * expect that owner to be a JFrame. showCancelDialog, closeCancelDialog and
 * isCancelDialogStreamClosed coordinate through static flags across threads.
 */
package soltevan.calculator.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.channels.FileLock;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.apfloat.Apcomplex;
import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;
import org.apfloat.ApfloatRuntimeException;

import soltevan.calculator.MainApplication;
import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.ErrorLogDialog;
import soltevan.calculator.gui.SplashInterface;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.math.MathLib;
import soltevan.calculator.math.Num;
import soltevan.calculator.track.AnalyticsConfigData;
import soltevan.calculator.track.JGoogleAnalyticsTracker;

public class Util {
	
	/**
	 * Boolean.valueOf accepts "true" in any letter case; any other value of the "debug" property
	 * gives false. When true, analyticsInit returns at once, so no analytics events are sent.
	 */
	public static final boolean DEBUG = Boolean.valueOf(System.getProperty("debug", "false"));
	public static final boolean APPSTORE = false;
	public static final int APPSTORE_EDITION = 1;
	public static final boolean AUTO_UPDATE = true;
	
	public static final int MAX_DECIMAL_PLACES = 10000;
	/**
	 * The three values are compared against Config.getShowScientific in roundCalResult; an
	 * unmatched value behaves like SCIENTIFIC_NEVER there.
	 */
	public static final int SCIENTIFIC_NEVER = 1;
	public static final int SCIENTIFIC_ALWAYS = 2;
	public static final int SCIENTIFIC_WHEN = 3;
	public static final String MSG_REG_NAME = LicenseSMC.productName() + " Run";

	/**
	 * Lazily computed by getAppDataDir; null means the path and its folders have not been set up
	 * yet in this process.
	 */
	private static String appDataDir = null;
	
	/**
	 * Shared plain-notation formatter. The parse override rejects partial matches: after
	 * super.parse, if the position is not at the end of the text, the error index is set to where
	 * parsing stopped, the index is reset to 0 and null is returned. For example, "12abc" yields
	 * null with error index 2.
	 */
	private static DecimalFormat formatter = new DecimalFormat(){
		private static final long serialVersionUID = 1L;

		public Number parse(String text, ParsePosition pos) {
			// DecimalFormat does not accept an explicit plus sign in the exponent
			if (text.indexOf("E+") != -1)
				text = text.replaceAll("E\\+", "E");

			Number value = super.parse(text, pos);

			if (pos.getIndex() != text.length()) {
				pos.setErrorIndex(pos.getIndex());
				pos.setIndex(0);
				return null;
			}

			return value;
		}
	};
	/**
	 * Pattern "0.#E0" gives one integer digit and an exponent. Its fraction limits are later
	 * replaced by updateDecimalFormatter. It is used both for scientific output and to find a
	 * value's exponent in the SCIENTIFIC_WHEN case.
	 */
	private static DecimalFormat eformatter = new DecimalFormat("0.#E0");

	/**
	 * Parent for every dialog shown here. Methods such as centerizeDialog, initGUI and the
	 * listeners dereference it or its JFrame cast without a null check.
	 */
	private static Component dialogOwner = null;

	/**
	 * Starts at 26; applyLookAndFeel sets it to 26 or 22 depending on the chosen look and feel.
	 */
	private static int textFieldHeight = 26;

	/**
	 * May stay null, in which case progress calls are ignored.
	 */
	private static SplashInterface splash;

	/**
	 * Captured once at class load, so it keeps the JVM's starting locale even if the default is
	 * changed later.
	 */
	private static final Locale defaultLocale = Locale.getDefault();

	/**
	 * Stays null in debug mode or when analyticsInit fails before creating it; analyticsTrack does
	 * nothing while it is null.
	 */
	private static JGoogleAnalyticsTracker tracker;

	static final Map<Class<? extends Number>, MathLib<? extends Number>> mathLibs = new HashMap<Class<? extends Number>, MathLib<? extends Number>>(3);

	private static TrayIcon trayIcon = null;

	/**
	 * Set when the main window loses activation. The tray click handler treats the window as still
	 * active if this happened less than 1000 ms earlier.
	 */
	private static long lastWindowActiveTime = 0;

	/**
	 * Per-process counters, not persisted. Each is turned into a three-digit sequence number such
	 * as "003" in analytics labels.
	 */
	private static int analyticsUsageCount = 0;

	private static int analyticsLimitCount = 0;

	/**
	 * Shared between the background thread started by showCancelDialog, closeCancelDialog and
	 * isCancelDialogStreamClosed.
	 */
	private static boolean isLoading = false;
	private static boolean cancelDialogStreamClosed = false;

	/**
	 * Read only on the main window's first activation, to decide whether to offer restoring the
	 * previous session.
	 */
	private static boolean promptBeforeLoadingTempFile;

	
	
	
	public static void addShutdownThread() {
		// The hook runs on its own thread at JVM exit. It stops the temp-file save thread before
		// Updater.install runs.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				MainPanel.getInstance().stopSaveTempFileThread();
				Updater.install();
				System.out.println("Exit.");
			}
		});
	}
	
	static {
		// Makes formatter.parse return BigDecimal values; createNumberBig casts the result to
		// BigDecimal and relies on this.
		formatter.setParseBigDecimal(true);
	}

	public static void setTextFieldHeight(int textFieldHeight) {
		Util.textFieldHeight = textFieldHeight;
	}
	
	public static int getTextFieldHeight() {
		return textFieldHeight;
	}
	
	/**
	 * Starts from the current default locale's symbols and overrides both separators for number
	 * formats 0 to 3; any other value keeps the locale's separators. Both formatters get the same
	 * symbols and limits, and the chosen characters are then copied into MathExpression.
	 */
	public static void updateDecimalFormatter() {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
		switch (Config.getInstance().getNumberFormat()) {
		case 0: // 1,234.56
			symbols.setDecimalSeparator('.');
			symbols.setGroupingSeparator(',');
			break;
		case 1: // 1 234.56
			symbols.setDecimalSeparator('.');
			symbols.setGroupingSeparator('\u00a0');
			break;
		case 2: // 1 234,56
			symbols.setDecimalSeparator(',');
			symbols.setGroupingSeparator('\u00a0');
			break;
		case 3: // 1.234,56
			symbols.setDecimalSeparator(',');
			symbols.setGroupingSeparator('.');
			break;
		}
		formatter.setDecimalFormatSymbols(symbols);
		eformatter.setDecimalFormatSymbols(symbols);

		updateDecimalFormatter(formatter);
		updateDecimalFormatter(eformatter);

		
		// A comma decimal separator would clash with a comma between function arguments, so the
		// argument separator becomes ';'. Example: format 3 gives decimal ',', group '.',
		// arguments ';'.
		MathExpression.PARAMETER_COMMA_CHAR = (symbols.getDecimalSeparator() == ',' ? ';' : ',');
		MathExpression.DECIMAL_CHAR = symbols.getDecimalSeparator();
		MathExpression.GROUP_CHAR = symbols.getGroupingSeparator();
	}
	
	/**
	 * Minimum fraction digits apply only when places are fixed, and maximum ones only when places
	 * are limited; otherwise the maximum is Integer.MAX_VALUE. Example with 4 places: fixed and
	 * limited formats 2.5 as "2.5000", while neither flag set gives "2.5".
	 */
	private static void updateDecimalFormatter(DecimalFormat format) {
		format.setGroupingUsed(Config.getInstance().isComma());
		int decimalPlaces = Config.getInstance().getDecimalPlaces();
		format.setMinimumFractionDigits(Config.getInstance().isFixDecimalPlaces() ? decimalPlaces : 0);
		format.setMaximumFractionDigits(Config.getInstance().isLimitDecimalPlaces() ? decimalPlaces : Integer.MAX_VALUE);
	}
	
	/**
	 * Converts a result into its display string. Null gives "", and Num and Float values use their
	 * own toString. Everything else is first converted to the output base; non-decimal bases
	 * return the math library's string unrounded. Decimal values are then rounded and shown in
	 * plain or scientific form according to Config.
	 */
	public static String roundCalResult(Number num) {
		if (num == null) {
			return "";
		}
		if (num instanceof Num) {
			return num.toString();
		}
		if (num instanceof Float) {
			return num.toString();
		}

		num = Evaluator.getInstance().getMath().toRadix(num, Config.getInstance().getOutputBase());
		// results in another base are returned without rounding
		if (Config.getInstance().getOutputBase() != 10) {
			return Evaluator.getInstance().getMath().toString(num);
		}

		int decimalPlaces = Config.getInstance().getDecimalPlaces();
		// A BigDecimal scale is an int, so an Apfloat whose scale falls outside the int range is
		// formatted with Apfloat's own methods instead of being converted below.
		if ((num instanceof Apfloat) && (((Apfloat)num).scale() > Integer.MAX_VALUE || ((Apfloat)num).scale() < Integer.MIN_VALUE)) {
			if (Config.getInstance().isLimitDecimalPlaces()) {
				long scale = ((Apfloat)num).scale();
				// An Apfloat scale counts the digits before the point, so rounding to scale +
				// decimalPlaces significant digits keeps decimalPlaces fraction digits; for
				// example, 123.456 with 2 places rounds to 5 digits, 123.46. Values whose scale is
				// at or below -decimalPlaces are left unrounded.
				if (scale > -decimalPlaces) {
					num = ApfloatMath.round((Apfloat)num, scale + decimalPlaces , RoundingMode.HALF_UP);
				}
				if (Apcomplex.ZERO.compareTo((Apfloat)num) == 0)
					return num.toString();
			}
			
			if (Config.getInstance().getShowScientific() == Util.SCIENTIFIC_NEVER) {
				try {
					// toString(true) asks Apfloat for the non-exponential form. If it throws, a
					// short warning is printed and the default form is returned.
					return ((Apfloat)num).toString(true);
				} catch (ApfloatRuntimeException e) {
					Util.printStackTraceShort(e);
					return num.toString();
				}
			} else {
				return num.toString();
			}
		} else {
			if (num instanceof Apfloat) {
				// Goes through the string form so that DecimalFormat can format the value. The
				// branch test guarantees its scale fits a BigDecimal.
				num = new BigDecimal(num.toString());
			}
			
			boolean showSci = false;
			switch (Config.getInstance().getShowScientific()) {
			case SCIENTIFIC_NEVER: 
				showSci = false; 
				break;
			case SCIENTIFIC_ALWAYS: 
				showSci = true; 
				break;
			case SCIENTIFIC_WHEN: 
				// Example: 0.000012 formats as "1.2E-5", so e is -5. With a max E of 6 the plain
				// form is chosen, but if only 4 fraction digits are allowed, 5 > 4 and the
				// scientific string is returned, since plain output would round to zero. 1234567
				// gives e = 6, which is scientific.
				String output = eformatter.format(num);
				int indexOfE = output.indexOf('E');
				int e = Integer.parseInt(output.substring(indexOfE + 1));
				showSci = (Math.abs(e) >= Config.getInstance().getScientificMaxE());
				// too small to be shown with the allowed number of decimal places
				if (!showSci && e < 0 && Math.abs(e) > formatter.getMaximumFractionDigits())
					return output;
				break;
			}
			
	        return (showSci ? eformatter : formatter).format(num);
		}
    }

	public static Component getDialogOwner() {
		return dialogOwner;
	}

	/**
	 * Returns null when the owner is unset or is not a JFrame. initGUI, sizeListener and the tray
	 * handlers call methods on the result directly.
	 */
	public static JFrame getDialogOwnerAsJFrame() {
		if (dialogOwner instanceof JFrame) {
			return (JFrame)dialogOwner;
		}
		return null;
	}
	
	public static void setDialogOwner(Component dialogOwner) {
		Util.dialogOwner = dialogOwner;
	}

	public static void randomPopup() {
		double random = Math.random();
		// (int)(random * 5) is 0 to 4 with equal chance, so License.popup runs on about one call
		// in five.
		int round = (int)(random * 5d);
		System.out.println("r = " + round);
		if (round == 4) {
			License.popup();
		}
	}

	public static void reportError(String msg) {
		// Closes any pending "Loading" dialog before the error dialog is shown. The confirm dialog
		// blocks the caller until answered; Yes opens the error log dialog.
		Util.closeCancelDialog();
		
		String followup = "Would you like to send us the error log to help you with this problem?";
		String message = msg + "\n" + followup;
		
		System.out.println("ReportError: " + message);
		Util.analyticsTrackUsage("ReportError: " + msg);
		if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(Util.getDialogOwner(), message, "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE)) {
			sendErrorLog();
		}
	}

	public static void reportWarning(String message) {
		System.out.println("ReportWarning: " + message);
		Util.analyticsTrackUsage("ReportWarning: " + message);
		// Blocks the caller until the warning is dismissed; the message is also sent as an
		// analytics usage event.
		JOptionPane.showMessageDialog(Util.getDialogOwner(), message, "Invalid Input", JOptionPane.WARNING_MESSAGE);
	}
	
	public static void sendErrorLog() {
		// A failure to build or show the log dialog is reported in an error dialog rather than
		// propagated.
		try {
			new ErrorLogDialog(Log.getLogString()).setVisible(true);
		} catch(Exception e) {
			e.printStackTrace();
			String err = "Unable to read error log: " + e.getMessage();
			JOptionPane.showMessageDialog(Util.getDialogOwner(), err, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void reportError(Throwable e) {
		e.printStackTrace();
		// Prints the full trace, then passes the combined message from getMessage to the dialog.
		reportError(Util.getMessage(e));
	}
	
	/**
	 * Joins the cause's toString and the message with ": ", and falls back to e.toString() when
	 * both are absent. Example: message "y" with a RuntimeException cause "x" gives "Error:
	 * java.lang.RuntimeException: x: y"; message "disk full" with no cause gives "Error: disk
	 * full".
	 */
	public static String getMessage(Throwable e) {
		String msg = "";
		if (e.getCause() != null) {
			msg += e.getCause().toString();
		}
		if (e.getMessage() != null && !msg.equals("")) {
			msg += ": ";
		}
		if (e.getMessage() != null) {
			msg += e.getMessage();
		}
		if (msg.equals("")) {
			msg = e.toString();
		}
		
		return "Error: " + msg;
	}
	
	/**
	 * Option 0 selects the system look and feel, 1 the cross-platform one, and any other value the
	 * Quaqua class by name. The text field height is 26 for Quaqua or for the system look on
	 * macOS, and 22 otherwise. Any failure, such as a missing class, is printed and leaves the
	 * look and feel unchanged.
	 */
	public static void applyLookAndFeel() {
		final int lookAndFeel = Config.getInstance().getLookAndFeel();
		
		if (lookAndFeel == 2 || (License.isMacOS() && lookAndFeel == 0)) {
			setTextFieldHeight(26);
		} else {
			setTextFieldHeight(22);
		}
		
		System.out.println("Setting Look & Feel to: " + lookAndFeel);
		
		try {
			if (lookAndFeel == 0) {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} else if (lookAndFeel == 1) {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			} else {
				UIManager.setLookAndFeel("ch.randelshofer.quaqua.QuaquaLookAndFeel");
				
				// These UI defaults are set only for the Quaqua option.
				UIManager.put("Component.visualMargin", new Insets(2, 2, 2, 2));
				
				// Fix for separate buttons in scrollbars
		        UIManager.put("ScrollBar.placeButtonsTogether", "false");

		        // Fix for select all on focus
		        UIManager.put("TextField.autoSelect", "false");
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recursively enables a container and its components
	 */
	public static void enable(Container panel, boolean enable) {
		// Swing components are all Containers, so they take the recursive branch and are enabled
		// by the setEnabled call at the top of each recursion.
		panel.setEnabled(enable);
		for (Component c : panel.getComponents()) {
			if (c instanceof Container) {
				enable((Container)c, enable);
			} else {
				c.setEnabled(enable);
			}
		}
	}

	/**
	 * Writes obj with Java serialization, replacing any earlier content of the file. Any failure
	 * is shown through reportError and reported as false.
	 */
	public static boolean saveObject(Object obj, File file) {
		try {
			System.out.println("Saving file: " + file.toString());
			file.createNewFile();
			
			OutputStream fileOutput = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(fileOutput);
			out.writeObject(obj);
			out.close();
			fileOutput.close();
			return true;
		} catch (Exception e) {
			reportError(e);
			return false;
		}
	}

	/**
	 * Computed once and cached. The base is APPDATA on Windows, ~/Library/Preferences on macOS,
	 * the home folder on Linux and an empty string elsewhere. A trailing separator is ensured,
	 * Linux gets a leading dot to hide the folder, and then a vendor folder and a product folder
	 * are added. Each folder is created with a single mkdir, and a failure is only printed.
	 * Example on Linux: "/home/u/." + vendor folder + "/" + product + "/".
	 */
	public static String getAppDataDir() {
		if (appDataDir == null) {
			String sep = System.getProperty("file.separator");
			
			if (License.isWinOS()) {
				appDataDir = System.getenv("APPDATA");
	        } else if (License.isMacOS()) {
	        	appDataDir = System.getProperty("user.home") + "/Library/Preferences/";
	        } else if (License.isLinuxOS()) {
	        	appDataDir = System.getProperty("user.home");
	        } else {
	        	appDataDir = "";
	        }
			
			if (!appDataDir.endsWith(sep))
				appDataDir += sep;

			if (License.isLinuxOS()) {
				appDataDir += ".";
			}
			appDataDir += "Examplesoft" + sep;
			
			File dirFile = new File(appDataDir);
			if (!dirFile.exists()) {
				System.out.println("Creating dir: " + appDataDir);
				boolean mk = dirFile.mkdir();
				if (!mk) {
					System.out.println("Creating dir FAILED!");
				}
			}
			
			appDataDir += License.productName() + sep;
			
			dirFile = new File(appDataDir);
			if (!dirFile.exists()) {
				System.out.println("Creating dir: " + appDataDir);
				boolean mk = dirFile.mkdir();
				if (!mk) {
					System.out.println("Creating dir FAILED!");
				}
			}
		}
		
		return appDataDir;
	}

	/**
	 * A missing file gives null rather than an exception. Otherwise exactly one object is read
	 * through the package-remapping stream.
	 */
	public static Object loadObject(File file) throws IOException, ClassNotFoundException {
		System.out.println("Loading file: " + file.toString());
		if (!file.exists()){ 
			System.out.println("File does not exist!");
			return null;
		}
		
		InputStream inputStream = new FileInputStream(file);
		ObjectInputStream in = createObjectInputStream(inputStream);
		
		Object obj = in.readObject();
		
		in.close();
		inputStream.close();
		
		return obj;
	}
	
	/**
	 * Creates a stream that maps classes of the old javax.media.j3d and javax.vecmath
	 * packages to their org.jogamp counterparts.
	 */
	public static ObjectInputStream createObjectInputStream(InputStream inputStream) throws IOException {
        // Each class descriptor whose name starts with an old package is replaced by the
        // descriptor of the same-named local class in the new package. For example,
        // "javax.vecmath.Point3d" maps to "org.jogamp.vecmath.Point3d". Class.forName throws
        // ClassNotFoundException when that class is absent.
        return new ObjectInputStream(inputStream) {
            @Override
            protected ObjectStreamClass readClassDescriptor()
                    throws IOException, ClassNotFoundException {
                ObjectStreamClass result = super.readClassDescriptor();
                String name = result.getName();
                String[] oldPackages = {"javax.media.j3d.", "javax.vecmath."};
                String[] newPackages = {"org.jogamp.java3d.", "org.jogamp.vecmath."};
                for (int i = 0; i < oldPackages.length; i++) {
                    if (name.startsWith(oldPackages[i])) {
                        return ObjectStreamClass.lookup(Class.forName(newPackages[i] + name.substring(oldPackages[i].length())));
                    }
                }
                return result;
            }
        };
	}

	
	
	public static File getFileChooserDir() {
		// A failure building the File, such as a null path, is printed and gives null.
		try {
			return new File(Config.getInstance().getPath());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void adjustComboBoxSize(JComboBox<String> comboBox) {
		// A client-property hint asking the look and feel for its small variant. Under the
		// cross-platform look (1) the height is also capped at 20 while the width stays unbounded.
		comboBox.putClientProperty("JComponent.sizeVariant", "small");
		if (Config.getInstance().getLookAndFeel() == 1) {
		    comboBox.setMaximumSize(new Dimension(Short.MAX_VALUE, 20));
		}
	}

	public static String processHTMLFormParams(String s) {
		// Only '=' and '&' are percent-encoded, for example "a=b&c" becomes "a%3Db%26c"; every
		// other character passes through unchanged.
		return s.replaceAll("=", "%3D").replaceAll("&", "%26");
	}
	
	public static void resetAllSettings() {
		final String msg;
		{
			String s = "This will reset the following options to their default values:\n";
			s += "\n" + "Window Size ";
			s += "\n" + "AutoUpdateCheck ";
			s += "\n" + "AngleUnit ";
			s += "\n" + "Fraction ";
			s += "\n" + "Precision ";
			s += "\n" + "Number of Decimal Places ";
			s += "\n" + "Scientific Format ";
			s += "\n";
			s += "\n" + "Reset these options to default?";
			msg = s;
		}
		
		// After OK, the system-theme menu item is selected only if the reset changed the look and
		// feel. initGUI then reapplies the window geometry from the reset values.
		if (JOptionPane.showConfirmDialog(getDialogOwnerAsJFrame(), msg, "Reset Settings", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
			int prevLookAndFeel = Config.getInstance().getLookAndFeel();
			Config.getInstance().resetToDefault();
			if (prevLookAndFeel != Config.getInstance().getLookAndFeel()) {
				MainApplication.getInstance().getMenuBar().getSystemThemeMenuItem().setSelected(true);
			}

			Util.initGUI();
		}
	}

	/**
	 * One shared listener instance, so firstTime stays false for the rest of the process even when
	 * initGUI removes and re-adds it. On every activation, focus goes to the current equation
	 * field, falling back to the first panel.
	 */
	private static final WindowAdapter windowListener = new WindowAdapter() {
		boolean firstTime = true;
		public void windowActivated(WindowEvent e) {
			FunctionManager instance = FunctionManager.getInstance();
			ArrayList<EquationPanel> eqPanels = instance.getEqPanels();
			EquationPanel currentEqPanel = instance.getCurrentEqPanel();
			if (currentEqPanel == null && !eqPanels.isEmpty()) {
				currentEqPanel = eqPanels.get(0);
			}
			
			if (currentEqPanel != null) {
				currentEqPanel.getEqTextFieldCurrent().requestFocusInWindow();
			}
			if (firstTime) {
				firstTime = false;
				
				// The stored trial version is the version last run: 0 means a first run and shows
				// nothing, while a smaller value means an update, reported differently for major
				// and minor releases. The current version is recorded afterwards in every case.
				if (Config.getInstance().getTrialVersion() != 0f && Config.getInstance().getTrialVersion() < License.version().toFloat()) {
					if (License.isVersionMajor()) {
						if (0 == JOptionPane.showConfirmDialog(Util.getDialogOwner(), "Congratulations! A new feature has been added to your calculator!\nWould you like to read more about it?" , License.productName(), JOptionPane.YES_NO_OPTION)) {
							License.showWhatsNewBlog();
						}
					} else {
						JOptionPane.showMessageDialog(Util.getDialogOwner(), "Congratulations! Your calculator is updated from v" + Config.getInstance().getTrialVersion() + " to v" + License.version(), "Update", JOptionPane.INFORMATION_MESSAGE);
					}
				}
				Config.getInstance().setTrialVersion(License.version().toFloat());
				
				// Yes restores on a new thread, clearing the last-run flag before opening the temp
				// file. In both branches the temp-file save thread is started only after the temp
				// file is opened or a new file is created.
				if (promptBeforeLoadingTempFile) {
					if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(Util.getDialogOwner(), "Program did not shut down properly last time.\nWould you like to try restoring the previous session?" , License.productName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
						new Thread() {
							public void run() {
								Config.getInstance().setLastRunSuccessful(false);
								MainPanel.getInstance().openTempFile();
								MainPanel.getInstance().startSaveTempFileThread();
							}
						}.start();
					} else {
						MainPanel.getInstance().newFile(true);
						MainPanel.getInstance().startSaveTempFileThread();
					}
				}
			}
		}

		public void windowDeactivated(WindowEvent e) {
			lastWindowActiveTime = System.currentTimeMillis();
		}

		public void windowClosing(WindowEvent e) {
			// On the first close (code 0) of this edition on Windows or macOS, autostart and
			// taskbar mode 2 are switched on and applied. Code becomes 1 even if applying fails,
			// whose errors are only printed, so this happens once.
			if (License.isSMC() && (License.isWinOS() || License.isMacOS())) {
				if (Config.getInstance().getCode() == 0) {
					Config.getInstance().setAutoStart(true);
					Config.getInstance().setTaskbar(2);
					
					try {
						MainPanel.getInstance().getSettingPanel().updateGUI();
						processStartup();
						processTaskbarIcon();
					} catch (Throwable err) {
						err.printStackTrace();
					}
					
					Config.getInstance().setCode(1);
					
					JOptionPane.showMessageDialog(Util.getDialogOwner(), "For faster launch time this calculator will continue running in the background.\nYou can change this behavior by clicking on View > Settings menu.", "Optimized Settings", JOptionPane.INFORMATION_MESSAGE);
				}
			}
			
			// With autostart on, closing hides the window (macOS or taskbar mode 1) or minimizes
			// it, instead of exiting.
			if (Config.getInstance().isAutoStart()) {
				if (License.isMacOS() || (Config.getInstance().getTaskbar() == 1)) {
					Util.getDialogOwner().setVisible(false);
				} else {
					Util.getDialogOwnerAsJFrame().setState(JFrame.ICONIFIED);
				}
			} else {
				MainPanel.getInstance().exit();
			}
		}
		
	};
	
	/**
	 * Size and location are saved only in the NORMAL state, so maximized bounds never replace the
	 * remembered normal ones.
	 */
	private static final ComponentAdapter sizeListener = new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
        	if (getDialogOwnerAsJFrame().getExtendedState() == JFrame.NORMAL)
        		Config.getInstance().setWindowSize(((Component)e.getSource()).getSize());
        }
        public void componentMoved(ComponentEvent e) {
        	if (getDialogOwnerAsJFrame().getExtendedState() == JFrame.NORMAL)
        		Config.getInstance().setWindowLocation(((Component)e.getSource()).getLocation());
        }
    };
    
	private static final WindowStateListener windowStateListener = new WindowStateListener() {
		public void windowStateChanged(WindowEvent e) {
			Config.getInstance().setWindowState(e.getNewState());
		};
	};
    
	public static void initGUI() {
    	// dialogOwner must already be the main JFrame, because jFrame is used without a null
    	// check.
    	Config config = Config.getInstance();
    	JFrame jFrame = getDialogOwnerAsJFrame();
    	
    	// remove listeners to prevent setting current config
    	// rewriting over the user's saved config
    	jFrame.removeWindowListener(windowListener);
    	// The setSize, setLocation and setExtendedState calls below fire events; with these
    	// listeners attached they would write the intermediate values into Config. They are
    	// re-added at the end.
    	jFrame.removeComponentListener(sizeListener);
    	jFrame.removeWindowStateListener(windowStateListener);
    	
    	if (License.isSMC()) {
    		jFrame.setAlwaysOnTop(config.isAlwaysOnTop());
    	}

    	Dimension windowSize = config.getWindowSize();
    	// With no saved size, the packed preferred size is used instead.
    	if (windowSize == null) {
			jFrame.pack();
			windowSize = jFrame.getPreferredSize();
		}
			
		Dimension minimumSize = jFrame.getMinimumSize();
		if (License.isMacOS()) { 
			// fixed minimum width on macOS
			jFrame.setMinimumSize(new Dimension(370, minimumSize.height));
		} else {
			jFrame.setMinimumSize(minimumSize);
		}
    	
		// make sure window size is not bigger than screen
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Example: a saved 1600x1000 size on a 1366x768 screen becomes 1366x768. The screen size
		// is the default toolkit's primary screen.
		windowSize.setSize(
				Math.min(windowSize.width, screenSize.width), 
				Math.min(windowSize.height, screenSize.height)
				);
		jFrame.setSize(windowSize);

		
		// make sure window location is inside screen
    	Point windowLocation = config.getWindowLocation();
    	// Example: x = 1200 with a width of 400 on a 1366-wide screen moves to x = 966. Negative
    	// results are then raised to 0, so the top-left corner is always on screen.
    	if (windowLocation.x + windowSize.width > screenSize.width) {
    		windowLocation.x = screenSize.width - windowSize.width;
    	}
    	if (windowLocation.y + windowSize.height > screenSize.height) {
    		windowLocation.y = screenSize.height - windowSize.height;
    	}
    	windowLocation.x = Math.max(0, windowLocation.x);
    	windowLocation.y = Math.max(0, windowLocation.y);
    	jFrame.setLocation(windowLocation);
    	
    	
	    // Applied after the bounds, so the size and location set above are the frame's
	    // normal-state bounds.
	    jFrame.setExtendedState(config.getWindowState());

		
		
		
		// reset GUI
		if (License.isSMC())
			MainPanel.getInstance().getOnTopToggleButton().setSelected(config.isAlwaysOnTop());
		MainPanel.getInstance().getKeyboard().init();
		MainPanel.getInstance().getDecimalPanel().init();
		MainPanel.getInstance().getSettingPanel().init();
		// A negative divider location resets each split pane to honour its components' preferred
		// sizes.
		MainPanel.getInstance().getDialogSplitPane().setDividerLocation(-1);
		MainPanel.getInstance().getResultSplitPane().setDividerLocation(-1);
		
		// initialize listeners again
		jFrame.addWindowListener(windowListener);
		jFrame.addComponentListener(sizeListener);
		jFrame.addWindowStateListener(windowStateListener);
	}
    
    /**
     * Installs the icon only when the taskbar setting has just changed from 0 to a positive value;
     * a setting of 0 removes it. When both old and new values are positive, nothing changes.
     * Throws when the system tray is unsupported.
     */
    public static void processTaskbarIcon() throws Throwable {
    	if (Config.getInstance().getTaskbar() > 0) {
    		if (Config.getInstance().getTaskbarPrevious() == 0) {
    			installTaskbarIcon();
    		}
    	} else {
    		removeTaskbarIcon();
    	}
    }
    
    /**
     * On Windows, writes a VBScript to the temp folder and runs it with wscript to create or
     * delete a Startup-folder shortcut that passes "-autostart". On macOS, writes or deletes a
     * LaunchAgent plist with RunAtLoad. Other systems do nothing. A missing executable throws
     * RuntimeException before anything is written.
     */
    public static void processStartup() throws Throwable {
    	String autoStartArg = "-autostart";
    	if (License.isWinOS()) { // Windows
        	// This is a VBScript expression that the script itself evaluates to the Startup folder
        	// path plus "<product>.lnk", not a literal path.
        	String lnkFile = "wsc.SpecialFolders(\"Startup\") & \"\\"+License.productName()+".lnk\"";
        	
        	String vbscript = "Set wsc = WScript.CreateObject(\"WScript.Shell\")\n";
        	if (Config.getInstance().isAutoStart()) {
        		// Example: a working folder C:\App\app gives C:\App\<product>.exe, since
        		// getParentDir drops the last path part.
        		File exeFile = new File(getParentDir() + "\\"+License.productName()+".exe");
        		if (!exeFile.exists()) {
        			throw new RuntimeException("Autostart failed! Cannot find " + exeFile.getAbsolutePath());
        		}

        		vbscript += "Set lnk = wsc.CreateShortcut("+lnkFile+")\n";
            	vbscript += "lnk.targetpath = \""+exeFile.getAbsolutePath()+"\"\n";
            	vbscript += "lnk.arguments = \""+autoStartArg+"\"\n";
            	vbscript += "lnk.save\n";
        	} else {
        		vbscript += "Set obj = CreateObject(\"Scripting.FileSystemObject\")\n";
        		vbscript += "If obj.FileExists("+lnkFile+") Then ";
        		vbscript += "obj.DeleteFile("+lnkFile+")\n";
        	}

        	File file = new File(System.getProperty("java.io.tmpdir") + "\\tray.vbs");
        	FileWriter fileWriter = new FileWriter(file);
        	fileWriter.write(vbscript);
        	fileWriter.close();
        	
        	// exec does not wait for the script to finish, and the script's result is not read.
        	Runtime.getRuntime().exec(new String[] { "wscript", file.getPath() });
		} else if (License.isMacOS()) {
			String productNameWithoutSpace = License.productName().replace(" ", "");
			
			String userHome = System.getProperty("user.home");
			System.out.println(userHome);
			File file = new File(userHome + "/Library/LaunchAgents/com.examplesoft." + productNameWithoutSpace + ".plist");
			System.out.println(file);

			if (!Config.getInstance().isAutoStart()) {
				file.delete();
			} else {
				// Example: a working folder /Apps/Calc.app/Contents/Java gives
				// /Apps/Calc.app/Contents/MacOS/<product>.
				String exeFile = getParentDir() + "/MacOS/" + License.productName();
				if (!new File(exeFile).exists()) {
					throw new RuntimeException("Autostart failed! Cannot find " + exeFile);
				}
				
				String plist = "";
				plist += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n";
				plist += "<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" " + "\n";
				plist += "    \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">" + "\n";
				plist += "<plist version=\"1.0\">" + "\n";
				plist += "<dict>" + "\n";
				plist += "    <key>Label</key>" + "\n";
				plist += "\t<string>com.examplesoft." + productNameWithoutSpace + "</string>" + "\n";
				plist += "    <key>ProgramArguments</key>" + "\n";
				plist += "\t<array>" + "\n";
				plist += "\t    <string>" + exeFile + "</string>" + "\n";
				plist += "\t    <string>-autostart</string>" + "\n";
				plist += "\t</array>" + "\n";
				plist += "    <key>RunAtLoad</key>" + "\n";
				plist += "\t<true/>" + "\n";
				plist += "    <key>ProcessType</key>" + "\n";
				plist += "\t<string>Interactive</string>" + "\n";
				plist += "</dict>" + "\n";
				plist += "</plist>" + "\n";
				plist += "\n";
				
				System.out.println(plist);
				
				// mkdir creates only the LaunchAgents folder itself; setExecutable(true, false)
				// grants execute to all users, not just the owner.
				file.getParentFile().mkdir();
				file.createNewFile();
				file.setExecutable(true, false);
				
				FileWriter fileWriter = new FileWriter(file);
	        	fileWriter.write(plist);
	        	fileWriter.close();
				
			}
			
		}
    	
    	
    }

	/**
	 * Cuts user.dir at its last separator, for example "/a/b/c" gives "/a/b". A path with no
	 * separator makes substring throw.
	 */
	private static String getParentDir() {
		String currDir = System.getProperty("user.dir");
    	return currDir.substring(0, currDir.lastIndexOf(System.getProperty("file.separator")));
	}
	
    public static void popTaskbarMsg(String text) {
		// Any Throwable, including one raised while no tray icon exists, is caught and only a line
		// is printed.
		try {
			trayIcon.displayMessage(License.productName(), text, TrayIcon.MessageType.INFO);
		} catch (Throwable e) {
			System.out.println("Unsupported Java6 call!!");
		}
		
	}
	

	public static void setSplash(SplashInterface splash) {
		Util.splash = splash;
	}
	
	/**
	 * Forwards text to the splash screen when one is set; otherwise the call is ignored.
	 */
	public static void progress(String txt) {
		if (splash != null) {
			splash.progress(txt);
		}
	}

	public static void centerizeDialog(JDialog dialog) {
		// Centres using both windows' current sizes, so the dialog should be sized first. Example:
		// owner at (100, 50) sized 800x600 and dialog 200x100 gives (400, 300).
		dialog.setLocation(
				dialogOwner.getLocation().x+ (dialogOwner.getWidth() - dialog.getWidth())/2, 
				dialogOwner.getLocation().y+ (dialogOwner.getHeight() - dialog.getHeight())/2 
				);
	}

	public static Locale getDefaultLocale() {
		return defaultLocale;
	}

	/**
	 * Splits the version on '.' or '_'. "1.8.0_291" gives 8 >= 6, so true; "1.5.0_22" gives false;
	 * "17.0.2" is true because its first part exceeds 1. A part that is not a plain integer gives
	 * false.
	 */
	public static boolean isJava6OrSuperior() {
		String javaVersion = System.getProperty("java.version");
		String[] javaVersionParts = javaVersion.split("\\.|_");
		if (javaVersionParts.length >= 1) {
			try {
				// versions 9 and later start with the major number
				if (Integer.parseInt(javaVersionParts[0]) > 1)
					return true;
				if (Integer.parseInt(javaVersionParts[1]) < 6) 
					return false;
			} catch (NumberFormatException e) {
				return false;
			}
			return true;
		}
		
		return false;
	}

	public static void adjustComboBoxMaxSize(JComboBox<String> comboBox) {
		// Caps the maximum size at the current preferred size, so box-style layouts do not stretch
		// the combo box.
		comboBox.setMaximumSize(comboBox.getPreferredSize());
	}
	
	/**
	 * Copies the reference button's preferred size into all three size limits. With heightOnly,
	 * clearing the preferred size first makes getPreferredSize report the button's natural width,
	 * which is kept while only the height is taken from the reference.
	 */
	public static void resizeButton(AbstractButton button, JButton referenceButton, boolean heightOnly) {
		if (heightOnly)
			button.setPreferredSize(null);
		Dimension refSize = referenceButton.getPreferredSize();
		Dimension size = new Dimension(heightOnly ? button.getPreferredSize().width : refSize.width, refSize.height);
		button.setMinimumSize(size);
		button.setPreferredSize(size);
		button.setMaximumSize(size);
		button.revalidate();
	}


	/**
	 * Throws when the system tray is unsupported. The TrayIcon is built once and reused, so a
	 * later reinstall adds the same icon with its listeners.
	 */
	private static void installTaskbarIcon() throws Throwable {
		System.out.println("Installing Taskbar Icon...");
		
		if (!SystemTray.isSupported()) {
			throw new Exception("System Tray Icon is not supported!");
		}
		
		if (trayIcon == null) {
			Image image;
			
			if (License.isMacOS() && License.isSMC()) {
				image = Toolkit.getDefaultToolkit().getImage(MainApplication.class.getResource("/soltevan/calculator/icons/traymac.gif"));
			} else 
			{
				image = getDialogOwnerAsJFrame().getIconImage();
			}
			
			trayIcon = new TrayIcon(image, License.productName());
			trayIcon.setImageAutoSize(true);
			
			trayIcon.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON1) {
						// A left click on a visible, non-minimized window that is active, or was
						// active within the last second, hides or minimizes it, using the same
						// rule as windowClosing. Any other left click, including a multi-click,
						// brings the window to the front.
						boolean isWindowActive = getDialogOwnerAsJFrame().isActive() || System.currentTimeMillis() - lastWindowActiveTime < 1000;
						if (getDialogOwner().isVisible() && getDialogOwnerAsJFrame().getState() != JFrame.ICONIFIED && isWindowActive && e.getClickCount() <= 1) {
							if (Config.getInstance().getTaskbar() == 1 || License.isMacOS()) {
								Util.getDialogOwner().setVisible(false);
							} else {
								getDialogOwnerAsJFrame().setState(JFrame.ICONIFIED);
							}
						} else {
							MainApplication.getInstance().showAndBringToFront();
						}
					}
				}
			});
			
			// The Open/Exit popup menu is attached everywhere except macOS.
			if (!License.isMacOS()) {
				MenuItem openMenuItem = new MenuItem("Open");
				openMenuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainApplication.getInstance().showAndBringToFront();} });
				MenuItem exitMenuItem = new MenuItem("Exit");
				exitMenuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { MainPanel.getInstance().exit(); } });

				PopupMenu systemTrayPopupMenu = new PopupMenu();
				systemTrayPopupMenu.add(openMenuItem);
				systemTrayPopupMenu.add(exitMenuItem);
				
				trayIcon.setPopupMenu(systemTrayPopupMenu);
			}
		}
		
		SystemTray tray = SystemTray.getSystemTray();
		tray.add(trayIcon);
	}
	
	private static void removeTaskbarIcon() {
		System.out.println("Removing Taskbar Icon...");
		
		// Does nothing when the tray is unsupported; SystemTray.remove also ignores a null icon or
		// one that was never added.
		if (!SystemTray.isSupported()) {
			return;
		}

		SystemTray tray = SystemTray.getSystemTray();
		tray.remove(trayIcon);
		
	}

	public static void printTable(JTable table, PrinterJob job, PrintRequestAttributeSet att) throws PrinterException {
		// Prints fitted to page width with no header, footer or print dialog, in non-interactive
		// mode on the job's print service, so the call blocks until printing ends.
		table.print(JTable.PrintMode.FIT_WIDTH, null, null, false, att, false, job.getPrintService());
	}

	public static void applySelectOnFocus(JSpinner spinner) {
		// Assumes the spinner's editor is a DefaultEditor; any other editor makes the cast throw.
		applySelectOnFocus(((JSpinner.DefaultEditor)spinner.getEditor()).getTextField());
	}
	
	public static void applySelectOnFocus(final JTextComponent textComponent) {
		textComponent.addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {}
			
			// Selection is delayed on a separate thread, by 250 ms on macOS and 25 ms elsewhere,
			// then done on the event thread. This way it takes effect after the events that gave
			// the focus have been handled.
			public void focusGained(FocusEvent e) {

				new Thread(new Runnable() {
					public void run() {
						try { Thread.sleep(License.isMacOS() ? 250 : 25); } catch (InterruptedException e1) {}
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								textComponent.selectAll();
							}
						});
					}
				}).start(); 
			}
		});
		
		// prevent deselect when user mistakenly moves mouse
		final MouseMotionListener selectAllOnDrag = new MouseMotionListener() {
			public void mouseMoved(MouseEvent e) {}
			
			// Every drag reselects all text, so partial drag-selection is not possible in these
			// fields.
			public void mouseDragged(MouseEvent e) {
				textComponent.selectAll();
			}
		};
		
		textComponent.addMouseMotionListener(selectAllOnDrag);
	}
	
	/**
	 * Skipped in debug mode and when already initialized. It must run before the main window's
	 * first activation, which overwrites the stored trial version that isNew and isUpdate read. A
	 * first run sends only "new", because the else-if skips "update" even though 0 is also below
	 * the current version.
	 */
	public static void analyticsInit() {
		if (Util.DEBUG) return;
		
		if (tracker != null) return;
		
		try {
			boolean isNew = Config.getInstance().getTrialVersion() == 0f;
			boolean isUpdate = Config.getInstance().getTrialVersion() < License.version().toFloat();
			
			// The proxy comes from the http_proxy environment variable, which may be unset.
			JGoogleAnalyticsTracker.setProxy(System.getenv("http_proxy"));
			AnalyticsConfigData config = new AnalyticsConfigData("YOUR_TRACKING_ID");
			tracker = new JGoogleAnalyticsTracker(config, JGoogleAnalyticsTracker.GoogleAnalyticsVersion.V_4_7_2);
			
			String action = License.fileExtension() + "-";
			if (isNew) {
				analyticsTrack(action + "new", "");
			} else if (isUpdate) {
				analyticsTrack(action + "update", "");
			}
			analyticsTrack(action + "use", "");
			
			Util.analyticsTrackUsage("init");
		}  catch (Throwable e){
			e.printStackTrace();
		}
	}

	public static void analyticsTrack(String action, String label) {
		analyticsTrack(action, label, true);
	}
	
	/**
	 * Does nothing until analyticsInit has created the tracker. ')' and '*' are replaced, so
	 * "f(x)*2" becomes "f(x'1'22". A null label becomes "null", and the user ID is prefixed as "ID
	 * | label", or stands alone when the label is blank. Errors are printed only.
	 */
	public static void analyticsTrack(String action, String label, boolean appendUserID) {
		if (tracker != null) {
			try {
				System.out.println(label);
				String labelWithoutBrackets;
				if (label == null) {
					labelWithoutBrackets = "null";
				} else {
					labelWithoutBrackets = label.replace(")", "'1").replace("*", "'2");
				}
				
				String idAndLabel;
				if (appendUserID) {
					idAndLabel =
						Config.getInstance().getUserID() + 
						(labelWithoutBrackets.trim().isEmpty() ? "" : " | " + labelWithoutBrackets);
				} else { 
					idAndLabel = labelWithoutBrackets;
				}
				
				System.out.println("Event: " + action + " > " + idAndLabel);
				tracker.trackEvent("App", action, idAndLabel);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs only for the free edition with at most 3 recorded uses. It sends one plain event and
	 * one with the user ID and a numbered label, for example "2.003 init" on the third call with 2
	 * uses. The counter advances only when events are sent.
	 */
	public static void analyticsTrackUsage(String label) {
		int usedTotal = Config.getInstance().getUsedTotal();
		if (License.isFreeEdition() && usedTotal <= 3) {
			String action = License.fileExtension() + "-usage";
			analyticsTrack(action, label, false);
			analyticsTrack(action, usedTotal + "." + String.format("%03d", ++analyticsUsageCount) + " " + label, true);
		}
	}
	
	public static void analyticsTrackLimited(String label, boolean appendUserID) {
		// The numbered prefix is built, and the counter advanced, only when the user ID is
		// appended.
		String counterStr;
		if (appendUserID) {
			counterStr = Config.getInstance().getUsedTotal() + "." + String.format("%03d", ++analyticsLimitCount) + " ";
		} else {
			counterStr = "";
		}
			
		analyticsTrack(License.fileExtension() + "-limited", counterStr + label, appendUserID);
	}

	/**
	 * Text components, and anything inside them, are skipped, so they keep their focusability.
	 */
	public static void setFocusable(Component component, boolean focusable) {
		if (!(component instanceof JTextComponent)) {
			component.setFocusable(focusable);
			if (component instanceof Container) {
				for (Component c : ((Container)component).getComponents()) {
					setFocusable(c, focusable);
				}
			}
		}
	}

	public static void printStackTraceShort(Exception e) {
		System.out.println("Warning: " + e.getMessage());
		// Element 0 is getStackTrace itself and element 1 this method, so element 2 is normally
		// the caller; the printed frame is the caller's, not the exception's.
		System.out.println(Thread.currentThread().getStackTrace()[2]);
	}

	/**
	 * Locks "lock.cfg" in the working folder. tryLock returns null when another process holds the
	 * lock, giving false. Any exception, including a lock already held by this JVM, also gives
	 * false. On success the lock is held until the shutdown hook releases it and deletes the file.
	 */
	public static boolean lockInstance() {
		try {
			final File file = new File("lock.cfg");
			final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			final FileLock fileLock = randomAccessFile.getChannel().tryLock();
			if (fileLock == null) {
				randomAccessFile.close();
				return false;
			} else {
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() {
						try {
							fileLock.release();
							randomAccessFile.close();
							file.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the shared instance itself, so changes made by callers affect all formatting and
	 * parsing here.
	 */
	public static DecimalFormat getFormatter() {
		return formatter;
	}

	/**
	 * Removes all action listeners, runs f, then re-adds them in their original order even if f
	 * throws. Listeners added while f runs stay attached.
	 */
	public static void doWithoutTriggeringListeners(JComboBox<String> component, Runnable f) {
		ActionListener[] actionListeners = component.getActionListeners();
		for (ActionListener listener : actionListeners) {
			component.removeActionListener(listener);
		}
		try {
			f.run();
		} finally {
			for (ActionListener listener : actionListeners) {
				component.addActionListener(listener);
			}
		}
	}

	/**
	 * One-shot: returns true once after the cancel dialog closed the stream, then resets the flag.
	 */
	public static boolean isCancelDialogStreamClosed() {
		if (cancelDialogStreamClosed) {
			cancelDialogStreamClosed  = false;
			return true;
		}
		return false;
	}
	
	public static void showCancelDialog(final String msg) {
		showCancelDialog(msg, null);
	}

	/**
	 * The 500 ms sleep means a load that calls closeCancelDialog within that time never shows the
	 * dialog. showOptionDialog blocks this thread until the dialog is cancelled or disposed; once
	 * it returns, a given stream is closed and the flag raised. The "Loading" title is what
	 * closeCancelDialog matches.
	 */
	public static void showCancelDialog(final String msg, final ObjectInputStream in) {
		isLoading = true;
		cancelDialogStreamClosed  = false;
		
		new Thread() {
			@Override
			public void run() {
				try { Thread.sleep(500); } catch (InterruptedException e1) { e1.printStackTrace(); }
				if (isLoading) {
					JOptionPane.showOptionDialog(getDialogOwner(), msg + "...please wait", "Loading", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, new String[]{"Cancel"}, null);
					try {
						if (in != null) {
							cancelDialogStreamClosed  = true;
							in.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	public static void closeCancelDialog() {
		// Clearing isLoading stops a thread still in its sleep from showing the dialog.
		// Already-open dialogs are found by their "Loading" title and disposed on the event
		// thread.
		isLoading = false;
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				Window[] windows = Window.getWindows();
				for (Window window : windows) {
					if (window instanceof JDialog) {
						JDialog dialog = (JDialog)window;
						if (dialog.getTitle().equals("Loading")) {
							dialog.dispose();
						}
					}
				}
			}
		});
	}

	public static boolean isNumeric(String str) {
		// True only when createNumber succeeds; any exception gives false. The result depends on
		// the current separators, so "1,5" may or may not be numeric.
		try {
			createNumber(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static void setPromptBeforeLoadingTempFile(
			boolean prompt) {
		promptBeforeLoadingTempFile = prompt;
	}

	public static void showMessageDialog(int type, String msg) {
		JOptionPane.showMessageDialog(getDialogOwner(), msg, License.productName(), type);
	}

	/**
	 * Parses with the shared formatter, then converts the BigDecimal with the evaluator's current
	 * math library.
	 */
	public static Number createNumber(String numStr) {
		MathLib<Number> math = Evaluator.getInstance().getMath();
		BigDecimal bigDecimal = createNumberBig(numStr);
		return math.createNumber(bigDecimal);
	}

	/**
	 * Trims first; empty input throws. The parser must consume the whole string, so "12abc" throws
	 * NumberFormatException naming the untrimmed input, while "1.5E+3" gives 1500.
	 */
	public static BigDecimal createNumberBig(String numberString) {
		String numStr = numberString.trim();
		if (numStr.isEmpty()) {
			throw new NumberFormatException("Invalid number: Empty value");
		}
		BigDecimal value = (BigDecimal)getFormatter().parse(numStr, new ParsePosition(0));
		if (value == null) {
			throw new NumberFormatException("Invalid number: " + numberString);
		}
		return value;
	}

	public static void applyLimitedFeature(JComponent c, boolean pro) {
	}

	public static void applyLimitedFeature(JComponent c) {
		applyLimitedFeature(c, false);
	}


	public static void restartApplication() {
		// On Linux the user is only told to restart manually.
		if (License.isLinuxOS()) {
			JOptionPane.showMessageDialog(getDialogOwner(), "This change requires a restart otherwise it may not function properly.\nPlease restart the program.", License.productName(), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		
		if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(getDialogOwner(), "This change requires a restart otherwise it may not function properly.\nWould you like to restart the program now?", License.productName(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))
			return;
		
		try {
			System.out.println("Restarting...");
			
			String userDir = System.getProperty("user.dir");
			// On Windows, exits even when the executable is not found, so no new instance starts
			// then. System.exit runs the shutdown hooks, including the one that releases the
			// instance lock.
			if (License.isWinOS()) {
				String exeFile = userDir + File.separator + ".." + File.separator + License.productName() + ".exe";
				if (new File(exeFile).exists()) {
					System.out.println(exeFile);
					Runtime.getRuntime().exec(new String[] { exeFile });
				}
				
				System.exit(0);
			} else if (License.isMacOS()) {
				
				// Example: "/Apps/Calc.app/Contents/Java" gives "/Apps/Calc.app", since indexOfApp
				// + 4 keeps ".app". The script's one-second sleep gives this process time to exit
				// before open runs.
				int indexOfApp = userDir.indexOf(".app");
				if (indexOfApp != -1) {
					String appFile = userDir.substring(0, indexOfApp + 4);
					if (new File(appFile).exists()) {
						File scriptFile = File.createTempFile("gc3_tmp_", ".sh"); 
						FileWriter writer = new FileWriter(scriptFile);
						writer.write("sleep 1\n");
						writer.write("open \"" + appFile + "\"\n");
						writer.flush();
						writer.close();
						
						System.out.println("open " + appFile);
						System.out.println("sh " + scriptFile.getAbsolutePath());
						Runtime.getRuntime().exec(new String[] { "sh", scriptFile.getAbsolutePath() });
					}
				}
				

				// Systems other than Windows and macOS reach neither exit, so a confirmed restart
				// does nothing there.
				System.exit(0);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


}
