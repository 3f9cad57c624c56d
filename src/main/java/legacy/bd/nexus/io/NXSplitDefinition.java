/*
 * Builds column-split definitions, grouping samples by the base name that prefixes their columns.
 * For each sample, every suffix whose column base+suffix is present in the file is collected. The
 * sample's raw result file is then registered with those suffixes on the definition for its base.
 * Samples that share a base share a single definition.
 */
package legacy.bd.nexus.io;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.nexcommon.io.ColumnBasedFileSplitter;
import legacy.bd.nexus.data.Sample;

public class NXSplitDefinition extends ColumnBasedFileSplitter.SplitDef {

     public NXSplitDefinition(String base) {
         super(base);
    }

    public static List<ColumnBasedFileSplitter.SplitDef> createSplitDefinitions(Set<String> columns, List<Sample> samples, boolean matched, Map<String, String> suffToCol) {
        Map<String,NXSplitDefinition> baseColToDef = new HashMap<String,NXSplitDefinition>();

        String mtch = matched ? "matched_" : "";
        for (Sample sample : samples) {
          // In the matched pass the base is the matched sample's name, and the output is named
          // "matched_raw".
          String selfOrMatch = matched ? sample.descriptor().parameters.get("Matched Sample") : sample.name();
          List<String> existing = new ArrayList<String>(suffToCol.size());
          for (String orig : suffToCol.keySet()) {
              String colTitle = selfOrMatch + orig;
              // For example, base "S1" with suffixes ".LogR" and ".BAF" gives [".LogR"] when only
              // "S1.LogR" is a column.
              if (columns.contains(colTitle)) existing.add(orig);
          }
          NXSplitDefinition forBase = baseColToDef.get(selfOrMatch);
          if (forBase == null) {
              forBase = new NXSplitDefinition(selfOrMatch);
              baseColToDef.put(selfOrMatch, forBase);
          }
          forBase.addFile(existing, sample.getResultsFile(mtch + "raw"));
        }
        // The order of the returned definitions follows HashMap iteration, not the order of the
        // samples.
        List<ColumnBasedFileSplitter.SplitDef> result = new ArrayList<ColumnBasedFileSplitter.SplitDef>(baseColToDef.size());
        for (NXSplitDefinition def : baseColToDef.values()) {
            result.add(def);
        }
        return result;
    }

}
