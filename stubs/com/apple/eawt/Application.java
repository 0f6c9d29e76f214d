/* Stand-in for Apple's macOS application API (com.apple.eawt), which JDK 17 does not offer. */
package com.apple.eawt;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Taskbar;

/**
 * The shared application object. It keeps the handlers it is given and hands them to
 * java.awt.Desktop where the platform supports the matching action.
 */
public class Application {

	private static Application application = null;

	private OpenFilesHandler openFileHandler;
	private AboutHandler aboutHandler;
	private PreferencesHandler preferencesHandler;
	private QuitHandler quitHandler;
	private AppReOpenedListener reOpenedListener;

	public static synchronized Application getApplication() {
		if (application == null) {
			application = new Application();
		}
		return application;
	}

	private static Desktop getDesktop(Desktop.Action action) {
		return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action) ? Desktop.getDesktop() : null;
	}

	public void setDockIconImage(Image image) {
		if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
			Taskbar.getTaskbar().setIconImage(image);
		}
	}

	public void setOpenFileHandler(OpenFilesHandler handler) {
		openFileHandler = handler;
		Desktop desktop = getDesktop(Desktop.Action.APP_OPEN_FILE);
		if (desktop != null) {
			desktop.setOpenFileHandler(new java.awt.desktop.OpenFilesHandler() {
				public void openFiles(java.awt.desktop.OpenFilesEvent e) {
					openFileHandler.openFiles(new AppEvent.OpenFilesEvent(e.getFiles()));
				}
			});
		}
	}

	public void setAboutHandler(AboutHandler handler) {
		aboutHandler = handler;
		Desktop desktop = getDesktop(Desktop.Action.APP_ABOUT);
		if (desktop != null) {
			desktop.setAboutHandler(new java.awt.desktop.AboutHandler() {
				public void handleAbout(java.awt.desktop.AboutEvent e) {
					aboutHandler.handleAbout(new AppEvent.AboutEvent());
				}
			});
		}
	}

	public void setPreferencesHandler(PreferencesHandler handler) {
		preferencesHandler = handler;
		Desktop desktop = getDesktop(Desktop.Action.APP_PREFERENCES);
		if (desktop != null) {
			desktop.setPreferencesHandler(new java.awt.desktop.PreferencesHandler() {
				public void handlePreferences(java.awt.desktop.PreferencesEvent e) {
					preferencesHandler.handlePreferences(new AppEvent.PreferencesEvent());
				}
			});
		}
	}

	public void setQuitHandler(QuitHandler handler) {
		quitHandler = handler;
		Desktop desktop = getDesktop(Desktop.Action.APP_QUIT_HANDLER);
		if (desktop != null) {
			desktop.setQuitHandler(new java.awt.desktop.QuitHandler() {
				public void handleQuitRequestWith(java.awt.desktop.QuitEvent e, java.awt.desktop.QuitResponse r) {
					// The QuitResponse given here has no performQuit or cancelQuit, unlike Apple's
					// class, so the handler cannot answer the quit request through it.
					quitHandler.handleQuitRequestWith(new AppEvent.QuitEvent(), new QuitResponse());
					// the handler exits the process itself; when it returns, the quit was cancelled
					r.cancelQuit();
				}
			});
		}
	}

	/**
	 * Only the latest listener is kept, and a later call replaces it, whereas Apple's class keeps
	 * every listener that is added.
	 */
	public void addAppEventListener(AppReOpenedListener listener) {
		reOpenedListener = listener;
		Desktop desktop = getDesktop(Desktop.Action.APP_EVENT_REOPENED);
		if (desktop != null) {
			desktop.addAppEventListener(new java.awt.desktop.AppReopenedListener() {
				public void appReopened(java.awt.desktop.AppReopenedEvent e) {
					reOpenedListener.appReOpened(new AppEvent.AppReOpenedEvent());
				}
			});
		}
	}

	/** Brings the application to the front; without platform support, its visible frames. */
	public void requestForeground(boolean allWindows) {
		Desktop desktop = getDesktop(Desktop.Action.APP_REQUEST_FOREGROUND);
		if (desktop != null) {
			desktop.requestForeground(allWindows);
			return;
		}
		for (Frame frame : Frame.getFrames()) {
			if (frame.isVisible()) {
				frame.toFront();
				if (!allWindows) { return; }
			}
		}
	}
}
