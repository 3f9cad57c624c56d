/*
 * Forwards bounding box, painting and tool tips to the one child whose key is current, so a viewer
 * sees a single element whose content can be switched. The constructor copies the map in its
 * iteration order and subscribes one shared listener to every child, so a change in any child is
 * rebroadcast, even one not shown. Switching the key broadcasts a change that marks the bounding
 * box as changed.
 */
package legacy.bd.ui.continuous;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashMap;
import java.util.Map;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;

/**
 * Shows one of several elements, chosen by key. It starts with the first element in the map's
 * order.
 */
public class MultiplexedViewElement<K, E extends ViewElement> extends ViewElementAdapter{

  protected Map<K, E> elements;
  private K current;

  /**
   * Passes on whether the child's bounding box changed, so listeners of this element know whether
   * extents need recomputing.
   */
  private ViewElementListener childListener = new ViewElementListener(){
    public void displayStateChanged(ViewElementChangedEvent ve){
      broadcast(ve.boundingBoxChanged());
    }
  };

  public MultiplexedViewElement(Map<K, E> elems){
    elements = new LinkedHashMap<K, E>(elems);
    for(E e : elements.values()){
      e.addViewElementListener(childListener);
    }
    // With an empty map the current key stays null and the methods below act as if nothing is
    // shown.
    if(!elements.isEmpty()){
      current = elements.keySet().iterator().next();
    }
  }

  /**
   * The elements keyed by their position in the arguments, from 0.
   */
  public static MultiplexedViewElement<Integer, ViewElement> create(ViewElement... elems){
    Map<Integer, ViewElement> map = new LinkedHashMap<Integer, ViewElement>();
    for(int i = 0; i < elems.length; i++){
      map.put(i, elems[i]);
    }
    return new MultiplexedViewElement<Integer, ViewElement>(map);
  }

  /**
   * Show the element with the given key.
   */
  public void setElement(K key){
    // Selecting the key already shown does nothing; a key absent from the map is accepted and then
    // shows nothing.
    if(key == null ? current != null : !key.equals(current)){
      current = key;
      broadcast(true);
    }
  }

  private E currentElement(){
    return elements.get(current);
  }

  public Rectangle2D boundingBox(){
    E e = currentElement();
    return e == null ? null : e.boundingBox();
  }

  public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion){
    E e = currentElement();
    if(e != null){
      e.paint(g, global2view, viewRect, updateRegion);
    }
  }

  public String toolTip(ContinuousMouseEvent ev){
    E e = currentElement();
    return e == null ? null : e.toolTip(ev);
  }

}
