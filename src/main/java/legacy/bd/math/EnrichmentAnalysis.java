package legacy.bd.math;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import legacy.bd.util.Maps;

/**
 * Computes enrichment p-values of tags within a selected subset of elements,
 * using a one-tailed Fisher exact test.
 */
public class EnrichmentAnalysis<Element, Tag>
{
  /**
   * Uses every element with tags as the population.
   */
  public EnrichmentAnalysis(Map<Element, Set<Tag>> tags)
  { 
    this(tags, tags.keySet());  
  }


  /**
   * A map of elements of type <code>Element</code> in the superset 
   * mapped onto categorized sets of categories of type <code>Set&lt;Tag&gt;</code>.  
   */
  public EnrichmentAnalysis(Map<Element, Set<Tag>> tags, 
      Set<Element> candidates)
  {
    labels = tags;
    // Tags are counted over the candidates only, so the population size and per-tag totals exclude
    // elements outside the candidates.
    Map<Tag, Integer> counts = countTags(candidates);
    numTags = counts.size();
    numElements = candidates.size();
    // Tags are grouped by their total count so that each distinct count needs only one Fisher test
    // computation.
    tagCounts = Maps.invert(counts);
  }

  /** Returns the size of the tag set for the elements. Tests are correspondingly computed this many times.
   */
  public int numberOfTests() { return numTags; }

  /**
   * Performs enrichment, returning a map of the tags onto the result of the
     enrichment test based on the specified set. 
   * @param selected the subset of elements for which enrichment is desired.  Values in this 
   * set should also be keys in the map given in the constructor.  There should be no more elements
   * in this set than in the map used as input.  
   */
  public Map<Tag, Result> analyze(Set<Element> selected)
  {
    int totalCount = numElements, selectedCount = selected.size();
    Map<Tag, Integer> 
      selectedTagCounts = countTags(selected);
    
    // Sized so that numTags entries fit below the default load factor of 0.75.
    Map<Tag, Result> result = new HashMap<Tag, Result>((int)Math.round(1.6 * numTags));
    for (Map.Entry<Integer, Set<Tag>> entry : tagCounts.entrySet())
    {
      int tagCount = entry.getKey();  
      // The p-value array is indexed by the number of selected elements carrying the tag, from 0
      // up to selectedCount.
      double[] pvalues = Probability.oneTailedFischerExactTest(totalCount, selectedCount, tagCount);

      for (Tag tag : entry.getValue())
      {
        Integer selectedTagCountObj = selectedTagCounts.get(tag);
        // A tag absent from the selection counts as zero present, taking the p-value for zero
        // successes.
        int selectedTagCount = selectedTagCountObj == null ? 0 : selectedTagCountObj;
        result.put(tag, 
            new Result(pvalues[selectedTagCount], tagCount, selectedTagCount));
      }
    }
    return result;
  }

  public static class Result
  {
    /** The probability that the chosen number of elements in this category
     * or more occurred by chance 
     */
    public final double pvalue;
    /** The total number of elements in this category in the whole population all results were relative to */
    public final int totalSize;
    /** The number of elements in this category that were present in the considered set in results */
    public final int present;
    private Result(double p, int ts, int pres)
    {
      pvalue = p;
      totalSize = ts;
      present = pres;
    }
  }

  private Map<Element, Set<Tag>> labels;
  /** Map from tag count onto tags with that count. */
  private Map<Integer, Set<Tag>> tagCounts;
  /** Number of categories. */
  private int numTags;
  int numElements;

  /**
   * Returns a map of tags onto the counts of how many elements in the input
   * collection have a tag.
   */
  private Map<Tag, Integer> countTags(Set<Element> elements)
  {
    Map<Tag, Integer> result = new HashMap<Tag, Integer>(100);
    for (Element e : elements)
    {
      Set<Tag> group = labels.get(e);
      // Elements with no tag entry are ignored rather than failing.
      if (group == null) continue;
      for (Tag elem : group)
      {
        if (result.containsKey(elem))
          result.put(elem, result.get(elem) + 1);
        else
          result.put(elem, 1);
      }
    }
    return result;
  }
}
