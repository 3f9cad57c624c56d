/*
 * Loads a CEL file into one channel by passing it, with the organism's CEL info directory, to
 * CelReference.process, which returns the copy-number list and the allele-frequency list together.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.File;
import java.io.IOException;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.framework.SwallowException;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.affycel.CelReference;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

public class AffyCelSingleChannelLoader
          extends AbstractSingleChannelLoader
   {
   /**
    * The loader holds no settings, so any two instances count as equivalent.
    */
   public boolean equivalent(SingleChannelLoader loader)
      { return loader instanceof AffyCelSingleChannelLoader; }
   
   //----------------------------------------------------------------------
   
   public SingleChannel loadProbes(Sample sample, String info, Progress progress)
      {
      File expFile = ProbeLoaderHelpter.getFile(sample, info);
      
      try
         {
         // An IOException is printed and rethrown as a CompletionException that names the sample.
         return loadProbes( sample.organism(), expFile, progress );
         }
      catch(IOException ioe)
         {
         ioe.printStackTrace();
         throw new CompletionException(ioe,
               "IO Error in processing sample "+sample.name());
         }
      }
   
   private SingleChannel loadProbes(Organism organism, File file, Progress progress)
            throws IOException
      {
      Pair<ValuedRegionList<Double>,ValuedRegionList<Double>> vals
            = CelReference.process(file, organism.getAffyCelInfoDir(), progress);
      // A cancelled progress ends the load with SwallowException instead of returning a channel;
      // because the check follows processing, cancellation only takes effect once process returns.
      if(progress.isCancelled()) throw new SwallowException();
      return new SingleChannel(vals.first, vals.second);
      }
   
   //----------------------------------------------------------------------
   
   public boolean sourceExists(Sample sample, String info)
      { return ProbeLoaderHelpter.getFile(sample, info).exists(); }
   }
