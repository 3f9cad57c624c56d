/*
 * Splits custom-format input files into per-sample raw result files, driven by a settings map that
 * names the columns for each role. batchLoad groups samples by their "File" parameter, and matched
 * samples by "Matched File", so that each file is opened only once. Each file opens through
 * getKeyValueStream, which checks the required columns. getHeadersAndValidators then chooses the
 * location columns and their validators. The file is split either by columns, when Structure is
 * "Multiple" and each sample has suffixed columns, or by rows, where a sample column picks the
 * target. listSamples and listDescriptors use the same settings to discover sample names in a
 * file.
 */
package legacy.bd.nexus.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.io.KeyValueStream;
import legacy.bd.io.RowBasedMappingSplitter;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.ColumnBasedFileSplitter;
import legacy.bd.nexcommon.io.SkippingKeyValueStream;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.AbstractCGHProcess;
import legacy.bd.nexus.settings.custom.CustomDataTypes;
import legacy.bd.ui.UIClient;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Funs;
import legacy.bd.util.Maps;
import legacy.bd.util.Pair;

public class CustomBatchLoader {

    /**
     * Rewrites the numeric chromosome labels 23 and 24 as "chrX" and "chrY"; any other value
     * passes through unchanged, so "7" stays "7".
     */
    private static Funs.Validator forChrom = new Funs.Validator() {
        @Override
        public String eval(String val) {
            if ("23".equals(val)) {
                return "chrX";
            }
            if ("24".equals(val)) {
                return "chrY";
            }
            return val;
        }
    };

    /**
     * Used as the data type name in error messages and as the type given to new descriptors.
     */
    private String ptName;
    /**
     * Keys are roles such as "LogRatio", "Structure" or "BP Start", and values are the column
     * names or options set for this data type.
     */
    private Map<String,String> settings;


    public CustomBatchLoader(String ptName, Map<String, String> settings) {
        this.ptName = ptName;
        this.settings = settings;
    }


    public void batchLoad(List<Sample> samples, Progress progr) {
        // The type check runs before the empty test, so bad settings are reported even when there
        // are no samples.
        CustomDataTypes.testTypeAndThrow(settings);
        if (samples.isEmpty()) {
            return;
        }
        // to minimize number of reads
        // samples from the same file
        LinkedHashMap<String, List<Sample>> partitioned = new LinkedHashMap<String, List<Sample>>();
        // same but for matched ones
        LinkedHashMap<String, List<Sample>> matchedPartitioned = new LinkedHashMap<String, List<Sample>>();

        // A sample always joins its own file's group, and it also joins a matched file's group
        // when it has both a matched sample name and a matched file.
        for (Sample sample : samples) {
          DataDescriptor desc = sample.descriptor();
          String file = desc.parameters.get("File");
          if (file == null || file.length() == 0) {
              // Every sample must name its own input file; a single sample without one aborts the
              // whole batch.
              throw new CompletionException(AbstractCGHProcess.multifileMessge("Custom Type", sample.name(), desc.parameters));
          }
          List<Sample> samplesOfFile = partitioned.get(file);
          if (samplesOfFile == null) {
             samplesOfFile = new ArrayList<Sample>();
             partitioned.put(file, samplesOfFile);
          }
          samplesOfFile.add(sample);

          String matchedSmp = desc.parameters.get("Matched Sample");
          if (matchedSmp != null && matchedSmp.length() > 0) {
              String matchedFile = desc.parameters.get("Matched File");
              if (matchedFile == null || matchedFile.length() == 0) {
                  // A matched sample name without a matched file leaves the sample in the main
                  // pass only.
                  continue;
              }
              List<Sample> matchedSamplesOfFile = matchedPartitioned.get(matchedFile);
              if (matchedSamplesOfFile == null) {
                 matchedSamplesOfFile = new ArrayList<Sample>();
                 matchedPartitioned.put(matchedFile, matchedSamplesOfFile);
              }
              matchedSamplesOfFile.add(sample);
          }
        }

        // Each file gets a slice of the progress range in proportion to its size.
        double readFilesSizes = 0;
        double sumOfFileSizes = 0;
        for (String file : partitioned.keySet()) {
            sumOfFileSizes += new File(file).length();
        }
        MapProgress fileProgr = null;
        for (String file : partitioned.keySet()) {
            progr.setText("Splitting " + file);
            KeyValueStream in = getKeyValueStream(new File(file));
            try {
              // For example, with files of 300 and 100 bytes the first maps to offset 0.0 and span
              // 0.75, and the second to offset 0.75 and span 0.25.
              fileProgr = new MapProgress(progr, readFilesSizes/sumOfFileSizes, new File(file).length()/sumOfFileSizes);
              alternateColumnsBatchLoadFile(in, partitioned.get(file), false, fileProgr);
              readFilesSizes += new File(file).length();
            } finally {
                // The stream is closed even when splitting throws.
                in.close();
            }
        }
        if (!matchedPartitioned.isEmpty()) {
            // The totals are reset, so the matched pass again sweeps the whole progress range from
            // the start.
            readFilesSizes = 0;
            sumOfFileSizes = 0;
            for (String file : matchedPartitioned.keySet()) {
                sumOfFileSizes += new File(file).length();
            }
            for (String file : matchedPartitioned.keySet()) {
                progr.setText("Splitting matched " + file);
                KeyValueStream in = getKeyValueStream(new File(file));
                try {
                  fileProgr = new MapProgress(progr, readFilesSizes/sumOfFileSizes, new File(file).length()/sumOfFileSizes);
                  alternateColumnsBatchLoadFile(in, matchedPartitioned.get(file), true, fileProgr);
                  readFilesSizes += new File(file).length();
                } finally {
                    in.close();
                }
            }
        }
        progr.setText("Splitting finished");
    }

