/*
 * Loads one log-ratio column from an Affymetrix copy-number CHP file into a single channel,
 * placing probes with the sample's overridden mapper. The reader returns copy-number points and
 * allele frequencies together. An empty point list aborts the load, and any allele frequencies are
 * also saved on the sample under "snps" before both lists are returned.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.File;
import java.io.IOException;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.AffyCNCHPFileReader;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

public class AffyCNCHPLogRatioSingleChannelLoader
          extends AbstractSingleChannelLoader
   {
   private String logRatioColumn;
   
   //----------------------------------------------------------------------
  
   public AffyCNCHPLogRatioSingleChannelLoader(String logRatCol)
      { logRatioColumn = logRatCol; }
   
   public boolean equivalent(SingleChannelLoader loader)
      {
      return loader instanceof AffyCNCHPLogRatioSingleChannelLoader
                  && logRatioColumn.equals(
                        ((AffyCNCHPLogRatioSingleChannelLoader)loader).logRatioColumn);
      }
   
   //----------------------------------------------------------------------
   
   public SingleChannel loadProbes(Sample sample, String info, Progress progress)
      {
      File f = ProbeLoaderHelpter.getFile(sample, info);
      // first holds the chosen column's values; second holds the allele frequencies, which may be
      // empty.
      Pair<ValuedRegionList<Double>,ValuedRegionList<Double>> pair
              = new AffyCNCHPFileReader(
                        ProbeLoaderHelpter.getOverriddenMapper(sample))
                     .readFile(f, logRatioColumn, progress);
   
      ValuedRegionList<Double> points = pair.first;
      if(points.isEmpty())
         throw new CompletionException("No values were found for the column "
                           +logRatioColumn+".");
   
      ValuedRegionList<Double> alleleFreqs = pair.second;
      // Saving is skipped when there are no allele frequencies; an IO failure while saving aborts
      // the load as a CompletionException.
      if(!alleleFreqs.isEmpty())
         {
         try
            {
            sample.saveDoubleGenomeValues(
                  new ValuedGenome<Double>(alleleFreqs), "snps");
            }
         catch(IOException ioe)
            {
            throw new CompletionException(ioe);
            }
         }
      
      return new SingleChannel(points, alleleFreqs);
      }
   
   //----------------------------------------------------------------------
   
   public boolean sourceExists(Sample sample, String info)
      { return ProbeLoaderHelpter.getFile(sample, info).exists(); }
   }
