package legacy.bd.ui.continuous.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.Viewer;
import legacy.bd.ui.continuous.WrapperElement;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ContinuousMouseListener;

/**
 * Holds the mouse tools of one viewer, of which one at a time is active. Registered as the
 * viewer's mouse listener it passes every event to the active tool, and its painter shows the
 * active tool's feedback. Each tool is switched on by the Action that addTool returns.
 */
public class ToolManager implements ContinuousMouseListener{

  private Viewer panel;
  private ManagedMouseAdapter active;
  private WrapperElement painter = new WrapperElement();

  public ToolManager(Viewer viewer){
    panel = viewer;
    // Until a tool is chosen, the painter draws nothing.
    painter.setElement(new EmptyViewElement());
  }

  public Action addTool(ManagedMouseAdapter tool, String name){
    return addTool(tool, name, null, null);
  }

  /**
   * @return the action that makes tool the active one
   */
  public Action addTool(final ManagedMouseAdapter tool, String name, Icon smallIcon, Icon largeIcon){
    Action result = new AbstractAction(name, smallIcon){
      public void actionPerformed(ActionEvent e){
        // Each action captures its own tool; running the active tool's action again just sets it
        // again.
        setActive(tool);
      }
    };
    // Swing buttons use the large icon in preference to the small one when it is set.
    result.putValue(Action.LARGE_ICON_KEY, largeIcon);
    return result;
  }

  private void setActive(ManagedMouseAdapter tool){
    // A drag already under way goes on to the new tool without its press; the tools shown ignore
    // such drags.
    active = tool;
    // Only the wrapped element changes, so the viewer keeps the same painter object throughout.
    painter.setElement(tool.painter());
    // Every Viewer in the tree is a Swing component.
    ((Component)panel).setCursor(tool.getCursor());
  }

  /**
   * Draws the active tool's feedback; put it in the viewer's top layer.
   */
  public ViewElement painter(){
    return painter;
  }

  /**
   * Until some tool's action runs, no tool is active and every event is dropped.
   */
  public void mouseClicked(ContinuousMouseEvent e){
    if(active != null){
      active.mouseClicked(e);
    }
  }

  public void mousePressed(ContinuousMouseEvent e){
    if(active != null){
      active.mousePressed(e);
    }
  }

  public void mouseReleased(ContinuousMouseEvent e){
    if(active != null){
      active.mouseReleased(e);
    }
  }

  public void mouseEntered(ContinuousMouseEvent e){
    if(active != null){
      active.mouseEntered(e);
    }
  }

  public void mouseExited(ContinuousMouseEvent e){
    if(active != null){
      active.mouseExited(e);
    }
  }

  public void mouseDragged(ContinuousMouseEvent e){
    if(active != null){
      active.mouseDragged(e);
    }
  }

  public void mouseMoved(ContinuousMouseEvent e){
    if(active != null){
      active.mouseMoved(e);
    }
  }

}
