/*
 * Checks license features out of and back into a FlexLM license source, and reports on the
 * features it holds. The source is built on first use from a stored source string, which is a file
 * path or "TRUSTED_STORAGE" when none is given. It is built with a HeartbeatWorker and with
 * date-setback detection on, and resetLicenseSource drops it so the next call rebuilds it.
 * getModule keeps each License it checks out in a list, and checkIn and the expiration and
 * start-date queries read that list. Most FlexLM failures are printed and added to an error string
 * read through getLastError, not thrown.
 */
package legacy.bd.framework.license;

import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;
import com.macrovision.flexlm.Userdata;
import com.macrovision.flexlm.Userlist;
import com.macrovision.flexlm.VendorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import legacy.bd.framework.AppInfo;

/**
 * license with trusted storage
 */

public class BiodTSLicense implements FlexlmConstants {

	public boolean seemsPro = true;
	public boolean seemsStd = false;
    /**
     * Never null after construction, because init puts "TRUSTED_STORAGE" in place of null. The
     * floating-license queries compare it to that literal to tell trusted storage from a license
     * file or server.
     */
    private String licSourceStr;
    public static boolean debugFlag = false;
    /**
     * Null until initLicenseSource builds it, and null again after resetLicenseSource.
     */
    private LicenseSource licenseSource;
    /**
     * Each message is added with a leading newline. Only a checkIn that succeeds or a call to
     * setLastError clears it.
     */
    private String errors = "";
    /**
     * Licenses currently checked out, in checkout order. getModule adds to it and checkIn removes
     * from it.
     */
    private ArrayList<License> licenses;
    
    /**
     * Filled by the first successful getModule that finds it blank, so later checkouts do not
     * replace it.
     */
    private String serialNumber = "";

    public BiodTSLicense( String licSrcStr ) {
        init(licSrcStr);
        licenses = new ArrayList<License>();
    }
    
    private void init( String licSrcStr ) {
        if( licSrcStr == null ) {
            licSourceStr = "TRUSTED_STORAGE";
        } else {
            licSourceStr = licSrcStr;
        }
    }
    
    /**
     * Licenses already in the list stay checked out. Only the source object is dropped, so the
     * next call that needs it builds one from the new string.
     */
    public void resetLicenseSource( String licSrcStr ) {
        init(licSrcStr);
        licenseSource = null;
    }
    
    public String getLicenseSource() {
        return licSourceStr;
    }
    
    /**
     * Does nothing once a source exists. The arguments 30, 30, 4 and false go to HeartbeatWorker
     * as interval, retry interval, retry limit and automatic (not manual) mode.
     */
    private void initLicenseSource() throws FlexlmException {
        if( licenseSource == null ) {
            VendorInfo vInfo = getVendorInfo();            
            HeartbeatWorker worker = new HeartbeatWorker(30, 30, 4, false);
            licenseSource = LicenseSource.createLicenseSource(licSourceStr, vInfo, worker);
            licenseSource.enableDateSetbackDetection(true);
        }
    }
    
    public boolean checkIn() 
    {
    	boolean retVal = false;
        try 
        {
        	// Removing through the iterator takes each license out of the list as it is checked
        	// in. If one checkin throws, that license and the ones after it stay in the list and
        	// the method returns false. An empty list returns true and clears errors.
        	Iterator<License> iter = licenses.iterator();
        	while( iter.hasNext() ) {
        		License lic = iter.next();
                sout("> Checking in license for " + lic.getFeature().getName() + " v" + lic.getFeature().getVersion() + ".");
                lic.checkin();
                iter.remove();
            }
            errors = "";
            retVal = true;
        } catch( FlexlmException e ) {
            sout(e.getMessage());
            errors += "\n" + e.getMessage();
        }

        return retVal;
    }
    
