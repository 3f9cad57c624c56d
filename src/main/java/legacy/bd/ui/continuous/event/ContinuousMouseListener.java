package legacy.bd.ui.continuous.event;

import java.util.EventListener;

/**
 * Receives mouse events in the global (continuous) coordinates of a view.
 */
public interface ContinuousMouseListener extends EventListener{

  /**
   * Events arrive already mapped to global units; the pixel position is still available on the
   * event.
   */
  void mouseClicked(ContinuousMouseEvent e);

  void mousePressed(ContinuousMouseEvent e);

  void mouseReleased(ContinuousMouseEvent e);

  void mouseEntered(ContinuousMouseEvent e);

  void mouseExited(ContinuousMouseEvent e);

  void mouseDragged(ContinuousMouseEvent e);

  void mouseMoved(ContinuousMouseEvent e);

}
