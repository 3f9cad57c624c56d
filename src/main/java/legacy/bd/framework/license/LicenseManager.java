/*
 * A single license controller for the whole process. createInstance builds it once, using
 * local.lic in the working directory when it exists and trusted storage otherwise. checkOut takes
 * the product code, or the shared feature when that fails, then every product feature, and records
 * the features that succeed in a set the capability tests read. With local.lic present, a
 * background thread checks everything in after three idle hours unless touch is called. Static
 * accessors pass through to the instance's BiodTSLicense.
 */
package legacy.bd.framework.license;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.Progress;
import legacy.bd.framework.StartupUIClient;
import legacy.bd.util.SystemUtil;

public class LicenseManager {

	/**
	 * A relative name, so it resolves against the process working directory.
	 */
	private static final String LOCAL_LIC = "local.lic";

	/**
	 * Checked out at version "1.0" when the product code itself cannot be checked out.
	 */
	private static final String SHARED_LICENSE_FEATURE = "NN";
	
	/**
	 * Holds the result of the last checkOut. performCheckIn clears it.
	 */
	private static boolean ok = false;

	private BiodTSLicense license;
	/**
	 * True when at least one product feature was checked out, and performCheckIn checks in only
	 * then.
	 */
	private boolean productOK;

	private Set<String> checkedFeatures;

	private static LicenseManager currentInstance;

	private static boolean serverDisconnected;

	private static boolean ignoreSrvDisconnected;
	
	/**
	 * Cleared at the start of each idle period and set by touch.
	 */
	private boolean touched;

	private StartupUIClient uiClient; 

	private LicenseManager(StartupUIClient client) {
	    uiClient = client;   
		checkedFeatures = new HashSet<String>();
		if (new File(LOCAL_LIC).exists())
			license = new BiodTSLicense(LOCAL_LIC);
		else
			license = new BiodTSLicense(null);
		BiodTSLicense.setDebugOutput(false);
		license.setLicenseLocation(LOCAL_LIC);
	}

	/**
	 * Each pass clears touched and sleeps three hours (10,800,000 ms). If touch was not called
	 * meanwhile, it checks in, marks the server disconnected and stops usage tracking, which ends
	 * the loop. An interrupt only ends the sleep early.
	 */
	private void startActivityThread() {
		if (new File(LOCAL_LIC).exists()) {
			
			// checks in the license after three hours without activity
			Thread activityThread = new Thread() {
				@Override
				public void run() {
					while (!serverDisconnected) {
						touched = false;
						try {
							Thread.sleep(3 * 60 * 60 * 1000L);
						} catch (InterruptedException e) {
						}
						if (!touched) {
							license.checkIn();
							serverDisconnected = true;
							UsageTracker.stop();
						}
					}
				}
			};
			activityThread.start();
		}
	}


	/**
	 * Throws on a second call. It must run before anything uses getInstance.
	 */
	public static void createInstance(StartupUIClient uiClient) {
		if (currentInstance != null)
			throw new IllegalStateException("License Manager already created");
		currentInstance = new LicenseManager(uiClient);
		currentInstance.startActivityThread();
	}
	
	static LicenseManager getInstance(){
		return currentInstance;
	}
	
	public boolean checkOut(String[] licenseArgs, Progress progr) 
	{
		// An empty exclusion array is passed, so runTSCheckout tries every feature.
		checkedFeatures = runTSCheckout(version(), new String[0], progr);
        ok = !checkedFeatures.isEmpty();
        if (ok) {
        }
        return ok;
    }
			
	/**
	 * True only when disconnected and not told to ignore it.
	 */
	public static boolean isServerDisconnected() {
		return serverDisconnected && !ignoreSrvDisconnected;
	}

	static void setServerDisconnected(boolean value) {
		serverDisconnected = value;
	}

	public static void setIgnoreServerDisconnected(boolean value) {
		ignoreSrvDisconnected = value;
	}
	
	
	/**
	 * Needs createInstance to have run. Otherwise getInstance returns null.
	 */
	public static void touch() {
		getInstance().touched = true;
	}


	
	/**
	 * Keeps the major part and adds "0". "5.1.2" parses to "5.1", which gives "5." plus "0", that
	 * is "5.0". Without a dot, indexOf gives -1, so the result is "0".
	 */
	private String version() {
		String appVersion = license.parseVersion(AppInfo.version());
		return appVersion.substring( 0, appVersion.indexOf('.') + 1) + "0";
	}
	