    /**
     * Returns the configured column names only when every key has a non-empty setting and every
     * named column is in the file; otherwise it returns null.
     */
    private List<String> testLocationHeaders(String[] typeHeaders, Set<String> headers) {
        List<String> headerList = getDefinedSettingValues(typeHeaders);
        if (headerList.size() == typeHeaders.length) {
            boolean allNotEmpty = true;
            for (String header : headerList) {
                allNotEmpty &=  header.length() > 0;
            }
            if (allNotEmpty && headers.containsAll(headerList)) {
                return headerList;
            }
        }
        return null;
    }


    // src - error message
    private Pair<List<String>,List<Funs.Validator>> getHeadersAndValidators(Set<String> headers, String src, boolean mappingSpecified) {
      // Tries the location schemes in priority order and returns the chosen columns, with one
      // validator per distinct column in the same order.
      List<Funs.Validator> validatorList = new ArrayList();
      // first full probe spec then chrom-position
      List<String> locationHeaders = null;
      // The "Probe" column counts only when a probe mapping is set; without one, a file holding
      // only a probe column falls through to the other schemes.
      if (mappingSpecified && (locationHeaders = testLocationHeaders(new String[] {"Probe"}, headers)) != null) {
          validatorList.add(Funs.emptyValidator);
      } else if ((locationHeaders = testLocationHeaders(new String[] {"Full Location"}, headers)) != null) {
          validatorList.add(Funs.emptyValidator);
      } else if ((locationHeaders = testLocationHeaders(new String[] {"Chromosome", "BP Start", "BP End"}, headers)) != null) {
          validatorList.add(forChrom);
          validatorList.add(Funs.longValidator);
          // When BP Start and BP End name the same column, splitByRows maps it once, so adding a
          // single long validator keeps validators aligned with columns.
          if (!settings.get("BP Start").equals(settings.get("BP End"))) {
            validatorList.add(Funs.longValidator);
            }
      } else {
          // With a mapping set and no source name, this returns null location headers and an empty
          // validator list instead of throwing.
          if (!mappingSpecified) {
              throw new CompletionException("A probe mapping must be specifid");
          } else if (src != null) {
              throw new CompletionException(src + "\ndoesn't contain some or all columns defining locations for the data type " + settings.get("Data Type"));
          }
      }
      return Pair.create(locationHeaders, validatorList);
    }

    private void alternateColumnsBatchLoadFile(KeyValueStream in, List<Sample> samples, boolean matched, Progress progr) {
      // The probe type comes from the first sample, so all samples grouped under one file are
      // treated as sharing it; batchLoad only creates groups when it adds a sample, so the list is
      // never empty.
      String probeMapping = samples.get(0).processingParameters().get("Probe Type");
      Pair<List<String>,List<Funs.Validator>> colsAndValidators =
              getHeadersAndValidators(in.keys(), in.getSource(), probeMapping != null && probeMapping.length() > 0);
      List<Funs.Validator> validatorList = colsAndValidators.second;
      List<String> locationHeaders = colsAndValidators.first;
      String cnSuffix = getSetting("LogRatio");
      String bAllFreqSuffix = getSetting("B Allele Freq");
      // "Multiple" means each sample has its own columns, named as the sample name followed by a
      // suffix.
      if ("Multiple".equals(getSetting("Structure"))) {
        splitByColumns(in, samples, matched, locationHeaders, cnSuffix, bAllFreqSuffix, progr);
      } else {
        splitByRows(in, samples, matched, locationHeaders, validatorList, cnSuffix, bAllFreqSuffix, progr);
      }
    }

