package legacy.bd.ui.continuous.tool;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewElementAdapter;
import legacy.bd.ui.continuous.Viewer;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;

/**
 * Zooms a viewer, horizontally, vertically or both. Dragging zooms to the dragged band or
 * rectangle; a click zooms in by the scale around the point, a right click zooms out. With
 * centering on, a click also centres the view on the point, so a scale of 1 only centres. Where
 * an interval model is given for an axis, that axis stays inside the model's min..max.
 */
public class ZoomTool extends ManagedMouseAdapter{

  public static final Icon horIcon = ResourceLoader.loadIcon("zoom_horizontal.gif");
  public static final Icon vertIcon = ResourceLoader.loadIcon("zoom_vertical.gif");
  public static final Icon bothIcon = ResourceLoader.loadIcon("zoom.gif");
  public static final Cursor cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

  /**
   * A drag shorter than this many pixels counts as a click.
   */
  private static final int DRAG_LIMIT = 3;

  /**
   * The icon for the directions this tool zooms in.
   */
  public final Icon icon;

  private Viewer panel;
  private boolean horizontal;
  private boolean vertical;
  private ContinuousIntervalModel xBounds;
  private ContinuousIntervalModel yBounds;
  private boolean centerX;
  private boolean centerY;
  /**
   * With the default of 2, a click halves the range and a right click doubles it.
   */
  private double scale = 2;

  private Point2D start;
  private Point2D end;
  private Point2D startScreen;
  private BandPainter band = new BandPainter();

  public ZoomTool(Viewer viewer, boolean zoomHorizontal, boolean zoomVertical){
    this(viewer, zoomHorizontal, null, zoomVertical, null);
  }

  /**
   * @param xModel the bounds of the x range, or null for none
   * @param yModel the bounds of the y range, or null for none
   */
  public ZoomTool(Viewer viewer, boolean zoomHorizontal, ContinuousIntervalModel xModel, boolean zoomVertical,
      ContinuousIntervalModel yModel){
    panel = viewer;
    horizontal = zoomHorizontal;
    vertical = zoomVertical;
    xBounds = xModel;
    yBounds = yModel;
    // A tool that zooms in neither direction gets the vertical icon.
    icon = horizontal && vertical ? bothIcon : (horizontal ? horIcon : vertIcon);
  }

  /**
   * Whether a click centres the view on the point, per axis.
   */
  public void setCentering(boolean x, boolean y){
    centerX = x;
    centerY = y;
  }

  /**
   * The factor a click zooms by.
   */
  public void setScale(double s){
    scale = s;
  }

  public Cursor getCursor(){
    return cursor;
  }

  public ViewElement painter(){
    return band;
  }

  public void mousePressed(ContinuousMouseEvent e){
    start = e.getPoint();
    startScreen = e.screenPoint();
    // Clearing end keeps the band hidden until the mouse actually moves.
    end = null;
  }

  public void mouseDragged(ContinuousMouseEvent e){
    if(start != null){
      end = e.getPoint();
      band.changed();
    }
  }

  public void mouseReleased(ContinuousMouseEvent e){
    if(start == null){
      return;
    }
    Point2D p = e.getPoint();
    // Distances are in pixels, not global units, so the click threshold is the same at every zoom.
    double dx = Math.abs(e.screenPoint().getX() - startScreen.getX());
    double dy = Math.abs(e.screenPoint().getY() - startScreen.getY());
    // Only an axis the tool zooms counts toward a drag, so vertical jitter on a horizontal tool
    // still counts as a click.
    boolean dragged = (horizontal && dx >= DRAG_LIMIT) || (vertical && dy >= DRAG_LIMIT);
    SettableView view = panel.getView();
    Rectangle2D r = view.globalRect();
    if(dragged){
      // Each axis changes only if it moved far enough itself; otherwise it keeps its range.
      if(horizontal && dx >= DRAG_LIMIT){
        // min and max put the ends in order, so dragging in either direction gives the same range.
        setX(view, Math.min(start.getX(), p.getX()), Math.max(start.getX(), p.getX()));
      }
      if(vertical && dy >= DRAG_LIMIT){
        setY(view, Math.min(start.getY(), p.getY()), Math.max(start.getY(), p.getY()));
      }
    }else{
      // A factor above 1 widens the range. E.g. with scale 2, a click gives factor 0.5 and a right
      // click 2; a scale of 1 leaves the width as it is.
      double factor = e.isRightClick() ? scale : 1 / scale;
      if(horizontal){
        // Zooms about the pressed point; within DRAG_LIMIT pixels it is close to the release
        // point.
        double[] range = zoom(r.getMinX(), r.getMaxX(), start.getX(), factor, centerX);
        setX(view, range[0], range[1]);
      }
      if(vertical){
        double[] range = zoom(r.getMinY(), r.getMaxY(), start.getY(), factor, centerY);
        setY(view, range[0], range[1]);
      }
    }
    // Clearing both hides the band and makes drags without a press do nothing.
    start = null;
    end = null;
    band.changed();
  }

