/*
 * Lays out every chromosome of one sample as a grid of call plots, with one card per view
 * (copy-number calls, allelic events and, when zygosity calls exist, a combined view) switched
 * from a View menu. The constructor picks the chromosome list, builds the copy-number card, wraps
 * the card panel in a printable panel, and adds a toolbar with filter, print and save-image
 * buttons. The two private builders add the allelic and combined cards. All element and panel
 * arrays share one index: the chromosome's position in that list. Clicks on any plot are forwarded
 * to the caller's listener with that index, and applySelection pushes new call lists into every
 * view by the same index.
 */
package legacy.bd.nexus.ui.sampledrilldown;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.Gender;
import legacy.bd.nexcommon.ui.SaveImageButton;
import legacy.bd.nexus.data.SingleSampleDrillDownModel;
import legacy.bd.nexus.ui.ChromosomeVisualElement;
import legacy.bd.nexus.ui.PrintablePanel;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.continuous.ViewerPanel;

class AllChromosomesPanel extends JPanel implements ActionListener {

    /**
     * The text is both the card name and the menu item's label, and actionPerformed relies on the
     * two being equal.
     */
    private static final String COMBINED_VIEW_NAME = "Combined CN and Allelic Events";

    private JRadioButtonMenuItem combinedMenuItem;

    private PrintablePanel printable;

    /**
     * Holds one card per view; cards are shown by name in actionPerformed.
     */
    JPanel cardPanel;
    /**
     * These arrays are parallel, indexed by position in the chromosome list chosen in the
     * constructor. The allelic and combined arrays stay null when the model has no zygosity calls.
     */
    SnpCalledChromosomeElement[] snpElements;
    CalledChromosomeElement[] cnvElements;

    CalledChromosomeElement[] combinedElements;
    ViewerPanel[] cnvPanels;
    ViewerPanel[] snpPanels;
    ViewerPanel[] combinedPanels;

