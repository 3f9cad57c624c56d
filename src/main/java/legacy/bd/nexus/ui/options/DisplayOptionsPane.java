/*
 * Builds a scrollable column of display settings from a DisplayOptions object, with some rows
 * shown only for certain product codes or when not in the solo edition. The shade-call-regions
 * box, the ideogram radio buttons and the sample drill-down box write to that object as soon as
 * they are clicked. The drill-down colour panel, the rainbow box and the classification colour map
 * are held in this pane and applied only when updateModel runs. updateModel passes them to the
 * DisplayOptions singleton and returns its result.
 */
package legacy.bd.nexus.ui.options;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import legacy.bd.framework.AppInfo;
import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexus.solo.SoloAppInfo;
import legacy.bd.ui.ColorMapPanel;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;

public class DisplayOptionsPane extends AbstractOptionsPanel {
  /**
   * Set only by the Call Classification Color Map button; stays null until that button is used,
   * and null is what updateModel passes in that case.
   */
  private Map<String, Color> newColorMap;
  /**
   * Edits the drill-down colour map in place; Restore Defaults and updateModel both work on the
   * map this panel holds.
   */
  private ColorMapPanel ddProbeClrPanel;
  private JCheckBox rainbowCheckBox;

  public DisplayOptionsPane(final DisplayOptions options) {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    JPanel scrollable = new JPanel();
    scrollable.setLayout(new BoxLayout(scrollable, BoxLayout.Y_AXIS));
    scrollable.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    Box rngBox = Box.createHorizontalBox();
    JLabel rngsLabel = new JLabel("Sample Drill Down Y-Axis range");
    JLabel bAllLabel = new JLabel("B-Allele Frequency plot height ");
    rngBox.add(rngsLabel);
    rngBox.add(rigid());
    rngBox.add(doubleField(options.getScatterMinYModel()));
    rngBox.add(rigid());
    rngBox.add(new JLabel("to"));
    rngBox.add(rigid());
    rngBox.add(doubleField(options.getScatterMaxYModel()));
    rngBox.add(Box.createHorizontalGlue());
    scrollable.add(rngBox);
    scrollable.add(Box.createVerticalStrut(10));
    //Do not show ball plot option if we are using Methylation
    if (!"NM".equals(AppInfo.productCode())) {
     Box baBox = Box.createHorizontalBox();
     baBox.add(bAllLabel);	  
     baBox.add(rigid());
     baBox.add(doubleField(options.getBallPlotPercentModel()));
     baBox.add(rigid());
     baBox.add(new JLabel("%"));
     baBox.add(Box.createHorizontalGlue());
     scrollable.add(baBox);
     scrollable.add(Box.createVerticalStrut(10));
    }
    Box blBox = Box.createHorizontalBox();
    blBox.add(new JLabel("Segment View Baseline"));
    blBox.add(rigid());
    blBox.add(doubleField(options.getSegmentViewBaseLineModel()));
    blBox.add(Box.createHorizontalGlue());
    scrollable.add(blBox);
    scrollable.add(Box.createVerticalStrut(10));
    
    String chrDdString = " in chromosome drill down";
    final JCheckBox shadeCallRegions = new JCheckBox("Shade call regions" + chrDdString);
    shadeCallRegions.setSelected(options.getShadeCallRegions());
    shadeCallRegions.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        options.setShadeCallRegions(shadeCallRegions.isSelected());
      }
    });
    // The strut goes above the shade row, so no extra gap is added after it before the ideogram
    // row.
    scrollable.add(Box.createVerticalStrut(10));
    Box shadeBox = Box.createHorizontalBox();
    shadeBox.add(shadeCallRegions);
    shadeBox.add(Box.createHorizontalGlue());
    scrollable.add(shadeBox);

    ButtonGroup vertHorZooming = new ButtonGroup();
    final JRadioButton vert = new JRadioButton("Vertical");
    final JRadioButton horiz = new JRadioButton("Horizontal");
    final JRadioButton hide = new JRadioButton("Hide");
    vertHorZooming.add(vert);
    vertHorZooming.add(horiz);
    vertHorZooming.add(hide);
    // Any value other than "Vertical" or "Horizontal", including null, selects Hide;
    // "Vertical".equals(null) is just false, so a missing setting cannot throw here.
    String ideogramType = options.getResizingIdeogramType();
    (("Vertical".equals(ideogramType)) ? vert :
      ("Horizontal".equals(ideogramType)) ? horiz : hide).
      setSelected(true);
    ActionListener vertHorizListender = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // None of the buttons sets an action command, so Swing returns the button text:
        // "Vertical", "Horizontal" or "Hide". These are the strings matched above when the pane is
        // next built.
        options.setResizingIdeogramType(e.getActionCommand());
      }
    };
    vert.addActionListener(vertHorizListender);
    horiz.addActionListener(vertHorizListender);
    hide.addActionListener(vertHorizListender);
    
    Box resizeBox = Box.createHorizontalBox();
    resizeBox.add(new JLabel("Resizing Ideogram in Chromosome Drill Down"));
    resizeBox.add(rigid());
    resizeBox.add(vert);
    resizeBox.add(rigid());
    resizeBox.add(horiz);
    resizeBox.add(rigid());
    resizeBox.add(hide);
    resizeBox.add(Box.createHorizontalGlue());
    scrollable.add(resizeBox);
    scrollable.add(Box.createVerticalStrut(10));
    
    Box tableBox = Box.createHorizontalBox();
    tableBox.add(new JLabel("% of window for report table in Sample Drill-Down Chromosome tab"));
    tableBox.add(rigid());
    tableBox.add(doubleField(options.getTableViewPercentModel()));
    tableBox.add(Box.createHorizontalGlue());
    scrollable.add(tableBox);
    scrollable.add(Box.createVerticalStrut(10));
    
    Box hbox = Box.createHorizontalBox();
    JPanel colorsAndButton = new JPanel();
    colorsAndButton.setLayout(new BoxLayout(colorsAndButton, BoxLayout.Y_AXIS));
    ddProbeClrPanel = new ColorMapPanel(options.getDrillDownColorMap());
    Box b = Box.createHorizontalBox();
    b.add(ddProbeClrPanel);
    b.add(Box.createHorizontalGlue());
    colorsAndButton.add(b);
    b = Box.createHorizontalBox();
    // The rainbow flag is only read at build time; later clicks are picked up by updateModel.
    b.add(rainbowCheckBox = new JCheckBox("Genome Probes Rainbow", options.isRainbowColorMode()));
    b.add(Box.createHorizontalGlue());
    JButton resetBtn = new JButton(new AbstractAction("Restore Defaults") {
      public void actionPerformed(ActionEvent e) {
        // putAll replaces the colour of every default key, while any key in the panel's map that
        // is missing from the defaults keeps its current colour. Nothing reaches DisplayOptions
        // until updateModel runs.
        ddProbeClrPanel.getColorMap().putAll(DisplayOptions.defaultDrillDownColorMap());
        rainbowCheckBox.setSelected(false);
        // The map is changed under the panel, so it is repainted to show the restored colours.
        ddProbeClrPanel.repaint();
      }
    });
    b.add(resetBtn);
    colorsAndButton.add(b);
    
    // replaceAll takes a regex, and "_" simply matches underscores, giving the title "Drill Down
    // Color Scheme".
    colorsAndButton.setBorder(BorderFactory.createTitledBorder("Drill_Down_Color_Scheme".replaceAll("_", " ")));
    hbox.add(colorsAndButton);
    scrollable.add(hbox);
    
    if (!SoloAppInfo.isSoloEdition()) {
      hbox = Box.createHorizontalBox();
      final JCheckBox showSampleDrillDownChkBox = new JCheckBox("Display Sample Drill-Down Window if a Single Sample is Selected");
      showSampleDrillDownChkBox.setSelected(options.showSampleDrillWindow());
      showSampleDrillDownChkBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          options.setShowSampleDrilldownWindow(showSampleDrillDownChkBox.isSelected());
        }
      });
      hbox.add(showSampleDrillDownChkBox);
      hbox.add(Box.createHorizontalGlue());
      scrollable.add(hbox);
      scrollable.add(Box.createRigidArea(new Dimension(1, 5)));
    }
    if (!SoloAppInfo.isSoloEdition()) {
      hbox = Box.createHorizontalBox();
      hbox.add(new JLabel("Probe Heatmap range"));
      hbox.add(rigid());
      hbox.add(doubleField(options.getProbeHeatmapMinModel()));
      hbox.add(rigid());
      hbox.add(new JLabel("to"));
      hbox.add(rigid());
      hbox.add(doubleField(options.getProbeHeatmapMaxModel()));
      hbox.add(Box.createHorizontalGlue());
      scrollable.add(hbox);
      scrollable.add(Box.createRigidArea(new Dimension(1, 5)));
      hbox = Box.createHorizontalBox();
      JButton callClassificationColormapButton = new JButton(new AbstractAction("Call Classification Color Map") {
        @Override
        public void actionPerformed(ActionEvent evt) {
          // After the first edit, later edits start from the map edited last time, not from the
          // stored option. The window is the top-level ancestor, so the editor is owned by the
          // enclosing window.
          newColorMap = ColorMapPanel.editColorMap((Window)getTopLevelAncestor(), newColorMap != null ? newColorMap : options.getClassificationColorMap());
        }
      });
      hbox.add(callClassificationColormapButton);
      hbox.add(Box.createHorizontalGlue());	      
      scrollable.add(hbox);
      scrollable.add(Box.createRigidArea(new Dimension(1, 5)));
    }
    // The vertical glue takes up spare height, so the rows stay packed at the top when the window
    // is taller than they need.
    scrollable.add(Box.createVerticalGlue());
    add(new JScrollPane(scrollable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
  }

  /**
   * Wraps the given model in a text field. Its width can range from 30 to 180 pixels (50
   * preferred), and its height is held at 20 so the horizontal boxes cannot stretch it.
   */
  private DoubleTextField doubleField(DoubleModel dm) {
    DoubleTextField result = new DoubleTextField(dm);
    result.setMinimumSize(new Dimension(30, 20));
    result.setPreferredSize(new Dimension(50, 20));
    result.setMaximumSize(new Dimension(180, 20));
    return result;
  }

  private Component rigid() {
    // A new spacer is made on each call because a Swing component can have only one parent.
    return Box.createRigidArea(new Dimension(5, 5));
  }

  @Override
  public boolean updateModel() {
    return DisplayOptions.getInstance().updateDdColorScheme(newColorMap, ddProbeClrPanel.getColorMap(), rainbowCheckBox.isSelected());
  }

  @Override
  public String getTitle() {
    return "Display Options";
  }
}
