package legacy.bd.ui.continuous.event;

/**
 * A ContinuousMouseListener that ignores every event; subclasses override the ones they need.
 */
public class ContinuousMouseAdapter implements ContinuousMouseListener{

  /**
   * Every method is empty, so a subclass overrides only the events it handles and the rest are
   * dropped.
   */
  public void mouseClicked(ContinuousMouseEvent e){
  }

  public void mousePressed(ContinuousMouseEvent e){
  }

  public void mouseReleased(ContinuousMouseEvent e){
  }

  public void mouseEntered(ContinuousMouseEvent e){
  }

  public void mouseExited(ContinuousMouseEvent e){
  }

  public void mouseDragged(ContinuousMouseEvent e){
  }

  public void mouseMoved(ContinuousMouseEvent e){
  }

}
