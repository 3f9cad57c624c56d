/*
 * Collects, for each factor name across a project's samples, the distinct non-blank values, and
 * converts them to and from a map whose values are those value sets. toString lists one factor per
 * line as "name: v1,v2".
 */
package legacy.bd.net.cn;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.StringUtil;

/**
 * Class holding the available project factors / sample attributes and their values in the project.
 */
public class DBProjectFactorValue {
  // factor name to the set of its values over all samples
  private Map<String, Set<String>> factorValMap= new HashMap<String, Set<String>>();

  public DBProjectFactorValue(List<DBSample> samples) {
    for (DBSample s : samples) {
      for (String factor : s.factors.keySet()) {
        String val= s.factors.get(factor);
        // Null or whitespace-only values are skipped, so a factor with only blank values gets no
        // entry at all.
        if (val == null || "".equals(val.trim())) continue;
        Set<String> valueSet= factorValMap.get(factor);
        if (valueSet == null) {
          valueSet= new HashSet<String>();
          factorValMap.put(factor, valueSet);
        }
        // The set removes duplicates; for example, liver, liver and brain give {liver, brain}.
        valueSet.add(val);
      }
    }
  }

  public DBProjectFactorValue(Map<String, Object> entries) {
    // The map values are cast unchecked to Set<String>.
    for (Map.Entry<String, Object> entry : entries.entrySet())
      factorValMap.put(entry.getKey(), (Set<String>)entry.getValue());
  }

  public Map<String, Object> toMap() {
    Map<String, Object> result= new HashMap<String, Object>();
    for (Map.Entry<String, Set<String>> entry : factorValMap.entrySet())
      result.put(entry.getKey(), entry.getValue());
    return result;
  }

  public String toString() {
    // Returns null, not an empty string, when there are no factors.
    if (factorValMap == null || factorValMap.isEmpty()) return null;
    StringBuffer sb= new StringBuffer();
    for (Map.Entry<String, Set<String>> entry : factorValMap.entrySet()) {
      sb.append(entry.getKey());
      sb.append(": ");
      sb.append(StringUtil.separate((Collection<String>)entry.getValue(), ","));
      sb.append("\n");
    }
    return sb.toString();
  }
}
