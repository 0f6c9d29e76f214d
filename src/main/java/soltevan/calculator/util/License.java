/*
 * Holds the application's licensing state in static fields shared by every caller. A product
 * subclass fills in names, serial codes, store IDs, limits and URLs, then calls initLicense, which
 * records use statistics and derives the edition from the serial number stored in Config. The rest
 * of the program queries the edition through the is…Edition helpers, gates features with
 * isLimitedEdition and reads per-edition limits such as getMaxPrecision. Trial checks compare the
 * current time with start and last-used timestamps kept in Config and can hold the user in a modal
 * loop until they buy, decline or activate. The operating system is detected once and cached, and
 * it decides which store link is opened.
 */
package soltevan.calculator.util;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import soltevan.calculator.gui.MenuBar;
import soltevan.calculator.gui.SerialDialog;

/**
 * All members are static, so subclasses and callers share one edition state per JVM.
 */
public abstract class License {

	/**
	 * Edition codes; updateEdition writes these same values as bare literals 1 to 3, so
	 * renumbering them means changing it too.
	 */
	public static final int FREE_EDITION = 1;
	public static final int STANDARD_EDITION = 2;
	public static final int PROFESSIONAL_EDITION = 3;
	public static final int TRIAL_EDITION = 4;

	public static int MAX_FREE_EQ = 5;
	/**
	 * Left at 0 until a product's init assigns them; getMaxPrecision returns them for Free and
	 * Standard.
	 */
	public static int MAX_PRECISION_FREE;
	public static int MAX_PRECISION_STANDARD;
	public static final int TRIAL_DAYS = 30; // Trial = 30 days
	
	public static final int WINDOWS = 1;
	public static final int MAC = 2;
	public static final int LINUX = 3;
	
	public static final String year = "2018";
	
	public enum Feature {                        			
		ADD, PRINT_EQUATIONS, PRECISION, RESOLUTION, TABLE, COPY_GRAPH, SAVE_GRAPH, PRINT_GRAPH, SAVE_OBJ                  
	}                                                                 
	
	/**
	 * Starts at 0, which matches no edition constant, until updateEdition runs; with 0, getEdition
	 * reports Professional and getMaxPrecision is unlimited.
	 */
	protected static int edition;
	protected static Version version;
	protected static boolean versionMajor;
	protected static String productName;
	protected static String executableName;
	protected static String fileExtension;
	/**
	 * A serial counts only if it is 33 characters long and starts with prefix + pCode
	 * (Professional) or prefix + sCode (Standard).
	 */
	protected static String prefix;
	protected static String pCode, sCode;
	protected static String storeID_free, storeID_standard, storeID_professional;
	
	protected static String UPDATE_URL;
	protected static String PRODUCT_URL; 
	protected static String BUY_URL;
	protected static String POPUP_URL;
	protected static String HELP_URL;
	protected static String CONTACT_URL;
	protected static String FACEBOOK_URL;
	protected static String COMPARE_URL;
	protected static String FREE_DOWNLOAD_URL;
	protected static String WHATS_NEW_BLOG_URL;
	
	public static final String FORM_POST_URL = "https://www.vendor.example/scripts/formmail/formmail.asp";
	public static final String FORUM_URL = "https://www.vendor.example/graphing-calculator/forum.htm";
	
	/**
	 * Lazily filled caches; -1 and null mean not read yet.
	 */
	private static int OS = -1;
	private static String arch = null;
	private static boolean hasProVersion = false;
	private static boolean updateAvailable = false;
	
	public static void openURL(String url) {
		System.out.println("Opening URL: " + url);
		try {
			// Any Throwable, including a desktop without browse support or a malformed URI, goes
			// to Util.reportError, so callers get no exception from here.
			java.awt.Desktop.getDesktop().browse(new java.net.URI (url));
		} catch (Throwable t) {
			Util.reportError(t);
		}
	}

	/**
	 * Picks the upgrade text by whether Standard is also to be refused, then defers to the
	 * three-argument form.
	 */
	public static boolean isLimitedEdition(Feature feature, boolean limitForStandardEdition) {
		String message = limitForStandardEdition ? "This feature is only available in Professional Edition." : "This feature is not available in Free Edition.";
		
		return isLimitedEdition(feature, message, limitForStandardEdition);
	}
	
