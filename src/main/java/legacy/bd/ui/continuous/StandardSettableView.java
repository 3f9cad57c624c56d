/*
 * Maps global coordinates onto display pixels with one IntervalMap per axis; each map's scale and
 * translate feed global2display, so the transform never shears or rotates. Every setter updates
 * one or both maps and fires a ChangeEvent only when a map reports a change. The display rectangle
 * is kept beside the maps and copied on the way in and out, so callers cannot alter it.
 */
package legacy.bd.ui.continuous;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A SettableView made of one IntervalMap per axis, from global coordinates onto display pixels.
 * A reversed axis runs against the display, as a y axis that points up.
 */
public class StandardSettableView implements SettableView{

  private IntervalMap xMap;
  private IntervalMap yMap;
  /**
   * A 1x1 rectangle at the origin until setDisplayRect or setView stores a real one.
   */
  private Rectangle display = new Rectangle(0, 0, 1, 1);
  private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

  /**
   * Both axes run with the display.
   */
  public StandardSettableView(){
    this(false, false);
  }

  public StandardSettableView(boolean reverseX, boolean reverseY){
    xMap = new IntervalMap(reverseX);
    yMap = new IntervalMap(reverseY);
  }

  public Rectangle displayRect(){
    return new Rectangle(display);
  }

  public Rectangle2D globalRect(){
    double x0 = xMap.getFrom0();
    double y0 = yMap.getFrom0();
    // Width and height are getFrom1 minus getFrom0, so they come out negative when from1 lies
    // below from0: from0 10 and from1 2 give -8.
    return new Rectangle2D.Double(x0, y0, xMap.getFrom1() - x0, yMap.getFrom1() - y0);
  }

  public AffineTransform global2display(){
    // The constructor takes m00, m10, m01, m11, m02, m12: x scale, no shear, y scale, then the two
    // translates.
    return new AffineTransform(xMap.getScale(), 0, 0, yMap.getScale(), xMap.getTranslate(), yMap.getTranslate());
  }

  public double displayToGlobalX(double x){
    // Inverts display = scale*global + translate: with scale 2 and translate 10, pixel 30 maps
    // back to 10.
    return (x - xMap.getTranslate()) / xMap.getScale();
  }

  public double displayToGlobalY(double y){
    return (y - yMap.getTranslate()) / yMap.getScale();
  }

  public double getScaleX(){
    return xMap.getScale();
  }

  public double getScaleY(){
    return yMap.getScale();
  }

  public double getTranslateX(){
    return xMap.getTranslate();
  }

  public double getTranslateY(){
    return yMap.getTranslate();
  }

  public void setDisplayRect(Rectangle rect, int updateType){
    setDisplayRect(rect, updateType, updateType, true);
  }

  public void setDisplayRect(Rectangle rect, int xUpdateType, int yUpdateType, boolean shouldFire){
    // The display is stored even when no event follows, and shouldFire false makes the whole
    // update silent.
    display = new Rectangle(rect);
    boolean changed = xMap.setToInterval(rect.x, rect.x + rect.width, xUpdateType);
    // The non-short-circuit |= keeps the y map updated even when the x map already changed.
    changed |= yMap.setToInterval(rect.y, rect.y + rect.height, yUpdateType);
    if(changed && shouldFire){
      fireChange();
    }
  }

  public void setGlobalRect(Rectangle2D rect){
    // The display rectangle stays as it is, so each map's transform is recomputed to fit the new
    // global range into it.
    boolean changed = xMap.setFromInterval(rect.getMinX(), rect.getMaxX(), IntervalMap.FIXED_INTERVAL);
    changed |= yMap.setFromInterval(rect.getMinY(), rect.getMaxY(), IntervalMap.FIXED_INTERVAL);
    if(changed){
      fireChange();
    }
  }

  public void setGlobalXRange(double x0, double x1){
    if(xMap.setFromInterval(x0, x1, IntervalMap.FIXED_INTERVAL)){
      fireChange();
    }
  }

  public void setGlobalYRange(double y0, double y1){
    if(yMap.setFromInterval(y0, y1, IntervalMap.FIXED_INTERVAL)){
      fireChange();
    }
  }

  public void setTransform(double sx, double tx, double sy, double ty){
    boolean changed = xMap.setTransform(sx, tx);
    changed |= yMap.setTransform(sy, ty);
    if(changed){
      fireChange();
    }
  }

  public void setXTransform(double sx, double tx){
    if(xMap.setTransform(sx, tx)){
      fireChange();
    }
  }

  public void setYTransform(double sy, double ty){
    if(yMap.setTransform(sy, ty)){
      fireChange();
    }
  }

  public void setView(Rectangle2D global, Rectangle disp){
    display = new Rectangle(disp);
    // Global and display intervals are set together, so neither update is computed against the
    // other's stale value.
    boolean changed = xMap.setIntervals(global.getMinX(), global.getMaxX(), disp.x, disp.x + disp.width);
    changed |= yMap.setIntervals(global.getMinY(), global.getMaxY(), disp.y, disp.y + disp.height);
    if(changed){
      fireChange();
    }
  }

  public void addChangeListener(ChangeListener listener){
    // A second add is ignored, so one remove is enough to drop a listener.
    if(!listeners.contains(listener)){
      listeners.add(listener);
    }
  }

  public void removeChangeListener(ChangeListener listener){
    listeners.remove(listener);
  }

  /**
   * Listeners are told from a copy, so they may add or remove listeners meanwhile.
   */
  private void fireChange(){
    ChangeEvent e = new ChangeEvent(this);
    for(ChangeListener l : new ArrayList<ChangeListener>(listeners)){
      l.stateChanged(e);
    }
  }

}
