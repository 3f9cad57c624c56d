package legacy.bd.ui.continuous;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ContinuousMouseListener;
import legacy.bd.ui.continuous.event.ViewElementChangedEvent;
import legacy.bd.ui.continuous.event.ViewElementListener;
import legacy.bd.util.Fun;

/**
 * The Swing component that shows a scene of view elements through a SettableView. The view maps
 * the global rectangle onto the panel inside its border's insets, and follows the panel's size.
 * Each axis of the view follows the scene's preferred rectangle until the view is set from
 * outside. The scene is painted once into a cache and redrawn from it until the view, the scene
 * or the size changes, or hardRepaint is called; the top layer is painted over it every time.
 * Mouse events are passed on to the continuous mouse listeners in global coordinates.
 */
public class ViewerPanel extends JPanel implements Viewer{

  private StandardSettableView view;
  private ViewElement scene;
  private ViewElement topLayer;
  private Fun<ContinuousMouseEvent, String> toolTipFun;
  private List<ContinuousMouseListener> mouseListeners = new ArrayList<ContinuousMouseListener>();
  private DoubleModel preferredYMin;
  private DoubleModel preferredYMax;

  /**
   * An axis follows the scene until the view is changed from outside on that axis.
   */
  private boolean xFollows = true;
  /**
   * Once cleared, neither flag is set true again here. The axis then stays where outside code puts
   * it.
   */
  private boolean yFollows = true;
  /**
   * Set when the scene or its bounding box changes, so the following axes are fitted again at the
   * next paint.
   */
  private boolean fitPending = true;
  /**
   * True while the panel itself changes the view, so the change does not count as from outside.
   */
  private boolean adjusting;
  /**
   * This is the global rectangle after the last known change. It is compared on each change to
   * tell which axis moved.
   */
  private Rectangle2D lastGlobal;

  private BufferedImage cache;
  private boolean cacheValid;

  private ViewElementListener sceneListener = new ViewElementListener(){
    public void displayStateChanged(ViewElementChangedEvent ve){
      if(ve.boundingBoxChanged()){
        fitPending = true;
      }
      // Any scene change drops the cache, even one that keeps the bounding box.
      hardRepaint();
    }
  };

  private ViewElementListener topLayerListener = new ViewElementListener(){
    public void displayStateChanged(ViewElementChangedEvent ve){
      // The top layer is not cached, so a plain repaint is enough.
      repaint();
    }
  };

  private ChangeListener viewListener = new ChangeListener(){
    public void stateChanged(ChangeEvent e){
      Rectangle2D r = view.globalRect();
      // Changes the panel makes itself, while adjusting, never stop an axis from following.
      if(!adjusting && lastGlobal != null){
        // The comparison of doubles is exact, so even a tiny shift of origin or width counts as an
        // outside change.
        if(r.getX() != lastGlobal.getX() || r.getWidth() != lastGlobal.getWidth()){
          xFollows = false;
        }
        if(r.getY() != lastGlobal.getY() || r.getHeight() != lastGlobal.getHeight()){
          yFollows = false;
        }
      }
      lastGlobal = r;
      hardRepaint();
    }
  };

  /**
   * An empty panel whose axes run with the display.
   */
  public ViewerPanel(){
    this(new EmptyViewElement());
  }

  public ViewerPanel(ViewElement element){
    this(element, false, false);
  }

