package legacy.bd.ui.continuous.tool;

import java.awt.Cursor;

import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.event.ContinuousMouseAdapter;

/**
 * A mouse tool that a ToolManager can switch on: it names the cursor to show while it is active
 * and the element that draws its feedback over the viewer.
 */
public class ManagedMouseAdapter extends ContinuousMouseAdapter{

  /**
   * One empty element per tool, so the default painter is never null and a manager can always
   * install it.
   */
  private ViewElement noFeedback = new EmptyViewElement();

  public Cursor getCursor(){
    return Cursor.getDefaultCursor();
  }

  /**
   * The element that draws this tool's feedback; by default it draws nothing.
   */
  public ViewElement painter(){
    return noFeedback;
  }

}
