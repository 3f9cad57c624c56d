package legacy.bd.nexus.model;

import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.ui.ProjectUIState;

public class ProjectUIStateManager {

    private static ProjectUIStateManager instance;
    private String projectRootDirectory;
    private ProjectUIState uiState = new ProjectUIState();

    private ProjectUIStateManager(Project project) {
        // Load the saved UI state for this project
        uiState.load(project);
        projectRootDirectory = project.rootDir().toString();
    }

    /**
     * Use to retrieve this singleton instance. A new instance is created when
     * the given project's root directory differs from the current one.
     */
    public static ProjectUIStateManager getInstance(Project project) {
        // Only one project's state is held at a time; switching root directory reloads state and
        // drops the previous instance. Access is not synchronized.
        if (instance == null
                || !instance.projectRootDirectory.equals(
                        project.rootDir().toString())) {
            instance = new ProjectUIStateManager(project);
        }
        return instance;
    }

    /**
     * Return all UI state data.
     */
    public ProjectUIState getUIState() {
        return uiState;
    }

}
