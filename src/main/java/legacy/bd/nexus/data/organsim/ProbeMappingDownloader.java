/*
 * Fetches one probe mapping file through an Apache-style HTML directory downloader. The remote
 * path is the part of the local path after "Organisms". Call download before getError, because the
 * downloader whose errors it returns is created inside download.
 */
package legacy.bd.nexus.data.organsim;

import java.io.File;
import java.util.List;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.ConsoleProgress;
import legacy.bd.framework.Progress;
import legacy.bd.nexcommon.io.ApacheHTMLDownloader;
import legacy.bd.ui.UIClient;

/**
 * Downloads ProbeMappings from  nexus_data folder.
 */
public class ProbeMappingDownloader{
    private static final String BASE_URL = "http://downloads.example/";
    private static final String NEXUS_DATA_FOLDER = "nexus_data";

    ApacheHTMLDownloader apacheDownloaer;


    public boolean  download(String path){
        Progress progr =  UIClient.getInstance().currentProgress();
        if(progr == null) progr = new AbsorbingProgressDone();
        String txt = progr.getText();
        // The progress text is replaced while downloading and restored from txt afterwards.
        progr.setText("Downloading " + new  File(path).getName());

        int orgpos = path.indexOf("Organisms");
        // Skips "Organisms" and one separator, e.g. "/data/Organisms/Human/x.txt" yields
        // "Human/x.txt".
        String relativePath = path.substring(orgpos + "Organisms".length()+1);

        apacheDownloaer =  new ApacheHTMLDownloader(BASE_URL, NEXUS_DATA_FOLDER, new ConsoleProgress("Download " + relativePath));
        boolean result = apacheDownloaer.download("Organisms",relativePath, progr );

        progr.setText(txt);
        return result;
    }

    public List<String> getError(){
        return apacheDownloaer.getErrors();
    }

}
