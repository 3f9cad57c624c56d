/*
 * Panel that holds several named heat map views in a CardLayout, showing one at a time, chosen by
 * radio items in a View menu. initialize must run before addView, because addView reads the factor
 * managers and color schemes it stores and adds cards to the layout it installs. Each added view
 * gets column and row factor strips that refresh whenever the matching factor manager changes.
 * Zoom and pan toggle buttons apply their tool to every view at once, and a row selection can be
 * pushed to all views.
 */
package legacy.bd.nexpr.ui.results;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexcommon.FactorManager;
import legacy.bd.nexcommon.Factored;
import legacy.bd.nexcommon.clustering.Dendogram;
import legacy.bd.nexcommon.ui.continuous.ColorSchemeViewElement;
import legacy.bd.ui.ColorScheme;
import legacy.bd.ui.HeatMap;
import legacy.bd.ui.continuous.tool.PanTool;
import legacy.bd.ui.continuous.tool.ZoomTool;
import legacy.bd.util.Pair;

/**
 * Parametrized by the type of the column factors
 */
public class MultiViewHeatMapPanel<F extends Factored> extends JPanel {
    protected JMenuBar menuBar = new JMenuBar();
    protected JToolBar toolBar = new JToolBar();
    /**
     * Keyed by view name; the same name is also the CardLayout card name and the radio item's
     * action command, which is how getSelectedView finds the view being shown.
     */
    private HashMap<String, HeatMapPanel<Factored, F>> views = new HashMap<String, HeatMapPanel<Factored, F>>();
    private JPanel mainPanel = new JPanel();
    private JMenu viewMenu = new JMenu("View");
    private ButtonGroup viewButtonGroup = new ButtonGroup();

    protected FactorManager<F> columnFactorManager;
    protected FactorManager<Factored> rowFactorManager;
    private ColorScheme columnColorScheme;
    private ColorScheme rowColorScheme;
    protected Pair<Dendogram, Double> dendrogram;

    public void initialize(FactorManager<F> fm, ColorScheme cs, FactorManager<Factored> rfm,
            ColorScheme rcsch) {
        columnFactorManager = fm;
        columnColorScheme = cs;
        rowFactorManager = rfm;
        rowColorScheme = rcsch;

        mainPanel.setLayout(new CardLayout());

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // Row 0 holds the menu bar, stretched horizontally; row 1 holds the card panel, which
        // takes all extra space through weightx and weighty of 1.
        menuBar.add(viewMenu);
        add(menuBar, gbc);

        gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridy = 1;
        add(mainPanel, gbc);

        // Builds the zoom and pan buttons and queues the initial zoom selection.
        setUpActions();
        toolBar.setFloatable(false);
    }

    
    public void addView(HeatMap<Factored, F> hm, final String name, Labeler colLabeler, Labeler rowLabeler) {
        final ColorSchemeViewElement columnFactorsView = new ColorSchemeViewElement<F>(columnColorScheme, hm.columnHeaders(),
                columnFactorManager.selectedFactors(), 0);
        // Re-reads the selected factors on each manager change so the strip tracks the current
        // factor choice.
        columnFactorManager.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                columnFactorsView.setFactors(columnFactorManager.selectedFactors());
            }
        });

        final ColorSchemeViewElement rowFactorsView = new ColorSchemeViewElement<Factored>(rowColorScheme, hm.rowHeaders(),
                rowFactorManager.selectedFactors(), 1);
        rowFactorManager.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                rowFactorsView.setFactors(rowFactorManager.selectedFactors());
            }
        });

        HeatMapPanel<Factored, F> hmp = new HeatMapPanel<Factored, F>(hm, columnFactorsView,  rowFactorsView, colLabeler, rowLabeler);
        // A repeated name replaces the map entry, while another menu item and card are still added
        // below.
        views.put(name, hmp);

        JRadioButtonMenuItem b = new JRadioButtonMenuItem(name);
        // Only the first view starts selected; CardLayout also shows its first card by default, so
        // the menu and the display agree.
        b.setSelected(views.size() == 1);
        b.getModel().setActionCommand(name);
        b.getModel().addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ((CardLayout) mainPanel.getLayout()).show(mainPanel, name);
            }
        });
        viewMenu.add(b);
        viewButtonGroup.add(b);

        mainPanel.add(hmp, name);
    }

    protected HeatMapPanel getView(String name) {
        return views.get(name);
    }

    protected HeatMapPanel getSelectedView() {
        // ButtonGroup.getSelection is null until a view has been added, so this needs at least one
        // addView call first.
        return getView(viewButtonGroup.getSelection().getActionCommand());
    }

    private void setUpActions() {
        final JToggleButton zoomButton = new JToggleButton(ZoomTool.bothIcon);
        zoomButton.setToolTipText("Zoom");
        zoomButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Keeps the button pressed, then forwards the same event to each view's zoom
                // action so all views switch tool together.
                zoomButton.setSelected(true);
                for(HeatMapPanel p : views.values()) {
                    p.zoomAction().actionPerformed(e);
                }
            }
        });

        final JToggleButton panButton = new JToggleButton(PanTool.icon);
        panButton.setToolTipText("Pan");
        panButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                panButton.setSelected(true);
                for(HeatMapPanel p : views.values()) {
                    p.panAction().actionPerformed(e);
                }
            }
        });


        List<JToggleButton> buttons = new ArrayList<>();
        buttons.add(zoomButton);
        buttons.add(panButton);
        // Sharing one group makes zoom and pan mutually exclusive.
        ButtonGroup bg = new ButtonGroup();
        for (JToggleButton b : buttons) {
        	toolBar.add(b);
        	bg.add(b);
        }
        final JToggleButton firstButton = buttons.get(0);
        // The click is deferred to a later event-dispatch task, so views added before it runs also
        // receive the zoom action.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	firstButton.doClick();
            }
        });
    }

    /**
     * Forwards the same row index set to every view.
     */
    protected void setUnderlyingRowSelection(Set<Integer> res) {
        for (HeatMapPanel<Factored, F> p : views.values()) {
            p.setUnderlyingRowSelection(res);
        }
    }
}
