package legacy.bd.nexcommon.operations;

/**
 * Simple structure to hold per field information
 */
public class GridInfo
{
    String field;
    int mr;
    int mc;
    int r;
    int c;


    public GridInfo(String field, int metarow, int metacol, int row, int col)
    {
	this.field = field;
	mr = metarow;
	mc = metacol;
	r = row;
	c = col;
    }
}
