/*
 * Configures License for this calculator product by assigning its version, name, serial codes,
 * store IDs, precision limits and vendor URLs to License's shared static fields, then hands over
 * to initLicense. The assignments must come first, because initLicense derives the edition from
 * prefix and the codes.
 */
package soltevan.calculator.util;

import soltevan.calculator.gui.PurchaseDialog;

public class LicenseSMC extends License {

	public static void init() {
		System.out.println("Initiating License...");

		version = new Version(5, 0);
		versionMajor = false;
		productName = "Smart Math Calculator";
		fileExtension = "smc";
		
		pCode = "<P_CODE>";
		sCode = "<S_CODE>";
		// Store IDs depend on the OS: Windows gets only a free ID, Mac gets all three, and on
		// Linux all stay null.
		if (isWinOS()) 
			storeID_free = "<STORE_ID_FREE_WINDOWS>";
		else if (isMacOS()) {
			storeID_free = "<STORE_ID_FREE_MAC>";	
			storeID_standard = "<STORE_ID_STANDARD_MAC>";	
			storeID_professional = "<STORE_ID_PROFESSIONAL_MAC>";	
		}			
		
		MAX_PRECISION_FREE = 100;
		MAX_PRECISION_STANDARD = 1000;
				
		License.setHasProVersion(true);
		
		executableName = "calculator";

		// Appended as a query string to most product URLs; the Facebook and update URLs go without
		// it.
		String code = "?app=" + Config.getInstance().getUserID(false);
        
		CONTACT_URL = "https://www.vendor.example/contact.htm" + code;
		UPDATE_URL = "https://www.vendor.example/app/calculator_version.txt";
		PRODUCT_URL = "https://www.vendor.example/math-calculator/" + code;
		BUY_URL = "https://www.vendor.example/math-calculator/buy.htm" + code;		
		POPUP_URL = "https://www.vendor.example/math-calculator/offer.htm" + code;		
		HELP_URL = "https://www.vendor.example/math-calculator/help.htm" + code;				
		FACEBOOK_URL = "https://www.facebook.com/ExampleCalculatorPage";	
		COMPARE_URL = "https://www.vendor.example/math-calculator/compare.htm" + code;
		FREE_DOWNLOAD_URL = "https://www.vendor.example/math-calculator/download.htm" + code;
		WHATS_NEW_BLOG_URL = "https://www.vendor.example/math-calculator/new.htm" + code;
		
		prefix = "SMC";

		String standardInfo = "- Save Files\n- Print expressions and results\n- Unlimited math expressions\n- 1,000 digits numerical precision";
		String proInfo = "- 1 million digits numerical precision";
		
		PurchaseDialog.init(standardInfo, proInfo);		

		// Kept last, after every field it reads has been set.
		initLicense();
	}

	
}
