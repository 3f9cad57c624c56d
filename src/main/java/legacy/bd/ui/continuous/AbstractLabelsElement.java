package legacy.bd.ui.continuous;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.util.Set;

public abstract class AbstractLabelsElement extends ViewElementAdapter {
    /**
     * Mixed-case letters give metrics covering both ascenders and descenders for vertical
     * centring.
     */
    private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    
    protected Font getFont(double size) {
        // Font size is 80% of the row size, capped at 12; e.g. size 10 gives 8, size 8 gives 6,
        // which is too small and yields null.
        int fontSize = Math.min(12, (int)Math.floor(size*.80));
        if(fontSize > 6)
            return new Font("Lucida Bright Regular", Font.PLAIN, fontSize);
        else return null;
    }
    
    /**
     * Baseline shift that centres text vertically: half of ascent minus descent.
     */
    protected float offset(Font f, Graphics2D g) {
        LineMetrics metrics = f.getLineMetrics(alphabet, g.getFontRenderContext());
        return (metrics.getAscent() - metrics.getDescent())/2;
    }
    
    protected abstract int itemCount();
    
    protected abstract String getItem(int index);
    
    /**
     * Default has no highlighted items; subclasses may return indices to mark.
     */
    protected Set<Integer> getHighlighted() {
        return null;
    }
    
    /**
     * computes a bounding rectangle in the global coordinates
     * corresponding to the viewregion
     * @param viewRegion the viewRegion
     * @param global2view the transform used generate the clip region on
     * @return A 2D rectangle of the bounding rectangle
     */
    protected Rectangle2D getGlobalRect(Rectangle viewRegion, 
            AffineTransform global2view) {
        // Transforming the whole rectangle path, not only two corners, keeps the bounds right
        // under rotation or shear.
        GeneralPath s = new GeneralPath(viewRegion);
        try {
            s.transform(global2view.createInverse());
        }catch(NoninvertibleTransformException e) {
            //bounds are then taken untransformed
        }
        return s.getBounds2D();
    }
}