    public AllChromosomesPanel(SingleSampleDrillDownModel model,
            final ActionListener action, Action filterAction) {

        Gender sampleGender = model.sample.gender();
        ChromosomeInfo[] chromosomes;
        // chrY is dropped only when both genders are known and the sample is female; if either
        // gender is null, every chromosome is shown.
        if (sampleGender != null && model.sample.controlGender() != null && sampleGender == Gender.Female) {
            chromosomes = model.organism.chromosomesExceptFor(Arrays.asList("chrY"));
        } else {
            chromosomes = model.organism.chromosomes();
        }

        // Two rows of ceil(n/2) columns: 23 chromosomes give 12 columns with one empty cell, and
        // 24 give 12 columns filling both rows.
        int cols = (int) Math.ceil((double) chromosomes.length / 2.0);
        int rows = 2;

        setLayout(new BorderLayout());
        int maxSize = 0;
        JPanel cnvPanel = new JPanel();
        cnvPanel.setBackground(Color.white);
        cnvPanel.setLayout(new GridLayout(rows, cols));
        cnvPanels = new ViewerPanel[chromosomes.length];
        cnvElements = new CalledChromosomeElement[chromosomes.length];
        Border emptyborder = BorderFactory.createEmptyBorder(10, 0, 15, 0);
        for (int i = 0; i < chromosomes.length; i++) {
            maxSize = Math.max(maxSize, chromosomes[i].size);
            TitledBorder border = BorderFactory.createTitledBorder(emptyborder,
                    chromosomes[i].name, TitledBorder.CENTER,
                    TitledBorder.BELOW_TOP);
            cnvElements[i] = new CalledChromosomeElement(chromosomes[i],
                    model.calls.get(chromosomes[i].name));
            cnvPanels[i] = new ViewerPanel(cnvElements[i]);
            cnvPanels[i].setBorder(border);
            cnvPanels[i].setBackground(Color.white);
            cnvPanel.add(cnvPanels[i]);
        }

        // The view rectangle spans x from -2 to 3 and y from 2% below zero to 2% past the longest
        // chromosome. For example, maxSize 1000 gives y starting at -20 with height 1040. This
        // same rectangle is handed to every panel of every view.
        Rectangle2D rect = new Rectangle2D.Double(-2.0, -0.02 * maxSize,
                5.0, 1.04 * maxSize);

        // Listeners are attached in a second loop because rect needs maxSize, which is known only
        // after all chromosomes are seen.
        for (int i = 0; i < chromosomes.length; i++) {
            addMouseListener(cnvPanels[i], action, i, rect);
        }

        // cardPanel has to exist before addSNPPanel and addCombinedCNSNPPanel run, since they add
        // their cards to it.
        cardPanel = new JPanel();
        cardPanel.setLayout(new CardLayout());
        cardPanel.add(cnvPanel, "CN Abberations");
        cardPanel.setBackground(Color.white);

        printable = new PrintablePanel("Sample: " + model.sample.alias());
        printable.setBackground(Color.white);
        printable.add(cardPanel);
        printable.addFootageLabel();

        this.add(printable, BorderLayout.CENTER);

        JMenuBar menuBar = new JMenuBar();
        // The empty paintComponent skips the toolbar's own background painting inside the menu
        // bar.
        JToolBar toolBar = new JToolBar() {
            @Override
            protected void paintComponent(Graphics g) {

            }
        };
        toolBar.setFloatable(false);
        JMenu viewMenu = new JMenu("View");

        ButtonGroup group = new ButtonGroup();
        // With no explicit action command, this label is what actionPerformed receives, so it must
        // equal the card name "CN Abberations" used above.
        JRadioButtonMenuItem cnvMenuItem = new JRadioButtonMenuItem(
                "CN Abberations");
        cnvMenuItem.addActionListener(this);
        viewMenu.add(cnvMenuItem);
        group.add(cnvMenuItem);
        cnvMenuItem.setSelected(true);

        menuBar.add(viewMenu);

        toolBar.add(new JButton(filterAction));

        toolBar.addSeparator();
        toolBar.addSeparator(new Dimension(50, 1));

        JButton printButton = new JButton(
                ResourceLoader.loadIcon("plot_print.gif"));
        printButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                printable.doPrint();
            }
        });
        printButton.setToolTipText("Print Image");
        toolBar.add(printButton);

        toolBar.addSeparator();
        SaveImageButton saveImageButton = printable.saveImageButton();
        toolBar.add(saveImageButton);

        toolBar.addSeparator();
        menuBar.add(toolBar);

        this.add(menuBar, BorderLayout.NORTH);

        // combinedMenuItem is assigned only inside addCombinedCNSNPPanel, so doClick must come
        // after it. The click selects the item and fires actionPerformed, making the combined card
        // the one shown first. Without zygosity calls, the copy-number card stays selected.
        if (model.hasZygosityCalls()) {
            addSNPPanel(model, chromosomes, rows, cols, viewMenu, group,
                    action, rect);
            addCombinedCNSNPPanel(model, chromosomes, rows, cols, viewMenu,
                    group, action, rect);

            combinedMenuItem.doClick();
        }
    }

    /**
     * Each list is read with get(i), so cnCalls and zCalls must be ordered like the chromosome
     * array built in the constructor. A null list leaves its views untouched. The combined view is
     * updated only when both lists are given.
     */
    public void applySelection(ValuedGenome<Integer> cnCalls,
            ValuedGenome<Integer> zCalls) {
        if (cnCalls != null) {
            for (int i = 0; i < cnvElements.length; i++) {
                cnvElements[i].setSelectedCalls(cnCalls.get(i));
                cnvPanels[i].hardRepaint();
            }
        }

        if (snpElements != null && zCalls != null) {
            for (int i = 0; i < snpElements.length; i++) {
                snpElements[i].setSelectedCalls(zCalls.get(i));
                snpPanels[i].hardRepaint();
            }
        }

        if (cnCalls != null && zCalls != null && combinedElements != null) {
            for (int i = 0; i < combinedElements.length; i++) {
                combinedElements[i].setSelectedCalls(cnCalls.get(i));
                // The combined element keeps its zygosity calls in its chrom element, so the
                // allelic layer is replaced here, while the copy-number selection is set on the
                // element itself.
                combinedElements[i].chrom.setCalls(zCalls.get(i));
                combinedPanels[i].hardRepaint();
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Swing returns a button's text as its action command when none is set, so the selected
        // menu label names the card to show.
        CardLayout cl = (CardLayout)(cardPanel.getLayout());
        cl.show(cardPanel, e.getActionCommand());
    }

    private void addSNPPanel(SingleSampleDrillDownModel model,
            ChromosomeInfo[] chromosomes, int rows, int cols, JMenu viewMenu,
            ButtonGroup group,
            final ActionListener action, Rectangle2D rect) {
        JPanel snpPanel = new JPanel();
        snpPanel.setBackground(Color.white);
        snpPanel.setLayout(new GridLayout(rows, cols));
        snpPanels = new ViewerPanel[chromosomes.length];
        snpElements = new SnpCalledChromosomeElement[chromosomes.length];
        Border emptyborder = BorderFactory.createEmptyBorder(10, 0, 15, 0);
        int maxSize = 0;
        for (int i = 0; i < chromosomes.length; i++) {
            maxSize = Math.max(maxSize, chromosomes[i].size);
            TitledBorder border = BorderFactory.createTitledBorder(emptyborder,
                    chromosomes[i].name, TitledBorder.CENTER,
                    TitledBorder.BELOW_TOP);
            snpElements[i] = new SnpCalledChromosomeElement(chromosomes[i],
                    model.snpCalls.get(chromosomes[i].name));
            snpPanels[i] = new ViewerPanel(snpElements[i]);
            snpPanels[i].setBorder(border);
            snpPanels[i].setBackground(Color.white);
            snpPanel.add(snpPanels[i]);

            //adding mouse listener
            addMouseListener(snpPanels[i], action, i, rect);
        }
        // This name must match the menu item label below for actionPerformed to find the card.
        cardPanel.add(snpPanel, "Allelic Events");

        JRadioButtonMenuItem zygozityMenuItem = new JRadioButtonMenuItem(
                "Allelic Events");
        zygozityMenuItem.addActionListener(this);
        viewMenu.add(zygozityMenuItem);
        group.add(zygozityMenuItem);
    }

    /**
     * Gives the panel's view the shared rectangle. On click it calls the caller's listener with an
     * ActionEvent whose source is this panel, whose id is the chromosome index ind, and whose
     * command is empty. Receivers must read the index from getID.
     */
    private void addMouseListener(ViewerPanel vp, final ActionListener action,
            final int ind, Rectangle2D rect) {
        vp.getView().setGlobalRect(rect);
        vp.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                action.actionPerformed(new ActionEvent(AllChromosomesPanel.this, ind, ""));
            }
        });
    }

    private void addCombinedCNSNPPanel(SingleSampleDrillDownModel model, ChromosomeInfo[] chromosomes,
            int rows, int cols, JMenu viewMenu,
            ButtonGroup group,
            final ActionListener action, Rectangle2D rect) {
        JPanel combinedPanel = new JPanel();
        combinedPanel.setBackground(Color.white);
        combinedPanel.setLayout(new GridLayout(rows, cols));
        combinedPanels = new ViewerPanel[chromosomes.length];
        combinedElements = new CalledChromosomeElement[chromosomes.length];
        Border emptyborder = BorderFactory.createEmptyBorder(10, 0, 15, 0);
        int maxSize = 0;
        for (int i = 0; i < chromosomes.length; i++) {
            maxSize = Math.max(maxSize, chromosomes[i].size);
            TitledBorder border = BorderFactory.createTitledBorder(emptyborder,
                    chromosomes[i].name, TitledBorder.CENTER,
                    TitledBorder.BELOW_TOP);
            combinedElements[i] = new CalledChromosomeElement(chromosomes[i],
                    model.calls.get(chromosomes[i].name));
            // The combined plot pairs the copy-number element with a second element holding this
            // chromosome's SNP calls.
            combinedElements[i].chrom = new ChromosomeVisualElement(chromosomes[i],
                            model.snpCalls.get(chromosomes[i].name), false);
            combinedPanels[i] = new ViewerPanel(combinedElements[i]);
            combinedPanels[i].setBorder(border);
            combinedPanels[i].setBackground(Color.white);
            combinedPanel.add(combinedPanels[i]);

            addMouseListener(combinedPanels[i], action, i, rect);
        }

        cardPanel.add(combinedPanel, COMBINED_VIEW_NAME);

        combinedMenuItem = new JRadioButtonMenuItem(COMBINED_VIEW_NAME);
        combinedMenuItem.addActionListener(this);
        viewMenu.add(combinedMenuItem);
        group.add(combinedMenuItem);
    }
}
