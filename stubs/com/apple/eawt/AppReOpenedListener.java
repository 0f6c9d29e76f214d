/* Stand-in for Apple's macOS application API (com.apple.eawt), which JDK 17 does not offer. */
package com.apple.eawt;

public interface AppReOpenedListener {
	void appReOpened(AppEvent.AppReOpenedEvent e);
}
