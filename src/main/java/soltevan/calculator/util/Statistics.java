/*
 * Times one operation: start stores the wall-clock start, and stop computes the elapsed
 * milliseconds, logs them and shows the time in seconds in the main panel's status field. The
 * static fields hold only one timing at a time, so start has to precede each stop.
 */
package soltevan.calculator.util;

import java.text.DecimalFormat;

import soltevan.calculator.MainPanel;

public class Statistics {
	
	protected static DecimalFormat format = new DecimalFormat();
	
	private static long startTime;
	private static long totalTime;
	
	public static void start() {
		System.out.println("Start Statistics");
		startTime = System.currentTimeMillis();
	}
	
	public static void stop() {		
		// Without a prior start, startTime is 0 and the result is the whole epoch time.
		totalTime = System.currentTimeMillis() - startTime;
		
		System.out.println("Statistics.totalTime = " + totalTime);
		
		// Milliseconds become seconds with the default-locale DecimalFormat: 1234 ms gives "Time =
		// 1.234s" where the locale uses a dot.
		String display = "Time = " + format.format(totalTime / 1000.0) + "s";
			
		System.out.println(display);
		MainPanel.getInstance().getStatusTextField().setText(display);
	}
	
	public static long getTotalTime() {
		return totalTime;
	}
	
}