    public boolean getModule( String module , String version )
    {
        License lic = null;
        boolean retVal = false;
        try 
        {
            // getVendorInfo can throw a RuntimeException here, which this method does not catch.
            initLicenseSource();
            FeatureSpecifier fs = new FeatureSpecifier(module, version);
            lic = new License(fs, licenseSource);
            lic.checkout(1);
            // Only a blank serial is replaced, so the serial stays the one from the first feature
            // checked out.
            if( serialNumber == null || "".equals(serialNumber.trim())){
                serialNumber = lic.getFeature().getSerialNumber(); 
            }
            
            retVal = true;
            sout("> License for module " + module + " CheckOut succeeded!");
            // The license is added only after checkout succeeds, so checkIn only ever sees
            // licenses that were taken.
            licenses.add(lic);
        } catch (FlexlmException e) {
        	// Both start at 0, so if getMajor or getMinor throws, the printed message shows 0 for
        	// any value not yet read.
        	int major = 0, minor = 0;
            try {
                major = e.getMajor();
                minor = e.getMinor();
                sout("Flexlm message '" + e.getMessage() + "' returned for " + module + " " + version);
                errors += "\n" + e.getMessage();
            } catch( RuntimeException rte ) {
                if( debugFlag ) {
                }
                sout(rte.getMessage() + " BdLicence: major=" + major + " minor=" + minor);
            }
        }
        
        return retVal;        
    }
    
    
    /**
     * Returns "" for trusted storage, for a null user list and on any FlexlmException. Otherwise
     * it returns one line per user holding the module, each ending in a newline.
     */
    public String hostsUsingFloatingLicense(String module)
    {
        if (licSourceStr.equals("TRUSTED_STORAGE"))
            return "";
        
        StringBuilder strBuilder = new StringBuilder();
        
        try
        {
            initLicenseSource();
            String vendorName = getVendorInfo().getVendorName();
            Userlist uList = licenseSource.getUserlist(vendorName, module);
            if (uList == null)
                return "";
            Userdata[] uData = uList.getUserdata();
            
            for (Userdata ud : uData)
            {
                Calendar checkedoutCalendar = Calendar.getInstance();
                checkedoutCalendar.setTime(ud.getCheckoutTime());
                
                strBuilder.append("User ")
                .append(ud.getUsername())
                .append(" on host " )
                .append(ud.getHostname())
                .append(" has checked out license since ")
                .append(getFormattedDate(checkedoutCalendar))
                .append("\n");
            }
        }
        catch (FlexlmException e) 
        {
            sout("Flexlm message '" + e.getMessage() + "' returned for " + module );
        }
        
        return strBuilder.toString();
    }
    
