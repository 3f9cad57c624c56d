/*
 * Adapts a Project, an optional base Factor and a sample list to FactoredSamples, exposing samples
 * by name. Per-sample lookups go through project.getSample, so names are expected to belong to
 * that project. Partitioning and color creation delegate to the Factor and throw
 * IllegalStateException when it is null.
 */
package legacy.bd.nexus.data;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.nexcommon.FactorUtil;
import legacy.bd.nexcommon.data.FactoredSamples;
import legacy.bd.util.StringUtil;

/**
 * Implementation of the Nexcommon Factored Samples for Nexus.
 */
public class NexusFactoredSamples extends FactoredSamples {
  private Project project;
  private Factor factor;
  private List<Sample> samples;
  
  public NexusFactoredSamples(Project proj, Factor factor, List<Sample> samples) {
    this.project = proj;
    this.factor = factor;
    this.samples = samples;
  }
  
  public List<String> getSamples() {
    ArrayList<String> result = new ArrayList<String>(samples.size());
    for (Sample s: samples) {
      result.add(s.name());
    }
    return result;
  }

  public Map<String, String> getFactorValues(String sample) {
    return project.getSample(sample).factors();    
  }
  
  public String getEventFactor() {
    return getEventFactor(project);
  }
  
  public static String getEventFactor(Project p) {
    // Matches the project's factor names against "Event" without regard to case.
    return StringUtil.caseInsensitiveMatch(p.getFactorNames(), "Event");
  }

  public boolean hasFactor(String factorName) {
    return project.getFactor(factorName) != null;
  }
  
  public Set<String> collectFactorNames() {
    return FactorUtil.collectFactors(project.getSamples());     
  }

  /**
   * The first entry is prompt text, so factor names start at index 1; the base factor is skipped
   * and the project decides which factors count as mostly numeric.
   */
  public String[] getNumericFactorNames() {
    ArrayList<String> result = new ArrayList<String>();  
    result.add("Select time factor:");
    for (String name: project.getFactorNames()) {
      if (factor != null && name.equals(factor.getName())) {
        continue;
      }
      if (project.mostlyNumericFactor(name)) {
        result.add(name);
      }
    }
    return result.toArray(new String[0]);
  }
  
  /**
   * Converts each Sample list to a list of names under the same factor-value key; with allowEmpty
   * a sample with no value goes under a null key.
   */
  public Map<String, List<String>> partitionSamples(boolean allowEmpty) {
    if (factor == null) {
      throw new IllegalStateException();
    }
    Map<String, List<Sample>> smpPart = factor.partitionSamples(samples, allowEmpty);
    Map<String, List<String>> result = new HashMap<String, List<String>>();
    for (String vKey: smpPart.keySet()) {
      List<Sample> smpList = smpPart.get(vKey);
      ArrayList<String> nameList = new ArrayList<String>(smpList.size());
      for (Sample s: smpList) {
        nameList.add(s.name());
      }
      result.put(vKey, nameList);
    }
    return result;
  }
  
  public Map<String, Color> createColors(Set<String> values) {
    if (factor == null) {
      throw new IllegalStateException();
    }
    return factor.createColors(values);
  }
  
  /**
   * There is no null check here, so a null factor raises NullPointerException.
   */
  public String getBaseFactorName() {
    return factor.getName();
  }
  
  public String getFactorValue(String sampleName, String factorName) {
    return project.getSample(sampleName).getFactorValue(factorName);
  }
}
