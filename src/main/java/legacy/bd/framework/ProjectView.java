package legacy.bd.framework;

import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileView;

import legacy.bd.ui.FileUtil;
import legacy.bd.ui.ResourceLoader;

/**
 * <code>ProjectView</code> extends the BasicFileView by
 * adding project directory recognition in for traversability
 * and the project icon in for directory icons.
 *
 */
public class ProjectView extends FileView {
  /**
   * Static, so the last chosen parent directory is shared by all instances and reused when no root
   * is given.
   */
  private static File currentDir;                     // keep directory name between operations

  private JFileChooser chooser;                       // needed for traversable()
  private boolean approved;

  //icon for folders that are projects
  public static Icon PROJECT_ICON = new ImageIcon(
    ResourceLoader.loadImageAbsolute(AppInfo.getInstance().getProjectViewIconUrl())
  );

  /**
   * Default constructor
   */
  public ProjectView() {
  }

  /**
   * Get the project icon
   *
   * @return Icon
   */
  public Icon getIcon(File f) {
    if (AppInfo.getInstance().isProject(f)) {
      return PROJECT_ICON;
    } else {
      return super.getIcon(f);
    }
  }

  /**
   * Allows chooser to traverse a project directory
   *
   * @param f
   *          a File object
   * @return Boolean
   */
  public Boolean isTraversable(File f) {
    // Selecting the first file whose parent is a project approves the dialog automatically, so
    // opening a project folder picks it. The flag makes this fire once per view instance.
    if (!approved) {
      File parentFile = f.getParentFile();
      if (parentFile != null && AppInfo.getInstance().isProject(parentFile)) {
        approved = true;
        SwingUtilities.invokeLater(new Runnable() {
          // Deferred because approving inside the file view callback would end the dialog while
          // the chooser is still evaluating files.
          public void run() {                       //must be invoked in a deferred way
            chooser.approveSelection();
          }
        });
      }
    }
    return super.isTraversable(f);
  }

  /**
   * Open a dialog to specify a project directory
   *
   * @param parent
   *          component parent for dialog
   * @param title
   *          dialog title
   * @param root
   *          path to initial directory
   * @return File
   */
  public File specifyProjectDirectory(Component parent, String title, String root) {
    File resultFile = null;
    //create file chooser
    File rootDir = (root == null) ? currentDir : new File(root);
    chooser = new FileUtil.CustomFileChooser(rootDir);
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    chooser.setDialogTitle(title);
    chooser.setFileView(this);

    //open dialog and get result.
    int result = chooser.showOpenDialog(parent);
    if (result == JFileChooser.APPROVE_OPTION) {
      resultFile = chooser.getSelectedFile();
      // store the current directory for cross operation access
      currentDir = resultFile.getParentFile();
    }
    return resultFile;
  }
}
