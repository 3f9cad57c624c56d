/*
 * Implements a mouse tool that lets the user resize or pan the low/high interval of a
 * ContinuousIntervalModel along either the x or the y axis, and paints that interval as an
 * overlay. mousePressed decides whether the press grabbed the low edge, the high edge, the middle,
 * or nothing, by measuring pixel distances from the edges. mouseDragged then moves the model
 * relative to the values saved at press time, and mouseReleased clears that state. mouseMoved runs
 * the same test to pick a cursor. The inner painter rebuilds its scene whenever the model changes,
 * so drags show up without the tool calling repaint itself.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.WeakChangeListener;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.XOpeningViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.ManagedMouseAdapter;

public class HorizontalOrVerticalRegionTool extends ManagedMouseAdapter {
    
    /**
     * Cached custom cursor shared by every instance; getPanCursor creates it on first use.
     */
    static Cursor panCursor;
    
    /**
     * Looks the name up through this class's class loader, so it is a classpath resource path;
     * returns null when the resource is not found.
     */
    public static ImageIcon loadIcon(String name) {
        URL url = HorizontalOrVerticalRegionTool.class.getClassLoader().getResource(name);
        return url == null ? null : new ImageIcon(url);
    }
    
    public static Cursor getPanCursor() {
        if (panCursor == null) {
            ImageIcon icon = loadIcon("cursor_drag_hand_icon_32x32.png");
            // The hotspot sets which pixel of the image sits at the pointer position.
            panCursor = Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), new Point(12, 12), "Pan");
        }
        return panCursor;        
    }

    /**
     * Drag modes chosen in mousePressed and acted on in mouseDragged.
     */
    private static final int NOTHING=0;
    private static final int DRAG_LOW=1;
    private static final int DRAG_MIDDLE=2;
    private static final int DRAG_HIGH=3;
    
    private ContinuousIntervalModel model;
    /**
     * World-space press position; it is null when no drag is in progress, which makes mouseDragged
     * do nothing.
     */
    private Point2D clickPoint;
    /**
     * Model low and high captured at press time; each drag event computes the new value from these
     * plus the total distance moved since the press.
     */
    private double dragStartLow;
    private double dragStartHigh;
    private int dragType;
    private HorizontalPainter painter;
    private ViewElement topLevelView = new EmptyViewElement();
    private Component parentComponent;
    private boolean       vertical;
    
    Color windowColor;
    
    /**
     * Grab zone for an edge, in view pixels: a point counts as on an edge when its distance
     * outside the interval is strictly between dlimit0 and dlimit1, and distances up to dlimit0
     * count as inside for panning.
     */
    private int dlimit0=1;
    private int dlimit1=4;
    public void setLimit(int limit0, int limit1){
    	dlimit0 = limit0;
    	dlimit1 = limit1;
    }
    public int[] getLimit(){
    	// Returns a new array, so changing it does not change the limits.
    	return new int[]{dlimit0, dlimit1};
    }
    
    public void setWindowColor(Color color){
    	windowColor = color;
    }
    public Color getWindowColor(){
    	return windowColor;
    }
    public HorizontalOrVerticalRegionTool(Component parentComponent, ContinuousIntervalModel intervalModel, Color windowColor) {
        model = intervalModel;
        this.windowColor = windowColor;
        this.parentComponent = parentComponent;
        // Must come after windowColor is set; the painter builds its first scene at once from the
        // window color and the topLevelView set by the field initializer.
        painter = new HorizontalPainter(model);
    }
    public HorizontalOrVerticalRegionTool(Component parentComponent, ContinuousIntervalModel intervalModel, Color windowColor, boolean vert) {
    	this(parentComponent, intervalModel, windowColor);
    	vertical = vert;
    }
    public void mousePressed(ContinuousMouseEvent e) {
        clickPoint = e.getPoint();
        dragStartLow = model.getLow();
        dragStartHigh = model.getHigh();
        // Positions are compared with model values, so they are world coordinates, and multiplying
        // by the view scale turns each gap into pixels. Example with limits 1 and 4: scale 100 px
        // per unit, low 0.20 and a press at 0.18 give dlow = 2, so DRAG_LOW.
        double pos = vertical ? e.getY() : e.getX();
        double scale = vertical ? e.worldToView().getScaleY() : e.worldToView().getScaleX();
        double dlow = scale*(dragStartLow - pos);
        double dhigh = scale*(pos - dragStartHigh);
        if (dlow > dlimit0 && dlow < dlimit1) {
            dragType = DRAG_LOW;
        }
        else if (dhigh > dlimit0 && dhigh < dlimit1) {
            dragType = DRAG_HIGH;
        }
        else if (dlow <= dlimit0 && dhigh <= dlimit0) {
            dragType = DRAG_MIDDLE;
        }
        else {
            dragType = NOTHING;
        }
    }

    public void mouseReleased(ContinuousMouseEvent e) {
        clickPoint=null;
        dragType=NOTHING;
    }
    
    /**
     * Clamps val into [min, max], returning min below the range and max above it.
     */
    private static double bound(double min, double max, double val) {
        return min <= val ? val <= max ? val : max : min;
    }
    
    public void mouseDragged(ContinuousMouseEvent e) {
        if (clickPoint==null) { return; }
        double pos = vertical ? e.getY() : e.getX();
        double d = pos - (vertical ? clickPoint.getY() : clickPoint.getX());
        // Width of one view pixel in world units; it keeps a dragged edge at least one pixel away
        // from the other edge.
        double pixelSize = 1/(vertical ? e.worldToView().getScaleY() : e.worldToView().getScaleX());
        if (dragType == DRAG_LOW) {
            double val = dragStartLow+d;
            if(val <= model.getMin()) {
                model.setLow(model.getMin());
            }
            else if(val >= model.getHigh()) {
                // Stops the low edge one pixel short of high, but not below min.
                model.setLow(Math.max(model.getMin(), model.getHigh()-pixelSize));
            }
            else {
                model.setLow(val);
            }
        }
        else if (dragType == DRAG_HIGH) {
            double val=dragStartHigh+d;
            if (val >= model.getMax()) {
                model.setHigh(model.getMax());
            }
            else if (val <= model.getLow()) {
                model.setHigh(Math.min(model.getMax(), model.getLow()+pixelSize));
            }
            else {
                model.setHigh(val);   
            }
        }
        else if (dragType == DRAG_MIDDLE) {
            // The offset limits keep the whole interval inside [min, max] while keeping its width.
            // Example: min 0, max 1, start [0.1, 0.9] and d = 0.3 give bound(-0.1, 0.1, 0.3) =
            // 0.1, so the interval becomes [0.2, 1.0].
            double offset = bound(model.getMin()-dragStartLow, model.getMax()-dragStartHigh, d);
            model.setInterval(dragStartLow+offset, dragStartHigh+offset);
        }
    }
    
    public void mouseMoved(ContinuousMouseEvent e) {        
        double pos = vertical ? e.getY() : e.getX();
        double scale = vertical ? e.worldToView().getScaleY() : e.worldToView().getScaleX();
        double startLow = model.getLow();
        double startHigh = model.getHigh();
        double max = model.getMax();
        double min = model.getMin();
        // Same pixel distances as in mousePressed, so the cursor shows what a press at this point
        // would do.
        double right = scale*(pos - startHigh);
        double left = scale*(startLow - pos);
        if (left > dlimit0 && left < dlimit1) {
            parentComponent.setCursor(Cursor.getPredefinedCursor(vertical ?Cursor.N_RESIZE_CURSOR:Cursor.W_RESIZE_CURSOR));
        }
        else if (right > dlimit0 && right < dlimit1) {
            parentComponent.setCursor(Cursor.getPredefinedCursor(vertical ? Cursor.S_RESIZE_CURSOR:Cursor.E_RESIZE_CURSOR));
        }
        else if (min==startLow && max==startHigh) {
            parentComponent.setCursor(Cursor.getDefaultCursor());                
        }
        else if (left <= dlimit0 && right <= dlimit0) {
            parentComponent.setCursor(getPanCursor());
        }
        else {
        	parentComponent.setCursor(Cursor.getDefaultCursor());
        }
    }
    
    /**
     * Replaces the layer drawn with the interval overlay and rebuilds the scene at once, so it
     * appears without waiting for a model change.
     */
    public void setTopLevelView(ViewElement topLevel) {
        topLevelView = topLevel;
        painter.update();
    }
    
    @Override
    public ViewElement painter() {
        return painter;
    }
    
    /**
     * Draws the interval overlay together with the current top-level view as a scene that is
     * replaced as a whole on each model change rather than changed in place.
     */
    private class HorizontalPainter extends ViewElementAdapter implements ChangeListener {
        ContinuousIntervalModel model;
        ViewElement scene;
        
        HorizontalPainter(ContinuousIntervalModel imodel) {
            model = imodel;
            scene = createScene();
            model.addChangeListener(new WeakChangeListener(this));
        }
        
        public void stateChanged(ChangeEvent e) {
            update();
        }
        
        public Rectangle2D boundingBox() {
            return scene.boundingBox();
        }
        
        public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRegion, Rectangle updateRegion) {
            scene.paint(g, global2view, viewRegion, updateRegion);
        }
        
        /**
         * Reads the tool's current topLevelView and window color each time, so setWindowColor on
         * its own takes effect only at the next rebuild.
         */
        private ViewElement createScene() {
            return new SceneElement(
                new XOpeningViewElement(model.getLow(), model.getHigh(), getWindowColor(), 0.25),
                topLevelView
            );
        }
        
        private void update() {
            scene = createScene();
            // Broadcast happens after the new scene is assigned, so anything reacting to it sees
            // the rebuilt scene.
            broadcast(true);
        }
    }
}
