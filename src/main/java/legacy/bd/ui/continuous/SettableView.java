package legacy.bd.ui.continuous;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import legacy.bd.util.ChangeNotifier;

/**
 * A View whose mapping can be changed. Every change is told to the change listeners, with the
 * view as the event's source. Update types are IntervalMap.FIXED_TRANSFORM (keep the transform,
 * so the global rectangle follows the display) and IntervalMap.FIXED_INTERVAL (keep the global
 * rectangle, so the transform follows the display).
 */
public interface SettableView extends View, ChangeNotifier{

  void setDisplayRect(Rectangle rect, int updateType);

  /**
   * The x and y axes may use different update types. With shouldFire false, the mapping changes
   * without telling the change listeners.
   */
  void setDisplayRect(Rectangle rect, int xUpdateType, int yUpdateType, boolean shouldFire);

  /**
   * Show the given global rectangle in the current display rectangle.
   */
  void setGlobalRect(Rectangle2D rect);

  void setGlobalXRange(double x0, double x1);

  void setGlobalYRange(double y0, double y1);

  /**
   * On each axis, display = s*global + t.
   */
  void setTransform(double sx, double tx, double sy, double ty);

  void setXTransform(double sx, double tx);

  void setYTransform(double sy, double ty);

  /**
   * Show the global rectangle in the given display rectangle.
   */
  void setView(Rectangle2D global, Rectangle disp);

}
