/*
 * Maps a processing type name to the loader panel that LoadDataDialog shows. ImaGene, Agilent SNP
 * FE and Nimblegen SNP Normalized get their own panel classes; any other name, null included, gets
 * SimpleDataLoadPanel. Each panel is an anonymous subclass whose notifyReady enables or disables
 * the given okAction, so the panel's readiness controls the dialog's Done button.
 */
package legacy.bd.nexus.ui.loader;

import javax.swing.Action;
import javax.swing.JDialog;

import legacy.bd.nexus.data.Project;

/**
 * Return the appropriate UI for each datatype.
 */
public class LoadDataUIFactory {

    public static AbstractFileLoaderPanel getPanel(final JDialog parentDialog,
            String selProcessingType,
            Project project,
            final Action okAction) {
        AbstractFileLoaderPanel fileLoaderPanel;
        
        // Names are matched exactly and with case, with the constant on the left.
        if("ImaGene".equals(selProcessingType)) {
            // The ImaGene panel receives only the project, not the parent dialog or the type name.
            fileLoaderPanel = new ImaGeneFileLoaderPanel(project) {

                @Override
                protected void notifyReady(boolean ready) {
                    okAction.setEnabled(ready);
                }                
            };
        }
        else if ("Agilent SNP FE".equals(selProcessingType)) {
            fileLoaderPanel = new AgilentSNPDataLoadPanel(parentDialog, selProcessingType, project) {

                @Override
                protected void notifyReady(boolean ready) {
                    okAction.setEnabled(ready);
                }                
            };
        }
        else if ("Nimblegen SNP Normalized".equals(selProcessingType)) {
            fileLoaderPanel = new NimblegenNormalizedSNPDataLoaderPanel(parentDialog, selProcessingType, project) {

                @Override
                protected void notifyReady(boolean ready) {
                    okAction.setEnabled(ready);
                }                
            };
        } else {
            fileLoaderPanel = new SimpleDataLoadPanel(parentDialog, selProcessingType, project) {

                @Override
                protected void notifyReady(boolean ready) {
                    okAction.setEnabled(ready);
                }                
            };
        }

        return fileLoaderPanel;
    }
}
