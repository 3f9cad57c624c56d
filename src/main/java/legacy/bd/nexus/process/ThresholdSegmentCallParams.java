/*
 * Shared constants for segment calls. It holds integer call codes from -2 (big loss) to 2 (high
 * gain) with display labels, a threshold table's column order, and zygosity labels. The gain,
 * normal and loss labels come from CallConstants when the interface is initialised.
 */
package legacy.bd.nexus.process;

import legacy.bd.nexus.data.CallConstants;

public interface ThresholdSegmentCallParams {
	public static final String CHROM_LBL = "Chromosome";
	public static final String PAR_REGION = "PAR Region";
	public static final int HIGH_GAIN = 2;
	public static final String HIGH_GAIN_LBL = "High Gain";
	public static final int GAIN = 1;
    public static final String GAIN_LBL = CallConstants.gainOrMeth();
    public static final String MOSAIC_GAIN_LBL = "Mosaic Gain";
	public static final int UNCHANGED = 0;
	public static final String UNCHANGED_LBL = CallConstants.normal();
	public static final String MOSAIC_LOSS_LBL = "Mosaic Loss";
	public static final int LOSS = -1;
	public static final String LOSS_LBL = CallConstants.lossOrUnmeth();
	public static final int BIG_LOSS = -2;
	public static final String BIG_LOSS_LBL = "Big Loss"; 
	/**
	 * The chromosome column comes first, then the four non-normal calls from high gain down; the
	 * unchanged and mosaic labels have no column.
	 */
	public static final String[] columnOrder = {CHROM_LBL,  
			HIGH_GAIN_LBL, 
			GAIN_LBL, 
			LOSS_LBL, 
			BIG_LOSS_LBL 
			};
	
	public static final String HOMOZYGOUS_LOW_LBL = "Homozygous Low";
	public static final String HOMOZYGOUS_HIGH_LBL = "Homozygous High";
	public static final String HETEROZYGOUS_IMBALANCE = "Imbalance";
    public static final String MOSAIC_IMBALANCE = "Mosaic Imbalance";
}
