/*
 * Stores each user setting under its own key in a java.util.prefs node and reads it back with a
 * default when the key is absent. init must run before getInstance, which returns null until then;
 * on the first run the constructor also creates the user id. Each setter goes through put, which
 * stores the value as text and flushes the node straight away. updateMathLibrary passes the
 * library, precision and fraction settings to the Evaluator, and resetToDefault calls it after
 * removing keys so that the defaults take effect immediately.
 */
package soltevan.calculator.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.math.MathContext;
import java.util.UUID;
import java.util.function.Function;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apfloat.Apfloat;

import soltevan.calculator.math.ApfloatMathLib;
import soltevan.calculator.math.DoubleMathLib;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathLib;

/**
 * The user's settings, kept between runs in the user preferences (java.util.prefs), so no folder
 * is needed before the licence is initiated. Every setter stores its value at once.
 */
public class Config {

	/**
	 * Number of recent-file slots, keys "file0" to "file3", used by addFile and removeFile.
	 */
	public static final int MAX_RECENT_FILES = 4;

	/**
	 * Set only by init; until then every caller of getInstance gets null.
	 */
	private static Config instance = null;

	private final Preferences prefs;

	/**
	 * Kept in memory only, so a restart sets it back to 0.
	 */
	private int taskbarPrevious = 0;

	protected Config(Preferences prefs) {
		this.prefs = prefs;
		// a user id is made once
		if (prefs.get("userID", "").isEmpty()) {
			// An empty or missing "userID" key means the first run, so later constructions keep
			// the same id.
			put("userID", UUID.randomUUID().toString());
		}
	}

	/**
	 * Settings live in the per-user node "soltevan/calculator"; calling init again builds a new
	 * Config over the same stored values.
	 */
	public static void init() {
		instance = new Config(Preferences.userRoot().node("soltevan/calculator"));
	}

	public static Config getInstance() {
		return instance;
	}

