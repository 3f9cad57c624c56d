/*
 * Renders sample rows. It labels each row by the sample alias, feeds the sample's factors plus its
 * processing type to the factor bars, and splits tooltips between the factor strip and the data
 * area.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonModel;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.continuous.ViewElement;

public abstract class CGHSampleListCellRenderer extends CGHListCellRenderer<Sample>
{
	public CGHSampleListCellRenderer(OrganismInfo org, int leftLabelInset,
			ViewElement backgroundViewElement,
			List<ButtonModel> factors,
			Map<String, Map<String, Color>> colors)
	{
		super(org, leftLabelInset, backgroundViewElement, factors, colors, true);

	}

	protected String getName(Sample elem)
	{
		return (elem.alias());
	}


	protected Map<String, String> getFactors(Sample elem)
	{
		// Copies the map so that adding "Data Type" leaves the sample's own factor map unchanged.
		Map<String,String> map = new HashMap<String, String>(elem.factors());
		map.put("Data Type", elem.processingType());
		return map;
	}

	public String getToolTip(int xpixels, double x, double y)
	{
		// Positions left of the inset go to the factor-strip tooltip; all others go to
		// dataToolTip.
		return xpixels < leftInset ? super.getToolTip(xpixels, x, y) : dataToolTip(x, y);
	}

	/**
	 * Returns no data tooltip here; subclasses may override it.
	 */
	protected String dataToolTip(double x, double y)
	{
		return null;
	}

}
