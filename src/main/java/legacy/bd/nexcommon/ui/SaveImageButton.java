/*
 * A button with a save icon that opens the image-saving dialog for one component. Its tooltip
 * follows the current image type option. A click runs doBefore, then opens the dialog on a later
 * event-thread pass. The dialog's change callback runs doAfter, which by default saves the shared
 * options.
 */
package legacy.bd.nexcommon.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.nexcommon.ui.options.ImageSavingOptions;
import legacy.bd.ui.ImageSaver;
import legacy.bd.ui.ResourceLoader;

public class SaveImageButton extends JButton {

  private JComponent imageComponent;
  private ImageSavingOptions imageSavingOptions;
  private CommonOptions parentOptions;

  public SaveImageButton(JComponent component, ImageSavingOptions imageSavingOptions,
      CommonOptions options) {
    super(ResourceLoader.loadIcon("plot_save.gif"));
    this.imageComponent = component;
    this.imageSavingOptions = imageSavingOptions;
    this.parentOptions = options;
    addMouseListener();
    addActionListener();
  }

  private void addMouseListener() {
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent me) {
        // Read on each hover, so the tooltip follows option changes made after construction.
        String imgType = imageSavingOptions.getImageType();
        String tooltip =
            "Copy to clipboard".equalsIgnoreCase(imgType) ? "Copy to clipboard"
                : "Save Image";
        setToolTipText(tooltip);
      }
    });
  }

  protected void doBefore() {
    // hook for subclasses, does nothing by default
  }

  /**
   * By default persists the parent options whenever the dialog's change listener fires.
   */
  protected void doAfter() {
    parentOptions.save();
  }

  private void addActionListener() {
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doBefore();
        // doBefore runs at once; the dialog opens only after the current click event has been
        // handled.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            ImageSaver.saveImageFileDialog(imageComponent,
                imageComponent, "Save Plot as", new ChangeListener() {
                  public void stateChanged(ChangeEvent evt) {
                    doAfter();
                  }
                }, imageSavingOptions);
          }
        });
      }
    });
  }
}
