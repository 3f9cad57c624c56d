/*
 * Draws a profile aggregate as genome bars with four ValuedGenomeBarsElement layers scaled by one
 * over the sample count: ups and low ups go upward, downs and low downs go downward. A black zero
 * line and an empty element spanning -1 to 1 vertically complete the scene. All bounds and
 * painting go to a SceneElement that is rebuilt whenever the chromosome changes.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElementAdapter;
import legacy.bd.nexus.ui.vis.ValuedGenomeBarsElement;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;

public class AggregateViewElement extends GenomeChromosomeViewElementAdapter {
    ProfileAggregateViewDescriptor aggregate;
    String chromosome;
    
    SceneElement scene;

    public AggregateViewElement(ProfileAggregate agg) {
        this(agg, null);
    }
    /**
     * A ProfileAggregate is wrapped in a CNProfileAggregateViewDescriptor; a null chromosome is
     * passed on to the bar layers as is.
     */
    public AggregateViewElement(ProfileAggregate agg, String chromosome) {
        this(new CNProfileAggregateViewDescriptor(agg), chromosome);
    }
    public AggregateViewElement(ProfileAggregateViewDescriptor agg) {
        this(agg, null);
    }
    public AggregateViewElement(ProfileAggregateViewDescriptor agg, String chrom) {
        aggregate = agg;
        chromosome = chrom;
        createScene();
    }
    /**
     * The whole scene is rebuilt so every bar layer takes the new chromosome.
     */
    public void setChromosome(String chrom) {
        chromosome = chrom;
        createScene();
    }
    private void createScene() {
        List<ViewElement> elems = new ArrayList<ViewElement>();
        // With a count of 4 the scale is 0.25, and the down layers use -0.25 so they draw below
        // zero. A count of zero gives an infinite double, not an exception.
        double scale = 1.0/(double)aggregate.count();
        ColorViewSettings c = aggregate.colors();
        List<ValuedGenomeBarsElement> barElems = new ArrayList<ValuedGenomeBarsElement>();
        OrganismInfo org = aggregate.organism();
        // The high layers use the highUp and highDown colours, and the low layers use up and down.
        barElems.add(new ValuedGenomeBarsElement(org, aggregate.ups(), scale, c.highUp, c.highDown));
        barElems.add(new ValuedGenomeBarsElement(org, aggregate.downs(), -scale, c.highUp, c.highDown));
        barElems.add(new ValuedGenomeBarsElement(org, aggregate.lowUps(), scale, c.up, c.down));
        barElems.add(new ValuedGenomeBarsElement(org, aggregate.lowDowns(), -scale, c.up, c.down));
        for (ValuedGenomeBarsElement elem : barElems) {
            elem.setChromosome(chromosome);
        }
        elems.addAll(barElems);
        
        elems.add(new InfiniteLineElement(0, 0, 1, 0, Color.BLACK));
        // Keeps the bounding box spanning -1 to 1 vertically even when the bars are short.
        elems.add(new EmptyViewElement(new Rectangle2D.Double(0, -1, 0, 2)));
        scene = new SceneElement(elems);
    }
    public Rectangle2D boundingBox() {
        return scene.boundingBox();
    }
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
        scene.paint(g, global2view, viewRegion, updateRegion);
    }

}
