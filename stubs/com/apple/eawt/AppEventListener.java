/* Stand-in for Apple's macOS application API (com.apple.eawt), which JDK 17 does not offer. */
package com.apple.eawt;

/** Marker for the listeners given to Application.addAppEventListener. */
public interface AppEventListener {}
