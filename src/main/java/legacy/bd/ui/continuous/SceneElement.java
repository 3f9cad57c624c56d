package legacy.bd.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * A ViewElement that contains other ViewElements. The elements are listed in order, with the
 * first ones painted first (so that they can be covered).
 */
public class SceneElement extends ViewElementAdapter{

  /**
   * Index 0 is painted first and the last child ends on top; toolTip searches from the end for
   * that reason.
   */
  private List<ViewElement> elements;

  /**
   * Any change in a child is passed on as a change of this scene, keeping its bounding-box flag.
   */
  private ViewElementListener childListener = new ViewElementListener(){
    public void displayStateChanged(ViewElementChangedEvent ve){
      broadcast(ve.boundingBoxChanged());
    }
  };

  public SceneElement(ViewElement... sceneElements){
    this(Arrays.asList(sceneElements));
  }

  public SceneElement(List<? extends ViewElement> sceneElements){
    // The list is copied, so later changes to the caller's list do not alter the scene.
    elements = new ArrayList<ViewElement>(sceneElements);
    for(ViewElement e : elements){
      // Every child is watched through the one shared listener. Nothing in this class removes it
      // again.
      e.addViewElementListener(childListener);
    }
  }

  /**
   * The union of the children's boxes, skipping nulls, or null when no child has one.
   */
  public Rectangle2D boundingBox(){
    Rectangle2D rect = null;
    for(ViewElement e : elements){
      Rectangle2D r2 = e.boundingBox();
      if(r2 != null){
        if(rect == null){
          // This is a copy of the first box, so the add below grows a rectangle of this method's
          // own and not the one a child returned.
          rect = new Rectangle2D.Double(r2.getX(), r2.getY(), r2.getWidth(), r2.getHeight());
        }else{
          rect.add(r2);
        }
      }
    }
    return rect;
  }

  public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion){
    for(ViewElement e : elements){
      e.paint(g, global2view, viewRect, updateRegion);
    }
  }

  /**
   * The tool tip of the topmost child that has one.
   */
  public String toolTip(ContinuousMouseEvent e){
    // The search goes from the end because the last child is painted on top, so the tip belongs to
    // what the mouse is over.
    for(int i = elements.size() - 1; i >= 0; i--){
      String tip = elements.get(i).toolTip(e);
      if(tip != null){
        return tip;
      }
    }
    return null;
  }

}
