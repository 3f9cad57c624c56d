/*
 * Builds a strip that shows a full range with a draggable window and keeps the x range of each
 * registered view equal to that window. The ContinuousIntervalModel is the hub: the region tool
 * edits it by mouse, its listener copies low/high to the zoom border and to all views, and each
 * view's change listener writes that view's extent back into it. The shouldUpdate flag breaks the
 * loop this two-way link would otherwise form.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.ui.LayeredBorder;
import legacy.bd.ui.continuous.ContinuousIntervalModel;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.ui.continuous.ViewElement;
import legacy.bd.ui.continuous.ViewerPanel;

public class HorizontalZoomPanel extends JPanel {

    private static final Color WINDOW_COLOR = Color.LIGHT_GRAY;
    /**
     * Insertion-ordered set, so views are updated in the order they were added and a view added
     * twice is held once.
     */
    private Set<SettableView> views=new LinkedHashSet<SettableView>();
    private ViewerPanel mainPanel;
    private ContinuousIntervalModel interval;
    private HorizontalOrVerticalRegionTool hrt;
    private HorizontalZoomBorder border;
    /**
     * False while the interval listener pushes ranges out, so the view events this causes are
     * ignored instead of writing back into the interval.
     */
    private boolean shouldUpdate=true;
    private JPanel repaintPanel;

    public HorizontalZoomPanel(Insets borderInsets, JPanel repaintP) {
        // Default state: full range 0 to 1 with the window at 0.1 to 0.9.
        this(0, 0.1, 0.9, 1, borderInsets, repaintP);
    }

    private HorizontalZoomPanel(double min, double low, double high, double max, Insets borderInsets, JPanel p) {
        setMinimumSize(new Dimension(10, 75));
        setPreferredSize(new Dimension(10, 75));
        repaintPanel = p;
        border = new HorizontalZoomBorder(borderInsets, WINDOW_COLOR);
        interval = new ContinuousIntervalModel();
        mainPanel = new ViewerPanel();
        // The tool gets this panel, not mainPanel, as the component whose cursor it changes.
        hrt = new HorizontalOrVerticalRegionTool(this, interval, WINDOW_COLOR);
        mainPanel.setTopLayer(hrt.painter());
        mainPanel.addContinuousMouseListener(hrt);
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setBorder(border);
        mainPanel.getView().setGlobalYRange(-1, 2);
        // Pads the x range by a twentieth of the span; setRange at the end of the constructor
        // replaces it with an unpadded range.
        double buffer = (max - min)/20;
        mainPanel.getView().setGlobalXRange(min - buffer, max + buffer);
        interval.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (shouldUpdate) {
                    try {
                        shouldUpdate = false;
                        border.setWindow(interval.getLow(), interval.getHigh());
                        for (SettableView v : views) {
                            v.setGlobalXRange(interval.getLow(), interval.getHigh());
                        }
                    }
                    finally {
                        // Runs even if a view throws, so the flag is reset and the panel still
                        // repaints.
                        repaintPanel.repaint();
                        shouldUpdate = true;
                    }
                }
            }
        });
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        setBackground(Color.WHITE);
        add(mainPanel, c);
        setRange(min, low, high, max);
    }
    
    /**
     * Detaches the mouse tool; the window still follows the views and setRange.
     */
    public void freeze() {
        mainPanel.removeContinuousMouseListener(hrt);
    }

    public void setRange(double min, double low, double high, double max) {
        // Updates the model, then fits the overview to exactly min..max with no padding.
        interval.setState(min, low, high, max);
        double buffer = 0;
        mainPanel.getView().setGlobalXRange(min - buffer, max + buffer);

    }

    public void setScene(ViewElement element) {
        mainPanel.setScene(element);
    }
    
    public void setTopLevelView(ViewElement topLevel) {
        hrt.setTopLevelView(topLevel);
    }

    public void setRegions(double[] edges, Color[] colors) {
        border.setRegions(edges, colors);
    }

    public void addView(SettableView view) {
        views.add(view);
        // Gives the new view the current window before it starts listening to it.
        view.setGlobalXRange(interval.getLow(), interval.getHigh());
        view.addChangeListener(viewChangeListener);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * addView is first called.
     */
    private ChangeListener viewChangeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if (shouldUpdate) {
                SettableView view = (SettableView) e.getSource();
                Rectangle2D rect = view.globalRect();
                // Compares the view's extent, clipped to the model's min and max, with the current
                // window and writes back only when they differ.
                double low = Math.max(rect.getMinX(), interval.getMin());
                double high = Math.min(rect.getMaxX(), interval.getMax());
                if (low != interval.getLow() || high != interval.getHigh()) {
                    interval.setInterval(rect.getMinX(), rect.getMaxX());
                }               
            }
        }
    };

    public void addView(ViewerPanel panel) {
        addView(panel.getView());
    }

    public ContinuousIntervalModel getIntervalModel() {
        return interval;
    }

    public void setTopBorder(Border top) {
        // Stacks the given border with the zoom border so the zoom strip is still drawn.
        mainPanel.setBorder(new LayeredBorder(top, border));
    }
    
    public double getLow() {
        return interval.getLow();
    }
    
    public double getHigh() {
        return interval.getHigh();
    }
    
}
