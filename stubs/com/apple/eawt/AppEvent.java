/* Stand-in for Apple's macOS application API (com.apple.eawt), which JDK 17 does not offer. */
package com.apple.eawt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Events given to the application handlers. */
public abstract class AppEvent {

	public static class OpenFilesEvent extends AppEvent {
		private final List<File> files;

		public OpenFilesEvent(List<File> files) {
			this.files = new ArrayList<File>(files);
		}

		public List<File> getFiles() {
			return files;
		}
	}

	public static class AboutEvent extends AppEvent {}

	public static class PreferencesEvent extends AppEvent {}

	public static class QuitEvent extends AppEvent {}

	public static class AppReOpenedEvent extends AppEvent {}
}
