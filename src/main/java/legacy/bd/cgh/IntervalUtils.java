/*
 * Supplies comparators that order chromosome intervals first by chromosome number and then by
 * midpoint, start or end coordinate. The coordinate differences are doubles, so each comparator
 * maps them through ownSignum to -1, 0 or 1.
 */
package legacy.bd.cgh;

import java.util.Comparator;

public class IntervalUtils {
    public static Comparator<ChromInterval> midPointComparator() {
        return new Comparator<ChromInterval>() {
            public int compare(ChromInterval o1, ChromInterval o2) {
                int diffs;
                if ((diffs = o1.chromosome() - o2.chromosome()) != 0)
                    return diffs;
                return ownSignum(o1.midpoint() - o2.midpoint());
            }            
        };
    }
    
    public static Comparator<ChromInterval> startComparator() {
        return new Comparator<ChromInterval>() {
            public int compare(ChromInterval o1, ChromInterval o2) {
                int diffs;
                if ((diffs = o1.chromosome() - o2.chromosome()) != 0)
                    return diffs;
                return ownSignum(o1.start() - o2.start());
            }
        };
    }

    public static Comparator<ChromInterval> endComparator() {
        return new Comparator<ChromInterval>() {
            public int compare(ChromInterval o1, ChromInterval o2) {
                int diffs;
                if ((diffs = o1.chromosome() - o2.chromosome()) != 0)
                    return diffs;
                return ownSignum(o1.end() - o2.end());
            }
        };
    }
    
    /**
     * An int cast of the difference would turn a gap such as 0.4 into 0, so distinct intervals
     * would compare equal. A NaN difference falls through to -1.
     */
    private static int ownSignum(double val) {
        return val == 0.0 ? 0 : (val > 0 ? 1 : -1);
    }
}