	/**
	 * Limits only Free Edition; Standard, Professional and Trial pass.
	 */
	public static boolean isLimitedEdition(Feature feature, String msg) {
		return isLimitedEdition(feature, msg, false);
	}
	
	public static boolean isLimitedEdition(Feature feature, String msg, boolean limitForStandardEdition) { 
		// Free is always limited, Standard only when limitForStandardEdition is true, Trial and
		// Professional never. E.g. Standard with the flag false: !isStandardEdition() and the flag
		// are both false, so the method returns false.
		if (!isTrialEdition() && !isProfessionalEdition() && (!isStandardEdition() || limitForStandardEdition)) {										                                            				                                	
			// Result 0 is the Yes button; No or closing the dialog counts as NoBuy.
			if (JOptionPane.showConfirmDialog(Util.getDialogOwner(), msg + "\nWould you like to upgrade?", "Upgrade", JOptionPane.YES_NO_OPTION) == 0) {   
				Util.analyticsTrack(fileExtension() + "-limited", "YesBuy");
				purchase();                                                                                
			}                                                                                            
			else {				    				
				Util.analyticsTrack(fileExtension() + "-limited", "NoBuy");
			}                                                   				
			
			// The label is tracked twice, with true and then false, whatever the answer was.
			String label = feature + ": " + msg;
			Util.analyticsTrackLimited(label, true);
			Util.analyticsTrackLimited(label, false);
                                                                 
			// Returns true even after the user chose to buy, so the caller still blocks the
			// feature for this call.
			return true; // limited feature
		}                                                                                               
		       
		return false;                                                   
	}                	
	
	public static void showComparePage() {
		openURL(COMPARE_URL);
	}
	
	public static void purchase() {
		// Buying opens the comparison page, not a store.
		showComparePage();
	}
	
	public static void purchaseApp(boolean pro) {
		String storeID = pro ? storeID_professional : storeID_standard;
		
		// Only Windows and Mac have a store link; on Linux nothing opens but the event is still
		// tracked.
		if (isWinOS())
			openURL("ms-windows-store://pdp/?ProductId=" + storeID);
		else if (isMacOS())
			openURL("macappstore://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?id=" + storeID + "&displayable-kind=30");
		
		Util.analyticsTrack("buyapp", pro ? "Professional" : "Standard");
	}
		
	protected static void initLicense() {
		// Statistics are updated before the edition is derived, and the trial check runs only when
		// the derived edition is Trial.
		updateUseStatistics();
		updateEdition();
		
		if (isTrialEdition())			
			checkTrialUpdateEdition();		
	}
	
	public static void updateEdition() {
		// Resets to Free on each call, so a serial that no longer matches downgrades the edition.
		edition = 1; //FREE_EDITION;
		
		String serialNumber = Config.getInstance().getSerialNumber();		
		// Only the serial is uppercased, so a prefix or code containing lowercase letters could
		// never match.
		serialNumber = serialNumber.toUpperCase();
		
		// the serial is a license key, so only its presence is logged
		System.out.println("Serial Number: " + (serialNumber.isEmpty() ? "" : "****"));
		
		// Requires exactly 33 characters; an empty serial fails here and is written back as empty.
		if (serialNumber.length() == 33) {			
			// Professional is tested first, so a serial matching both prefixes counts as
			// Professional.
			if (serialNumber.startsWith(prefix + pCode)) {			
				edition = 3; //PROFESSIONAL_EDITION;
				System.out.println("Edition = PROFESSIONAL_EDITION");
			}						
			else if (serialNumber.startsWith(prefix + sCode)) {			
				edition = 2; // STANDARD_EDITION
				System.out.println("Edition = STANDARD_EDITION");
			}
			else {			
				System.out.println("Invalid.");				
				Config.getInstance().setSerialNumber("");
			}
		}
		else {
			System.out.println("Invalid.");				
			Config.getInstance().setSerialNumber("");
		}
		
		if (edition == 1 && !serialNumber.isEmpty()) // to remove license from free version
			Config.getInstance().setSerialNumber("");

		// Only a paid result refreshes the purchase menus, and only once the menu bar exists, so
		// calls before the GUI is built skip it.
		if (edition != 1 && MenuBar.getInstance() != null)
			MenuBar.getInstance().updatePurchaseMenus();		
	}
		
