/*
 * Holds shared UI constants as implicit public static final fields of an interface: colors for
 * deletion, insertion, neutral, missing, allele and methylation states, a segment thickness and
 * state names. The insertion colors are picked once, when the interface is initialized: if the
 * GREEN_GAIN system property is set to any value they are green shades, otherwise blue.
 * MISSING_COLOR is derived by darkening HOMOZYGOUS_COLOR.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;

import legacy.bd.nexcommon.ui.CommonUIConstants;

/**
 * Interface with global constants in UI. 
 */
public interface UIConstants extends CommonUIConstants
{
	//****************************************************************************************VISUAL
	String GREEN_GAIN = "GreenGain";
	/**
	 * The GREEN_GAIN property is read only at initialization, so setting it afterwards does not
	 * change these colors; NAN_COLOR is a translucent gray with alpha 100.
	 */
	Color DELETION_COLOR = new Color(0xff, 60, 60),
	      NEUTRAL_COLOR = Color.WHITE,
	      NAN_COLOR = new Color(150, 150,  150, 100),
	      INSERTION_COLOR = System.getProperty(GREEN_GAIN) != null
	                        ? new Color(60, 0xff, 60)	// Green + 
	                        : new Color(60, 60, 0xff),	// Blue +
	      DARK_INSERTION_COLOR = System.getProperty(GREEN_GAIN) != null
	                        ? new Color(0x0, 0x99, 0x0)	// Green -
	                        : new Color(0, 0, 0x99),	// Blue -
	      DARK_DELETION_COLOR = new Color(0x99, 0x00, 0x00),
		  ANY_GAIN = new Color(100, 180, 255),
		  ANY_LOSS = new Color(255, 120, 120),
		// Loss of Heterozygosity bookwork
	      ALLELE_IMBALANCE_COLOR = new Color(155, 0, 255),
		  HOMOZYGOUS_COLOR = new Color(0xf3aa00),
	      MISSING_COLOR = HOMOZYGOUS_COLOR.darker();
	// The thickness of drawn segments.
	float SEGMENT_THICKNESS = 2;
	// Names for states displayed
	String ALLELE_IMBALANCE_NAME = "Allelic Imbalance",
		   ALLELE_LOSS_NAME = "Allelic Loss";
	
	// Methylation colors
	Color METHYLATED_COLOR = new Color(0,170,170),
		  UNMETHYLATED_COLOR = new Color(210,210,0),
		  DARK_METHYLATED_COLOR = new Color(0,170,170),
		  DARK_UNMETHYLATED_COLOR = new Color(210,210,0);
}
