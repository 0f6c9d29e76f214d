/*
 * Sets up the application log at startup. Unless debugging, standard output and error are
 * redirected to a log file whose location depends on the OS, and then the product title, usage
 * counts from Config and chosen JVM properties are written to it. getLogString later reads that
 * file back as text. init reads the product name, version and OS from License, so License has to
 * be initialised first.
 */
package soltevan.calculator.util;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;

public class Log {

	private static File file;
	
	public static void init() {	
		System.out.println("Initiating Log...");
		
		// In debug mode it returns before any redirect: output stays on the console, no title or
		// statistics are printed, and file stays null.
		if (Util.DEBUG) {
			System.out.println("disabled!");
			return;
		}
		
		try {						
			String fileStr;
			
			if (License.isWinOS())
				fileStr = Util.getAppDataDir() + "Events.log";				
			else if (License.isMacOS())
				fileStr = System.getProperty("user.home") + "/Library/Logs/" + License.productName + ".log";  
			else
				fileStr = System.getProperty("java.io.tmpdir") + "/" + License.productName + ".log";  
								    			    	
		    // file is assigned before the stream is opened, so getLogString uses this path even if
		    // opening fails below.
		    file = new File(fileStr);
		        	
		    // The same line is printed twice: before the redirect it reaches the console,
		    // afterwards the log file.
		    System.out.println("Redirecting System.out to " + file.getAbsolutePath());		    
		    // Opening a PrintStream on a File truncates an existing file, so each start begins a
		    // fresh log.
		    PrintStream out = new PrintStream(file, "UTF-8");
		    
		    System.setOut(out);
		    System.setErr(out);
			
			System.out.println("Redirecting System.out to " + file.getAbsolutePath());
		}
		catch (Exception e) {			
			// If the redirect fails, output stays on the original streams and startup continues.
			e.printStackTrace();
		}				
		
		String title = License.productName() + " " + License.version();
		// the serial is a license key, so only its presence is logged
		String serialNumber = Config.getInstance().getSerialNumber();
		title += " " + (serialNumber == null || serialNumber.isEmpty() ? "" : "****");
		System.out.println(title);
		
		printUsageStatistics();
		printJavaProperties();							
	}			
	
	private static void printUsageStatistics() {
		Config config = Config.getInstance();
		long now = System.currentTimeMillis();
		long millsInDay = 24*60*60*1000; // how many milliseconds in a day		
		
		System.out.println("Total uses: " + config.getUsedTotal());
		System.out.println("Total days used: " + config.getUsedDays());
		// Counts the install day itself: a start 36 hours ago gives 1 + 1 = 2.
		long installDays = 1 + (now - config.getTrialStartDate()) / millsInDay;
		System.out.println("Total installed days: " + installDays);
	}
	
	private static void printProperty(String key) {		
		// An absent property prints as null.
		System.out.println(key + " = " + System.getProperty(key));
	}
	
	public static void printProperties(Map<?, ?> properties) {
		Object[] keys = properties.keySet().toArray();
		// Sorting gives a stable order; keys of types that can't be compared with each other make
		// Arrays.sort throw ClassCastException.
		Arrays.sort(keys);
		for (Object key : keys) {
			System.out.println(key + " = " + properties.get(key));
		}
		
		System.out.println("-------------------------------------------------");
	}
	
	// Java properties
	private static void printJavaProperties() {
		try {								
			System.out.println("---Java Properties--------------------------------");
						
			printProperty("os.name");
			printProperty("os.version");
			printProperty("os.arch");
			printProperty("java.version");
			printProperty("java.vendor");
			printProperty("java.vm.name");			 			
			printProperty("java.home");
			printProperty("java.io.tmpdir");
			printProperty("user.dir");
			printProperty("user.home");
			printProperty("user.language");
			printProperty("java.class.path");
			printProperty("java.ext.dirs");
			printProperty("java.library.path");
			
			System.out.println("--------------------------------------------------");
						
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getLogString() throws Exception {		
		// Reads the whole file as UTF-8, the encoding of the redirected stream; throws when init
		// skipped the redirect in debug mode, since file is then null.
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
