package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryDBTest {

	@Test
	void libraryAndShortcutsSurviveARestart(@TempDir Path dir) {
		LibraryDB.file = dir.resolve("Library.dat").toFile();
		LibraryDB.reload();
		LibraryDB db = LibraryDB.getInstance();
		assertFalse(db.getFunctions().iterator().hasNext()); // a first start has an empty library

		db.add(0, new LibraryInfo("Geometry", "Shapes"));
		db.add(1, new LibraryInfo("Circles", "", "Geometry"));
		db.add(2, new LibraryInfo("area(r)=pi*r^2\narea(a,b)=a*b\n", "Area", "Geometry", "Circles"));
		LibraryDB.save();
		db.setFunctionShortcut("area", 5, 1); // saves by itself

		LibraryDB.reload();
		LibraryDB loaded = LibraryDB.getInstance();
		assertNotSame(db, loaded);
		assertEquals("Shapes", loaded.get(0, "Geometry").getDescription());
		assertEquals("Geometry", loaded.getSubCategories().iterator().next().getCategory());
		LibraryInfo area = loaded.getFunction("area");
		assertEquals("Circles", area.getSubcategory());
		assertArrayEquals(new String[] {"area(r)=pi*r^2", "area(a,b)=a*b"}, area.getFunctionsAsArray());
		assertEquals("Library > Geometry > Circles > area", area.toPathString());
		assertEquals("area", loaded.getFunctionShortcut(5, 1));
		assertNull(loaded.getFunctionShortcut(0, 0));

		// LibraryPanel removes and finds entries through name-only keys
		loaded.remove(2, new LibraryInfo("area"));
		assertNull(loaded.getFunction("area"));
	}
}
