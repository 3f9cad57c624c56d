/*
 * Renders each external expression comparison as a row of bars around a center line and supplies
 * tooltips for it. The constructor builds one ExpressionComparisonIntervals for the data's domain.
 * getViewElement uses it for bar values, and getToolTip uses it to find the gene symbol under the
 * pointer. currentElement, chromosome and leftInset come from the parent renderer.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.externaldata.DifferentialData;
import legacy.bd.nexus.externaldata.ExpressionComparisonIntervals;
import legacy.bd.nexus.externaldata.ExternalComparison;
import legacy.bd.nexus.externaldata.ExternalData;
import legacy.bd.nexus.ui.vis.ValuedGenomeBarsElement;
import legacy.bd.ui.continuous.EmptyViewElement;
import legacy.bd.ui.continuous.InfiniteLineElement;
import legacy.bd.ui.continuous.SceneElement;
import legacy.bd.ui.continuous.ViewElement;

public class ExternalDataListCellRenderer extends InsertionDeletionListCellRenderer<ExternalComparison> {

	private ExpressionComparisonIntervals expCompInt;

	public ExternalDataListCellRenderer(
		Organism org, ExternalData ed, int leftLabelInset,
		ViewElement backgroundElement) {
			
		super(org, leftLabelInset, backgroundElement, false);
		// A Y range of -1 to 1 centers the bars on the line at zero.
		getView().setGlobalYRange(-1, 1);
		expCompInt =  new ExpressionComparisonIntervals(org, ed.domain());

	}


	@Override
	protected ViewElement getViewElement(ExternalComparison elem) {
		List<ViewElement> views = new ArrayList<ViewElement>();
		// An invisible element spanning x 0 to 1 and y -2.5 to 2.5 adds these bounds to the scene.
		views.add(new EmptyViewElement(new Rectangle2D.Double(0, -2.5, 1, 5)));
		
		// Add horizontal center line
		InfiniteLineElement centerLine = new InfiniteLineElement(0, 0, 1, 0, Color.BLACK);
		views.add(centerLine);

		// Add expression comparison data
		ValuedGenomeBarsElement bars = new ValuedGenomeBarsElement(
					organism, expCompInt.values(elem), 1, Color.BLUE, Color.MAGENTA);
		bars.setChromosome(chromosome);
		views.add(bars);

		return new SceneElement(views);
	}

	@Override
	protected String getName(ExternalComparison elem) {
		return elem.getName();
	}
	
		@Override
	public String getToolTip(int xpixels, double x, double y) {
		// A pointer inside the left label inset shows the comparison name instead of a gene.
		if (xpixels <= leftInset) {
			return currentElement.getName();
		}	else  {
			// Global units per pixel; for example a view 1,000,000 units wide over 500 pixels
			// gives 2000, passed to getSymbol with the pointer position.
			double pixelSize = getView().globalRect().getWidth() / getView().displayRect().width;
			String symbol = expCompInt.getSymbol(chromosome, x, pixelSize);
			
			
			// No gene under the pointer means no tooltip.
			if (symbol == null) return null;
			DifferentialData ged = currentElement.getDifferentialData(symbol);
			
			StringBuffer strBuff = new StringBuffer();
			strBuff.append("<html> "+ged.getSymbol());
			
			String logRatioStr = ged.getLogRatioStr();
			String pValueStr = ged.getPValueStr();
			// Log ratio and p-value lines appear only when their text is non-null and non-empty.
			if (logRatioStr != null && !"".equals(logRatioStr)) {
				strBuff.append("<br> log ratio: "+logRatioStr);
			}
			if (pValueStr != null && !"".equals(pValueStr)) {
				strBuff.append("<br> p-value: "+ged.getPValueStr());
			}
			  
			strBuff.append("</html>");
			return strBuff.toString();
		}
	}
}
