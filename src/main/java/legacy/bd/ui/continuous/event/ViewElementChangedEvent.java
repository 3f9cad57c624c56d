package legacy.bd.ui.continuous.event;

import java.util.EventObject;

/**
 * Sent by a ViewElement when its display state changes. The flag tells whether the element's
 * bounding box may have changed too, so viewers know whether to recompute their extents.
 */
public class ViewElementChangedEvent extends EventObject{

  private boolean boundingBoxChanged;

  /**
   * A change that may have moved the bounding box.
   */
  public ViewElementChangedEvent(Object source){
    // Defaults to true, the cautious choice: viewers recompute their extents rather than keep
    // stale ones.
    this(source, true);
  }

  public ViewElementChangedEvent(Object source, boolean bbChanged){
    super(source);
    boundingBoxChanged = bbChanged;
  }

  public boolean boundingBoxChanged(){
    return boundingBoxChanged;
  }

}
