/*
 * Caches one lazily created PValuer per group size, so regions with the same split reuse the same
 * sorted score table.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import java.util.HashMap;

public abstract class PValueManager {
    private final HashMap<Integer, PValuer> pvalues = new HashMap<Integer, PValuer>();
    private final int elementCount;
    private final int maxPermutations;

    PValueManager(int count, int maximumPermutations) {
        elementCount = count;
        maxPermutations = maximumPermutations;
    }

    protected abstract PValuer createPValuer(int count, int maximumPermutations);

    public double pvalue(int k, double score) {
        // k and elementCount-k share a key; with 10 elements, k=7 and k=3 both use key 3.
        int ind = Math.min(k, elementCount-k);
        PValuer p = pvalues.get(ind);
        if(p == null) {
            p = createPValuer(ind, maxPermutations);
            pvalues.put(ind, p);
        }
        return p.pvalue(score);
    }

}
