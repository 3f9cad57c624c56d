/*
 * Background worker that processes a collection of samples. processSamples stores the collection
 * and starts the worker, and compute hands it with the progress callback to the data core's
 * processAll, returning that result.
 */
package legacy.bd.nexus.ui.loader;

import java.util.Collection;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.BdSwingxWorker;

abstract public class SampleProcessingWorker extends BdSwingxWorker<Boolean, Sample> {
    
    private Collection<Sample> samples;

    public void processSamples(Collection<Sample> samples){
        this.samples = samples;
        super.start(true);
    }

    @Override
    protected Boolean compute(ProgressDone progr) {
       return NexusCore.current().data().processAll(samples, progr);
    }

}
