/*
 * Supplies the Solo edition's identity to the application framework: its title, the product code
 * "NS", image resource paths, a per-version user directory and a fixed feature list.
 */
package legacy.bd.nexus.solo;

import java.awt.Color;
import java.io.File;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexus.NexusAppInfo;

@SuppressWarnings("serial")
public class SoloAppInfo extends NexusAppInfo {
    public static final String PRODUCT_CODE = "NS";

    @Override
    protected String getBaseTitle() {
        return "Nexus Solo";
    }

    @Override
    protected String getSplashUrl(boolean seemPro, boolean seemsStd) {
        return "bd/resources/nxs_splash.png";
    }

    @Override
    protected String getSmallIconUrl() {
        return "bd/resources/nxs_icon.gif";
    }

    @Override
    public String getProductCode() {
        return PRODUCT_CODE;
    }

    @Override
    protected String getStartPanelImgUrl() {
        // Users without writer capability get the reader variant of the start wallpaper.
        if (!CapabilityManager.isWriter()) {
            return "bd/resources/nxs_wallpaper_reader.png";
        } else {
            return "bd/resources/nxs_wallpaper.png";   
        }
    }

    public Color getWallpaperBackground() {
        return new Color(94, 1, 1);
    }

    @Override
    protected String getAppUserDir() {
        // The version is appended right after the folder name, so each version gets its own
        // settings directory under the user's home.
        return System.getProperty("user.home")
                + File.separator + ".nexus-solo"+getVersion();
    }

    /**
     * True only when the running application reports this class's product code.
     */
    public static boolean isSoloEdition() {
        return PRODUCT_CODE.equals(AppInfo.productCode());
    }

    @Override
    public String getProjectViewIconUrl() {
        return "bd/resources/nxs_icon_16.gif";
    }
    
    public String[] features() {
        // A new array is built on each call.
        return new String[]{"ASCAT_Algorithm", "Writer", "Allelic_processing", "ANY", "IG", "DB", "Non_Demo"};
    }
    
    
}
