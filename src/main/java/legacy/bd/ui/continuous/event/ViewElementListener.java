package legacy.bd.ui.continuous.event;

import java.util.EventListener;

/**
 * Told whenever a ViewElement's display state changes, so its viewers can repaint.
 */
public interface ViewElementListener extends EventListener{

  /**
   * Called after each change; the event says whether extents need recomputing.
   */
  void displayStateChanged(ViewElementChangedEvent ve);

}
