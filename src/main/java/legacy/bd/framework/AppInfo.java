/*
 * Holds application identity through one process-wide AppInfo registered with setInstance, and
 * each static accessor forwards to the matching abstract getter on that instance. Subclasses
 * supply the title, version parts, product code, image and help URLs, user directory and wallpaper
 * colour. buildVersion takes a value set through setFakeBuild first, then the package's
 * implementation version, then DEV_VERSION, and devMode is true only when that result equals
 * DEV_VERSION. setInstance must be called before any static accessor that reads currentInstance.
 */
package legacy.bd.framework;

import java.awt.Color;
import java.io.File;

public abstract class AppInfo
{
    protected abstract String getVersion();
    protected abstract String getSubVersion();
    protected abstract String getBaseTitle();
    protected abstract String getNoLicencedWeb();
    protected abstract String getProductCode();
    protected abstract String getStartPanelImgUrl();
    protected abstract String getSplashUrl(boolean seemsPro, boolean seemsStd);
    protected abstract String getSmallIconUrl();
    protected abstract String getAppUserDir();
    protected abstract Color getWallpaperBackground();
    
    public abstract String getQuickStartGuide();
    public abstract String getUserManual();
    public abstract String getProjectViewIconUrl();
    public abstract boolean isProject(File f);
    
    /**
     * Reads the implementation version of the runtime subclass's package; when that is null,
     * buildVersion falls back to DEV_VERSION.
     */
    protected String getBuildVersion()
    { return getClass().getPackage().getImplementationVersion(); }
    
    public static final String DEV_VERSION = "999999";
    
    public static String EXPORT_DIR = "export.dir";
    
    
    private static String fakeBuild;
    private static AppInfo currentInstance;
    
    public static void setInstance(AppInfo instance)
    { currentInstance = instance; }
    
    public static AppInfo getInstance()
    { return currentInstance; }
    
    public static String splashUrl(boolean seemsPro, boolean seemsStd)
    { return currentInstance.getSplashUrl(seemsPro, seemsStd); }
    
    public static String buildInfoString()
    {
        // Example: title "X", version "3", sub-version "1" and build "120" give "X 3.1 (build 120
        // )", with a space before the closing parenthesis.
        return baseTitle() + " " + version() + "." + subVersion() + " (build " + 
            buildVersion() + " )" ;
    }
    
    public static String version()
    { return currentInstance.getVersion(); }
    
    public static String subVersion()
    { return currentInstance.getSubVersion(); }
    
    public static String baseTitle()
    { return currentInstance.getBaseTitle(); }
    
    public static String noLicenseWeb()
    { return currentInstance.getNoLicencedWeb(); }
    
    
    public static void setFakeBuild(String build)
    { fakeBuild = build; }
    
    public static String buildVersion()
    {
        // A build set through setFakeBuild overrides the package version, so devMode follows that
        // value rather than the manifest.
        if (fakeBuild != null)
        {
            return fakeBuild;
        }
        
        String bv = currentInstance.getBuildVersion();
        return (bv != null ? bv : DEV_VERSION);
    }

    public static boolean devMode()
    { return DEV_VERSION.equals(buildVersion()); }
    
    public static String startPanelImgUrl()
    { return currentInstance.getStartPanelImgUrl(); }
    
    public static String smallIconUrl()
    { return currentInstance.getSmallIconUrl(); }
    
    public static String appUserDir()
    { return currentInstance.getAppUserDir(); }

    public static String appQuickStartGuide()
    { return currentInstance.getQuickStartGuide(); }
    
    public static String productCode()
    { return currentInstance.getProductCode(); }
    
    /**
     * The argument's equals is called, so a null argument throws instead of returning false.
     */
    public static boolean isProduct(String productCode)
    { return productCode.equals(currentInstance.getProductCode()); }
    
    public static String appUserManual()
    { return currentInstance.getUserManual(); }
    
    public static Color wallpaperBackground()
    { return currentInstance.getWallpaperBackground(); }
    
    public String[] features()
    { return new String[0]; }
}