	public static void popup() {
		openURL(POPUP_URL);
	}
	
	public static void showHelp() {
		openURL(HELP_URL);
	}
	
	public static void showProductPage() {
		openURL(PRODUCT_URL);		
	}
	
	public static void showContact() {
		openURL(CONTACT_URL);			
	}
	
	public static void showFacebook() {
		openURL(FACEBOOK_URL);			
	}
	
	public static void showFreeDownloadPage() {
		openURL(FREE_DOWNLOAD_URL);		
	}
	
	public static boolean isFreeEdition() {
		return edition == FREE_EDITION;
	}	
	
	public static boolean isStandardEdition() {
		return edition == STANDARD_EDITION;	
	}
	
	public static boolean isProfessionalEdition() {
		return edition == PROFESSIONAL_EDITION;
	}
	
	public static boolean isPaidEdition() { 		
		// Paid means Standard or Professional; the unset value 0 also counts, since it is neither
		// Free nor Trial.
		return !isFreeEdition() && !isTrialEdition();
	}
	
	public static Version version() {
		return version;
	}
	
	public static boolean isVersionMajor() {
		return versionMajor;
	}
	
	public static String productName() {
		return productName;
	}
	
	public static int getOS() {
		// os.name is read once; any name not starting with Windows or Mac is treated as Linux.
		if (OS == -1) {
			String osName = System.getProperty("os.name");
			if (osName.trim().startsWith("Windows"))
				OS = WINDOWS;			
			else if (osName.trim().startsWith("Mac"))
				OS = MAC;		
			else
				OS = LINUX;			
		}
		
		return OS;
	}
	
	public static String getOSStr() {
		int os = getOS();
		if (os == WINDOWS) return "Windows";
		else if (os == MAC) return "Mac";
		else return "Linux";
	}
	
	public static String getArch() {
		// Cached after the first non-null read.
		if (arch == null)
			arch = System.getProperty("sun.arch.data.model");
		
		return arch;
	}
	
	public static boolean isMacOS() {
		return getOS() == MAC;
	} 
	
	public static boolean isWinOS() {
		return getOS() == WINDOWS;
	} 
	
	public static boolean isLinuxOS() {
		return getOS() == LINUX;
	} 
				
	public static String fileExtension() {
		return fileExtension;
	}
	
	public static boolean hasProVersion() {
		return hasProVersion;
	}
	
	public static void setHasProVersion(boolean hasProVersion) {
		License.hasProVersion = hasProVersion;
	}
	
	public static String executableName() {
		return executableName;
	}
	
	public static boolean isUpdateAvailable() {
		return updateAvailable;
	}		
	
	/**
	 * Counts one use per call and one used day whenever today's day number differs from the
	 * last-used one. Day numbers are epoch milliseconds divided by 86,400,000, so days roll over
	 * at midnight UTC: a last use at 23:59 UTC and a run at 00:01 UTC count as two days.
	 */
	public static void updateUseStatistics() {
		Config config = Config.getInstance();
		
		config.incrementUsedTotal();
		
		long now = System.currentTimeMillis();
				
		// A zero start date marks the first run; the install time then anchors trial and usage
		// counts.
		if (config.getTrialStartDate() == 0L) // first run
			config.setTrialStartDate(now);
		
		long millsInDay = 24*60*60*1000; // how many milliseconds in a day		
		long today = now / millsInDay;
		long lastUsedDay = config.getTrialLastUsedDate() / millsInDay;
					
		if (today != lastUsedDay) // different days
			config.incrementUsedDays();
			
		// During a trial, checkTrialUpdateEdition stores the last-used time itself, after its
		// clock check.
		if (!isTrialEdition()) // do not set during trial cause the system may be manipulated 			
			config.setTrialLastUsedDate(now);		
	}
	
