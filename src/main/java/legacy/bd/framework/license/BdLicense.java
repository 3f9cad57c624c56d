package legacy.bd.framework.license;

import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;
import com.macrovision.flexlm.LicenseSource;
import com.macrovision.flexlm.VendorInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

// 
// BdLicense
//
// A class which provides flexlm functionality: check out/in and check-for-existence of modules
// Uses the Macrovision FLEXlm library.
//
public class BdLicense {

    // class data:

    private boolean licenseParsed = false;// Is the license file parsed?
    private boolean debugFlag = false; //do we debug? 
    private Vector<String> packageList = new Vector<String>();
    //list of names of packages that this module requires to
    // function properly
    private Vector<License> moduleList = new Vector<License>(); //list of modules checked out
    private String licenseLocation = "local.lic";  // name of the zlm file
    // from which licenses are taken
    private String lastError = "";  // holds last error sent to this class
    // from flexlm
    private String userName = "Unregistered User"; // name of the licensed user
    private String companyName = "Unregistered Company"; // name of the licensed company
    private String serialNumber = "Unknown Serial Number"; // serial number of the license
    private String serverName = "";

    private com.macrovision.flexlm.License localLicense; //license object for specific product
    private LicenseSource licenseSource; //will the licenses come from a file or from an internet source?
    boolean seemsPro;
    boolean seemsStd;


    // class constructor
    public BdLicense() {

        licenseLocation = new String("local.lic"); //default name to be overrided
    }


    public BdLicense(String web) {
        this();
        this.web = web;
    }


    // check out a product
    public boolean checkOut(String productName, String version) {

        boolean retVal = false;
        // This must run before getModule, which reuses the licenseSource set here.
        try {
            FeatureSpecifier fs = new FeatureSpecifier(productName, version);

            // do actual checkout of product license
            VendorInfo vInfo = getVendorInfo();
            licenseSource = LicenseSource.createLicenseSource(licenseLocation, vInfo, null);
            // Clears any security manager for the whole JVM, not just for this class.
            System.setSecurityManager(null);
            localLicense = new License(fs, licenseSource);
            localLicense.checkout(1);
            retVal = true;
        } catch (FlexlmException e) {
            sout("FlexlmException " + e.getMessage());
            lastError += "\n" + e.getMessage();
        }

        return retVal;
    } //end checkOut

    // check in a product
    public boolean checkIn() {

        // Requires a prior checkOut; localLicense is used without a null check. Modules are
        // released newest first and the product license last.
        boolean retVal = false;
        int i = 0;
        int moduleLength = moduleList.size();
        try {
            // check to see if a product is checked out and report if none exist
            if (localLicense.getCount() <= 0) {
                dbg("No license checked out. Cannot check license in.");
            } else {
                dbg("Checking in licenses...");
                // check in all modules checked out with the product
                for (i = moduleLength - 1; i >= 0; i--) {
                    dbg("> Checking in module " + moduleList.elementAt(i).getFeature().getName() +
                            " v" + moduleList.elementAt(i).getFeature().getVersion() + ".");
                    moduleList.elementAt(i).checkin();
                    moduleList.removeElementAt(i);
                }

                // the checked out modules are all associated with the product license,
                // which must be checked out, so it is checked in last
                dbg("> Checking in license for " + localLicense.getFeature().getName() +
                        " v" + localLicense.getFeature().getVersion() + ".");
                localLicense.checkin();
                lastError = "";
                retVal = true;
            }
        } catch (FlexlmException e) {
            sout(e.getMessage());
            lastError += "\n" + e.getMessage();
            retVal = false;
        }
        return retVal;
    } //end checkIn


    // check out a license for a single module
    public boolean getModule(String module, String version) {
        boolean retVal = false;
        try {
            FeatureSpecifier fs = new FeatureSpecifier(module, version);
            License lic = new License(fs, licenseSource);
            lic.checkout(1);

            retVal = true;
            dbg("> License for module " + module + " CheckOut succeeded!");
        } catch (FlexlmException e) {
            // Both stay 0 in the message if reading them throws.
            int major = 0;
            int minor = 0;

            try {
                major = e.getMajor();
                minor = e.getMinor();

                sout("Flexlm message '" + e.getMessage() + "' returned for " + module + " " + version);
                lastError += "\n" + e.getMessage();

            } catch (RuntimeException rte) {
                if (debugFlag) e.printStackTrace();
                sout(rte.getMessage() + " BdLicence: major=" + major + " minor=" + minor);
            }
        }
        return retVal;
    } //end getModule

