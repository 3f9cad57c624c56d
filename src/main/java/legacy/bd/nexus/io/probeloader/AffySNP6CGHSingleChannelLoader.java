/*
 * Builds a copy-number channel and a B-allele-frequency channel from an Affymetrix SNP6 genotyping
 * CHP file by dividing each probe set's total signal by a control profile. readFile yields
 * parallel arrays of probe-set names, Signal A plus Signal B totals and B fractions. The control
 * comes from the sample's "Control File" processing parameter: a .chp control is averaged by
 * createCompositeProfile, and anything else is read as a tab-delimited ProbeSet/Value table.
 * Ratios go to log space and are placed with the organism's probe mapper, dropping probe sets
 * without a location or a finite value.
 */
package legacy.bd.nexus.io.probeloader;

import affymetrix.calvin.data.CHPMultiDataData;
import affymetrix.calvin.data.ProbeSetMultiDataGenotypeData;
import affymetrix.calvin.exception.UnsignedOutOfLimitsException;
import affymetrix.calvin.parameter.ParameterNameValue;
import affymetrix.fusion.chp.FusionCHPData;
import affymetrix.fusion.chp.FusionCHPDataReg;
import affymetrix.fusion.chp.FusionCHPMultiDataData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.ProbeMapper;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.util.Array;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;
import legacy.bd.util.Misc;
import legacy.bd.util.TabbedReader;
import legacy.bd.util.Triple;

