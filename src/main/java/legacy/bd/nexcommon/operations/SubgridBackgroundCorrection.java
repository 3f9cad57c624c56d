/*
 * Subtracts a per-subgrid background level from each spot's signal. Spots are grouped by walking
 * the grid information in order, and a new group starts whenever field, mr or mc differs from the
 * previous spot. Each group's background values are reduced to one number by the mean, median or
 * mode chosen at construction. setGridInfo must be called before execute, which otherwise throws.
 */
package legacy.bd.nexcommon.operations;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.math.LinearAlgebra;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Lists;

public class SubgridBackgroundCorrection implements BackgroundCorrection
{
    public static final String MEAN = "Mean";
    
    public static final String MEDIAN = "Median";
    
    public static final String MODE = "Mode";
    
    private GridInfo[] gridInfo;
    
    private String type;
    
    public SubgridBackgroundCorrection(String type)
    {
        this.type = type;
    }    

    /**
     * @see java.lang.Object#equals(Object).
     */
    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof SubgridBackgroundCorrection;
    }

    /**
     * See java.lang.Object#hashCode().
     */
    @Override
    public int hashCode()
    {
        return -3;
    }

    /**
     * Set the grid information for every spot.
     * @param gridInfo The grid information for every spot on the image.
     */
    public void setGridInfo(GridInfo[] gridInfo)
    {
        this.gridInfo = gridInfo;
    }
    
    @Override
    public double[] execute(double[] signal, double[] background)
    {
        // Grid information drives the grouping, so signal and background need at least
        // gridInfo.length entries, and exactly that many results are returned.
        if(gridInfo == null || gridInfo.length == 0)
            throw new CompletionException("Grid information must be specified\n" + 
                    "to perform Subgrid background correction");
        
        List<Double> backgroundList = new ArrayList<Double>();
        List<Double> mList = new ArrayList<Double>();
        List<SubgridIndexList> indexList = new ArrayList<SubgridIndexList>();
        SubgridIndexList sgIndList = new SubgridIndexList();

        for(int i = 0; i<gridInfo.length; i++)
        {
            GridInfo gi1 = gridInfo[i], gi2;
            
            // The last spot has no successor, so gi2 is null and the final subgrid is always
            // closed.
            if(i == gridInfo.length - 1)
            {
                gi2 = null;
            }
            else
            {
                gi2 = gridInfo[i + 1];
            }
            backgroundList.add(background[i]);
            sgIndList.add(i);
            
            // close the current subgrid when the next spot belongs to another one
            if(gi2 == null || !gi1.field.equals(gi2.field) || (gi1.mr != gi2.mr) || (gi1.mc != gi2.mc))
            {
                // With the mean type, backgrounds 10 and 20 in one subgrid and 5 in the next give
                // levels 15 and 5, stored in mList in the same order as indexList.
                mList.add(compute(backgroundList));
                // Clearing and replacing the accumulators keeps each subgrid's values and indices
                // separate.
                backgroundList.clear();
                
                indexList.add(sgIndList);
                sgIndList = new SubgridIndexList();
            }
        }

        double[] results = new double[gridInfo.length];
        
        int count = 0;
        for(int i = 0; i<indexList.size(); i++)
        {
            sgIndList = indexList.get(i);
            for(int j = 0; j<sgIndList.size(); j++)
            {
                // Indices were added in ascending order across the groups, so count equals the
                // spot index and results[k] is signal[k] minus its group's level; with the example
                // above, signals 100, 40 and 9 become 85, 25 and 4.
                results[count++] = signal[sgIndList.get(j)] - mList.get(i);
            }
        }

        return results;
    }
    
    private double compute(List<Double> backgroundList)
    {
        // Any type other than MEAN or MEDIAN, including null, falls through to the mode.
        if(MEAN.equals(type))
            return LinearAlgebra.mean(Lists.toDouble(backgroundList));
        else if(MEDIAN.equals(type))
            return LinearAlgebra.computeMedian(Lists.toDouble(backgroundList));
        else
            return LinearAlgebra.computeMode(Lists.toDouble(backgroundList)); 
    }
    
    /**
     * Holds the spot indices of one subgrid, in the order they were visited.
     */
    private class SubgridIndexList
    {
        private List<Integer> indexes = new ArrayList<Integer>();
        
        void add(int i)
        {
            this.indexes.add(i);
        }
        
        int size()
        {
            return indexes.size();
        }
        
        int get(int i)
        {
            return this.indexes.get(i);
        }
    }

}
