/*
 * Connects the program to the macOS application menu and dock through the com.apple.eawt API. It
 * sets the dock icon, enables full screen on the main frame, and registers handlers that send
 * Finder file opens, About, Preferences, Quit and dock re-open events to the main panel, the main
 * application or the menu bar through their getInstance() accessors.
 */
package soltevan.calculator.util;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.AppReOpenedListener;
import com.apple.eawt.Application;
import com.apple.eawt.FullScreenUtilities;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import java.awt.Toolkit;
import java.io.File;

import soltevan.calculator.MainApplication;
import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.MenuBar;

public class Mac {

	public static void init() {
		System.out.println("Adding mac os x file handler...");
		
		Application application = Application.getApplication();
		
		FullScreenUtilities.setWindowCanFullScreen(Util.getDialogOwnerAsJFrame(), true);		
		
		// The icon resource depends on which product License reports.
		application.setDockIconImage(Toolkit.getDefaultToolkit().getImage(Mac.class.getResource(License.isGC3() ? "/soltevan/grapher/icons/x512.png" : "/soltevan/calculator/icons/mainBig.png")));				
		application.setOpenFileHandler(new OpenFilesHandler() {						
			public void openFiles(AppEvent.OpenFilesEvent e) {
				System.out.println("OpenFileHandler()");
				// The flag is raised before opening, and only the first file of the event is
				// opened.
				MainApplication.isMacOpeningFile = true;				
				File f = e.getFiles().get(0);
				MainPanel.getInstance().openFile(f); 
			}								
		});
		
		application.setAboutHandler(new AboutHandler() {			
			public void handleAbout(AppEvent.AboutEvent e) {				
				System.out.println("AboutHandler()");
				MenuBar.getInstance().showAbout();
			}
		});		
		
		application.setPreferencesHandler(new PreferencesHandler() {			
			public void handlePreferences(AppEvent.PreferencesEvent e) {	
				// Brings the window forward first, then opens the preferences.
				MainApplication.getInstance().showAndBringToFront();
				MainApplication.getInstance().showPreferences(); 
			}
		});
		
		application.setQuitHandler(new QuitHandler() {
			public void handleQuitRequestWith(AppEvent.QuitEvent e, QuitResponse r) {				
				// Quit from the app menu or dock is delegated to MainPanel.exit.
				MainPanel.getInstance().exit();				
			}
		});
				
		application.addAppEventListener(new AppReOpenedListener() {
			public void appReOpened(AppEvent.AppReOpenedEvent e) {				
				// Clicking the dock icon shows the main frame again.
				Util.getDialogOwnerAsJFrame().setVisible(true);
			}
		});
		
	}

	public static void bringToFront() {
		// true asks for all of the app's windows to come forward.
		Application.getApplication().requestForeground(true);
	}
	
}
