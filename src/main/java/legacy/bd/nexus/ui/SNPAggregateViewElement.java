package legacy.bd.nexus.ui;

import legacy.bd.nexus.model.ProfileAggregate;

/**
 * The allelic view of an aggregate: imbalance above the axis, allelic loss and homozygosity below.
 */
public class SNPAggregateViewElement extends AggregateViewElement {

    public SNPAggregateViewElement(ProfileAggregate agg) {
        // Built with no chromosome.
        this(agg, null);
    }

    public SNPAggregateViewElement(ProfileAggregate agg, String chromosome) {
        super(new AlleleProfileAggregateViewDescriptor(agg), chromosome);
    }
}
