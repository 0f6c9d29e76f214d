package soltevan.calculator.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a newer version in the background and starts its package when the program exits.
 */
public class Updater {

	/**
	 * The package once it has been downloaded; null until then.
	 */
	static volatile File update = null;

	/**
	 * Reads the version file at License.UPDATE_URL on a daemon thread: its first line is the
	 * version, its second the address of the package. A newer version's package is downloaded
	 * into the application data folder. Failures are only logged.
	 * 
	 * @return the started thread, or null when auto update is off
	 */
	public static Thread download() {
		if (!Util.AUTO_UPDATE) {
			return null;
		}
		Thread thread = new Thread("Updater") {
			public void run() {
				try {
					URL versionURL = new URL(License.UPDATE_URL);
					String versionLine, packageLine;
					try (BufferedReader in = new BufferedReader(new InputStreamReader(versionURL.openStream(), "UTF-8"))) {
						versionLine = in.readLine();
						packageLine = in.readLine();
					}
					Version version = new Version(versionLine);
					if (!version.isGreaterThan(License.version())) {
						System.out.println("No update: " + version + " is not newer than " + License.version());
						return;
					}
					URL packageURL = new URL(packageLine.trim());
					String name = new File(packageURL.getPath()).getName();
					File file = new File(Util.getAppDataDir(), name.isEmpty() ? "update" : name);
					System.out.println("Downloading update " + version + " from " + packageURL);
					try (InputStream in = packageURL.openStream()) {
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					update = file;
					System.out.println("Update downloaded: " + file);
				} catch (Throwable t) {
					System.out.println("Update failed: " + t);
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * Called at exit: starts the downloaded package, if there is one.
	 */
	public static void install() {
		File file = update;
		if (file == null) {
			return;
		}
		try {
			System.out.println("Installing update: " + file);
			file.setExecutable(true);
			// its output goes nowhere, so it does not die with the program's pipes
			new ProcessBuilder(file.getAbsolutePath()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
