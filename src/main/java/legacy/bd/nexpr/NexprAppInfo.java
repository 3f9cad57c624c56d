/*
 * Supplies the Nexus Expression product details to the AppInfo framework: version and title text,
 * classpath locations of the splash, wallpaper and icon images, manual file names, the product
 * code and feature list, and the per-user settings directory. Project detection is passed to
 * NexprProject.isProject, which accepts a directory that contains an Arrays subdirectory.
 */
package legacy.bd.nexpr;

import java.awt.Color;
import java.io.File;

import legacy.bd.framework.AppInfo;

public class NexprAppInfo extends legacy.bd.framework.AppInfo
{
	protected String getVersion() { return "3.0"; }
	protected String getSubVersion() { return ".beta"; }
	protected String getBaseTitle() { return "Nexus Expression"; }
	protected String getNoLicencedWeb() { return "http://www.vendor.example"; }
	protected String getStartPanelImgUrl() { return "bd/resources/nexus_exp_wallpaper_olive_green.png"; }
	protected String getSplashUrl(boolean seemsPro, boolean seemsStd) { return "bd/resources/nexus_expression_splash.jpg"; }
	protected String getSmallIconUrl() { return "bd/resources/nxe_icon.gif"; }
	/**
	 * Hidden folder .nexusexpression inside the user's home directory.
	 */
	protected String getAppUserDir() { return System.getProperty("user.home") + File.separator + ".nexusexpression"; }
	public String getQuickStartGuide() { return "Nexus Expression Quick Start Guide.pdf"; }
	public String getProductCode() { return "NE"; }
	public String getUserManual() { return "Nexus Expression User Manual.pdf"; }
	public Color getWallpaperBackground() { return new Color(0x00,0x4d,0x00); }

	public boolean isProject(java.io.File file) { return NexprProject.isProject(file); }
	public String getProjectViewIconUrl() { return "bd/resources/nxe_icon_16.gif"; }
	
	public String[] features() { return new String[] { "Non_Demo" }; }
}
