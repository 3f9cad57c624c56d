package legacy.bd.nexus.process;

import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.util.CompletionException;

/** Process for samples whose processed data was downloaded from the database.
 * Fails for samples without previously stored processing settings.
 */
public class DBProcess extends AbstractCGHProcess {

    @Override
    public void run(Sample sample, Progress progress) {
        // Previously stored settings mark a sample as downloaded; without them the process refuses
        // to run.
        DNAProcessingType oldSettings = Processes.loadPreviousSettings(sample);
        if(oldSettings != null){
            // If stored settings exist but there are no calls, the method returns without doing
            // anything.
            if(sample.resultExists("calls")){
                return;
            }
        }else{
            throw new CompletionException("DBProcess can only be used to view processed data downloaded from the database.");
        }
    }




}
