/*
 * Looks for update archives in the "updates" listing of the vendor downloads site and downloads
 * the chosen one. testUpdate must run first and return true, since only it sets zipFileName, which
 * download and getUpdateName use, and the upgrade flag. testMajorUpgrade only reports whether an
 * archive for the next major version exists. When a listing fails, the first downloader error is
 * kept for getMessage.
 */
package legacy.bd.framework.autoupdate;

import java.awt.Frame;
import java.io.File;
import java.util.List;

import legacy.bd.framework.AppInfo;
import legacy.bd.framework.Progress;
import legacy.bd.nexcommon.io.ApacheHTMLDownloader;

public class DownloadHandler {

    private String productCode, currentVersion, message = "";
    private ApacheHTMLDownloader downloader;
    private String zipFileName;
    private boolean upgrade;
    
    public DownloadHandler(String productCode, String currentVersion, Progress progr) {
        
        this.productCode = productCode;
        this.currentVersion = currentVersion;
        downloader = new ApacheHTMLDownloader("http://www.vendor.example/", "downloads", progr);
    }
    
    public boolean testUpdate(){
        
        String[] zips = downloader.extractFileNames("updates");
        List<String> errs = downloader.getErrors();
        if(errs.size() > 0){
            this.setMessage(errs.get(0));
            return false;
        }   
        int minorUpgrd = 0;
        
        // A file named productCode plus the exact current version with a build above the running
        // build wins at once as a plain update; otherwise the smallest minor version above the
        // current one within the same major is kept, with 0 meaning none found. Example: version
        // 2.3 with P2.5_1.zip and P2.4_7.zip selects P2.4_7.zip as an upgrade.
        for(String zipFN : zips){
            Version currVersion = Version.getVersion(currentVersion);
            if(zipFN.startsWith(productCode+currentVersion) && zipFN.endsWith(".zip")){
                int zipBuild = getBuildNumber(zipFN);
                AppInfo.getInstance();
                if(zipBuild > Integer.parseInt(AppInfo.buildVersion())){
                    zipFileName = zipFN;
                    upgrade = false;
                    return true;
                }
            }            
            if(zipFN.startsWith(productCode+currVersion.getMajor()) && zipFN.endsWith(".zip")){
                int minStart = zipFN.indexOf(".")+1;
                int minEnd = zipFN.indexOf("_");
                // The minor number is the text between the first "." and the first "_", so
                // "P2.4_7.zip" gives 4, compared with the second dot-separated part of
                // currentVersion.
                int minVer = Integer.parseInt(zipFN.substring(minStart, minEnd));
                if(minVer > Integer.parseInt(currentVersion.split("\\.")[1]) && (minorUpgrd == 0 || (minVer < minorUpgrd))){
                    zipFileName = zipFN;
                    minorUpgrd = minVer;
                    upgrade = true;
                } 
            }
        }         
        if(minorUpgrd != 0){
            return true;
        }        
        return false;
    }
    
    public String testMajorUpgrade(){
        
        String[] zips = downloader.extractFileNames("updates");    
        if(zips != null){
            Version currVersion = Version.getVersion(currentVersion);
            // For major version 2 this matches names starting with productCode followed by 3 and
            // returns the base title followed by " 3".
            String filePref = productCode+(currVersion.getMajor()+1);
            for(String fn : zips){
                if(fn.startsWith(filePref) && fn.endsWith(".zip"))
                    return AppInfo.baseTitle()+" "+(currVersion.getMajor()+1);
            }     
            return null;
        }
        else{
            if(downloader.getErrors().size() > 0)
                this.setMessage(downloader.getErrors().get(0));
            return null;
        }
    }
    
    private int getBuildNumber(String zipFN){
        // The build is the text after the first "_" up to the next ".", so "P2.4_7.zip" gives 7;
        // parseInt throws if that text is not numeric.
        int buildInd = zipFN.indexOf("_")+1;
        int buildEnd = zipFN.indexOf(".", buildInd);
        String updateBuild = zipFN.substring(buildInd, buildEnd);
        return Integer.parseInt(updateBuild);
    }
    
    public boolean download(File zippedUpdate, Frame frame, Progress progr) {

        // The archive is saved in the target file's directory under the target file's name.
        return downloader.download(
            zippedUpdate.getParent(),
            "http://www.vendor.example/downloads/updates/"+zipFileName,
            zippedUpdate.getName(),
            progr, false
        );   
    }

    public boolean isUpgrade(){
        return upgrade;
    }
    
    public String getUpdateName(){
        // Drops the four-character ".zip" suffix, so "P2.4_7.zip" gives "P2.4_7".
        return zipFileName.substring(0, zipFileName.length()-4);
    }
    
    public String getMessage() {
        return message;
    }

    protected void setMessage(String msg) {
        message = msg;
    }
}
