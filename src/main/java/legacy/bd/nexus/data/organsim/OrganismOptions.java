/*
 * Gets and sets the organism's selected CNV, its selected probe types and its genes option.
 */
package legacy.bd.nexus.data.organsim;

public interface OrganismOptions {
    
    public String getSelectedCNV();

    public void setSelectedCNV(String cnv);
    
    public String[] getSelectedProbeTypes();
    
    public String getSelectedGenesOption();

    public void setSelectedGenesOption(String options);
    
}
