/* Stand-in for Apple's macOS application API (com.apple.eawt), which JDK 17 does not offer. */
package com.apple.eawt;

/** The answer to a quit request; the caller only receives it. */
public class QuitResponse {}
