/*
 * Checks that Updater.download fetches the package only when the version file, served by a local
 * HTTP server, names a version newer than License.version, and that it saves the package in the
 * app data directory. The test swaps License's static version and update URL for its own values.
 * The finally block restores both, clears Updater.update and deletes the downloaded file, so later
 * tests see the original state.
 */
package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class UpdaterTest {

	@Test
	void downloadsThePackageOnlyWhenTheVersionIsNewer() throws Exception {
		byte[] pkg = "new package".getBytes(StandardCharsets.UTF_8);
		// A one-element array lets the server's handler lambda read whatever text the test stores
		// later, since a captured local variable must be effectively final.
		String[] versionFile = {""};
		AtomicInteger packageRequests = new AtomicInteger();
		// Port 0 lets the system choose any free port, and the base URL below reads the port it
		// chose.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/version.txt", ex -> {
			byte[] b = versionFile[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.createContext("/calculator-update.bin", ex -> {
			packageRequests.incrementAndGet();
			ex.sendResponseHeaders(200, pkg.length);
			ex.getResponseBody().write(pkg);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		Version oldVersion = License.version;
		String oldURL = License.UPDATE_URL;
		File downloaded = null;
		try {
			License.version = new Version(5, 0);
			License.UPDATE_URL = base + "/version.txt";

			// The version here equals License.version, so no package is requested and
			// Updater.update stays null.
			versionFile[0] = "5.0\n" + base + "/calculator-update.bin\n";
			// join waits for the asynchronous download to finish before the counter is checked.
			Updater.download().join();
			assertEquals(0, packageRequests.get());
			assertNull(Updater.update);
			// 5.0.0 must count as equal to 5.0, not as newer.
			versionFile[0] = "5.0.0\n" + base + "/calculator-update.bin\n";
			Updater.download().join();
			assertEquals(0, packageRequests.get());

			versionFile[0] = "5.1\n" + base + "/calculator-update.bin\n";
			Updater.download().join();
			downloaded = Updater.update;
			assertEquals(1, packageRequests.get());
			assertEquals(new File(Util.getAppDataDir(), "calculator-update.bin"), downloaded);
			assertArrayEquals(pkg, Files.readAllBytes(downloaded.toPath()));
		} finally {
			server.stop(0);
			License.version = oldVersion;
			License.UPDATE_URL = oldURL;
			Updater.update = null;
			if (downloaded != null) {
				downloaded.delete();
			}
		}
	}
}