    // reads the license file and parses all the return information. 
    public boolean readUserInfo(String fileName, String productCode) {
        boolean retVal = false;
        boolean check1 = false;
        boolean check2 = false;
        boolean check3 = false;
        boolean check4 = false;

        dbg("Reading license file: " + fileName);
        try {
            FileInputStream inputStream = new FileInputStream(fileName);
            InputStreamReader inputReader = new InputStreamReader(inputStream);
            BufferedReader inputBuffer = new BufferedReader(inputReader);
            while (inputBuffer.ready()) {
                String readLine = inputBuffer.readLine();

                sout(readLine);
                if (readLine == null) continue;
                if (readLine.length() <= 0) continue;

                if (readLine.length() >= 4 && "NAME".equalsIgnoreCase(readLine.substring(0, 4))) {
                    userName = readLine.substring(5).trim();
                    check1 = true;
                } else if (readLine.length() >= 5 && "#NAME".equalsIgnoreCase(readLine.substring(0, 5))) {
                    userName = readLine.substring(6).trim();
                    check1 = true;
                } else if (readLine.length() >= 6 && "SERVER".equalsIgnoreCase(readLine.substring(0, 6))) {
                    // Takes the token between column 7 and the next space, e.g. "SERVER host1 0123
                    // 27000" gives "host1".
                    serverName = readLine.substring(7, readLine.indexOf(' ', 7)).trim();
                    check2 = true;
                } else if (readLine.length() >= 6 && "SERIAL".equalsIgnoreCase(readLine.substring(0, 6))) {
                    serialNumber = readLine.substring(7).trim();
                    check3 = true;
                } else if (readLine.length() >= 7 && "#SERIAL".equalsIgnoreCase(readLine.substring(0, 7))) {
                    serialNumber = readLine.substring(8).trim();
                    check3 = true;
                } else if (readLine.length() >= 7 && "COMPANY".equalsIgnoreCase(readLine.substring(0, 7))) {
                    companyName = readLine.substring(8).trim();
                    check4 = true;
                } else if (readLine.length() >= 8 && "#COMPANY".equalsIgnoreCase(readLine.substring(0, 8))) {
                    companyName = readLine.substring(9).trim();
                    check4 = true;
                } else if (readLine.contains(productCode + "_PRO") && !readLine.startsWith("#")) {
                    seemsPro = true;
                } else if (readLine.contains(productCode + "_STANDARD") && !readLine.startsWith("#")) {
                    seemsStd = true;
                }
            }
            inputStream.close();
            dbg("> User Name    : " + userName);
            dbg("> Company Name : " + companyName);
            dbg("> Serial Number: " + serialNumber);
            dbg("> Server Name  : " + serverName);
            if (check1 && check3 && check4) {
                licenseParsed = true;
                retVal = true;
            } else {
                dbg("Input file: " + fileName + " cannot be completely parsed!");
                lastError = "Input file: " + fileName + " cannot be completely parsed!";
                retVal = false;
            }
        } catch (FileNotFoundException e) {
            lastError = "Input file: " + fileName + " cannot be found!";
            lastError = "If you are using a demo version please ensure that the file " + fileName + " exists in the install folder.\nIf you are using a regular license then use the license wizard to create the " + fileName + " file";
            dbg("Input file: " + fileName + " cannot be found!");
            retVal = false;
        } catch (IOException e) {
            dbg(e.toString());
            retVal = false;
        }
        return retVal;
    } //end readUserInfo

    public void setDebugOutput(boolean isOn) {
        debugFlag = isOn;
    }

    // set name of source from where licenses will be derived from
    public void setLicenseLocation(String licenseFileLocation) {
        // Converts separators to the platform's own, e.g. "lic\a.lic" becomes "lic/a.lic" on a '/'
        // system.
        if (System.getProperty("file.separator").equalsIgnoreCase("/")) {
            licenseLocation = licenseFileLocation.replace('\\', '/');
        } else {
            licenseLocation = licenseFileLocation.replace('/', '\\');
        }
    } //end setLicenseLocation

    public String getLastError() {
        return lastError;
    }


    public String getUserName() {
        return userName;
    }


    public String getCompanyName() {
        return companyName;
    }


    public String getSerialNumber() {
        return serialNumber;
    }

    private static VendorInfo getVendorInfo() {
        VendorInfo vInfo = null;

        try {
            vInfo = new BiodInfo();
            return vInfo;
        } catch (FlexlmException e) {
            // Turns the checked FlexlmException into an unchecked one, so callers of checkOut do
            // not catch it.
            throw new RuntimeException(e.getMessage());
        }
    }


    public String getServerName() {
        return serverName;
    }

    /**
     * Keeps major.minor only, e.g. "5.2.1" gives "5.2"; "5" is returned unchanged.
     */
    public static String parseVersion(String version) {

        String[] versionStr = version.split("\\.");

        if (versionStr.length >= 2) {
            return versionStr[0] + "." + versionStr[1];
        } else {
            return version;
        }

    }

    /**
     * print to stdout
     */
    private void sout(String s) {
        System.out.println(s);
    }

    /**
     * print to stdout, only if debugging
     */
    private void dbg(String s) {
        if (debugFlag)
            sout(s);
    }

    private String web = null;

}