	/**
	 * Tries the product code first, then the shared feature. If both fail it returns an empty set.
	 * Under trusted storage, a shared-feature checkout is refused while another process holds the
	 * lock file. After that, each feature is checked out as product code plus "_" plus the name,
	 * and the bare name is recorded.
	 */
	private Set<String> runTSCheckout( String version, String[] licenseArgs, Progress progress ) {
		HashSet<String> items = new HashSet<String>();
		progress.setText("Checking out license");
		boolean productCodeCheckedOut = license.getModule(AppInfo.productCode(), version());
		if (!productCodeCheckedOut) {
			boolean NNcheckout = license.getModule(SHARED_LICENSE_FEATURE, "1.0");
			if (!NNcheckout)
				return items;
			if ("TRUSTED_STORAGE".equals(license.getLicenseSource()))
				try {
					if (isNexusRunning()) {
						license.setLastError("Your license does not permit you to run "+ AppInfo.baseTitle() + "\nconcurrently with another Nexus Software.");
						return items;
					}
				} catch (IOException e) {
				}
		}
		String pref = AppInfo.productCode() + "_";
		String[] features = AppInfo.getInstance().features();
		List<String> licenseArgList = Arrays.asList(licenseArgs);
		double loopCnt = 0;
		for (String feature : features) {
			// An argument "-" + prefix + feature skips that feature. A skipped feature does not
			// advance progress, because the continue comes first.
			if (licenseArgList.indexOf("-" + pref + feature) >= 0) 
				continue;
			if (license.getModule(pref + feature, version)) {
				items.add(feature);
				progress.setText(pref + feature + " done");
			}
			// The double counter makes the division floating-point. With 3 features, progress goes
			// 0.33, 0.67, 1.0.
			progress.setProgress( ++ loopCnt / features.length );
		}
		System.err.println("Checked items " + items);
		productOK = !items.isEmpty();
		return items;
	}

	/**
	 * Tries an exclusive lock on NNLock in the user home, and a null lock means another process
	 * holds it. When the lock is taken it is kept for the life of the process, and a shutdown hook
	 * releases it. If the file cannot be opened, the caller swallows the IOException and goes on.
	 */
	private boolean isNexusRunning() throws IOException {
		File file = new File(SystemUtil.getUserHome(), "NNLock");
		final FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
		final FileLock lock = channel.tryLock();
		if (lock == null) {
			channel.close();
			return true;
		}
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					lock.release();
					channel.close();
				} catch (Exception e) {
				}
			}
		});
		return false;
	}
	
	
	public static String isTSAvailable() {
		return getInstance().checkTSAvailability();
	}

	private String checkTSAvailability() {
		 // The shared feature is tried only when the product code fails. On success, checkIn
		 // releases every license held, not only the one just taken.
		 boolean productCodeCheckedOut = license.getModule( AppInfo.productCode(), version() ) || license.getModule( SHARED_LICENSE_FEATURE, "1.0");
		 if ( !productCodeCheckedOut ) {
			 String error = license.getLastError();
			 if (error == null)
				 return "Failed to checkout product code " + AppInfo.productCode();
			 else
				 return error;
		 }
		 else {
			 license.checkIn();
			 return null;
		 }
	}

    public void resetLicenseSource() {
        // Chooses local.lic only if it exists at the moment of the call.
        license.resetLicenseSource((new File(LOCAL_LIC)).exists() ? LOCAL_LIC : null );
    }
	
	public int getFeatureCount( ) {
		return license.getFeatureCount();
	}

	public int daysUntilExpiration() {
		return license.daysUntilExpiration();
	}

	public static String getLastError(){ return getInstance().license.getLastError(); }
	/**
	 * Returns the instance's own set, which the last checkOut replaced.
	 */
	public static Set<String> feautures(){ return getInstance().checkedFeatures; }
	
	public static String hostsUsingFloatingLicense(){ return getInstance().license.hostsUsingFloatingLicense( AppInfo.productCode() ); }
	
	public static String getSerialNumberForFloatingLicense(){ 
	    return getInstance().license.getSerialNumberForFloatingLicense(AppInfo.productCode(), getInstance().version());     
	}
	
	
	/**
	 * Acts only when a product feature was checked out. Afterwards license is null, so later
	 * static accessors that read it throw NullPointerException.
	 */
	private void performCheckIn() {
		if (license != null && productOK) {
			ok	= false;
			license.checkIn();
			license = null;
		}
	}
	
	public static void checkIn(){
		getInstance().performCheckIn();
	}
	
	public static String getVersion(){ return "DEMO"; }
	
	public static String getSerialNo(){ 
		return getInstance().license.getSerialNumber(); 
	}
	
	public static String getExpirationDate(){ 
		return getInstance().license.getExpirationDate(); 
	}
	
	public static String getStartDate() { 
        
	    String featureName = AppInfo.productCode();
	    // Uses the shared feature's start date only when the vendor list lacks the product code
	    // but has the shared feature.
	    if (!getInstance().license.containsFeature(featureName) && getInstance().license.containsFeature(SHARED_LICENSE_FEATURE))
	        featureName = SHARED_LICENSE_FEATURE;
	    
		return getInstance().license.getStartDate(featureName); 
	}

	private static void dbg( String s ) {
	}
	
}
