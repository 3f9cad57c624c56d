/*
 * Reads an Affymetrix CNAT key-value text file into one copy-number channel of point regions,
 * taking the values of a single chosen column. loadProbes resolves the sample's file and an
 * optional probe-to-region override map, then readFile streams the rows. With a map, each row's
 * ProbeSet is looked up; without one, the region comes from the row's Chromosome and Position
 * columns. Rows with no region or a blank value are skipped, and an empty result aborts with a
 * CompletionException.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.File;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.AffyCNKeyValueStream;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;

public class AffyCNATLogRatioSingleChannelLoader
          extends AbstractSingleChannelLoader
   {
   /**
    * Column whose values are loaded; it also decides whether two loaders are equivalent.
    */
   private String logRatioColumn;
   
   //----------------------------------------------------------------------
  
   public AffyCNATLogRatioSingleChannelLoader(String logRatCol)
      { logRatioColumn = logRatCol; }
   
   public boolean equivalent(SingleChannelLoader loader)
      {
      return loader instanceof AffyCNATLogRatioSingleChannelLoader
                  && logRatioColumn.equals(
                      ((AffyCNATLogRatioSingleChannelLoader) loader).logRatioColumn);
      }
   
   //----------------------------------------------------------------------
   
   public SingleChannel loadProbes(Sample sample, String info, Progress progress)
      {
      
      // May be null, in which case readFile takes locations from the file's own Chromosome and
      // Position columns.
      Map<String,ChromosomeRegion> mapping
            = ProbeLoaderHelpter.getOverriddenMapper(sample);

      File f = ProbeLoaderHelpter.getFile(sample, info);
      ValuedRegionListBuilder<Double> points = ValuedRegionLists.create();
   
      //----- Read in the file
      System.err.println("Reading file");
      
      long start = System.currentTimeMillis();
      
      
      readFile(f, points, mapping);
   
      ValuedRegionList<Double> result = points.extract();
      // An empty list means no row had both a region and a usable value, for example when the
      // column name matches nothing.
      if(result.isEmpty())
         throw new CompletionException("No values were found for the column "
                     +logRatioColumn+".");
   
      long finish = System.currentTimeMillis();
      System.err.println("file read "+((finish-start)/1000.0));
   
      // The null second argument means this format yields no allele-frequency channel.
      return new SingleChannel(result, null);
      }
   
   //----------------------------------------------------------------------
   
   private static final String PROBE_COL = "ProbeSet";
   private void readFile(
            File file, ValuedRegionListBuilder<Double> points,
            Map<String,ChromosomeRegion> mapping)
      {
      AffyCNKeyValueStream stream = new AffyCNKeyValueStream(file);

      for(Map<String,String> entry : stream)
         {
         // Each row is handled on its own: a DataCheckException from building the region drops
         // just that row, while a NullPointerException from a missing field or a value that is not
         // a number aborts the whole load, naming the file position.
         try
            {
            ChromosomeRegion region = null;
            if(mapping != null)
               {
               region = mapping.get(entry.get(PROBE_COL));
               }
            else  // Get it directly from the file
               {
               region = getChromosomeRegion(entry);
               }
            if(region != null)
               {
               String strValue = entry.get(logRatioColumn);
               // Empty strings and the literal text "null" count as missing and are skipped rather
               // than parsed.
               if(strValue != null && !"".equals(strValue) 
                           && !"null".equals(strValue))
                  {
                  double value = Double.parseDouble(strValue);
                  points.add(
                        ValuedRegions.create(region, value) );
                  }
               
               }
            }
         catch(NullPointerException npe)
            {
            npe.printStackTrace();
            throw new CompletionException("Not an Affymetric CNAT .CN.CNT file."
                  +"\nSee "+stream.fileLineInfo());
            
            }
         catch(NumberFormatException nfe)
            {
            throw new CompletionException("Not an Affymetric CNAT .CN.CNT file."
                  +"\nSee "+stream.fileLineInfo());
            }
         catch(DataCheckException e)
            {
            }
         }
      }
   
   /**
    * Builds a zero-length region whose start and end both come from Position, so Chromosome 7 at
    * Position 1000 becomes chr7 from 1000 to 1000; a missing Position makes parseDouble throw a
    * NullPointerException, which readFile reports as a CompletionException.
    */
   private ChromosomeRegion getChromosomeRegion(Map<String,String> values)
            throws DataCheckException
      {
      String chrom = "chr"+values.get("Chromosome");
      double start = Double.parseDouble(values.get("Position"));
      // Maybe come back here for blocks?
      double end = start;
      return ChromosomeRegion.create(chrom, start, end);
      }
   
   //----------------------------------------------------------------------
   
   public boolean sourceExists(Sample sample, String info)
      { return ProbeLoaderHelpter.getFile(sample, info).exists(); }
   }