	/**
	 * Every value is stored as String.valueOf(value), which the typed getters of Preferences parse
	 * back; a stored text that does not parse as the wanted type makes getInt or getBoolean return
	 * the default.
	 */
	private void put(String key, Object value) {
		prefs.put(key, String.valueOf(value));
		try {
			// Flushing on every put writes each change to the backing store at once; a failure is
			// only printed, and the value stays in the in-memory node.
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}

	private int getInt(String key, int def) {
		return prefs.getInt(key, def);
	}

	private boolean getBoolean(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	/**
	 * Sets back the options that Edit > Reset All Settings... lists.
	 */
	public void resetToDefault() {
		// Removing a key makes its getter return the coded default again, for example precision 30
		// and decimal places 10; keys not listed here, such as the math library or the number
		// format, are kept.
		for (String key : new String[] { "windowWidth", "windowHeight", "angleUnit", "fraction", "precision",
				"decimalPlaces", "limitDecimalPlaces", "fixDecimalPlaces", "showScientific", "scientificMaxE" }) {
			prefs.remove(key);
		}
		// The window state is written explicitly rather than removed; the stored value
		// Frame.NORMAL equals the getter's default.
		put("windowState", Frame.NORMAL);
		// The precision and fraction defaults only reach the Evaluator through this call.
		updateMathLibrary();
	}

	/**
	 * Applies the library, precision and fraction settings to the math engine.
	 */
	public void updateMathLibrary() {
		// Only the value 2 selects Apfloat; any other stored value selects the double library.
		// Each library is made once and cached in Util.mathLibs by number class, so switching back
		// and forth reuses the same instance.
		MathLib<? extends Number> lib = getMathLibrary() == 2
				? Util.mathLibs.computeIfAbsent(Apfloat.class, new Function<Class<? extends Number>, MathLib<? extends Number>>() {
					public MathLib<? extends Number> apply(Class<? extends Number> c) {
						return new ApfloatMathLib();
					}
				})
				: Util.mathLibs.computeIfAbsent(Double.class, new Function<Class<? extends Number>, MathLib<? extends Number>>() {
					public MathLib<? extends Number> apply(Class<? extends Number> c) {
						return new DoubleMathLib();
					}
				});
		// Only the Apfloat library takes a precision; the double library ignores the setting.
		if (lib instanceof ApfloatMathLib) {
			((ApfloatMathLib) lib).setPrecision(getPrecision());
		}
		// The library has to be set before fraction mode so that both apply to the same engine
		// state.
		Evaluator.getInstance().setMath(lib);
		Evaluator.getInstance().setFraction(isFraction());
	}

	public MathContext getMathContext() {
		// Uses the precision as the number of significant digits, 30 by default; 0 would mean
		// unlimited precision, and a negative value makes MathContext throw
		// IllegalArgumentException.
		return new MathContext(getPrecision());
	}

	// run state

	public boolean isLastRunSuccessful() {
		// Defaults to true, so a first run counts as following a successful one.
		return getBoolean("lastRunSuccessful", true);
	}

	public void setLastRunSuccessful(boolean lastRunSuccessful) {
		put("lastRunSuccessful", lastRunSuccessful);
	}

	// math

	/**
	 * 1 "Double (Fast)", 2 "Apfloat (High Precision)".
	 */
	public int getMathLibrary() {
		return getInt("mathLibrary", 1);
	}

	public void setMathLibrary(int mathLibrary) {
		put("mathLibrary", mathLibrary);
	}

	public int getPrecision() {
		return getInt("precision", 30);
	}

	public void setPrecision(int precision) {
		put("precision", precision);
	}

	public int getDecimalPlaces() {
		return getInt("decimalPlaces", 10);
	}

	public void setDecimalPlaces(int decimalPlaces) {
		put("decimalPlaces", decimalPlaces);
	}

	public boolean isLimitDecimalPlaces() {
		return getBoolean("limitDecimalPlaces", false);
	}

	public void setLimitDecimalPlaces(boolean limitDecimalPlaces) {
		put("limitDecimalPlaces", limitDecimalPlaces);
	}

	public boolean isFixDecimalPlaces() {
		return getBoolean("fixDecimalPlaces", false);
	}

	public void setFixDecimalPlaces(boolean fixDecimalPlaces) {
		put("fixDecimalPlaces", fixDecimalPlaces);
	}

	public boolean isComma() {
		return getBoolean("comma", true);
	}

	public void setComma(boolean comma) {
		put("comma", comma);
	}

	/**
	 * 0 "1,234.56", 1 "1 234.56", 2 "1 234,56", 3 "1.234,56".
	 */
	public int getNumberFormat() {
		return getInt("numberFormat", 0);
	}

	public void setNumberFormat(int numberFormat) {
		put("numberFormat", numberFormat);
	}

	/**
	 * Util.SCIENTIFIC_NEVER, SCIENTIFIC_ALWAYS or SCIENTIFIC_WHEN.
	 */
	public int getShowScientific() {
		return getInt("showScientific", Util.SCIENTIFIC_WHEN);
	}

	public void setShowScientific(int showScientific) {
		put("showScientific", showScientific);
	}

	public int getScientificMaxE() {
		return getInt("scientificMaxE", 12);
	}

	public void setScientificMaxE(int scientificMaxE) {
		put("scientificMaxE", scientificMaxE);
	}

	public int getInputBase() {
		return getInt("inputBase", 10);
	}

	public void setInputBase(int inputBase) {
		put("inputBase", inputBase);
	}

	public int getCustomInputBase() {
		return getInt("customInputBase", 10);
	}

	public void setCustomInputBase(int customInputBase) {
		put("customInputBase", customInputBase);
	}

	public int getOutputBase() {
		return getInt("outputBase", 10);
	}

	public void setOutputBase(int outputBase) {
		put("outputBase", outputBase);
	}

	public int getCustomOutputBase() {
		return getInt("customOutputBase", 10);
	}

	public void setCustomOutputBase(int customOutputBase) {
		put("customOutputBase", customOutputBase);
	}

	/**
	 * 1 radian, 2 degree, 3 gradian.
	 */
	public int getAngleUnit() {
		return getInt("angleUnit", 1);
	}

	public void setAngleUnit(int angleUnit) {
		put("angleUnit", angleUnit);
	}

	public boolean isFraction() {
		return getBoolean("fraction", false);
	}

	public void setFraction(boolean fraction) {
		put("fraction", fraction);
	}

	/**
	 * The range in which equations are solved, stored as a plain decimal number.
	 */
	public String getSolveFrom() {
		return prefs.get("solveFrom", "-100");
	}

	public void setSolveFrom(String solveFrom) {
		put("solveFrom", solveFrom);
	}

	public String getSolveTo() {
		return prefs.get("solveTo", "100");
	}

	public void setSolveTo(String solveTo) {
		put("solveTo", solveTo);
	}

	// window and system

	/**
	 * 0 system, 1 cross-platform, 2 Quaqua.
	 */
	public int getLookAndFeel() {
		return getInt("lookAndFeel", 0);
	}

	/**
	 * 0 taskbar, 1 system tray, 2 both.
	 */
	public int getTaskbar() {
		return getInt("taskbar", 0);
	}

	public void setTaskbar(int taskbar) {
		// Records the old value before storing the new one, so after setTaskbar(1) from 0
		// getTaskbarPrevious returns 0.
		taskbarPrevious = getTaskbar();
		put("taskbar", taskbar);
	}

	/**
	 * The value before the last change in this run; 0 at start, when no tray icon is installed yet.
	 */
	public int getTaskbarPrevious() {
		return taskbarPrevious;
	}

	public boolean isAutoStart() {
		return getBoolean("autoStart", false);
	}

	public void setAutoStart(boolean autoStart) {
		put("autoStart", autoStart);
	}

	public int getCode() {
		return getInt("code", 0);
	}

	public void setCode(int code) {
		put("code", code);
	}

	public boolean isMultipleInstance() {
		return getBoolean("multipleInstance", false);
	}

	public void setMultipleInstance(boolean multipleInstance) {
		put("multipleInstance", multipleInstance);
	}

	public boolean isAlwaysOnTop() {
		return getBoolean("alwaysOnTop", false);
	}

	public void setAlwaysOnTop(boolean alwaysOnTop) {
		put("alwaysOnTop", alwaysOnTop);
	}

	/**
	 * Null until the window was resized, so the frame is packed.
	 */
	public Dimension getWindowSize() {
		int width = getInt("windowWidth", 0);
		// A missing or non-positive width gives null whatever the height is; the height defaults
		// to 0 when only the width is stored.
		return width <= 0 ? null : new Dimension(width, getInt("windowHeight", 0));
	}

	public void setWindowSize(Dimension windowSize) {
		put("windowWidth", windowSize.width);
		put("windowHeight", windowSize.height);
	}

	public Point getWindowLocation() {
		return new Point(getInt("windowX", 100), getInt("windowY", 100));
	}

	public void setWindowLocation(Point windowLocation) {
		put("windowX", windowLocation.x);
		put("windowY", windowLocation.y);
	}

	public int getWindowState() {
		return getInt("windowState", Frame.NORMAL);
	}

	public void setWindowState(int windowState) {
		put("windowState", windowState);
	}

	// files

	/**
	 * The folder the file chooser starts in.
	 */
	public String getPath() {
		return prefs.get("path", System.getProperty("user.home"));
	}

	public void setPath(String path) {
		put("path", path);
	}

	/**
	 * Recent file slot 0..3; "" when empty.
	 */
	public String getFile(int i) {
		return prefs.get("file" + i, "");
	}

	/**
	 * Puts the file at the top of the recent files, and keeps its folder for the file chooser.
	 */
	public void addFile(String file) {
		String next = file;
		// Shifts entries down one slot at a time, carrying the displaced entry in next; the loop
		// ends early once next is empty, so empty slots stop the shift.
		for (int i = 0; i < MAX_RECENT_FILES && !next.isEmpty(); i++) {
			String previous = getFile(i);
			put("file" + i, next);
			// When the displaced entry is the added file itself, the shift stops there, so the
			// file is not listed twice. Example: [A,B,C,D] with C added becomes [C,A,B,D], while
			// adding E gives [E,A,B,C] and D drops off.
			next = previous.equals(file) ? "" : previous;
		}
		// The file chooser then opens in the folder of the most recently added file.
		setPath(new java.io.File(file).getParent());
	}

	public void removeFile(int i) {
		// Moves every later slot up by one and empties the last. Example: removing slot 1 from
		// [A,B,C,D] gives [A,C,D,""].
		for (; i < MAX_RECENT_FILES; i++) {
			put("file" + i, i + 1 < MAX_RECENT_FILES ? getFile(i + 1) : "");
		}
	}

	// licence and usage

	public String getSerialNumber() {
		return prefs.get("serialNumber", "");
	}

	public void setSerialNumber(String serialNumber) {
		put("serialNumber", serialNumber);
	}

	public String getUserID() {
		return getUserID(true);
	}

	/**
	 * The id made at the first run; callers pass whether it goes to analytics or a URL, and both get
	 * the same id.
	 */
	public String getUserID(boolean analytics) {
		// The analytics flag does not change the result; both overloads return the stored id,
		// which is "" only if the constructor never stored one.
		return prefs.get("userID", "");
	}

	public float getTrialVersion() {
		return prefs.getFloat("trialVersion", 0f);
	}

	public void setTrialVersion(float trialVersion) {
		put("trialVersion", trialVersion);
	}

	public long getTrialStartDate() {
		return prefs.getLong("trialStartDate", 0L);
	}

	public void setTrialStartDate(long trialStartDate) {
		put("trialStartDate", trialStartDate);
	}

	public long getTrialLastUsedDate() {
		return prefs.getLong("trialLastUsedDate", 0L);
	}

	public void setTrialLastUsedDate(long trialLastUsedDate) {
		put("trialLastUsedDate", trialLastUsedDate);
	}

	public int getUsedTotal() {
		return getInt("usedTotal", 0);
	}

	public void incrementUsedTotal() {
		// Reads the stored count and writes it back plus one, starting from 0 when the key is
		// missing.
		put("usedTotal", getUsedTotal() + 1);
	}

	public int getUsedDays() {
		return getInt("usedDays", 0);
	}

	public void incrementUsedDays() {
		put("usedDays", getUsedDays() + 1);
	}

	public void setPromptReviewEnabled(boolean promptReviewEnabled) {
		put("promptReviewEnabled", promptReviewEnabled);
	}

	public void setPromptForumEnabled(boolean promptForumEnabled) {
		put("promptForumEnabled", promptForumEnabled);
	}

	public String getEmail() {
		return prefs.get("email", "");
	}

	public void setFeedbackGiven() {
		put("feedbackGiven", true);
	}
}
