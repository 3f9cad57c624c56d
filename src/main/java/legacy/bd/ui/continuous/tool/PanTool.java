package legacy.bd.ui.continuous.tool;

import java.awt.Cursor;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Pans a view by dragging, horizontally, vertically or both, so the point under the mouse stays
 * under it. Where an interval model is given for an axis, that axis stays inside the model's
 * min..max.
 */
public class PanTool extends ManagedMouseAdapter{

  public static final Icon icon = ResourceLoader.loadIcon("pan.gif");

  private SettableView view;
  private boolean horizontal;
  private boolean vertical;
  private ContinuousIntervalModel xBounds;
  private ContinuousIntervalModel yBounds;

  private Rectangle2D startRect;
  private int startX;
  private int startY;
  private double startScaleX;
  private double startScaleY;

  /**
   * @param xModel the bounds of the x range, or null for none
   * @param yModel the bounds of the y range, or null for none
   */
  public PanTool(SettableView v, boolean panHorizontal, ContinuousIntervalModel xModel, boolean panVertical,
      ContinuousIntervalModel yModel){
    view = v;
    horizontal = panHorizontal;
    vertical = panVertical;
    xBounds = xModel;
    yBounds = yModel;
  }

  public Cursor getCursor(){
    return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
  }

  public void mousePressed(ContinuousMouseEvent e){
    // Shifts are measured from the state at press, not step by step, so the point grabbed stays
    // under the mouse.
    startRect = view.globalRect();
    startX = e.screenX();
    startY = e.screenY();
    startScaleX = view.getScaleX();
    startScaleY = view.getScaleY();
  }

  public void mouseDragged(ContinuousMouseEvent e){
    // A drag with no press seen by this tool, e.g. one begun before it became active, is ignored.
    if(startRect == null){
      return;
    }
    if(horizontal){
      // Pixels moved divided by the scale at press give global units. E.g. 20 pixels at scale 4
      // shift the range by 5. The shift is subtracted, so the content follows the mouse.
      double shift = (e.screenX() - startX) / startScaleX;
      // A reversed axis has a negative width, so the ends are put in order first.
      double lo = Math.min(startRect.getMinX(), startRect.getMaxX()) - shift;
      double hi = Math.max(startRect.getMinX(), startRect.getMaxX()) - shift;
      // bound slides the range back inside the model, so panning stops at its edge.
      double[] range = ZoomTool.bound(lo, hi, xBounds);
      view.setGlobalXRange(range[0], range[1]);
    }
    if(vertical){
      double shift = (e.screenY() - startY) / startScaleY;
      double lo = Math.min(startRect.getMinY(), startRect.getMaxY()) - shift;
      double hi = Math.max(startRect.getMinY(), startRect.getMaxY()) - shift;
      double[] range = ZoomTool.bound(lo, hi, yBounds);
      view.setGlobalYRange(range[0], range[1]);
    }
  }

  public void mouseReleased(ContinuousMouseEvent e){
    // Ends the drag; further drags do nothing until the next press.
    startRect = null;
  }

}
