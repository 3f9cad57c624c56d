/*
 * A static facade over the LicenseManager singleton, which the application asks about license
 * state and enabled capabilities. Almost every method goes through LicenseManager.getInstance(),
 * so LicenseManager.createInstance must run first. initialize resets the license source and checks
 * out, then starts usage tracking when a serial number is found. It ends the process when checkout
 * fails. Capability tests check whether a feature name is in the set that checkout filled, and the
 * About dialog and the demo notice are built from those tests.
 */
package legacy.bd.framework.license;

import java.awt.Frame;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.Progress;
import legacy.bd.ui.ResourceLoader;

public class CapabilityManager {

	/**
	 * Matched as-is against LicenseManager.feautures(), which holds the feature names without the
	 * product-code prefix.
	 */
	public static final String KM_PLOT = "KM_plots_generator";
	public static final String EXT_DATA = "External_Data_Integration";
	public static final String ASCAT = "ASCAT_Algorithm";
	public static final String SURV_PRED = "Survival_Predictive_Power";
	public static final String CLUST = "Clustering_Tool";
	public static final String WRITER = "Writer";
	public static final String PRED_PWR = "Predictive_Power_Tool";
	public static final String ALLELLIC = "Allelic_processing";
	public static final String FACT_ENRICH = "Factor_Enrichment_Tool";
	public static final String DB = "DB";
	public static final String SINGLE_SAMPLE = "Single_Sample";
	public static final String STAT_COMP = "Statistical_Comparison_Tool";
	public static final String ENRICH = "Enrichment_Analysis";
	public static final String MULTI_SAMPLE = "Multi_Sample";
	public static final String DISCOVERY = "Discovery";
	
	public static final String NON_DEMO = "Non_Demo";
	
	public static final String ANY = "ANY";
	public static final String IG = "IG";

    public static final String ST_ED = "Standard Edition";
	/**
	 * Set to true only by an initialize whose checkout succeeded. Nothing here sets it back.
	 */
	private static boolean licRun;
	private static Set<String> checked;

	public static void initialize(String[] licenseArgs, Progress progr) {
		
		// Picks local.lic again if it exists now, so the checkout uses the current file choice.
		LicenseManager.getInstance().resetLicenseSource();
		boolean checkoutSucceeded = LicenseManager.getInstance().checkOut(licenseArgs, progr);
		
		// Comes from the first checked-out license. When that is empty it falls back to the
		// floating-license query, which returns "" under trusted storage.
		String serialNumber = getSerialNo();
		
		if (serialNumber == null || serialNumber.equals(""))
			serialNumber = getSerialNumberForFloatingLicense();
		
		// Tracking starts only with a non-empty serial, and it is told whether checkout succeeded,
		// so failed runs are reported too.
		if (serialNumber != null && !serialNumber.equals(""))
			UsageTracker.initialize(serialNumber, AppInfo.buildVersion(), AppInfo.productCode(), checkoutSucceeded);
		
		if (checkoutSucceeded)
			licRun = true;
		else {
			// On failure the process exits with status -1 after a five-second pause. An interrupt
			// only cuts the pause short, and the exit still follows.
			System.err.println("Exit by Capability Manager");
			try {
	            Thread.sleep(5000);
	        } catch (InterruptedException e) {
	        	e.printStackTrace();
	        }
			System.exit(-1);
		}
	}

	public static void reportServerCheckoutFailed() {
	     // Reports a failed checkout using the floating-license serial, even when that serial is
	     // empty.
	     UsageTracker.initialize(getSerialNumberForFloatingLicense(), AppInfo.buildVersion(), AppInfo.productCode(), false);
	 }

	
	private CapabilityManager()
	{
		
	}
	
	public static boolean initialized() {
	    return licRun;
	}
	
	public static String isTSAvailable() {
		return LicenseManager.isTSAvailable();
	}

	public static String getLastError()
	{
		return LicenseManager.getLastError();
	}
	
	public static String hostsUsingFloatingLicense()
	{
		return LicenseManager.hostsUsingFloatingLicense();
	}
	
	public static String getSerialNumberForFloatingLicense()
	{
		return LicenseManager.getSerialNumberForFloatingLicense();
	}
	
	public static int getFeatureCount()
	{
		return LicenseManager.getInstance().getFeatureCount();
	}
	
	public static int daysUntilExpiration()
	{
		return LicenseManager.getInstance().daysUntilExpiration();
	}
	
	/**
	 * True whenever Non_Demo was not checked out, which includes the time before any checkout,
	 * when the set is empty.
	 */
	public static boolean isDemo()
	{
		return !testFeature(NON_DEMO);
	}
	
	public static boolean isDiscoveryEdition()
	{
		return testFeature(DISCOVERY);
	}
	
	/**
	 * The exact negation of isDiscoveryEdition, so every license counts as one of the two
	 * editions.
	 */
	public static boolean isStdEdition()
	{
		return !isDiscoveryEdition();
	}
	
