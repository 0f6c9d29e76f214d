/* Stand-in for the analytics service's client configuration. It sends nothing anywhere. */
package soltevan.calculator.track;

/** The tracking code that events are recorded under. */
public class AnalyticsConfigData {

	final String trackingCode;

	public AnalyticsConfigData(String trackingCode) {
		this.trackingCode = trackingCode;
	}
}
