/*
 * Stacks named ViewerPanels in a CardLayout so that one is shown at a time, while the deck gives
 * its callers a single view, top layer and mouse-listener set. getView returns a wrapper that
 * sends every view call to the current card and re-fires that card's change events with itself as
 * source, so listeners stay attached across card switches. Each added panel's view joins a
 * ViewCoordinator built with the constructor's horizontal and vertical flags. Each panel's mouse
 * events pass through one shared forwarder to the deck's listeners. Until the first
 * addViewerPanel, calls go to a placeholder panel with an empty scene that is never added to the
 * deck.
 */
package legacy.bd.ui.continuous;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.event.ContinuousMouseListener;
import legacy.bd.util.ChangeNotifier;

public class ViewerPanelDeck extends JPanel
  implements Viewer
{

  /**
   * Insertion-ordered, so names() lists cards in the order they were added; a repeated name
   * replaces the map entry.
   */
  private LinkedHashMap<String, ViewerPanel> cards;
  private ViewCoordinator viewCoordinator;
  private String current;
  private ViewerPanel currentPanel;
  private DeckSettableView view = new DeckSettableView();
  /**
   * Kept so that panels added after setTopLayer also receive the top layer.
   */
  private ViewElement topLevel;
  private Insets insets;
  /**
   * Insertion-ordered; adding the same listener twice keeps one entry, so it hears each event
   * once.
   */
  private LinkedHashSet<ContinuousMouseListener> mouseListeners =
      new LinkedHashSet<ContinuousMouseListener>();
 
  
  @SuppressWarnings("unchecked")
  public ViewerPanelDeck(Insets childInsets, boolean coordinateHorizontal, boolean coordinateVertical){
    super(new CardLayout());
    insets = childInsets;
    cards = new LinkedHashMap<String, ViewerPanel>();
    ViewerPanel p = new ViewerPanel();
    p.setScene(new EmptyViewElement());
    p.setBorder(new EmptyBorder(insets));
    currentPanel = p;
    view.setUnderlying(p.getView());
    // The coordinator starts empty; panels join it one by one in addViewerPanel.
    viewCoordinator = new ViewCoordinator(new HashSet(), coordinateHorizontal, coordinateVertical);
  }
  
  public void addViewerPanel(String name, ViewerPanel panel){
    panel.setBackground(Color.WHITE);
    cards.put(name, panel);
    add(panel, name);
    viewCoordinator.add(panel.getView());
    panel.addContinuousMouseListener(mouseForwarder);
    if(topLevel != null){
      panel.setTopLayer(topLevel);
    }
    // Every added panel becomes the shown card, so after several adds the last one is current.
    setCard(name);
  }

  /**
   * The super constructor installs the CardLayout through this method while no layout exists yet;
   * every later call is ignored, which keeps the CardLayout cast in setCard valid.
   */
  public void setLayout(LayoutManager layout){
    if(getLayout() != null){
      return;
    }
    super.setLayout(layout);
  }

  private class DeckSettableView extends WrappedSettableView implements ChangeNotifier{
    SettableView currentView;
    LinkedHashSet<ChangeListener> listeners = new LinkedHashSet<ChangeListener>();
    
    /**
     * This one listener object is moved between cards by setUnderlying, so after a switch the old
     * card's events no longer reach deck listeners.
     */
    ChangeListener underlyingListener = new ChangeListener(){
        public void stateChanged(ChangeEvent e){
          ChangeEvent event = new ChangeEvent(DeckSettableView.this);
          for(ChangeListener l : listeners){
            l.stateChanged(event);
          }
        }
      };
    
    void setUnderlying(SettableView view){
      if(currentView != null){
        currentView.removeChangeListener(underlyingListener);
      }
      currentView = view;
      currentView.addChangeListener(underlyingListener);
    }

    protected SettableView underlying(){
      return currentView;
    }

    /////////////////////////////////////
    // explicit implementation of ChangeNotifier for deck

    public void addChangeListener(ChangeListener listener){
      listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener){
      listeners.remove(listener);
    }
 
    
  }

  public SettableView getView(){
    return view;
  }

  public void hardRepaint(){
    currentPanel().hardRepaint();
  }

  private ViewerPanel currentPanel(){
    return currentPanel;
  }

  public String getCard(){
    return current;
  }

  /**
   * An unknown name throws NullPointerException on the first line, before the view, shown card or
   * current name change. The view is switched first so that delegated calls follow the new card.
   */
  public void setCard(String name){
    view.setUnderlying(cards.get(name).getView());
    CardLayout layout = (CardLayout)getLayout();
    layout.show(this, name);
    current = name;
    currentPanel = cards.get(name);
  }

  public Rectangle2D elementsBoundingBox(){
    return currentPanel().elementsBoundingBox();
  }

  public Rectangle2D preferredViewRectangle(){
    return currentPanel().preferredViewRectangle();
  }

  /**
   * Applies the layer to the existing cards now; addViewerPanel applies it to cards added later.
   */
  public void setTopLayer(ViewElement elem){
    topLevel = elem;
    for(ViewerPanel p : cards.values()){
      p.setTopLayer(elem);
    }
  }

  public Iterable<String> names(){
    return cards.keySet();
  }

  public void addContinuousMouseListener(ContinuousMouseListener listener){
    mouseListeners.add(listener);
  }

  /**
   * As an instance field it is set before the constructor body runs, so it exists for every
   * addViewerPanel call; events reach deck listeners in registration order.
   */
  private ContinuousMouseListener mouseForwarder = new ContinuousMouseListener(){
      public void mouseClicked(ContinuousMouseEvent e){
        for(ContinuousMouseListener ml : mouseListeners){
          ml.mouseClicked(e);
        }
      }

      public void mouseDragged(ContinuousMouseEvent e){
        for(ContinuousMouseListener ml : mouseListeners){
          ml.mouseDragged(e);
        }
      }

      public void mouseEntered(ContinuousMouseEvent e){
        for(ContinuousMouseListener ml : mouseListeners){
          ml.mouseEntered(e);
        }
      }

      public void mouseExited(ContinuousMouseEvent e){
        for(ContinuousMouseListener ml : mouseListeners){
          ml.mouseExited(e);
        }
      }

      public void mouseMoved(ContinuousMouseEvent e){
        for(ContinuousMouseListener ml : mouseListeners){
          ml.mouseMoved(e);
        }
      }

      public void mousePressed(ContinuousMouseEvent e){
        for(ContinuousMouseListener ml : mouseListeners){
          ml.mousePressed(e);
        }
      }

      public void mouseReleased(ContinuousMouseEvent e){
        for(ContinuousMouseListener ml : mouseListeners){
          ml.mouseReleased(e);
        }
      }

    };

  public Insets childInsets(){
    return insets;
  }

}
