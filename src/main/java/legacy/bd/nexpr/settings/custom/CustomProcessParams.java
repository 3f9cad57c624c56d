/*
 * Holds the column layout of one custom data type. A processing type's constructor fills it and
 * then hands it to each process it creates. Values are plain strings with no validation, and any
 * setter that is not called leaves its column null.
 */
package legacy.bd.nexpr.settings.custom;

public class CustomProcessParams {
    
    /**
     * Fixed at construction, since there is no setter.
     */
    private String dataTypeName;
    
    /**
     * Stays false unless setIsMultiple is called, which the two-channel custom type never does.
     */
    private boolean isMultiple;
    private String probeCol;
    private String expSignal;
    private String controlSignal;
    private String flagCol;
    private String logRatioCol;
    private String headerStarts;
    
    public CustomProcessParams(String name) {
        dataTypeName = name;
    }
    
    public void setIsMultiple(boolean b) {
        isMultiple = b;
    }
    
    public void setExperimentSignal(String col) {
        expSignal = col;
    }
    
    public void setControlSignal(String col) {
        controlSignal = col;
    }
    
    public void setProbeColumn(String col) {
        probeCol = col;
    }
    
    public void setFlagColumn(String col) {
        flagCol = col;
    }
    
    public void setLogRatioColumn(String col) {
        logRatioCol = col;
    }
    
    public void setHeaderStarts(String s) {
        headerStarts = s;
    }
    
    
    public boolean isMultiple() {
        return isMultiple;
    }
    
    public String getExperimentSignal() {
        return expSignal;
    }
    
    public String getControlSignal() {
        return controlSignal;
    }
    
    public String getProbeColumn() {
        return probeCol;
    }
    
    public String getFlagColumn() {
        return flagCol;
    }
    
    public String getLogRatioColumn() {
        return logRatioCol;
    }
    
    public String getHeaderStarts() {
        return headerStarts;
    }
    
    
    public String dataTypeName() {
        return dataTypeName;
    }
    
}
