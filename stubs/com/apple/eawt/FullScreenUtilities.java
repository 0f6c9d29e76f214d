/* Stand-in for Apple's macOS application API (com.apple.eawt), which JDK 17 does not offer. */
package com.apple.eawt;

import java.awt.Window;

import javax.swing.RootPaneContainer;

public class FullScreenUtilities {

	/** Sets the macOS client property that lets a Swing window go full screen. */
	public static void setWindowCanFullScreen(Window window, boolean canFullScreen) {
		if (window instanceof RootPaneContainer) {
			((RootPaneContainer) window).getRootPane().putClientProperty("apple.awt.fullscreenable", Boolean.valueOf(canFullScreen));
		}
	}
}