	public static void checkTrialUpdateEdition() {
		System.out.println("checkTrialUpdateEdition()");
		
		Config config = Config.getInstance();
		
		long now = System.currentTimeMillis();
				
		if (config.getTrialStartDate() == 0L) // first run
			config.setTrialStartDate(now);
		
		long trialDaysRemaining = getTrialDaysRemaining();
					
		System.out.println("Trial used days = " + trialDaysRemaining);
		System.out.println("-------------------------------");
		
		// A clock set back before the stored last-used time, and a trial with no days left, both
		// take the expired path.
		boolean systemClockManipulated = now < config.getTrialLastUsedDate() || trialDaysRemaining <= 0;
						
		// More than TRIAL_DAYS remaining means the start date lies more than a day in the future.
		if (trialDaysRemaining > TRIAL_DAYS || systemClockManipulated) {
			if (systemClockManipulated) 						
				Config.getInstance().setTrialStartDate(348095911767L); // basically lock the trial - year 1981
				
			showTrialExpireMsg("Your " + TRIAL_DAYS + "-day trial is over!", true);									
		}
		else {						
			// Warnings count down from 3 remaining days; with 4 or more nothing is shown. E.g. 2
			// remaining fails the first test and shows the 2-day message.
			if (trialDaysRemaining <= 1)						
				showTrialExpireMsg("Your " + TRIAL_DAYS + "-day trial will end tomorrow!", false);
			else if (trialDaysRemaining <= 2)
				showTrialExpireMsg("Your " + TRIAL_DAYS + "-day trial will end in 2 days!", false);
			else if (trialDaysRemaining <= 3)
				showTrialExpireMsg("Your " + TRIAL_DAYS + "-day trial will end in 3 days!", false);				
			
			// The last-used time advances only on the non-expired path, so a clock set back stays
			// detectable on the next run.
			config.setTrialLastUsedDate(now);
		}
	}

	public static long getTrialDaysRemaining() {
		long now = System.currentTimeMillis();
		
		// Truncating division counts whole elapsed days: a start 10.5 days ago gives 30 - 10 = 20.
		// A start date of 0 gives a large negative value.
		return TRIAL_DAYS - (now - Config.getInstance().getTrialStartDate()) / 24 / 60 / 60 / 1000; // in days
	}
	
