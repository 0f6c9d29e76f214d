/*
 * Stand-in for the analytics service's event tracker. It sends nothing anywhere: each event is
 * written to the log (System.out) so a run shows what the program tracks.
 */
package soltevan.calculator.track;

public class JGoogleAnalyticsTracker {

	public static enum GoogleAnalyticsVersion { V_4_7_2 }

	private static String proxy = null;

	private final AnalyticsConfigData config;

	public JGoogleAnalyticsTracker(AnalyticsConfigData config, GoogleAnalyticsVersion version) {
		this.config = config;
	}

	/** Keeps the proxy setting (may be null); the stand-in never connects through it. */
	public static void setProxy(String proxyAddress) {
		proxy = proxyAddress;
	}

	public void trackEvent(String category, String action, String label) {
		System.out.println("Analytics event: " + category + " / " + action + " / " + label
				+ " (" + config.trackingCode + (proxy == null ? "" : ", proxy " + proxy) + ")");
	}
}
