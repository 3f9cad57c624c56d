/*
 * Shows one check box for correcting for multiple testing. The box is loaded from the OptionsData
 * singleton when the pane is built, and updateModel writes it back.
 */
package legacy.bd.nexus.ui.options;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexus.options.OptionsData;

public class ExternalDataOptionsPane extends AbstractOptionsPanel {

  private JCheckBox multipleTestCheck;
  
  public ExternalDataOptionsPane() {
    initComponents();
    // This must follow initComponents, which creates the check box.
    multipleTestCheck.setSelected(OptionsData.getInstance().getExternalCorrectForMultipleTests());
  }


  private void initComponents() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
    
    Box vbox = Box.createVerticalBox();
    
    Box hbox = Box.createHorizontalBox();
    multipleTestCheck = new JCheckBox("Correct for Multiple Testing");
    hbox.add(multipleTestCheck);
    hbox.add(Box.createHorizontalGlue());
    vbox.add(hbox);
    
    add(vbox);
  }

  @Override
  public boolean updateModel() {
    OptionsData.getInstance().setExternalCorrectForMultipleTests(multipleTestCheck.isSelected());
    // Nothing here can fail, so the result is always true.
    return true;
  }

  @Override
  public String getTitle() {
    return "External Data Options";
  }
}
