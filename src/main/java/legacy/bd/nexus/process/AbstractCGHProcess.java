/*
 * Base for CGH processes that collects warnings in one list, which subclasses fill through
 * addWarning and addWarnings. It also builds message strings for descriptor problems. getWarnings
 * hands back that same list, so callers holding it see later additions.
 */
package legacy.bd.nexus.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import legacy.bd.nexcommon.process.AbstractProcess;

public abstract class AbstractCGHProcess extends AbstractProcess implements DNAProcess {

    List<String> warningList = new ArrayList<String>();

    /**
     * Chooses the multifile message only when File1 is present and non-empty; a null or empty
     * File1 reports that the File field is missing instead.
     */
    public static String multifileMessge(String typeName, String sample, Map<String, String> parameters) {
        if (parameters.get("File1") != null && parameters.get("File1").length() > 0) {
            return sample + ": '" + typeName + "' data type doesn't support a multifile descriptor.";
        }
        return sample + ": Descriptor doesn't specify File field.";
    }

    public static String fieldNotSpecifiedMessage(String typeName, String sample, String fileField) {
        return sample + ": Descriptjor doesn't specify " + fileField + " field of type " + typeName;
    }

    @Override
    public List<String> getWarnings() {
        return warningList;
    }

    protected void addWarning(String warn) {
        warningList.add(warn);
    }

    protected void addWarnings(List<String> warnings) {
        warningList.addAll(warnings);
    }

}
