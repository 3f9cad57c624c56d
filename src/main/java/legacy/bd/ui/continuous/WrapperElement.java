/*
 * Lets a view element be replaced at run time while one stable element stays in the scene.
 * Painting, bounding box and tool tips go to the current child, and nothing is drawn or reported
 * while no child is set. The wrapper listens to whichever child it holds and passes that child's
 * changes on, so the wrapper's listeners need no re-registration when the child is swapped.
 */
package legacy.bd.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import legacy.bd.ui.EventQ;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * Wraps a replaceable child element and re-fires the child's change
 * events to its own listeners as coming from this wrapper.
 */

public class WrapperElement implements ViewElement{

  /**
   * Two preallocated events are reused for every forwarded change and carry only whether the
   * child's bounding box changed.
   */
  private ViewElementChangedEvent bbChangedEvent = new ViewElementChangedEvent(this, true);
  private ViewElementChangedEvent bbUnchangedEvent = new ViewElementChangedEvent(this, false);
  private ViewElement current;
  /**
   * A HashSet, so a listener added twice is held once and the order of notification is not fixed.
   */
  private Set listeners = new HashSet();

  public Rectangle2D boundingBox(){
    if(current != null){
      return current.boundingBox();
    }
    return null;
  }

  /**
   * e must not be null. The child listener moves from the old child to the new one before the
   * update is fired through EventQ.runAndYield.
   */
  public void setElement(ViewElement e){
    if(current != null){
      current.removeViewElementListener(childListener);
    }
    current = e;
    current.addViewElementListener(childListener);
      EventQ.runAndYield(new Runnable(){
        public void run(){
            fireElementUpdate(new ViewElementChangedEvent(WrapperElement.this));
        }
      });
  }

  public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion){
    if(current != null){
      current.paint(g, global2view, viewRect, updateRegion);
    }
  }

  public void addViewElementListener(ViewElementListener avp){
    listeners.add(avp);
  }

  public void removeViewElementListener(ViewElementListener avp){
    listeners.remove(avp);
  }

  private ViewElementListener childListener = new ViewElementListener(){
    public void displayStateChanged(ViewElementChangedEvent ve){
      ViewElementChangedEvent e;
      if(ve.boundingBoxChanged()){
        e = bbChangedEvent;
      }else{
        e = bbUnchangedEvent;
      }
      fireElementUpdate(e);
    }

  };

  private void fireElementUpdate(ViewElementChangedEvent e){
    Iterator iter = listeners.iterator();
    while(iter.hasNext()){
      ((ViewElementListener)iter.next()).displayStateChanged(e);
    }
  }


  public String toolTip(ContinuousMouseEvent e){
    if(current == null){
      return null;
    }
    return current.toolTip(e);
  }

}
