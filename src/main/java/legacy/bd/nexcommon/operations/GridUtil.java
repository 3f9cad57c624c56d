package legacy.bd.nexcommon.operations;

import java.util.ArrayList;
import java.util.List;

/**
 * Util class with method to dealing with grid information.
 */
public class GridUtil
{
    /**
     * Create sub-grid list.
     */
    public static List<List<Integer>> createSubgridIndexLists(GridInfo[] gridInfo)
    {
	List<List<Integer>> indexList = new ArrayList<List<Integer>>();
	List<Integer> sgIndList = new ArrayList<Integer>();

	// Entries must be grouped so that each sub-grid is contiguous; the same field and meta
	// position appearing again later starts a new list.
	for (int i = 0;i<gridInfo.length;i++)
	{
	    GridInfo gi1 = gridInfo[i];
	    GridInfo gi2 = null;

	    // The current index belongs to the current sub-grid
	    sgIndList.add(i);
	    if (i < gridInfo.length -1)
		gi2 = gridInfo[i + 1];

	    // If there is no next index or it belongs to another sub-grid,
	    // then start storing a new sub-grid indices in new list
	    if (gi2 == null || !gi1.field.equals(gi2.field) || gi1.mr != gi2.mr || gi1.mc != gi2.mc)
	    {
		indexList.add(sgIndList);
		sgIndList = new ArrayList<Integer>();
	    }
	}
	return indexList;
    }
}
