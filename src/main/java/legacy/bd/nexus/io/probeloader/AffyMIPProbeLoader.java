/*
 * Loads Affymetrix MIP tab-delimited result tables from a sample's results files into one channel
 * of copy numbers and B-allele frequencies, keeping only probes that pass the call-rate and
 * relative-stdev thresholds. The two-argument loadProbes reads the "raw" table. When a
 * "matched_raw" table exists, it reads that too and returns the pair normalized by
 * PairedNormalization; otherwise the raw channel is returned unchanged. Row locations come from
 * chromRegionFunction, and the share of located probes failing the thresholds is recorded on the
 * sample.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.Progress;
import legacy.bd.io.TabbedKeyValueStream;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.operations.PairedNormalization;
import legacy.bd.nexus.process.ChannelGroup;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Fun;
import legacy.bd.util.Misc;
import legacy.bd.util.StringUtil;

public class AffyMIPProbeLoader
          extends AbstractProbeLoader
   {
   public static final String MATCHED_RAW = "matched_raw";
   
   /**
    * A probe is kept only if its call rate is strictly above callRateThreshold and its relative
    * stdev strictly below relStdevThreshold.
    */
   private double callRateThreshold;
   private double relStdevThreshold;
   
   public AffyMIPProbeLoader(double cr, double relStdev)
      { callRateThreshold = cr; relStdevThreshold = relStdev; }
   
   /**
    Note, matched files are hacked internally.  So the sample needs to
    have a resultsFile called "matched_raw" which contains the probes
    from make which we normalize against.
   */
   public ChannelGroup loadProbes(Sample sample, Progress progress)
      {
      // The raw table is read first with the caller's progress; the matched table gets its own
      // AbsorbingProgressDone instance.
      ChannelGroup rawGroup = loadProbes(sample, "raw", progress);
      
      File matchedFile = sample.getResultsFile(MATCHED_RAW);
      if(matchedFile.exists())
         {
         ChannelGroup matchedGroup = 
                    loadProbes(sample, MATCHED_RAW, new AbsorbingProgressDone());
         // Only the first channel of each group is normalized, and the result replaces the raw
         // group.
         SingleChannel single = 
               PairedNormalization.normalize(rawGroup.get(0), matchedGroup.get(0));
         return new ChannelGroup(single);
         }
      else
         return rawGroup;
      }
   
   public ChannelGroup loadProbes(Sample sample, String rawFileName, 
                  Progress progress)
      {	
      File file = sample.getResultsFile(rawFileName);
      TabbedKeyValueStream stream = new TabbedKeyValueStream(file);
      Set<String> headers        = stream.keys();
      
      ValuedRegionListBuilder<Double> cns  = ValuedRegionLists.create(10000);
      ValuedRegionListBuilder<Double> snps = ValuedRegionLists.create(10000);

      Fun<Map<String,String>,ChromosomeRegion> chrFun = chromRegionFunction();
      
      int count      = 0;
      int usedProbes = 0;
      // Decided once from the header: with both Copy_A and Copy_B present the allele fraction
      // comes from them, otherwise from AlleleRatio.
      boolean copyAB = headers.contains("Copy_A") && headers.contains("Copy_B");
      
      for(Map<String,String> entry:  stream)
         {
         ChromosomeRegion region = chrFun.eval(entry);
         
         // Rows without a parseable location are skipped and do not count toward the discard
         // percentage.
         if(region == null)
            {
            
            continue;
            }
         
         count++;
         
         double callRate = StringUtil.toDouble(entry.get("Call Rate (%)"));
         double relStdev = StringUtil.toDouble(entry.get("Copy_Rel_StDev"));
         if(callRate > this.callRateThreshold && relStdev < this.relStdevThreshold)
            {
            usedProbes++;
            double value = StringUtil.toDouble(entry.get("CopyNumber"));
            // The copy number must be finite and non-negative to be kept, but a rejected copy
            // number still leaves the probe counted as used.
            if(Misc.isFinite(value) && value >= 0)
               cns.add(ValuedRegions.create(region, value));

            if(copyAB)
               {
               double copyA = StringUtil.toDouble(entry.get("Copy_A"));
               double copyB = StringUtil.toDouble(entry.get("Copy_B"));
               double abSum = copyA + copyB;
               if(Misc.isFinite(abSum) && abSum > 0)
                  {
                  // The B fraction is Copy_B over the sum, so Copy_A 1 and Copy_B 3 give 3/4 =
                  // 0.75, clamped into 0..1; a non-positive or non-finite sum drops the SNP value.
                  double baf = copyB / abSum;
                  if(baf > 1)
                     baf = 1;
                  else if(baf < 0)
                     baf = 0;

                  snps.add(ValuedRegions.create(region, baf));
                  }
               }
            else
               {
               double allRat = StringUtil.toDouble(entry.get("AlleleRatio"));
               if(Misc.isFinite(allRat) && allRat >= 0)
                  {
                  // Converts the ratio as 1/(ratio+1), so AlleleRatio 3 gives 0.25 and ratio 0
                  // gives 1.
                  double baf = 1.0 / (allRat + 1.0);
   
                  snps.add(ValuedRegions.create(region, baf));
                  }
               }               
            }
         }
      
      
      if(count != 0)
         {
         // Percentage of located probes that failed the thresholds, so 200 counted and 150 used
         // gives 25.0; it is skipped when nothing was located, which avoids dividing by zero.
         double discard = (double)(count - usedProbes) /  count * 100.0;
         sample.extraInfo().setDiscardedPercent(discard);
         }

      return new ChannelGroup(new SingleChannel(cns.extract(), snps.extract()));
      }
   
   public boolean equivalent(ProbeLoader p)
      { 
      if(!(p instanceof AffyMIPProbeLoader)) return false;
      AffyMIPProbeLoader mp = (AffyMIPProbeLoader)p;
      // Exact double comparison: loaders are equivalent only when both thresholds are identical.
      return callRateThreshold  == mp.callRateThreshold
               && relStdevThreshold == mp.relStdevThreshold;
      }
   
   /**
    * Chromosome patterns that extractChr tries in the order p1, p2, p3, p4.
    */
   private Pattern p1 = Pattern.compile("chr(\\d{2})_\\d");
   private Pattern p4 = Pattern.compile("chr(\\d{1,2})$");
   private Pattern p2 = Pattern.compile("chr\\d?([x-yX-Y])");
   private Pattern p3 = Pattern.compile("chr_([x-yX-Y])");
   //----------------------------------------------------------------------

   private Fun<Map<String,String>,ChromosomeRegion> chromRegionFunction()
      {
      return new Fun<Map<String,String>,ChromosomeRegion>()
         {
         public ChromosomeRegion eval(Map<String,String> entry)
            {
            String chr = extractChr(entry.get("Chrom"));
            Double position;
            
            String positionStr = entry.get("Chrom.Pos");
            if(positionStr == null)
               positionStr = entry.get("Pos");
            
            // Chrom.Pos is preferred over Pos. With a dot present, only the text after the first
            // dot is parsed, so "3.12345" gives 12345; an unparseable position yields null and the
            // row is skipped.
            if(positionStr.indexOf(".") != -1)
               position = extractValue(positionStr.substring(
                                          positionStr.indexOf(".")+1, positionStr.length() ));
            else
               position = extractValue(positionStr);
            
            if(chr == null || position == null) return null;
            
            try
               {
               if(chr.equals("chr2") && position > 242951149.00)
                  {
                  System.out.println("wait...");
                  extractChr(entry.get("Chrom"));
                  }
               
               // Point region at the position; a DataCheckException from create skips the row
               // instead of failing the load.
               return ChromosomeRegion.create(chr, position, position);
               }
            catch(DataCheckException dcex) 
               { return null; }
            }
         };
      }

   private Double extractValue(String s)
      {
      try
         {
         return Double.parseDouble(s);
         }
      catch(NullPointerException npe)
         {
         return null;
         }
      catch(NumberFormatException nfe)
         {
         return null;
         }
      }
   
   /**
    * Maps a Chrom value to a chrN name. p1 takes two digits before an underscore and a digit, so
    * "chr01_1" becomes chr1. p2 and p3 take an X or Y letter, as in "chrX" or "chr_Y", keeping its
    * case. p4 takes one or two trailing digits, so "chr07" becomes chr7. Anything else returns
    * null.
    */
   private String extractChr(String s)
      {
      Matcher m1 = p1.matcher(s);
      Matcher m2 = p2.matcher(s);
      Matcher m3 = p3.matcher(s);
      Matcher m4 = p4.matcher(s);
      
      if(m1.find())
         return "chr"+Integer.parseInt(m1.group(1));
      else if(m2.find())
         return  "chr"+m2.group(1);
      else if(m3.find())
         return  "chr"+m3.group(1);
      
      else if(m4.find())
         return "chr"+Integer.parseInt(m4.group(1));
      
      else
         return null;
      }
   
   /**
    * Checks only the raw table; a missing matched_raw table just means no normalization.
    */
   public boolean sourcesExist(Sample sample)
      {
      File file = sample.getResultsFile("raw");
      return file.exists();
      }
   }