	public static boolean isIGOnly()
	{
		return false;
	}
	
	public static boolean isWriter()
	{
		return testFeature(WRITER);
	}

	public static boolean isAnyData()
	{
		return true;
	}
	
	public static boolean isDB()
	{
		return testFeature(DB);
	}
	
	public static boolean enableExternalDataComp()
	{
		return testFeature(EXT_DATA);
	}
	
	public static boolean enableEnrichmentComp()
	{
		return testFeature(ENRICH);
	}
	
	public static boolean enableClusterComp()
	{
		return testFeature(CLUST);
	}
	
	public static boolean enablePredictiveComp() {
		return testFeature(PRED_PWR);
	}
	
	public static boolean enableComparisonComp() {
		return testFeature(STAT_COMP);
	}
	
	public static boolean enableAllelicAlgorithms() {
		return testFeature(ALLELLIC);
	}
	
	public static String getSerialNo(){ return LicenseManager.getSerialNo(); }
	public static String getExpirationDate(){ return LicenseManager.getExpirationDate(); }
	public static String getStartDate(){ return LicenseManager.getStartDate(); }
	/**
	 * LicenseManager.getVersion returns the fixed "DEMO", so this gives "DEMO Edition".
	 */
	public static String getMode(){ return LicenseManager.getVersion() + " Edition"; }

	/**
	 * Exact, case-sensitive membership in the live feature set that the last checkOut filled.
	 */
	private static boolean testFeature( String fn ) { return LicenseManager.feautures().contains(fn); }
	
	
	
	/**
	 * Builds HTML for a modal dialog. The serial number, dates and demo flag are read at the
	 * moment it is shown.
	 */
	public static void showAbout(JFrame jframe)
	{
	    showTitledMessage(jframe,"<html><H1>" + AppInfo.baseTitle() + " " + AppInfo.version() + AppInfo.subVersion() + "</H1>"
	            + "<H2>" + getNexusEditionInfo() + "</H2>" 
	            + "<br>"
	            + "<b>Build Version: " + AppInfo.buildVersion() + "</b>"
	            + "<br><br>"
	            + "<b><i>Copyright Example Labs, Inc. 2011</i></b>"
	            + "<br><br>"
	            + "<b>Serial Number: " + getSerialNo() + "</b>"
	            + "<br><br>"
	            + "<b>Start Date: " + getStartDate() + "</b>"
	            + "<br>"
	            + "<b>Expiration Date: " + getExpirationDate() + "</b>"
	            + "<br>"
	            + "<b>" + (isDemo()? "Demo Version" : "") + "</b>"
	            + "</html>"
	            , "About " + AppInfo.baseTitle());

	}
	
	/**
	 * Returns true when it showed the notice, so a caller can stop the action the license does not
	 * allow.
	 */
	public static boolean demoMessgeShown(Frame frame) {
		if (isDemo()) {
			showTitledMessage(frame, "Demo version of " + AppInfo.baseTitle() + " doesn't include this feature.", "Demo");
			return true;
		} 
		return false;
	}
	
	
    /**
     * The icon is loaded again on every call.
     */
    private static void showTitledMessage(Frame frame, String msg, String title)
    {
        JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.INFORMATION_MESSAGE, new ImageIcon(ResourceLoader.loadImageAbsolute(AppInfo.smallIconUrl())));
    }

    /**
     * Returns "Discovery Edition" when the Discovery feature is checked out, and otherwise
     * "Standard Edition", because isStdEdition is the negation of that test.
     */
    private static String getNexusEditionInfo() {
        if( isDiscoveryEdition() ) 
            return "Discovery Edition";
        
        if( isStdEdition() )  
            return "Standard Edition"; 
        
        StringBuffer sb = new StringBuffer();
        boolean compEnabled = false;
        
        if( enableComparisonComp() ){
            sb.append("<br>");
            sb.append("Comparison");
            compEnabled = true;
        }
        
        if( enableExternalDataComp() ){
            sb.append("<br>");
            sb.append("External Data");
            compEnabled = true;
        }
        
        if( enableClusterComp() ){
            sb.append("<br>");
            sb.append("Clustering");
            compEnabled = true;
        }
        
        if( enableEnrichmentComp() ){
            sb.append("<br>");
            sb.append("Enrichment");
            compEnabled = true;
        }
        
        if( enablePredictiveComp() ){
            sb.append("<br>");
            sb.append("Predictive power tool");
            sb.append("<br>");
            sb.append("K-M tool");
            sb.append("<br>");
            sb.append("Survival comparison tool");
            compEnabled = true;
        }
        
        if( enableAllelicAlgorithms() ){
            sb.append("<br>");
            sb.append("Allelic processing");
            compEnabled = true;
        }
        
        if( compEnabled )
            sb.insert(0, "The followng components have been enabled:");
        
        if( ! isWriter() ) {
            sb.insert(0, "Reader Edition<br>");
        }
        
        return sb.toString();
    }

}