  /**
   * The range a..b resized by factor about p: centred on p, or keeping p at the same place.
   */
  private static double[] zoom(double a, double b, double p, double factor, boolean center){
    // The ends are put in order first, since a reversed axis gives a greater than b.
    double lo = Math.min(a, b);
    double hi = Math.max(a, b);
    double w = (hi - lo) * factor;
    // E.g. 0..10 with p = 2 and factor 0.5 gives w = 5. Keeping p gives 1..6, with p still a fifth
    // of the way in; centring gives -0.5..4.5.
    double newLo = center ? p - w / 2 : p - (p - lo) * factor;
    return new double[]{newLo, newLo + w};
  }

  private void setX(SettableView view, double lo, double hi){
    double[] range = bound(lo, hi, xBounds);
    view.setGlobalXRange(range[0], range[1]);
  }

  private void setY(SettableView view, double lo, double hi){
    double[] range = bound(lo, hi, yBounds);
    view.setGlobalYRange(range[0], range[1]);
  }

  /**
   * Moves lo..hi inside the model's min..max, narrowing it first if it is wider. No model, no
   * bounds.
   */
  static double[] bound(double lo, double hi, ContinuousIntervalModel model){
    if(model == null){
      return new double[]{lo, hi};
    }
    // The width is capped at the model's span, then the low end is clamped into min..max-w. E.g.
    // model 0..100 and range 90..120 give 70..100; -10..150 gives 0..100.
    double w = Math.min(hi - lo, model.getMax() - model.getMin());
    double newLo = Math.max(model.getMin(), Math.min(lo, model.getMax() - w));
    return new double[]{newLo, newLo + w};
  }

  /**
   * Shows the band or rectangle being dragged. A direction the tool does not zoom in spans the
   * whole view.
   */
  private class BandPainter extends ViewElementAdapter{

    void changed(){
      broadcast(false);
    }

    /**
     * start and end are global, so the band goes through the current transform and follows any
     * zoom or pan made mid-drag.
     */
    public void paint(Graphics2D g, AffineTransform global2view, Rectangle viewRect, Rectangle updateRegion){
      if(start == null || end == null){
        return;
      }
      Point2D a = global2view.transform(start, null);
      Point2D b = global2view.transform(end, null);
      // An axis the tool does not zoom spans the whole view, so the band reads as a strip.
      double x0 = horizontal ? Math.min(a.getX(), b.getX()) : viewRect.getMinX();
      double x1 = horizontal ? Math.max(a.getX(), b.getX()) : viewRect.getMaxX();
      double y0 = vertical ? Math.min(a.getY(), b.getY()) : viewRect.getMinY();
      double y1 = vertical ? Math.max(a.getY(), b.getY()) : viewRect.getMaxY();
      Rectangle2D rect = new Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0);
      Composite old = g.getComposite();
      g.setColor(Color.GRAY);
      // A quarter-opaque fill keeps the data visible under the band; the outline is drawn opaque.
      g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
      g.fill(rect);
      // The old composite is restored so that later painters are not drawn translucent.
      g.setComposite(old);
      g.setColor(Color.DARK_GRAY);
      g.draw(rect);
    }
  }

}