  /**
   * @param element the scene to show
   * @param reverseX whether global x grows to the left
   * @param reverseY whether global y grows upward
   */
  public ViewerPanel(ViewElement element, boolean reverseX, boolean reverseY){
    view = new StandardSettableView(reverseX, reverseY);
    // This is taken before the listener is added, so the first outside change has a rectangle to
    // compare against.
    lastGlobal = view.globalRect();
    view.addChangeListener(viewListener);
    setScene(element);
    // The component is registered so Swing asks getToolTipText as the mouse moves.
    ToolTipManager.sharedInstance().registerComponent(this);
    MouseAdapter forwarder = new MouseAdapter(){
      public void mouseClicked(MouseEvent e){
        ContinuousMouseEvent ce = continuousEvent(e);
        for(ContinuousMouseListener l : listeners()){
          l.mouseClicked(ce);
        }
      }

      public void mousePressed(MouseEvent e){
        ContinuousMouseEvent ce = continuousEvent(e);
        for(ContinuousMouseListener l : listeners()){
          l.mousePressed(ce);
        }
      }

      public void mouseReleased(MouseEvent e){
        ContinuousMouseEvent ce = continuousEvent(e);
        for(ContinuousMouseListener l : listeners()){
          l.mouseReleased(ce);
        }
      }

      public void mouseEntered(MouseEvent e){
        ContinuousMouseEvent ce = continuousEvent(e);
        for(ContinuousMouseListener l : listeners()){
          l.mouseEntered(ce);
        }
      }

      public void mouseExited(MouseEvent e){
        ContinuousMouseEvent ce = continuousEvent(e);
        for(ContinuousMouseListener l : listeners()){
          l.mouseExited(ce);
        }
      }

      public void mouseDragged(MouseEvent e){
        ContinuousMouseEvent ce = continuousEvent(e);
        for(ContinuousMouseListener l : listeners()){
          l.mouseDragged(ce);
        }
      }

      public void mouseMoved(MouseEvent e){
        ContinuousMouseEvent ce = continuousEvent(e);
        for(ContinuousMouseListener l : listeners()){
          l.mouseMoved(ce);
        }
      }
    };
    addMouseListener(forwarder);
    // The same forwarder also receives drag and move events.
    addMouseMotionListener(forwarder);
    addComponentListener(new ComponentAdapter(){
      public void componentResized(ComponentEvent e){
        // The display rectangle is fitted both here and at every paint.
        updateDisplayRect();
      }
    });
  }

  public SettableView getView(){
    return view;
  }

  public void setScene(ViewElement element){
    if(scene != null){
      scene.removeViewElementListener(sceneListener);
    }
    scene = element;
    // The element must not be null, since the listener is added to it directly.
    scene.addViewElementListener(sceneListener);
    // Fitting waits for the next paint, and only axes that still follow are fitted.
    fitPending = true;
    hardRepaint();
  }

  public void setTopLayer(ViewElement elem){
    if(topLayer != null){
      topLayer.removeViewElementListener(topLayerListener);
    }
    topLayer = elem;
    if(topLayer != null){
      topLayer.addViewElementListener(topLayerListener);
    }
    repaint();
  }

  /**
   * Tool tips come from fun when it is set, else from the scene. Null restores the scene's.
   */
  public void setToolTipFun(Fun<ContinuousMouseEvent, String> fun){
    toolTipFun = fun;
  }

  /**
   * The lowest y of the preferred view rectangle follows this model instead of the scene.
   */
  public void setPreferredYMin(DoubleModel model){
    preferredYMin = model;
  }

  /**
   * The highest y of the preferred view rectangle follows this model instead of the scene.
   */
  public void setPreferredYMax(DoubleModel model){
    preferredYMax = model;
  }

  public void addContinuousMouseListener(ContinuousMouseListener listener){
    // Duplicates are not filtered, so a listener added twice is told twice.
    mouseListeners.add(listener);
  }

  public void removeContinuousMouseListener(ContinuousMouseListener listener){
    mouseListeners.remove(listener);
  }

  public Rectangle2D elementsBoundingBox(){
    return scene.boundingBox();
  }

  /**
   * The scene's bounding box, with its y range taken from the preferred y models where set. Null
   * when the scene has no bounding box.
   */
  public Rectangle2D preferredViewRectangle(){
    Rectangle2D box = elementsBoundingBox();
    if(box == null){
      return null;
    }
    double y0 = preferredYMin != null ? preferredYMin.getValue() : box.getMinY();
    double y1 = preferredYMax != null ? preferredYMax.getValue() : box.getMaxY();
    // The height is y1 - y0. It is negative when the max model holds a lower value than the min
    // model.
    return new Rectangle2D.Double(box.getX(), y0, box.getWidth(), y1 - y0);
  }

  /**
   * Drops the cached picture of the scene and repaints.
   */
  public void hardRepaint(){
    cacheValid = false;
    repaint();
  }

  public void setBackground(java.awt.Color bg){
    super.setBackground(bg);
    cacheValid = false;
  }

  public String getToolTipText(MouseEvent e){
    ContinuousMouseEvent ce = continuousEvent(e);
    if(toolTipFun != null){
      // A set fun wins even when it returns null; the scene is then not asked.
      return toolTipFun.eval(ce);
    }
    return scene.toolTip(ce);
  }

