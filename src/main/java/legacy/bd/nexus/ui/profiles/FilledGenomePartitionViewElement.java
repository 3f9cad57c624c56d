/*
 * Adapts a GenomePartition to FilledGenomeViewElement by returning its per-chromosome data as the
 * weighted intervals to fill; the three-argument constructor uses one colour for both gains and
 * losses.
 */
package legacy.bd.nexus.ui.profiles;

import java.awt.Color;

import legacy.bd.nexus.significance.GenomePartition;
import legacy.bd.nexus.ui.WeightedIntervalGroup;

public class FilledGenomePartitionViewElement extends FilledGenomeViewElement {
    GenomePartition values;

    public FilledGenomePartitionViewElement(GenomePartition partition, Color col, double sc) {
        this(partition, col, col, sc);
    }

    protected WeightedIntervalGroup values(int chrom) {
        return values.chrom(chrom);
    }

    public FilledGenomePartitionViewElement(GenomePartition partition, Color upCol, Color downCol, double sc) {
        super(upCol, downCol, sc);
        this.values = partition;
    }
}