	/**
	 * Re-shows the dialog until the user picks Yes or No, or activation leaves a Standard or
	 * Professional edition; closing the dialog falls into the Activate branch. With exit set, Yes
	 * and No end the process, while a successful activation returns and the app continues.
	 */
	private static void showTrialExpireMsg(String msg, boolean exit) {
		Util.analyticsInit();		
			
		while (true) {
			int answer = JOptionPane.showOptionDialog(null, msg + "\nWould you like to purchase?", productName(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {"Yes", "No", "Activate..."}, null);			
			String action = fileExtension() + "-expired";
			
			if (answer == 0) {				
				Util.analyticsTrack(action, "Buy");
				purchase();
				if (exit) System.exit(0);
				return;
			}
			else if (answer == 1) {
				Util.analyticsTrack(action, "NoBuy");
				if (exit) System.exit(0);
				return;
			}
			else {
				Util.analyticsTrack(action, "EnterSerial");
				SerialDialog serialDialog = new SerialDialog(null);	                                        		
				serialDialog.setVisible(true);
				
				if (isStandardEdition() || isProfessionalEdition()) return;
			}
		}		
	}
	
	public static boolean isTrialEdition() {		
		return edition == TRIAL_EDITION;
	}
	
	public static void makeFree() {
		// Sets Professional only while the current time is before the expiry date built here;
		// otherwise edition is left as it is.
		Date expireDate = new GregorianCalendar(2015, 0, 0).getTime();
		if (Calendar.getInstance().getTime().before(expireDate))
			edition = PROFESSIONAL_EDITION;
	}	

	public static boolean isSMC() {
		// The literal comes first, so a null productName gives false instead of an exception.
		return "Smart Math Calculator".equals(productName);
	}

	public static boolean isGC3() {
		return "Graphing Calculator 3D".equals(productName);
	}

	public static void showWhatsNewBlog() {
		openURL(WHATS_NEW_BLOG_URL);		
	}
	
	public static void updateEditionLabel(JLabel editionLabel) {
		if (isTrialEdition()) {
			long trialDaysRemaining = getTrialDaysRemaining();
			// Pluralises days except for exactly 1: 1 gives "Trial Edition (1 day)", 0 gives
			// "Trial Edition (0 days)". Trial and Free are both shown in red.
			editionLabel.setText("Trial Edition (" + trialDaysRemaining + " day" + (trialDaysRemaining == 1 ? "" : "s") + ")");
			editionLabel.setForeground(Color.RED);
		}
		else if (isProfessionalEdition()) {
			editionLabel.setText("Professional Edition");
			editionLabel.setForeground(new Color(51, 102, 255));
		}
		else if (isStandardEdition()) {
			editionLabel.setText("Standard Edition");		
			editionLabel.setForeground(new Color(0, 102, 0));
		}
		else {
			editionLabel.setText("Free Edition");	
			editionLabel.setForeground(Color.RED);
		}        
	}
		
	/**
	 * Yes and Never turn off later review prompts; Later and closing only record the choice. Free
	 * and Trial users get the free store ID, and on Linux Yes opens nothing but still turns the
	 * prompt off.
	 */
	public static void promptAppStoreReview() {
		int result;
		Util.analyticsTrack("review", "Prompt");
    	result = JOptionPane.showOptionDialog(Util.getDialogOwner(), "Rate this app in " + (isWinOS() ? "Windows" : "Mac") + " App Store?", "App Store Review", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {"Yes", "Later", "Never"}, "Yes");

    	if (result == 0) {
    		String storeID;
    		if (isProfessionalEdition()) storeID = storeID_professional;
    		else if (isStandardEdition()) storeID = storeID_standard;
    		else storeID = storeID_free;

			if (isWinOS())
				openURL("ms-windows-store://review/?ProductId=" + storeID);
			else if (isMacOS())
				openURL("macappstore://userpub.itunes.apple.com/WebObjects/MZUserPublishing.woa/wa/addUserReview?id=" + storeID + "&displayable-kind=30");
			
			Config.getInstance().setPromptReviewEnabled(false);
			Util.analyticsTrack("review", "Yes");
    	}
    	else if (result == 1)
    		Util.analyticsTrack("review", "Later");
    	else if (result == JOptionPane.CLOSED_OPTION)
    		Util.analyticsTrack("review", "Close");
    	else if (result == 2) {
    		Config.getInstance().setPromptReviewEnabled(false);
    		Util.analyticsTrack("review", "Never");
    	}
	}
	
	/**
	 * Unlike the review prompt, Yes leaves later forum prompts on; only Never turns them off.
	 */
	public static void promptForum() {
		int result;
		Util.analyticsTrack("forum", "Prompt");
    	result = JOptionPane.showOptionDialog(Util.getDialogOwner(), "We have a new forum!\nBut it needs at least 60 followers before it can go live.\nBe among the first to follow it or post questions.\nVisit the forum page now?", "Forum", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String[] {"Yes", "Later", "Never"}, "Yes");

    	if (result == 0) {
    		openURL(License.FORUM_URL);						
			Util.analyticsTrack("forum", "Yes");
    	}
    	else if (result == 1)
    		Util.analyticsTrack("forum", "Later");
    	else if (result == JOptionPane.CLOSED_OPTION)
    		Util.analyticsTrack("forum", "Close");
    	else if (result == 2) {
    		Config.getInstance().setPromptForumEnabled(false);
    		Util.analyticsTrack("forum", "Never");
    	}
	}	
	
	public static String getEdition() {
		switch (edition) {
			case FREE_EDITION: return "Free Edition";
			case STANDARD_EDITION: return "Standard Edition";
			case PROFESSIONAL_EDITION: return "Professional Edition";
		}
		
		// Trial and the unset value 0 fall through to Professional Edition.
		return "Professional Edition";
	}
	
	public static int getMaxPrecision() {
		switch (edition) {
			case FREE_EDITION: return MAX_PRECISION_FREE;
			case STANDARD_EDITION: return MAX_PRECISION_STANDARD;
		}
		
		// Professional, Trial and any other value get no limit.
		return Integer.MAX_VALUE;
	}
	
}
