/*
 * Supplies segments to the segment-calling base class by loading a Nimblegen segment table from
 * the file named in the processing arguments.
 */
package legacy.bd.nexus.process;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.NimblegenSegtableReader;
import legacy.bd.util.CompletionException;

/**
 * This class reads the nimblegen segment table and imports it into
 * nexus DB.
 * 
 */
public class NimblegenSegtableCGHProcess extends AbstractSegmentProcess {

	public NimblegenSegtableCGHProcess(SegmentCallAlgorithm segcaller) {
		super(segcaller);
	}

	@Override
	protected ValuedRegionList<Double> getSegmentsFromOriginal(Sample sample, Map<String,String> args) {
    try {
      File f = getFile(args);
      return NimblegenSegtableReader.load(f);
    } catch(IOException ioe) {
      // An I/O failure is rethrown unchecked as a CompletionException, so the overridden method
      // declares no checked exception.
      throw new CompletionException(ioe);
    }
	}
}
