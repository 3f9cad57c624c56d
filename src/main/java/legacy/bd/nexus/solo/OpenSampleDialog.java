/*
 * Modal prompt for the name of a sample to open, either typed in or chosen from the folders under
 * the folder given by SoloPanel.getMySampleFolder. getSampleName shows the dialog and blocks until
 * Enter, Open or Cancel disposes it. Enter and Open accept only a name that is not blank, and
 * isCanceled then tells the caller whether to use the name. Browse opens a nested modal list of
 * the subfolder names and copies the chosen one into the text field.
 */
package legacy.bd.nexus.solo;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;

public class OpenSampleDialog extends JDialog
{
  private JTextField sampleNameField;
  /**
   * Starts true, so closing the window without a button counts as cancel; only a valid Enter or
   * Open clears it.
   */
  private boolean canceled = true;

  public OpenSampleDialog(Frame frame)
  {
    super(frame);
    setTitle("Open");
    initComponents();
    pack();
    // The width is half the screen height, and the height keeps the packed value.
    setSize(DialogUtil.getScreenSize().height / 2, getSize().height);
    setLocation(DialogUtil.getCenteredLocation(frame, this));
  }

  private void initComponents()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    Box hbox = Box.createHorizontalBox();

    hbox.add(new JLabel("Enter sample name:"));
    hbox.add(Box.createHorizontalGlue());
    panel.add(hbox);

    hbox = Box.createHorizontalBox();
    sampleNameField = new JTextField();
    sampleNameField.addKeyListener(new KeyAdapter()
    {
      public void keyReleased(KeyEvent e)
      {
        // Enter behaves like Open: a blank name shows a message and the dialog stays open.
        if (KeyEvent.VK_ENTER == e.getKeyCode())
        {
          if (!validSampleName())
            return;

          canceled = false;
          dispose();
        }
      }
    });
    sampleNameField.setPreferredSize(new Dimension(100, 25));
    sampleNameField.setMinimumSize(new Dimension(100, 25));
    sampleNameField.setMaximumSize(new Dimension(1000, 25));
    hbox.add(sampleNameField);
    hbox.add(Box.createRigidArea(new Dimension(5, 1)));
    hbox.add(new JButton(new AbstractAction("Browse")
    {
      public void actionPerformed(ActionEvent evt)
      {
        // The nested dialog is modal and shows itself in its constructor, so this returns only
        // after it closes; Cancel or Ok with no row selected leaves the field unchanged.
        String value = new SampleDialog(OpenSampleDialog.this).getSelectedSample();
        if (value != null)
          sampleNameField.setText(value);
      }
    }));
    panel.add(hbox);
    panel.add(Box.createRigidArea(new Dimension(1, 10)));
    panel.add(UIUtil.createActionPanel(
      new Action[]{
        new AbstractAction("Open")
        {
          public void actionPerformed(ActionEvent evt)
          {
            if (!validSampleName())
              return;

            canceled = false;
            dispose();
          }
        },
        new AbstractAction("Cancel")
        {
          public void actionPerformed(ActionEvent evt)
          {
            canceled = true;
            dispose();
          }
        }
      }, true, 5
    ));
    getContentPane().add(panel);
  }

  private boolean validSampleName()
  {
    String sampleName = sampleNameField.getText();

    // Whitespace-only names are rejected, because "   " trims to empty.
    if (sampleName == null || "".equals(sampleName.trim()))
    {
      JOptionPane.showMessageDialog(this, "Please specify a valid name.");
      return false;
    }

    return true;
  }

  public String getSampleName()
  {
    // Modality is set before showing so setVisible blocks until dispose; the trimmed text is
    // returned even after Cancel, so callers check isCanceled.
    setModal(true);
    setVisible(true);
    return sampleNameField.getText().trim();
  }

  boolean isCanceled()
  {
    return canceled;
  }

  private class SampleDialog extends JDialog
  {
    private JList list;
    private String selectedName;

    /**
     * Builds, sizes and shows itself modally inside the constructor, so getSelectedSample can be
     * read as soon as construction returns.
     */
    SampleDialog(JDialog parent)
    {
      super(parent);
      initComponents();
      setTitle("Select");
      setSize(DialogUtil.getHeightRelativeScreenSize(0.3, 0.3));
      setLocation(DialogUtil.getCenteredLocation(parent, this));
      setModal(true);
      setVisible(true);
    }

    private void initComponents()
    {
      File file = new File(SoloPanel.getMySampleFolder());
      ArrayList<String> names = new ArrayList<String>();

      // A missing folder or a plain file gives an empty list, and only subdirectories are listed
      // while plain files are skipped.
      if (file.exists() && file.isDirectory())
      {

        File[] files = file.listFiles();
        for (File f : files)
          if (f.isDirectory())
            names.add(f.getName());
      }

      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      list = new JList(names.toArray(new String[0]));
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      panel.add(new JScrollPane(list));
      panel.add(UIUtil.createActionPanel(new Action[]{
        new AbstractAction("Ok")
        {
          public void actionPerformed(ActionEvent evt)
          {
            selectedName = (String)list.getSelectedValue();
            dispose();
          }
        },
        new AbstractAction("Cancel")
        {
          public void actionPerformed(ActionEvent evt)
          {
            // Closing the window without a button also leaves selectedName at its default of null.
            selectedName = null;
            dispose();
          }
        }
      }, true, 5));
      getContentPane().add(panel);
    }

    String getSelectedSample()
    {
      return selectedName;
    }
  }
}