    /**
     * Gives a US month name, the day and year, then a 12-hour time with the minute unpadded. For
     * example, 15:05 prints as "3:5 PM".
     */
    private String getFormattedDate(Calendar cal)
    {
        return cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) 
            + " " + cal.get(Calendar.DATE)
            + " " + cal.get(Calendar.YEAR) + ", " + cal.get(Calendar.HOUR)
            + ":" + cal.get(Calendar.MINUTE) + (cal.get(Calendar.AM_PM) == 0 ? " AM" : " PM");
    }
    
    /**
     * Returns "" for trusted storage or on a FlexlmException.
     */
    public String getSerialNumberForFloatingLicense(String module, String version) {
        if (licSourceStr.equals("TRUSTED_STORAGE"))
            return "";
        try
        {
            initLicenseSource();
            String vendorName = getVendorInfo().getVendorName();
            FeatureSpecifier fs = new FeatureSpecifier(module, version);
            // Only the first feature in the usage result is read.
            return licenseSource.getFeatureUsage(fs, vendorName).getFeatures()[0].getSerialNumber();
        } catch (FlexlmException e) {
            sout("Flexlm message '" + e.getMessage() + "' returned for " + module + " while trying to retrieve serial number for floating license");
            return "";
        }
    }
    
    /**
     * Counts the vendor's features whose names start with the product code. With a product code
     * "P", the names "P" and "P_DB" both count. Returns 0 on a FlexlmException.
     */
    public int getFeatureCount() {
        try {
            initLicenseSource();
            String[] features = licenseSource.getFeatureList(getVendorInfo().getVendorName());
            int count = 0;
            for (String feature : features) {
                if (feature.startsWith(AppInfo.productCode()))
                    count ++;
            }
            
            return count;
        } catch (FlexlmException e) {
            sout("Flexlm message '" + e.getMessage() + "' returned while gettting feature count.");
            return 0;
        }
    }
    
    /**
     * Returns -1 when nothing is checked out, and otherwise the smallest days value among the
     * licenses held.
     */
    public int daysUntilExpiration( ) 
    {
    	if( licenses.isEmpty() )
    		return -1;
    		
    	int days = Integer.MAX_VALUE;
    	for( License lic : licenses )
    		days = Math.min( days, lic.getFeature().daysUntilExpiration() );
        
    	return days;
    }
    
    /**
     * The strict comparison keeps the first license on a tie. Returns "" when nothing is checked
     * out.
     */
    public String getExpirationDate( )
    {
        String expDate = "";
        
        int days = Integer.MAX_VALUE;
        for( License lic : licenses ) 
        {
        	if( days > lic.getFeature().daysUntilExpiration() )
        	{
        		days = lic.getFeature().daysUntilExpiration();
        		expDate = lic.getFeature().getExpirationDate();
        	}
        }
        
    	return expDate;
    }
    
    
    /**
     * Returns the start date of the first held license whose name matches case-insensitively, or
     * "" if none matches.
     */
    public String getStartDate(String featureName)
    {
        String startDate = "";
        
        for (License lic : licenses) {
            if (featureName.equalsIgnoreCase(lic.getFeature().getName())) {
                startDate = lic.getFeature().getStartDate();
                break;
            }
        }
        
        return startDate;
    }
    
    public boolean readUserInfo( String fileName, String productCode )
    {
        return true;
    }
    
    public String getLastError() {		
        return errors;		
    }
    
    public void setLastError( String value ) {		
        errors = value;		
    }
    
    /**
     * An exact, case-sensitive match against the vendor's full feature list, whether checked out
     * or not. Returns false on a FlexlmException.
     */
    public boolean containsFeature(String feature) 
    {
        try 
        {
            initLicenseSource();	
            List<String> features = Arrays.asList(licenseSource.getFeatureList(getVendorInfo().getVendorName()));
            return features.indexOf(feature) >= 0;		
        } catch (FlexlmException e) {
            sout("Flexlm message '" + e.getMessage() + "' returned while gettting feature count.");
            return false;
        }
    }
    
    /**
     * Keeps the first two dot-separated parts, so "5.1.2" becomes "5.1" and "5" is returned as is.
     * version must not be null.
     */
    public String parseVersion( String version ) {
    	
    	String[] versionStr = version.split("\\.");
    	
    	if( versionStr.length >= 2)
    		return versionStr[0] + "." + versionStr[1];
    	
    	return version;
    	
    }
    
    public String getSerialNumber() {
        return serialNumber;
    }
    
    public void setLicenseLocation(String loc) {
        sout(loc);
    }
    
    private void sout( String s ) {
        System.out.println(s);
    }
    
    public static void setDebugOutput( boolean value ) {
      debugFlag  = value;
    }
    
    private void dbg( String s ) {
        if( debugFlag ) {
            sout(s);
        }
    }
    
    /**
     * A new BiodTSInfo is built on every call. A FlexlmException becomes an unchecked
     * RuntimeException that carries only the message, so the FlexlmException handlers of callers
     * do not catch it.
     */
    private VendorInfo getVendorInfo (){
        VendorInfo vInfo = null;
        try {
            vInfo = new BiodTSInfo();
        }
        catch (FlexlmException e) {
            throw new RuntimeException(e.getMessage());
        }
        return vInfo;
        
    }
}
