package legacy.bd.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import legacy.bd.framework.MemoryMonitor;
import legacy.bd.framework.Progress;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.LRUCache;
import legacy.bd.util.Lists;
import legacy.bd.util.Pair;

/** A gene set enrichment style test using an arbitrary ordering on
    elements to determine enrichment.
    <p>
    Basically, this works by taking partition on a total ordered
    set.  Then if a certain subset of the full set is present, a 
    certain "walking computation" can be performed using the partition
    of the full set to determine if enrichment or repression is occurrring
    on the subset.  P-values are estimated from scores of random subsets
    of the same size.
 */
public class GSEA<T>
{		
  /** Construct a GSEA tester for a comparator, given the natural order.
      Elements the comparator considers equal share one location.
   */
  public GSEA(Collection<T> keys, Comparator<T> orderer)
  { 
    // first sort keys
    ArrayList<T> ordered = new ArrayList<T>(keys);
    Collections.sort(ordered, orderer);
    // build partition count array
    locs = new HashMap<T, Pair<Integer, Integer>>(2 * ordered.size());
    // constuct locs for elements
    for (int i = 0; i < ordered.size(); )
    {
      int end = i + 1;
      while (end < ordered.size() &&
          orderer.compare(ordered.get(i), ordered.get(end)) == 0)
        end++;
      int size = end - i;
      Pair<Integer, Integer> info = Pair.create(i, size);
      for (int j = i; j < end; j++)
        locs.put(ordered.get(j), info);
      i = end;
    }
    // Random scores are cached per set size, so repeated tests with equal sizes reuse the same 250
    // samples.
    pvalueEntries = new LRUCache<Integer, double[]>(MemoryMonitor.instance(), 200);

    drawPool = ordered;
  }

  /** Track if cancelled computation.  */
  public Pair.Of<Double> score(Set<T> set, Progress progress) 
    throws CancelledException
  {
    ArrayList<Pair<Integer, Integer>> entries = getEntries(set);
    double score = computeScore(entries);
    if (progress.isCancelled()) 
      throw new CancelledException();
    double pvalue = 
      getPValue(score, entries.size(), progress);
    return Pair.Of.make(score, pvalue);
  }

  /** Returns the locations of the known members of the set, ordered by
      start index.  Pair.first is the start index of the member's tie
      group in the sorted order and Pair.second the size of that group.
   */
  private ArrayList<Pair<Integer, Integer>> getEntries(Set<T> set)
  {
    ArrayList<Pair<Integer, Integer>> setLocs = new ArrayList<Pair<Integer, Integer>>(set.size());
    for (T v : set)
    {
      Pair<Integer, Integer> loc = locs.get(v);
      if (loc != null)
        setLocs.add(loc);
      else
        System.out.println("Nothing for " + v);
    }
    // sort the location entries so that smaller entries come first
    Collections.sort(setLocs, rankComparator);
    return setLocs;
  }

  private Comparator<Pair<Integer, Integer>> rankComparator =
    new Comparator<Pair<Integer, Integer>>()
    {
    public int compare(Pair<Integer, Integer> o1, Pair<Integer, Integer> o2) 
    { return o1.first.compareTo(o2.first); }
    };


  private double computeScore(ArrayList<Pair<Integer, Integer>> entries)
  {
    // a set covering every element has no outside elements to score against
    if (entries.size() == drawPool.size()) return 0;
    return evaluate(entries);
  }

  /** 
   * Computes the p-value as the fraction of random scores for sets of the
   * same size that are at least the given score.  The random scores are
   * cached per set size.
   */
  private double getPValue(double score, int size, Progress progress)
    throws CancelledException
  {
    // An empty set gets p-value 1.0 without sampling.
    if (size == 0) return 1.0;
    double[] scores =
      pvalueScores(size, progress);
    // For scores equal to entries in the array, the search moves left to the first equal one so
    // ties count as at least as large; for example, 25 of 250 scores at least the given score
    // gives 0.1.
    int ind = Arrays.binarySearch(scores, score);
    if (ind >= 0) 
      while (ind - 1 >= 0 && scores[ind - 1] == score) ind--;
    else
      // mark that insertion point, takes into account going past end
      // of array
      ind = - ind - 1;
    // since ind tracks the range of >'s, just return.
    return (scores.length - ind) / (1.0 * scores.length);
  }

  /**
   * Computes random scores for computing p-values for random subsets
   * of size <code>setSize</code>.  If the array does not exist, create.
   */ 
  private double[] pvalueScores(int setSize, Progress progress)
    throws CancelledException
  {
    double[] result = pvalueEntries.get(setSize);
    if (result == null)
    {
      result = new double[pvalueReps];
      for (int i = 0; i < pvalueReps; i++)
      {
        if (progress.isCancelled()) 
          throw new CancelledException();
        result[i] = evaluate(sample(setSize));
      }
      Arrays.sort(result);
      pvalueEntries.put(setSize, result);
    }
    return result;
  }

  private double evaluate(ArrayList<Pair<Integer, Integer>> entries)
  {
    // Walks the sorted order, rising by 1/size for each member and falling by 1/(pool size minus
    // size) for each other element; the result is the larger deviation from zero, and the sign is
    // kept.
    double minScore = 0, maxScore = 0, score = 0;
    int current = 0;
    // delta depending on number of element in the set
    double in = 1.0 / (entries.size()),
           out = -1.0 / (drawPool.size() - entries.size());
    for (int i = 0; i < entries.size(); )
    {
      Pair<Integer, Integer> e = entries.get(i);
      // score to location of start of i'th iteration
      score += out * (e.first - current);
      minScore = Math.min(minScore, score);
      current = e.first;
      // now advance till past entries sharing this location
      int j;
      // Members sharing one tie group are counted together, and the rest of the group counts as
      // outside.
      for (j = i + 1; j < entries.size() &&
          entries.get(j).first == current; j++);
      // score from start of i'th iteration to the end of this location
      score += in * (j - i) + out * (e.second.intValue() - j + i);
      maxScore = Math.max(maxScore, score);
      minScore = Math.min(minScore, score);
      current += e.second;
      i = j;
    }
    return maxScore > Math.abs(minScore) ? maxScore : minScore;
  }

  /**
   * The fixed seed makes the random scores repeat from run to run.
   */
  private Random r = new Random(0);

  /**
   * Pick out a random subset of items without replacement.  
   * Each chosen item is swapped to the end of the draw pool so that it
   * cannot be chosen again within the same sample.
   */
  private ArrayList<Pair<Integer, Integer>> sample(int count)
  {
    ArrayList<Pair<Integer, Integer>> entries =
      new ArrayList<Pair<Integer, Integer>>(count);
    for (int i = 0; i < count; i++)
    {
      // The last i positions already hold this sample's picks, so the draw comes only from the
      // first pool size minus i elements. The pool order changes between samples, but locs does
      // not.
      int ind = r.nextInt(drawPool.size() - i);
      int destInd = drawPool.size() - i - 1;
      Lists.swap(drawPool, ind, drawPool.size() - i - 1);
      entries.add(locs.get(drawPool.get(destInd)));
    }
    Collections.sort(entries, rankComparator);
    return entries;
  }

  // List of objects (T) which can be drawn:
  private final ArrayList<T> drawPool;
  private final LRUCache<Integer, double[]> pvalueEntries;
  /** Map from items (T) onto the start index and size of their group of
      equally ordered items in the sorted order.
   */
  private final Map<T, Pair<Integer, Integer>> locs;
  private static final int pvalueReps = 250;
}
