/*
 * Mouse tool that adds and deletes vertical marker lines on a continuous view, keeping them in a
 * shared MarkModel. The model holds absolute positions while the view works relative to the
 * current chromosome, so offset is added to clicks and subtracted when drawing. Any model change
 * rebuilds the lines and swaps them into the single wrapper element that painter() returns.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.Organism;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.WeakChangeListener;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.WrapperElement;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;
import legacy.bd.ui.continuous.tool.ManagedMouseAdapter;

public class MarkTool extends ManagedMouseAdapter {
    public static String name = "Mark";

    public static final Icon icon = ResourceLoader.loadIcon("mark_location.png");

    private MarkModel model;

    /**
     * Offset of the current chromosome taken from the organism's boundary table, or 0 when no
     * chromosome is set.
     */
    double offset;

    public MarkTool(MarkModel m) {
        model = m;
        // The wrapper holds the listener weakly, and the listener field keeps it reachable while
        // this tool is. Field initializers run before this body, so listener and element already
        // exist here.
        model.addChangeListener(new WeakChangeListener(listener));
        updateView();
    }

    WrapperElement element = new WrapperElement();

    @Override
    public void mouseClicked(ContinuousMouseEvent e) {
        if (e.isRightClick()) {
            deleteMark(e);
        } else {
            addMark(e);
        }
    }

    public MarkModel getModel() {
        return model;
    }
    public void setChromosome(String chrom) {
        if (chrom == null) {
            offset = 0;
        } else {
            int ch = ChromosomeRegion.chrToIndex(chrom);
            // The chromosome's index selects its entry in the current organism's boundary table.
            offset = Organism.current().boundaries()[ch];
        }
        updateView();
    }
    private void addMark(ContinuousMouseEvent e) {
        model.addPosition(e.getX() + offset);
    }

    /**
     * Removes only the closest mark, and only if it lies within three pixels of the click. For
     * example, with a pixel width of 0.5 the limit is 1.5, so a click at 101 removes a mark at 100
     * but keeps one at 102. With no marks, minDist stays infinite and nothing is removed.
     */
    private void deleteMark(ContinuousMouseEvent e) {
        // find the nearest mark
        // within 3 pixels.
        double minDist = Double.POSITIVE_INFINITY;
        int best = -1;
        double x = e.getX() + offset;
        List<Double> marks = model.positions();
        for (int i = 0; i < marks.size(); i++) {
            double mark = marks.get(i);
            double dist = Math.abs(x - mark);
            if (dist < minDist) {
                best = i;
                minDist = dist;
            }

        }
        if (minDist < 3 * e.pixelWidth()) {
            // remove
            model.removePosition(marks.get(best));
        }
    }

    private ChangeListener listener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent ce) {
            updateView();
        }
    };

    /**
     * Each mark becomes a gray line at its chromosome-relative x, running from 0 to 1. A new
     * painter replaces the wrapper's content instead of editing the old list.
     */
    private void updateView() {
        List<ViewElement> elems = new ArrayList<ViewElement>();
        for (double pos : model.positions()) {
            double relative = pos - offset;
            elems.add(new InfiniteLineElement(relative, 0, relative, 1,
                    Color.GRAY));
        }
        LocalPainter elem = new LocalPainter(elems);
        element.setElement(elem);
    }

    @Override
    public ViewElement painter() {
        return element;
    }

    /**
     * Paints its lines in list order. It reports no bounding box or tooltip and keeps no
     * listeners.
     */
    private static class LocalPainter implements ViewElement {

        List<ViewElement> elements;

        LocalPainter(List<ViewElement> es) {
            elements = es;
        }

        @Override
        public void paint(Graphics2D g, AffineTransform global2view,
                Rectangle viewRect, Rectangle updateRegion) {
            for (int i = 0; i < elements.size(); i++) {
                elements.get(i).paint(g, global2view, viewRect, updateRegion);
            }

        }

        @Override
        public Rectangle2D boundingBox() {
            return null;
        }

        @Override
        public void addViewElementListener(ViewElementListener avp) {
        }

        @Override
        public void removeViewElementListener(ViewElementListener avp) {
        }

        @Override
        public String toolTip(ContinuousMouseEvent continuousMouseEvent) {
            return null;
        }

    }
}
