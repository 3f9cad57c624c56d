/*
 * Holds the path of the per-user UI settings text file, built once under the application's user
 * directory, plus string keys and a query prefix for UI use.
 */
package legacy.bd.nexcommon.ui;

import java.io.File;

import legacy.bd.framework.AppInfo;

public interface CommonUIConstants {
    //file name for UI settings
    String UI_SETTINGS_FILE = AppInfo.appUserDir() + File.separator + "uisettings.txt";
    String PROJ_LOC_KEY = "project.browse.dir";
    String DESC_LOC_KEY = "descriptor.browse.dir";

    String PUBMED_QUERY_STR = "http://www.ncbi.nlm.nih.gov/sites/entrez?cmd=search&db=pubmed&term=";
    String RECENT_PROJS_KEY = "recent.projects";
}
