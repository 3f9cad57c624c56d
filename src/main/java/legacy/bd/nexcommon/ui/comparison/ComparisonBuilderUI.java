/*
 * Base dialog for screens that build comparisons, with Done and Cancel buttons and a helper for
 * image buttons. Done asks the attached ComparisonBuilder for an error message. It closes the
 * dialog and records the Done only when there is none. Cancel just hides the dialog, and callers
 * check done() afterwards.
 */
package legacy.bd.nexcommon.ui.comparison;

import java.awt.Dialog;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.border.BevelBorder;

import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;

/**
 * This class is the base class of all UI classes that deal with the user
 * building comparisons among factor values.
 */
public class ComparisonBuilderUI extends JDialog {

  /**
   * Resource paths for arrow images, in the absolute form that createImageButton loads.
   */
  public static final String UP_ARROW_IMG = "bd/resources/uparrow.jpg";
  public static final String DOWN_ARROW_IMG = "bd/resources/downarrow.jpg";
  public static final String LEFT_ARROW_IMG = "bd/resources/leftarrow.jpg";
  public static final String RIGHT_ARROW_IMG = "bd/resources/rightarrow.jpg";

  private JButton cancel;
  /**
   * Set only by a Done that passes validation; Cancel leaves it unchanged.
   */
  private boolean doneClicked;
  private ComparisonBuilder comparisonBuilder;

  protected ComparisonBuilderUI(Dialog parent, String title) {
    super(parent, title);
  }

  protected JButton createImageButton(String imgName) {
    Icon icon = new ImageIcon(ResourceLoader.loadImageAbsolute(imgName));
    JButton result = new JButton(icon);
    result.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    // Buttons start disabled; callers enable them themselves.
    result.setEnabled(false);
    return result;
  }

  protected JComponent createBottomButtonPanel() {
    Action doneAction = new AbstractAction("Done") {
      public void actionPerformed(ActionEvent ae) {
        // setComparisonBuilder must have been called first, since the check dereferences the
        // builder. An invalid state shows the message and keeps the dialog open.
        if (testModelValid()) {
          doneClicked = true;
          setVisible(false);
        }
      }
    };
    Action cancelAction = new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent ae) {
        setVisible(false);
      }
    };
    return UIUtil.createActionPanel(new Action[] { doneAction, cancelAction }, true, 15);
  }

  private boolean testModelValid() {
    String msg = comparisonBuilder.invalidStateMessage();
    if (msg == null) {
      return true;
    } else {
      UIClient.getInstance().displayMessage(msg);
      return false;
    }
  }

  /**
   * @return true if Done was pressed
   */
  public boolean done() {
    return doneClicked;
  }

  /**
   * @return the comparison builder
   */
  public ComparisonBuilder getComparisonBuilder() {
    return comparisonBuilder;
  }

  /**
   * @param builder the builder of comparisons
   */
  public void setComparisonBuilder(ComparisonBuilder builder) {
    comparisonBuilder = builder;
  }
}
