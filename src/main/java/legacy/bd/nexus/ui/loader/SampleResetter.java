/*
 * Resets processed data for named samples after confirmation. An empty list does nothing. If any
 * sample has "Database Processing Type", it shows a message and stops. Otherwise it asks a yes/no
 * question. If confirmed, it lists samples whose source files are absent and asks again before
 * calling the data core's resetSamples. Declining either question leaves every sample untouched.
 */
package legacy.bd.nexus.ui.loader;

import java.util.List;

import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.NexusDataCore;
import legacy.bd.ui.UIClient;

public class SampleResetter {
    public void resetSamples(List<String> sampleNames) {
        NexusDataCore data = NexusCore.current().data();

        boolean dbType = false;
        // Looks up the processing type of every named sample before anything is shown, so one
        // database-type sample blocks the whole reset.
        for(String sname : sampleNames) {
            dbType = dbType ||
                "Database Processing Type".equals(data.project().getSample(sname).processingType());
        }
        if (sampleNames.size() > 0) {
            String title = "Sample Reset";
            if (dbType) {
                UIClient.getInstance().displayMessage("Data type for some of the selected samples is Database Processing Type.\n" +
                    "Samples of this data type cannot be reset.\n" +
                    "Please unselect these samples and try again.", title);
                return;
            }
            // For example, one name gives "selected sample?" and three give "selected 3 samples?".
            String smpl = sampleNames.size() == 1 ? " sample?" : " " + sampleNames.size() + " samples?";
            boolean reset = UIClient.getInstance().displayYesNoChoice(
                title,
                "Are you sure you want to remove processed data\n" +
                    "associated with selected" + smpl
            );

            if (reset) {
                // Holds the names whose source files are absent. When it is empty, the reset
                // proceeds without the second question.
                List<String> withoutSources = data.testSourcesExist(sampleNames);

                if (!withoutSources.isEmpty()) {
                    StringBuilder sb = new StringBuilder("The sources files of following samples are absent\n");
                    for (String name : withoutSources) {
                        sb.append("-"); sb.append(name); sb.append("\n");
                    }
                    sb.append("The new analysis will use already preprocessed probe level data.\n");
                    sb.append("Do you want to continue?");

                    boolean cont = UIClient.getInstance().displayYesNoChoice("Warning!",sb.toString());
                    if(!cont) {
                        return;
                    }
                }
                data.resetSamples(sampleNames);
            }
        }
    }
}
