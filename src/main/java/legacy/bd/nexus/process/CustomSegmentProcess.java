package legacy.bd.nexus.process;

import java.io.File;
import java.util.Map;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.io.KeyValueStream;
import legacy.bd.nexcommon.io.SkippingKeyValueStream;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

/** Segmentation process for custom data types.  Segments are read from the sample's
 * stored "raw" results file if present (which is deleted afterwards), otherwise from
 * the original data file, using the custom data type column definitions.
 */
public class CustomSegmentProcess extends AbstractSegmentProcess {

    private Map<String,String> params;
    private final Organism organism;

    public CustomSegmentProcess(Organism org, SegmentCallAlgorithm segcaller, Map<String,String> paramSettings){
        super(segcaller);
        params = paramSettings;
        organism = org;
    }

    @Override
    protected ValuedRegionList<Double> getSegmentsFromOriginal(Sample sample, Map<String,String> args){
        // A stored "raw" results file takes priority over the original data file from args.
        boolean usesRaw = true;
        //check raw existence else original file
        File file = sample.getResultsFile("raw");
        if(!file.exists()){
          usesRaw = false;
          file = getFile(args);
        }
        // "Header Starts" from the parameters tells the stream where the header row begins.
        KeyValueStream stream = new SkippingKeyValueStream(file, params.get("Header Starts"));
        try{
            CustomDataTypeReader rdr = new CustomDataTypeReader( new CustomDataTypeDefinition(params),
                    stream, stream.keys());
            ValuedRegionList<Double> regions = rdr.getRegions();
            // The raw file is deleted only after a successful read, so a failed read leaves it for
            // a retry.
            if (usesRaw){
              file.delete();
            }
            return regions;
        }catch(DataCheckException dch){
            // A data check failure is rethrown unchecked as a CompletionException with the same
            // message.
            throw new CompletionException(dch.getMessage());
        }

    }

}
