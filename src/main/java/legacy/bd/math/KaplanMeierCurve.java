/*
 * Builds a Kaplan-Meier survival curve from times and censor flags, merging equal times into one
 * Event that carries survival and at-risk counts before and after. Events are kept in the order of
 * inds, and median depends on that order. Two curves can be compared with a log-rank statistic and
 * its chi-square p-value.
 */
package legacy.bd.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import legacy.bd.util.Algorithms;

public class KaplanMeierCurve {
  public final List<Event> events;

  /**
   * Requires non-null, non-empty arrays of equal length.
   */
  public KaplanMeierCurve(double[] time, boolean[] censored) {
    if (time == null || censored == null || time.length == 0 || censored.length != time.length) {
      throw new IllegalArgumentException();
    }

    int[] inds = Algorithms.sort(time);
    int alive = time.length;

    double survival = 1;

    ArrayList<Event> elems = new ArrayList<Event>(time.length);
    for (int i = 0; i < inds.length;) {
      double t = time[inds[i]];
      int deaths = 0;
      int censoreds = 0;
      // Advances i past every entry with this time, so the outer loop needs no increment.
      for (; i < inds.length && time[inds[i]] == t; i++) {
        if (censored[inds[i]]) {
          censoreds++;
        } else {
          deaths++;
        }
      }
      Event p = new Event(survival, alive, t, censoreds, deaths);
      elems.add(p);
      // Example: 4 at risk with one death and one censor gives risk 0.25, survival 0.75 times the
      // previous value, and 2 at risk next.
      survival = p.survivalAfter;
      alive = p.aliveAfter;
    }
    events = Collections.unmodifiableList(elems);
  }

  public Event event(int k) {
    return events.get(k);
  }

  public Event lastEvent() {
    return events.get(events.size() - 1);
  }

  /**
   * Merges both event lists by time. At each step, this curve's expected deaths add its at-risk
   * count times the pooled death rate, and the variance adds the hypergeometric term. Returns
   * (observed - expected)² / variance.
   */
  public double logRankStatistic(KaplanMeierCurve group2) {
    List<Event> g1 = events;
    List<Event> g2 = group2.events;
    if (g1.size() == 0 || g2.size() == 0) {
      return 1;
    }
    double g1Total = 0;
    double g1Expected = 0;
    int g1Ind = 0, g2Ind = 0;
    double var = 0;

    while (g1Ind < g1.size() && g2Ind < g2.size()) {
      Event p1 = g1.get(g1Ind);
      Event p2 = g2.get(g2Ind);

      double cutOff = Math.min(p1.time, p2.time);
      double g1Dead = 0, g2Dead = 0;
      if (p1.time == cutOff) {
        g1Dead = p1.diedCount;
        g1Ind++;
      }
      if (p2.time == cutOff) {
        g2Dead = p2.diedCount;
        g2Ind++;
      }
      double aliveBefore = p1.aliveBefore + p2.aliveBefore;
      double dead = g1Dead + g2Dead;
      double rate = dead / aliveBefore;
      
      g1Expected += p1.aliveBefore * rate;
      g1Total += g1Dead;
      
      if (aliveBefore > 1) {
        var += dead * (p1.aliveBefore / aliveBefore) * (p2.aliveBefore / aliveBefore) * (aliveBefore - dead) / (aliveBefore - 1);
      }
    }
    
    // After the other curve runs out, the remaining deaths count as both observed and expected and
    // add no variance.
    for (; g1Ind < g1.size(); g1Ind++) {
      double g1Dead = g1.get(g1Ind).diedCount;
      g1Expected += g1Dead;
      g1Total += g1Dead;
    }
    
    double stat = ((g1Total - g1Expected) * (g1Total - g1Expected)) / var;
    
    return stat;
  }

  public double logRankTest(KaplanMeierCurve group2) {
    return chiSquarePValue(logRankStatistic(group2));
  }

  /**
   * Upper tail of the chi-square distribution with one degree of freedom, from Colt.
   */
  public static double chiSquarePValue(double stat) {
    return cern.jet.stat.Probability.chiSquareComplemented(1, stat);
  }

  /**
   * Time of the first event whose survival falls to 0.5 or below; positive infinity if none does.
   */
  public double median() {
    for (Event e : events) {
      if (e.survivalAfter <= 0.5) {
        return e.time;
      }
    }
    return Double.POSITIVE_INFINITY;
  }

  public static class Event {
    public final double survivalBefore;
    public final int aliveBefore;
    public final double time;
    public final int censoredCount;
    public final int diedCount;
    public final double risk;
    public final double survivalAfter;
    public final int aliveAfter;

    private Event(double survival, int aliveBeforeCount, double eventTime, int censoreds, int deaths) {
      survivalBefore = survival;
      aliveBefore = aliveBeforeCount;
      time = eventTime;
      censoredCount = censoreds;
      diedCount = deaths;
      risk = diedCount / (1.0 * aliveBefore);
      survivalAfter = survivalBefore * (1 - risk);
      aliveAfter = aliveBeforeCount - censoredCount - diedCount;
    }
  }
}
