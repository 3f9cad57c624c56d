/*
 * Loads factor values for samples from a user-chosen file. Each entry in the loaded list maps
 * column names to values, and the first entry's keys define the factors. Any overlap with existing
 * factor names prompts whether existing values are replaced before setFactors applies the entries.
 */
package legacy.bd.nexus.ui.action;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.NexusDataCore;
import legacy.bd.nexus.action.ProjectAbstractAction;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.FileUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Sets;
import legacy.bd.util.StringUtil;
import legacy.bd.util.UserInputException;

public class LoadFactorsAction extends ProjectAbstractAction {
    public LoadFactorsAction() {
        super("Load Factors");
    }

    protected boolean enabledCondition() {
        return NexusCore.current().projectTableModel().getRowCount() > 0;
    }

    public void actionPerformed(ActionEvent e) {
        Object base = e.getSource();
        // The event source serves as the file dialog's parent only if it is a JComponent;
        // otherwise null is passed.
        JComponent comp = base instanceof JComponent ? (JComponent)base : null;
        
        File file = FileUtil.specifyFile(comp, true, "Select factors file");

        if (file == null) {
            return;
        }

        try {
            NexusDataCore data = NexusCore.current().data();

            // existing factors
            Set<String> currentFactors = data.project().getFactorNames();

            // factors file
            List<Map<String, String>> entries = data.loadFactorFile(file);
            if (entries.isEmpty()) {
                return;
            }

            Set<String> factorsToLoad = new HashSet<String>(entries.get(0).keySet());

            // Because of the short-circuit, when a file has both columns only 'Sample' is removed,
            // and 'Sample Name' stays in factorsToLoad.
            if (!factorsToLoad.remove("Sample") && !factorsToLoad.remove("Sample Name")) {
                throw new CompletionException("File must contain a column named 'Sample'" +
                                              "or 'Sample Name'");
            }

            // With no overlapping names, the entries are loaded with replace left true.
            boolean replace = true;

            Set<String> intersection = Sets.intersect(factorsToLoad, currentFactors);
            if (intersection.size() > 0) {
                int retval = DialogUtil.getOptionDialog(
                    "<html>File contains already existing factor name(s).<br>" +
                        "Do you want to update the values for the samples included in file being loaded?</html>",
                            StringUtil.separate(intersection, "\n"),"Replace Factor Values", 
                            new String[] {"Yes", "No"});

                // Only the first option (Yes) replaces; No or any other return value loads without
                // replacing.
                replace = retval == 0;
            } 
          
            NexusCore.current().data().setFactors(entries, replace);        
        } catch(UserInputException uie) {
            throw new CompletionException(uie);
        } 
    }
}
