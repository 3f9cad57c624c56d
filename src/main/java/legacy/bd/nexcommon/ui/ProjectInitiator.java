/*
 * Callbacks for creating a new project, opening one, or running a custom operation.
 */
package legacy.bd.nexcommon.ui;

public interface ProjectInitiator {
  void createNewProject();

  void openProject();

  void customOperation();
}
