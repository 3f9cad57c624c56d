/*
 * Supplies the application identity that AppInfo asks for: title, version and subversion, product
 * code, image and icon resource paths, the per-user directory, wallpaper colour, guide file names
 * and a project-file test. Most methods return fixed values; only the start-panel image depends on
 * capabilities and the user directory on a system property.
 */
package legacy.bd.nexmeth;

import java.awt.Color;
import java.io.File;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexus.data.Project;

public class NexusMethAppInfo extends AppInfo {
  public static final String PRODUCT_CODE = "NM";

  private static final Color BACKGROUND_COLOR = new Color(92, 13, 93);

  public NexusMethAppInfo() {
  }

  protected String getVersion() {
    return "1.0";
  }

  protected String getSubVersion() {
    return " Beta";
  }

  protected String getBaseTitle() {
    return "Nexus Methylation";
  }

  protected String getNoLicencedWeb() {
    return "http://www.vendor.example";
  }

  protected String getProductCode() {
    return PRODUCT_CODE;
  }

  protected String getStartPanelImgUrl() {
    // The alternative wallpaper is used only when both capabilities hold.
    if (CapabilityManager.isDiscoveryEdition() && CapabilityManager.isDB()) {
      return "bd/resources/nexus_meth_db_wallpaper.png";
    }
    else {
      return "bd/resources/nexus_meth_wallpaper.png";
    }
  }

  /**
   * Both flags are ignored; one splash image is always used.
   */
  protected String getSplashUrl(boolean seemsPro, boolean seemsStd) {
    return "bd/resources/nexus_meth_splash.jpg";
  }

  protected String getSmallIconUrl() {
    return "bd/resources/nexus_meth_icon.gif";
  }

  protected String getAppUserDir() {
    // The version is appended straight after the folder name, giving ".nexusmeth1.0" under the
    // user's home directory.
    return System.getProperty("user.home") + File.separator + ".nexusmeth" + getVersion();
  }

  protected Color getWallpaperBackground() {
    return BACKGROUND_COLOR;
  }

  public String getQuickStartGuide() {
    return "Nexus Copy Number Quick Start Guide.pdf";
  }

  public String getUserManual() {
    return "Nexus Copy Number User Manual.pdf";
  }

  public String getProjectViewIconUrl() {
    return "bd/resources/nexus_meth_icon_16.gif";
  }

  /**
   * Defers to Project.isProject for the file test.
   */
  public boolean isProject(File file) {
    return Project.isProject(file);
  }
}