  protected void paintComponent(Graphics g){
    super.paintComponent(g);
    // The view is fitted before anything is read from it, so this paint uses the current size and
    // scene.
    updateDisplayRect();
    Rectangle disp = view.displayRect();
    // Nothing is drawn when the insets leave no room.
    if(disp.width <= 0 || disp.height <= 0){
      return;
    }
    // A copy of g is used, so the clip does not leak back to the caller; it is disposed below.
    Graphics2D g2 = (Graphics2D)g.create();
    g2.clip(disp);
    // The update region is the repaint clip cut down to the display.
    Rectangle update = g2.getClipBounds();
    AffineTransform global2view = view.global2display();
    paintScene(g2, global2view, disp, update);
    if(topLayer != null){
      topLayer.paint(g2, global2view, disp, update);
    }
    g2.dispose();
  }

  /**
   * Draws the scene from the cache, refilling it first when needed. Printing, and transforms that
   * are more than a scale, paint the scene directly.
   */
  private void paintScene(Graphics2D g, AffineTransform global2view, Rectangle disp, Rectangle update){
    AffineTransform device = g.getTransform();
    // With printing or shear, a pixel cache would not line up with the output, so the scene is
    // drawn straight onto g.
    if(isPaintingForPrint() || device.getShearX() != 0 || device.getShearY() != 0){
      scene.paint(g, global2view, disp, update);
      return;
    }
    double sx = device.getScaleX();
    double sy = device.getScaleY();
    // The cache is sized in device pixels. A panel 200 wide at scale 1.5 gives a cache 300 wide.
    int w = (int)Math.ceil(getWidth() * sx);
    int h = (int)Math.ceil(getHeight() * sy);
    // A new size forces a refill, because the new image is empty.
    if(cache == null || cache.getWidth() != w || cache.getHeight() != h){
      cache = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      cacheValid = false;
    }
    if(!cacheValid){
      Graphics2D cg = cache.createGraphics();
      // The old picture is erased to transparent, so the background painted by super still shows
      // around the scene.
      cg.setComposite(AlphaComposite.Clear);
      cg.fillRect(0, 0, w, h);
      cg.setComposite(AlphaComposite.SrcOver);
      // The scene is painted in component coordinates at device resolution.
      cg.scale(sx, sy);
      cg.clip(disp);
      cg.setFont(getFont());
      cg.setColor(getForeground());
      // The whole display is painted, not just the update region, because the cache is reused for
      // later partial repaints.
      scene.paint(cg, global2view, disp, disp);
      cg.dispose();
      cacheValid = true;
    }
    Graphics2D ig = (Graphics2D)g.create();
    // The device scale is undone, so each cache pixel lands on one device pixel at the component
    // origin.
    ig.scale(1 / sx, 1 / sy);
    ig.drawImage(cache, 0, 0, null);
    ig.dispose();
  }

  /**
   * Fits the view's display rectangle to the panel inside the insets, keeping the global
   * rectangle, and fits the axes that follow the scene.
   */
  private void updateDisplayRect(){
    Insets in = getInsets();
    Rectangle disp = new Rectangle(in.left, in.top, Math.max(0, getWidth() - in.left - in.right),
        Math.max(0, getHeight() - in.top - in.bottom));
    adjusting = true;
    try{
      // The view is set only on a real change, to avoid firing an event and dropping the cache for
      // nothing. FIXED_INTERVAL keeps the global rectangle, so a resize stretches the picture.
      if(!disp.equals(view.displayRect())){
        view.setDisplayRect(disp, IntervalMap.FIXED_INTERVAL);
      }
      if(fitPending && (xFollows || yFollows)){
        Rectangle2D r = preferredViewRectangle();
        // With no preferred rectangle, nothing is fitted. The pending flag is still cleared below,
        // so no refit happens until the scene changes again.
        if(r != null){
          if(xFollows){
            view.setGlobalXRange(r.getMinX(), r.getMaxX());
          }
          if(yFollows){
            view.setGlobalYRange(r.getMinY(), r.getMaxY());
          }
        }
      }
      // The flag is cleared even when no axis follows, so a later outside change does not bring
      // back an old fit.
      fitPending = false;
    }finally{
      adjusting = false;
      // The rectangle the panel set itself becomes the baseline, so the next outside change is
      // measured from it.
      lastGlobal = view.globalRect();
    }
  }

  private ContinuousMouseEvent continuousEvent(MouseEvent e){
    return new ContinuousMouseEvent(e, view.global2display(), view.globalRect());
  }

  /**
   * A copy, so listeners may add or remove listeners while being told.
   */
  private List<ContinuousMouseListener> listeners(){
    return new ArrayList<ContinuousMouseListener>(mouseListeners);
  }

}
