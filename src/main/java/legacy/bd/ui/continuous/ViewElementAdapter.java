package legacy.bd.ui.continuous;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * Base for view elements: keeps the listeners and tells them of changes through broadcast. By
 * default an element has no bounding box and no tool tip. The type parameter lets subclasses name
 * the kind of element they are; this class does not use it.
 */
public abstract class ViewElementAdapter<T> implements ViewElement{

  /**
   * A listener is held at most once, so it is told once per broadcast.
   */
  private List<ViewElementListener> listeners = new ArrayList<ViewElementListener>();

  public Rectangle2D boundingBox(){
    // Null means no extent, and SceneElement skips such children in its union.
    return null;
  }

  public void addViewElementListener(ViewElementListener avp){
    if(!listeners.contains(avp)){
      listeners.add(avp);
    }
  }

  public void removeViewElementListener(ViewElementListener avp){
    listeners.remove(avp);
  }

  public String toolTip(ContinuousMouseEvent e){
    return null;
  }

  /**
   * Tell every listener that this element's display changed.
   *
   * @param boundingBoxChanged whether the bounding box may have changed too
   */
  protected void broadcast(boolean boundingBoxChanged){
    // The element itself is the event's source.
    ViewElementChangedEvent e = new ViewElementChangedEvent(this, boundingBoxChanged);
    // A copy, so a listener may remove itself while being told.
    for(ViewElementListener l : new ArrayList<ViewElementListener>(listeners)){
      l.displayStateChanged(e);
    }
  }

}
