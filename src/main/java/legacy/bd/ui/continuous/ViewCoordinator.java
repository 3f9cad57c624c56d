package legacy.bd.ui.continuous;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps several views showing the same global range: horizontally, vertically or both. A change
 * to any of the views is copied to all the others.
 */
public class ViewCoordinator{

  /**
   * Insertion order is kept and duplicates are dropped. The first view added is the one that new
   * views copy.
   */
  private Set<SettableView> views = new LinkedHashSet<SettableView>();
  private boolean horizontal;
  private boolean vertical;
  /**
   * True while a change is being copied, so the copies' own events are not copied back.
   */
  private boolean updating;

  private ChangeListener listener = new ChangeListener(){
    public void stateChanged(ChangeEvent e){
      // Changes raised while one change is being copied are ignored, so a change never bounces
      // back to its source.
      if(!updating){
        follow((SettableView)e.getSource());
      }
    }
  };

  public ViewCoordinator(SettableView view, boolean coordinateHorizontal, boolean coordinateVertical){
    this(Collections.singleton(view), coordinateHorizontal, coordinateVertical);
  }

  public ViewCoordinator(Collection<? extends SettableView> initialViews, boolean coordinateHorizontal, boolean coordinateVertical){
    horizontal = coordinateHorizontal;
    vertical = coordinateVertical;
    for(SettableView v : initialViews){
      add(v);
    }
  }

  /**
   * The new view is brought to the range of the views already held, then follows them.
   */
  public void add(SettableView view){
    if(!views.isEmpty()){
      // The new view takes the range of the first view. Adding an existing view makes it copy that
      // view's range again.
      SettableView leader = views.iterator().next();
      views.add(view);
      follow(leader);
    }else{
      views.add(view);
    }
    view.addChangeListener(listener);
  }

  private void follow(SettableView source){
    Rectangle2D r = source.globalRect();
    updating = true;
    try{
      // The loop runs over a copy, in case a listener adds a view while it runs.
      for(SettableView v : new ArrayList<SettableView>(views)){
        if(v != source){
          if(horizontal){
            v.setGlobalXRange(r.getMinX(), r.getMaxX());
          }
          if(vertical){
            v.setGlobalYRange(r.getMinY(), r.getMaxY());
          }
        }
      }
    }finally{
      // This is reset in finally, so a failing view does not leave every later change ignored.
      updating = false;
    }
  }

}