    private String getSampleFromHead(String head, String suffix) {
        // For example, head "S1.LogR" with suffix ".LogR" gives "S1"; an empty suffix or a head
        // without that ending gives "".
        if (suffix.length() > 0 && head.endsWith(suffix)) {
            int suffixStart = head.length() - suffix.length();
            return head.substring(0, suffixStart);
        }
        return "";
    }

    public List<String> listSamples(File file) {
        List<String> result = new ArrayList<String>();
        KeyValueStream kvs = getKeyValueStream(file);
        try {
        // Called only for its checks: it throws when the location columns are missing, and the
        // returned pair is discarded.
        getHeadersAndValidators(kvs.keys(), kvs.getSource(), true);
        String nameIdHead = getSetting("Sample Column");
        // When a sample column is set, names are read row by row from that column.
        if (nameIdHead.length() > 0) {
          if (kvs.keys().contains(nameIdHead)) {
              for (Iterator<Map<String,String>> kvIterator = kvs.iterator(); kvIterator.hasNext(); ) {
                  String nameId = kvIterator.next().get(nameIdHead).trim();
                  // Each name is kept once, in order of first appearance.
                  if (!result.contains(nameId)) {
                       result.add(nameId);
                  }
              }
          }
        } else {
          // Without a sample column, sample names are taken from the column headers.
          String cnSuffix = getSetting("LogRatio");
          String bAllFreqSuffix = getSetting("B Allele Freq");
          Set<String> columns = kvs.keys();
          for (String head : columns) {

              // skip columns that are named in the settings (e.g. location headers)
              if (settings.containsValue(head)) {
                  continue;
              }

              // The LogRatio suffix is tried first and the B Allele Freq suffix second, so a
              // column with either ending yields a name.
              String sn = getSampleFromHead(head, cnSuffix);
              if (sn.length() == 0) {
                sn = getSampleFromHead(head, bAllFreqSuffix);
              }
              // With no LogRatio suffix, every column not named in the settings becomes a sample
              // name as it stands.
              if (sn.length() == 0 && (cnSuffix == null || "".equals(cnSuffix.trim()))) {
                  sn = head; // not reliable - and with no proper suffix not need to filter from other headers
              }
              if (sn.length() > 0 && !result.contains(sn)) {
                  result.add(sn);
              }
          }
        }
        } finally {
            kvs.close();
        }

        return result;
    }
    
    public List<DataDescriptor> listDescriptors(File file) {
        // Each descriptor carries only the file path as a processing parameter, and its other maps
        // start empty.
        ArrayList<DataDescriptor> result = new ArrayList<DataDescriptor>();
        List<String> samplesAdded = listSamples(file);
        for (String nameId : samplesAdded) {
              Map<String, String> procParams = new HashMap<String, String>();
              procParams.put("File", file.getPath());
              DataDescriptor dd = new DataDescriptor(nameId, new HashMap(), ptName, new HashMap(), procParams, new HashMap());
              result.add(dd);
        }
        return result;
    }

    private KeyValueStream getKeyValueStream(File file) {
      // Lines are skipped until the header that the "Header Starts" setting marks.
      KeyValueStream stream = new SkippingKeyValueStream(file, getSetting("Header Starts"));
      String absent = null;
      // In "Multiple" mode the value columns carry per-sample prefixes, so exact names are checked
      // only for the other structures.
      if (!settings.get("Structure").equals("Multiple")) {
        if (!stream.keys().contains(settings.get("LogRatio"))) {
            absent = settings.get("LogRatio");
        } else {
          // The B Allele Freq column is checked only when it is configured and the LogRatio column
          // is present, so at most one missing column is reported.
          String bAllFreqHeader = settings.get("B Allele Freq");
          if (bAllFreqHeader != null && bAllFreqHeader.length() > 0 && !stream.keys().contains(bAllFreqHeader)) {
              absent = bAllFreqHeader;
          }
        }
      }
      if (absent != null) {
          throw new CompletionException("The file " + file.getPath() + "\ndoesn't contain column '" + absent +  "' of " + ptName + " data type.");
      }
      return stream;
    }


    private boolean hasValue(Map<String,String> vals, String key) {
        String s = vals.get(key);
        return s != null && s.length() > 0;
    }

