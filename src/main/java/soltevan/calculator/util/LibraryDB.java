package soltevan.calculator.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The function library: categories, subcategories, functions and the 7x2 keypad shortcut slots.
 * It is kept in Library.dat in the application data folder; a first start has an empty library.
 * Type codes: 0 category, 1 subcategory, 2 function.
 */
public class LibraryDB implements Serializable {
	private static final long serialVersionUID = 1L;

	private static LibraryDB instance = null;

	/**
	 * The library file; null means Library.dat in Util.getAppDataDir().
	 */
	static File file = null;

	private final List<List<LibraryInfo>> lists = new ArrayList<List<LibraryInfo>>();
	private final String[][] shortcuts = new String[7][2];

	private LibraryDB() {
		for (int type = 0; type < 3; type++) {
			lists.add(new ArrayList<LibraryInfo>());
		}
	}

	public static synchronized LibraryDB getInstance() {
		if (instance == null) {
			reload();
		}
		return instance;
	}

	/**
	 * Reads the library from its file; a missing or unreadable file gives an empty library.
	 */
	static synchronized void reload() {
		instance = null;
		try {
			instance = (LibraryDB) Util.loadObject(getFile());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (instance == null) {
			instance = new LibraryDB();
		}
	}

	public static void save() {
		LibraryDB db = getInstance();
		synchronized (db) {
			Util.saveObject(db, getFile());
		}
	}

	private static File getFile() {
		if (file == null) {
			file = new File(Util.getAppDataDir(), "Library.dat");
		}
		return file;
	}

	/**
	 * The function name on keypad slot [row][col], or null for an empty key.
	 */
	public synchronized String getFunctionShortcut(int row, int col) {
		return shortcuts[row][col];
	}

	/**
	 * Puts a function name on keypad slot [row][col] and saves the library.
	 */
	public void setFunctionShortcut(String funcName, int row, int col) {
		synchronized (this) {
			shortcuts[row][col] = funcName;
		}
		save();
	}

	/**
	 * The function of that name, or null when there is none.
	 */
	public LibraryInfo getFunction(String name) {
		return get(2, name);
	}

	public Iterable<LibraryInfo> getFunctions() {
		return getList(2);
	}

	public Iterable<LibraryInfo> getSubCategories() {
		return getList(1);
	}

	/**
	 * A copy of the entries of one type, so callers on other threads may read it while it changes.
	 */
	public synchronized Iterable<LibraryInfo> getList(int type) {
		return new ArrayList<LibraryInfo>(lists.get(type));
	}

	/**
	 * The entry of that type and name, or null.
	 */
	public synchronized LibraryInfo get(int type, String name) {
		int index = lists.get(type).indexOf(new LibraryInfo(name));
		return index == -1 ? null : lists.get(type).get(index);
	}

	public synchronized boolean contains(int type, LibraryInfo info) {
		return lists.get(type).contains(info);
	}

	public synchronized void add(int type, LibraryInfo info) {
		lists.get(type).add(info);
	}

	public synchronized void remove(int type, LibraryInfo info) {
		lists.get(type).remove(info);
	}
}
