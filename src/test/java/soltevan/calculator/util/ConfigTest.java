/*
 * Checks that Config settings are read back by the next init and which of them resetToDefault
 * changes, and how the recent files list orders and removes entries.
 */
package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConfigTest {

	@Test
	void settingsAreKeptAndResetAsListed() {
		Config.init();
		Config config = Config.getInstance();
		config.setAngleUnit(2);
		config.setNumberFormat(3);
		config.setPrecision(60);

		Config.init(); // the next run
		config = Config.getInstance();
		assertEquals(2, config.getAngleUnit());
		assertEquals(3, config.getNumberFormat());
		// Precision 60 is read back as the precision of the MathContext.
		assertEquals(60, config.getMathContext().getPrecision());

		config.resetToDefault();
		assertEquals(1, config.getAngleUnit());
		assertEquals(3, config.getNumberFormat()); // not in the reset list
		// Number format is put back to 0 for the other tests that share the stored settings.
		config.setNumberFormat(0);
	}

	@Test
	void recentFilesKeepTheNewestFirstOnce() {
		Config.init();
		Config config = Config.getInstance();
		// Removing slot 0 MAX_RECENT_FILES times empties the list, whatever an earlier run stored.
		for (int i = 0; i < Config.MAX_RECENT_FILES; i++) {
			config.removeFile(0);
		}
		for (String file : new String[] { "/d/a.smc", "/d/b.smc", "/d/c.smc", "/d/a.smc" }) {
			config.addFile(file);
		}
		// Adding a.smc again moves it to the front instead of listing it twice, giving a, c, b; an
		// empty slot reads as an empty string, and getPath is the folder of the newest file.
		assertEquals("/d/a.smc", config.getFile(0));
		assertEquals("/d/c.smc", config.getFile(1));
		assertEquals("/d/b.smc", config.getFile(2));
		assertEquals("", config.getFile(3));
		assertEquals("/d", config.getPath());

		config.removeFile(0);
		assertEquals("/d/c.smc", config.getFile(0));
		assertEquals("", config.getFile(2));
	}
}