    /**
     * Keeps the order of the given keys and drops any whose setting is null or empty.
     */
    private List<String> getDefinedSettingValues(String[] keys) {
        List<String> result = new ArrayList<String>();
        for (String k : keys) {
            if (hasValue(settings, k)) {
                result.add(getSetting(k));
            }
        }
        return result;
    }

    private boolean isSegment() {
        return "Segments".equals(getSetting("Structure"));
    }


    private String getSetting(String key) {
      // Turns a missing setting into "", so callers can call length() or equals() on the result
      // without a null check.
      return settings.get(key) == null ? "" : settings.get(key);
    }


    private void splitByColumns(KeyValueStream in, List<Sample> samples, boolean matched, List<String> locationHeaders,
                                String cnSuffix, String bAllFreqSuffix, Progress progr) {
        // Maps each column suffix to the header used in the output files.
        LinkedHashMap<String, String> suffixToHeader = new LinkedHashMap<String, String>();
        // An empty LogRatio suffix still gets the output header "LogRatio".
        String outputLogRatioHeader = cnSuffix.equals("") ? "LogRatio" : cnSuffix;
        suffixToHeader.put(cnSuffix, outputLogRatioHeader);
        if (bAllFreqSuffix.length() > 0) {
            suffixToHeader.put(bAllFreqSuffix, bAllFreqSuffix);
        }
        List<ColumnBasedFileSplitter.SplitDef> splitDefs = NXSplitDefinition.createSplitDefinitions(in.keys(), samples, matched, suffixToHeader);
        // Location columns are copied into every output file under their own names.
        Map<String, String> commons = Maps.identityMap(locationHeaders);
        ColumnBasedFileSplitter splitter = new ColumnBasedFileSplitter(commons, suffixToHeader, '\t');
        try {
            splitter.split(in, splitDefs, progr);
            List<String> abs = splitter.getAbsentCols();
            if (abs != null) {
                // Missing columns are printed and skipped rather than treated as errors.
                System.out.println("Ignoring " + abs);
            }
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
    }

    private void splitByRows(KeyValueStream in, List<Sample> samples, boolean matched, List<String> locationHeaders, List<Funs.Validator> validators,
                                String cnSuffix, String bAllFreqSuffix, Progress progr) {
        // Collects, for each sample name, or each matched sample name in the matched pass, the raw
        // result files that its rows go to.
        HashMap<String, List<File>> rawFiles = new HashMap<String, List<File>>();
        // This yields the result names "raw" and "matched_raw".
        String mtch = matched ? "matched_" : "";
        for (Sample sample : samples) {
            String selfOrMatch = matched ? sample.descriptor().parameters.get("Matched Sample") : sample.name();
            if (selfOrMatch == null) {
                continue;
            }
            List<File> forRow = rawFiles.get(selfOrMatch);
            if (forRow == null) {
                forRow = new ArrayList<File>();
                rawFiles.put(selfOrMatch, forRow);
            }
            forRow.add(sample.getResultsFile(mtch + "raw"));
        }
        // keep insertion order
        LinkedHashMap<String, String> colMap = new LinkedHashMap<String, String>();
        // Columns are added in the same order as the validators: location columns first, then log
        // ratio, then B allele frequency.
        for (String s : locationHeaders) {
            colMap.put(s, s);
        }
        colMap.put(cnSuffix, cnSuffix);
        // This appends to the list built by getHeadersAndValidators, so the caller's list is
        // changed as well.
        validators.add(Funs.doubleValidator);
        // Segment data carries no B allele frequency column, even when a suffix is configured.
        if (!isSegment() && bAllFreqSuffix != null && bAllFreqSuffix.length() > 0) {
            colMap.put(bAllFreqSuffix, bAllFreqSuffix);
            validators.add(Funs.doubleValidator);
        }

        // The "Sample Column" setting names the column whose value picks the target sample for
        // each row.
        RowBasedMappingSplitter splitter = new RowBasedMappingSplitter(getSetting("Sample Column"), rawFiles, colMap);
        splitter.setValidators(validators.toArray(new Funs.Validator[0]));

        List<String> problems = splitter.split(in, progr);
        // Write problems are shown to the user rather than thrown, so the rest of the batch goes
        // on.
        if (!problems.isEmpty()) {
            StringBuilder sb = new StringBuilder("The following files had writing problems");
            for (String fn : problems) {
              sb.append("\n").append(fn);
            }
            UIClient.getInstance().displayMessage(sb.toString(), "Writting problems");
        }
    }

}
