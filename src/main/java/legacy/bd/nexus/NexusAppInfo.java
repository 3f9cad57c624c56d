/*
 * Supplies the application-specific titles, resource paths, colours and feature names that the
 * AppInfo base class asks for through its overridden hooks. Most values are constants. The
 * start-panel image and the wallpaper background depend on the edition and capability flags that
 * CapabilityManager reports at call time. The splash image depends on the two flags the caller
 * passes in. The per-user directory is the home directory plus a dot-prefixed folder whose name
 * ends in the version string, so each version gets its own folder.
 */
package legacy.bd.nexus;

import java.awt.Color;
import java.io.File;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexus.data.Project;

public class NexusAppInfo extends AppInfo {
    /**
     * Returned by getProductCode; NexusCore passes the same literal to AppInfo.isProduct to choose
     * its default for storing UI state.
     */
    public static final String PRODUCT_CODE = "NX";

    @Override
    protected String getVersion() {
        return "6.1";
    }
    @Override
    protected String getSubVersion() {
        return " dev";
    }

    @Override
    protected String getBaseTitle() {
        return "Nexus CN";
    }

    @Override
    protected String getNoLicencedWeb() {
        return "http://www.vendor.example";
    }

    @Override
    protected String getStartPanelImgUrl() {
        // The checks run from most to least specific. Discovery with DB is tested before Discovery
        // alone, so a licence with both flags gets the DB image, and the standard edition works
        // the same way. With neither edition flag only DB and writer decide: for example, DB set
        // and writer set gives the standard DB image.
        if (CapabilityManager.isDiscoveryEdition() && CapabilityManager.isDB()) {
            return "legacy/bd/resources/nxcn_wallpaper_disc_db.png";
        } else if (CapabilityManager.isDiscoveryEdition() ) {
            return "legacy/bd/resources/nxcn_wallpaper_disc_nodb.png";
        } else if (CapabilityManager.isStdEdition() && CapabilityManager.isDB()) {
            return "legacy/bd/resources/nxcn_wallpaper_standard_db.png";
        } else if (CapabilityManager.isStdEdition()) {
            return "legacy/bd/resources/nxcn_wallpaper_standard_nodb.png";
        } else if (CapabilityManager.isDB()) {
            if (!CapabilityManager.isWriter()) {
                return "legacy/bd/resources/nxcn_wallpaper_standard_reader_db.png";
            } else {
                // just show Std Writer version
                return "legacy/bd/resources/nxcn_wallpaper_standard_db.png";
            }
        } else {
            if (!CapabilityManager.isWriter()) {
                return "legacy/bd/resources/nxcn_wallpaper_standard_reader_nodb.png";
            }
            // just show the Std Writer picture even with some non Discovery Edition licence
            return "legacy/bd/resources/nxcn_wallpaper_standard_nodb.png";
        }
    }

    @Override
    protected String getSplashUrl(boolean seemsPro, boolean seemsStd) {
        // seemsPro wins when both flags are true; with neither flag the generic splash image is
        // returned.
        if (seemsPro) {
            return "legacy/bd/resources/nxcn_splash_disc.png";
        } else if (seemsStd) {
                return "legacy/bd/resources/nxcn_splash_standard.png";
        } else {
            return "legacy/bd/resources/nexus_splash.png";
        }
    }

    @Override
    protected String getSmallIconUrl() {
        return "legacy/bd/resources/nexus_32.gif";
    }

    @Override
    protected String getAppUserDir() {
        // The version is appended right after the folder prefix with no separator, so each version
        // resolves to a different directory under the user's home.
        return System.getProperty("user.home") + File.separator + ".nexus" + getVersion();
    }

    @Override
    public String getQuickStartGuide() {
        return "Nexus Copy Number Quick Start Guide.pdf";
    }

    @Override
    public String getProductCode() {
        return PRODUCT_CODE;
    }

    @Override
    public String getUserManual() {
        return "Nexus Copy Number User Manual.pdf";
    }

    @Override
    public Color getWallpaperBackground() {
        // The Discovery edition gets black; every other licence gets the fixed RGB colour (14, 42,
        // 120).
        return CapabilityManager.isDiscoveryEdition() ? Color.BLACK : new Color(14, 42, 120);
    }

    @Override
    public boolean isProject(File file) {
        // Delegates to Project.isProject, the same check NexusCore and NexusDataCore apply before
        // opening a project directory.
        return Project.isProject(file);
    }

    @Override
    public String getProjectViewIconUrl() {
        return "legacy/bd/resources/nexus_16.gif";
    }

    @Override
    public String[] features() {
        // A new array of sixteen names is built on each call, so a caller that modifies it does
        // not affect later calls; the trailing comma is legal Java and adds no element.
        return new String[] {
                                "KM_plots_generator",
                                "External_Data_Integration",
                                "ASCAT_Algorithm",
                                "Survival_Predictive_Power",
                                "Clustering_Tool",
                                "Writer",
                                "Predictive_Power_Tool",
                                "Allelic_processing",
                                "Factor_Enrichment_Tool",
                                "DB",
                                "Single_Sample",
                                "Statistical_Comparison_Tool",
                                "Enrichment_Analysis",
                                "Multi_Sample",
                                "Discovery",
                                "Non_Demo",
        };
    }
}