public class AffySNP6CGHSingleChannelLoader
          extends AbstractSingleChannelLoader
   {
   private static final String CONTROL_FILE = "Control File";
   
   /**
    * Registers the multi-data CHP reader once when the class loads, before any
    * FusionCHPDataReg.read call in readFile.
    */
   static
      { FusionCHPMultiDataData.registerReader(); }
   
   public boolean equivalent(SingleChannelLoader loader)
      { return loader instanceof AffySNP6CGHSingleChannelLoader; }
   
   //----------------------------------------------------------------------
   
   public SingleChannel loadProbes(Sample sample, String info, Progress progress)
      {
      File expFile = ProbeLoaderHelpter.getFile(sample, info);
      Map<String,String> args = sample.processingParameters();
      File normFile = ProbeLoaderHelpter.getFile(CONTROL_FILE, args);

      // The three arrays are parallel: index i in each refers to the same probe set.
      Triple<String[],double[],double[]> values 
                  = readFile(expFile.getPath());
      Map<String,Double> norms = getNorm(normFile);

      String[] probeSets = values.first;
      double[] vals      = values.second;
      double[] snps      = values.third;
      // Turns each total signal into a ratio to the control, so 1200 against a control of 600
      // gives 2.0; probe sets absent from the control become NaN.
      for(int i=0; i<probeSets.length; i++)
         {
         Double v = norms.get(probeSets[i]);
         if(v == null)
            vals[i] = Double.NaN;
         else
            vals[i] /= v;
         }
      
      Array.log2InPlace(vals);  // Work in log ratio space

      
      ProbeMapper mapper = ProbeLoaderHelpter.getProbeMapper(
                        sample.organism(), args);
      Map<String,ChromosomeRegion> mappings = mapper.getMapping();
      
      ValuedRegionListBuilder<Double> cn  = ValuedRegionLists.create(probeSets.length);
      ValuedRegionListBuilder<Double> snp = ValuedRegionLists.create(probeSets.length);
      for(int i=0; i<probeSets.length; i++)
         {
         ChromosomeRegion loc = mappings.get(probeSets[i]);
         // Both channels need a mapped location, but each filters its own non-finite values, so a
         // probe set can appear in one channel and not the other.
         if(loc != null && Misc.isFinite(vals[i]))
            cn.add(ValuedRegions.create(loc, vals[i]));
         if(loc != null && Misc.isFinite(snps[i]))
            snp.add(ValuedRegions.create(loc, snps[i]));
         }

      return new SingleChannel(cn.extract(), snp.extract());
      }
   

   private static final String PROBESET = "ProbeSet";
   private static final String VALUE    = "Value";
 
   /**
    * Picks the control format by a case-insensitive .chp extension.
    */
   private static Map<String,Double> getNorm(File f)
      {
      if(f.getName().toLowerCase().endsWith(".chp"))
         return createCompositeProfile(new File[] {f});
      else
         return loadCompositeProfile(f);
      }
   
   private static Map<String,Double> loadCompositeProfile(File f)
      {
      try
         {
         TabbedReader reader = 
                  new TabbedReader(new BufferedReader(new FileReader(f)));
         // The first line is the header; ProbeSet and Value must both be present, or the load
         // aborts and lists the columns that were found.
         Map<String,Integer> header = Maps.indexMap(reader.getLine());
         if(!header.containsKey(PROBESET))
            throw new CompletionException("Expected column "+PROBESET
                        +" but found only "+header.keySet());
         int probeCol = header.get(PROBESET);
         if(!header.containsKey(VALUE))
            throw new CompletionException("Expected column "+VALUE
                        +" but found only "+header.keySet());
         int valueCol = header.get(VALUE);
         
         Map<String,Double> result = new HashMap<String,Double>(10000);
         
         String[] line = reader.getLine();
         while(line != null)
            {
            // Reads to end of file, and a repeated probe set keeps its last value; an IOException
            // becomes a CompletionException naming the file.
            result.put(line[probeCol], Double.parseDouble(line[valueCol]));
            line = reader.getLine();
            }
         
         return result;
         }
      catch(IOException ioe)
         {
         throw new CompletionException(
               "Unable to read "+CONTROL_FILE+" file "+f.getPath());
         }
      }
  
   //----------------------------------------------------------------------
   
   public static Map<String,Double> createCompositeProfile(File[] files)
      {
      // Created from the first file read, so the array must hold at least one file for the
      // averaging below.
      Map<String,ProfileRec> recs = null;
      
      for(int fInd=0; fInd<files.length; fInd++)
         {
         System.out.println("starting "+fInd+" : "+files[fInd].getName());
         Triple<String[],double[],double[]> v = readFile(files[fInd].getPath());
         if(recs == null)
            recs = new HashMap<String,ProfileRec>(v.first.length * 2);
         String[] keys = v.first;
         double[] values = v.second;
         for(int i=0; i<keys.length; i++)
            {
            // Sums total signal and counts per probe set across files, so a probe set missing from
            // some files is averaged only over the files that contain it.
            ProfileRec rec = recs.get(keys[i]);
            if(rec == null)
               {
               rec = new ProfileRec();
               rec.total = 0;
               rec.count = 0;
               recs.put(keys[i], rec);
               }
            rec.total += values[i];
            rec.count++;
            }
         System.out.println("ending "+fInd+" : "+files[fInd].getName());
         }

      Map<String,Double> result = new HashMap<String,Double>((int)Math.round(1.6 * recs.size()));
      for(String key : recs.keySet())
         {
         ProfileRec rec = recs.get(key);
         // Mean total signal, so 500 and 700 from two files give 600.
         result.put(key, rec.total / rec.count);
         }
      
      return result;
      }
   
   /**
    * Running sum and count of total signals for one probe set.
    */
   private static class ProfileRec
      {
      double total;
      int count;
      }
   
   //-------------------------------------------------------------------------
   
   /**
    The function returns three parallell arrays.
    
    Those  arrays in order are:
    
      probeSet ids
      total signals (Signal A + Signal B)
      snp b-allele frequencies
      
    Throws CompletionException if the file is not a genotyping CHP file
    or lacks the Signal A and Signal B columns.
   */
   private static Triple<String[],double[],double[]> readFile(String fileName)
      {
      // A null here means the file could not be read as a registered CHP type; a null from
      // fromBase means it is not a multi-data genotyping CHP.
      FusionCHPData chp = FusionCHPDataReg.read(fileName);
      if(chp == null)
         throw new CompletionException("Bad file name or file type for "+fileName);

      FusionCHPMultiDataData dataChp = FusionCHPMultiDataData.fromBase(chp);
      if(dataChp == null)
         throw new CompletionException(
                  fileName+" is not a genotyping Command Console format CHP file.");

      int sigACol = -1;
      int sigBCol = -1;

      // Finds the metric-column indices of Signal A and Signal B among the genotype metrics; if a
      // name repeats, the last match wins.
      for(int i = 0; i < dataChp.getNumMetricColumns(CHPMultiDataData.MultiDataType.GenotypeMultiDataType); i++)
         {
         String colName = dataChp.getMetricColumnName(
                           CHPMultiDataData.MultiDataType.GenotypeMultiDataType, i);
         if(colName.equals("Signal A"))
            sigACol = i;
         else if(colName.equals("Signal B"))
            sigBCol = i;
         }
     
      if(sigACol < 0 || sigBCol < 0)
         throw new CompletionException(
                  "Expected but did not find columns Signal A and Signal B"
                  +"\nin file "+fileName);
      
      // One slot per genotype entry, filled in file order.
      int probesetCount = dataChp.getEntryCount(CHPMultiDataData.MultiDataType.GenotypeMultiDataType);
      double[] signal       = new double[probesetCount];
      double[] bAlleleFrac  = new double[probesetCount];
      String[] probeNames   = new String[probesetCount];
      
      for(int i=0; i<probesetCount; i++)
         {
         ProbeSetMultiDataGenotypeData gn;
         try
            {
            // An error reading any single entry aborts the whole file.
            gn = dataChp.getGenotypeEntry(CHPMultiDataData.MultiDataType.GenotypeMultiDataType, i);
            }
         catch (UnsignedOutOfLimitsException ex)
            { throw new CompletionException(ex, "Error reading file "+fileName); }
         catch (IOException ioe)
            { throw new CompletionException(ioe, "Error reading file "+fileName); }
         
         probeNames[i] = gn.getName();
   
         List<ParameterNameValue> metrics = gn.getMetrics();
         double sigA = metrics.get(sigACol).getValueFloat();
         double sigB = metrics.get(sigBCol).getValueFloat();
   
         // The total is A+B and the B fraction is B/(A+B), so A 300 and B 100 give 400 and 0.25;
         // when both are zero the fraction is NaN, which loadProbes drops.
         signal[i]       = sigA + sigB;
         bAlleleFrac[i]  = sigB/(sigA+sigB);
         }
      
      return Triple.create(probeNames, signal, bAlleleFrac);
      }
   
   /**
    * Checks only the sample's CHP file, not the control file.
    */
   public boolean sourceExists(Sample sample, String info)
      { return ProbeLoaderHelpter.getFile(sample, info).exists(); }
   }
