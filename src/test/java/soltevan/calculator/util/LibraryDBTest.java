/*
 * Exercises LibraryDB with its file pointed into a temporary folder. Entries are added at level 0
 * for categories, 1 for subcategories and 2 for functions, then saved, reloaded into a new
 * instance and read back with their shortcuts. The second test sets a shortcut on a keypad key
 * through its right-click menu and checks that it lands only in that key's slot. Helpers find
 * shortcut keys by colour and menu items by text across open windows.
 */
package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.calculator.gui.InsertShortcutKeyPopup;
import soltevan.calculator.gui.Keyboard;

class LibraryDBTest {

	@Test
	void libraryAndShortcutsSurviveARestart(@TempDir Path dir) {
		// Pointing file into the temp folder before reload keeps the test off the real library and
		// makes it start empty.
		LibraryDB.file = dir.resolve("Library.dat").toFile();
		LibraryDB.reload();
		LibraryDB db = LibraryDB.getInstance();
		assertFalse(db.getFunctions().iterator().hasNext()); // a first start has an empty library

		db.add(0, new LibraryInfo("Geometry", "Shapes"));
		db.add(1, new LibraryInfo("Circles", "", "Geometry"));
		// A function entry holds each form of the name on its own line; the trailing newline
		// yields no empty form.
		db.add(2, new LibraryInfo("area(r)=pi*r^2\narea(a,b)=a*b\n", "Area", "Geometry", "Circles"));
		LibraryDB.save();
		db.setFunctionShortcut("area", 5, 1); // saves by itself

		LibraryDB.reload();
		LibraryDB loaded = LibraryDB.getInstance();
		// reload builds a new instance from the saved file, so everything below is read back from
		// disk.
		assertNotSame(db, loaded);
		assertEquals("Shapes", loaded.get(0, "Geometry").getDescription());
		assertEquals("Geometry", loaded.getSubCategories().iterator().next().getCategory());
		LibraryInfo area = loaded.getFunction("area");
		assertEquals("Circles", area.getSubcategory());
		assertArrayEquals(new String[] {"area(r)=pi*r^2", "area(a,b)=a*b"}, area.getFunctionsAsArray());
		assertEquals("Library > Geometry > Circles > area", area.toPathString());
		// Slot (5, 1) holds area, and an unset slot gives null.
		assertEquals("area", loaded.getFunctionShortcut(5, 1));
		assertNull(loaded.getFunctionShortcut(0, 0));

		// LibraryPanel removes and finds entries through name-only keys
		loaded.remove(2, new LibraryInfo("area"));
		assertNull(loaded.getFunction("area"));
	}

	@Test
	void keypadShortcutIsSavedInTheSlotOfItsKey(@TempDir Path dir) throws Exception {
		if (Config.getInstance() == null) {
			Config.init();
		}
		LibraryDB.file = dir.resolve("Library.dat").toFile();
		LibraryDB.reload();
		LibraryDB db = LibraryDB.getInstance();
		db.add(0, new LibraryInfo("Geometry", ""));
		db.add(1, new LibraryInfo("Circles", "", "Geometry"));
		db.add(2, new LibraryInfo("area(r)=pi*r^2\n", "", "Geometry", "Circles"));
		db.add(2, new LibraryInfo("perimeter(r)=2*pi*r\n", "", "Geometry", "Circles"));
		// ln in slot (0, 0) is the neighbour that must stay unchanged.
		db.setFunctionShortcut("ln", 0, 0);
		// The popup's first menu is the Geometry category, and its first entry is the Circles
		// subcategory.
		JMenu category = (JMenu) new InsertShortcutKeyPopup(null).getComponent(0);
		assertEquals("Circles", ((JMenu) category.getMenuComponent(0)).getText());

		JFrame frame = new JFrame();
		List<JButton> keys = new ArrayList<JButton>();
		// The keyboard is shown so its keys are laid out and showing, then its shortcut keys are
		// collected in component order.
		SwingUtilities.invokeAndWait(() -> {
			frame.setContentPane(new Keyboard(false, true));
			frame.setSize(600, 400);
			frame.setVisible(true);
			collectShortcutKeys(frame.getContentPane(), keys);
		});
		JButton key = keys.get(1); // row 4, second column: slot [0][1]
		try {
			for (String name : new String[] { "area", "perimeter" }) { // both long names: the key spans two columns
				SwingUtilities.invokeAndWait(() -> {
					// A right click dispatched on the key opens the shortcut menu, and the
					// function's item in it is clicked.
					key.dispatchEvent(new MouseEvent(key, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
					findMenuItem(name).doClick();
				});
				assertEquals(name, db.getFunctionShortcut(0, 1));
				assertEquals("ln", db.getFunctionShortcut(0, 0));
			}
		} finally {
			frame.dispose();
		}
	}

	private static void collectShortcutKeys(Container container, List<JButton> keys) {
		for (Component c : container.getComponents()) {
			// Shortcut keys are told apart by their foreground colour; any other container is
			// searched recursively.
			if (c instanceof JButton && c.getForeground().equals(new Color(204, 51, 255))) {
				keys.add((JButton) c);
			} else if (c instanceof Container) {
				collectShortcutKeys((Container) c, keys);
			}
		}
	}

	private static JMenuItem findMenuItem(String text) {
		for (Window window : Window.getWindows()) {
			// Only showing windows are searched, so the items of the open popup are found.
			JMenuItem item = window.isShowing() ? findMenuItem(window, text) : null;
			if (item != null) {
				return item;
			}
		}
		return null;
	}

	private static JMenuItem findMenuItem(Container container, String text) {
		// A JMenu's entries are reached through getMenuComponents; a JMenu itself never matches,
		// and hidden containers are not searched.
		Component[] children = container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents();
		for (Component c : children) {
			JMenuItem item = c instanceof JMenuItem && !(c instanceof JMenu) && text.equals(((JMenuItem) c).getText()) ? (JMenuItem) c
					: c instanceof Container && c.isVisible() ? findMenuItem((Container) c, text) : null;
			if (item != null) {
				return item;
			}
		}
		return null;
	}
}
