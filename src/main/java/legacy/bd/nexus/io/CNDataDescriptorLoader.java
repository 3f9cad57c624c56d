package legacy.bd.nexus.io;

import java.util.Set;

import legacy.bd.nexcommon.io.DataDescriptorLoader;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.ui.loader.ProjectTableModel;

/**
 * Loads sample descriptors for a copy number project: data types are those of the current
 * program, factor names take the spelling the project already uses, and factors may not take the
 * names of the project table's own columns.
 */
public class CNDataDescriptorLoader extends DataDescriptorLoader {
    /**
     * Held for the lifetime of the loader; factor names are read from it on each call, so names
     * added to the project later are seen.
     */
    private final Project project;

    public CNDataDescriptorLoader(Project project) {
        // Data types come from whichever program is current when the loader is built.
        super(ProgramSpecificBehaviors.current().createProcessingTypes());
        this.project = project;
    }

    @Override
    protected Set<String> getExistingFactorNames() {
        return project.getFactorNames();
    }

    /**
     * Factors named like these would clash with the table's fixed columns.
     */
    @Override
    protected String[] getReservedColumnNames() {
        return ProjectTableModel.reservedColumnNames();
    }
}
