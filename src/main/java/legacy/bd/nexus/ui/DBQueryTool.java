/*
 * Turns a click on a genome plot into a Nexus database region query. mouseClicked decides gain or
 * loss from the sign of the click's y. It takes the region from getCallRegion, or else a window as
 * wide as the event's complete range centered on the click. It then builds a query string with the
 * configured region and filter options and starts a DBRegionQueryWorker that shows the results
 * over the parent frame. Subclasses supply the chromosome and view name and may supply a call
 * region or change the region option passed to the query.
 */
package legacy.bd.nexus.ui;

import java.awt.Frame;

import javax.swing.Icon;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.client.ClientUserInstance;
import legacy.bd.net.User;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.continuous.event.ContinuousMouseEvent;
import legacy.bd.ui.continuous.tool.ManagedMouseAdapter;

abstract public class DBQueryTool extends ManagedMouseAdapter {

	private Organism organism;
	private Frame frame;
	/**
	 * When true, clicks at or below zero count as gains, for plots whose y axis is flipped.
	 */
	private boolean reverseY;
	
  public final String name = "Query Database";
	public final Icon icon = ResourceLoader.loadIcon("selectPointsOnPlots.gif");
	
	public DBQueryTool(Organism organism, Frame f) {
		this(organism, f, false);
	}

	public DBQueryTool(Organism organism, Frame f, boolean reverseY) {
		this.organism = organism;
		this.frame = f;
		this.reverseY = reverseY;
	}
	
	/**
	 * Replaces the frame used as parent for messages and query results.
	 * @param f the new parent frame
	 */
	public void updateParentFrame(Frame f) {
		this.frame = f;
	}

	public void mouseClicked(ContinuousMouseEvent e) {
		// Without a current user the click does nothing.
		User user = ClientUserInstance.getUser();
		if (user == null) {
			return;
		}
		
		double halfWidth = e.completeRange().getWidth() / 2;
		boolean isGain;
		
		// A click exactly at y 0 counts as a gain in either orientation.
		if (reverseY) {
			isGain = e.getY() <= 0;
		} else {
			isGain = e.getY() >= 0;  
		}
		
		ChromosomeRegion callRegion = this.getCallRegion(e);
		
		// Without a call region the window spans halfWidth on each side of the click. For example,
		// a click at x 1000 with a range width of 200 gives 900 to 1100, which the organism
		// converts to a region on the current chromosome.
		ChromosomeRegion r = 
			callRegion != null ? callRegion : 
			organism.rangeToRegion(getChromosome(), 
			   e.getX() - halfWidth, e.getX() + halfWidth);

		String viewName = this.getViewName();
		String keyword = null;
		// On the allelic ratio view only the lower half maps to a query, as loh; an upper-half
		// click shows a message and stops.
		if ("Allelic Ratio".equals(viewName)) {
			if (isGain) {
				SwingxUIClient.getInstance().displayMessage(frame,
					"Allelic Imbalance events are not stored in Nexus DB.", "Message");
				return;
			} else {
				keyword = "loh";	
			}
		} else {
			keyword = isGain ? "gain" : "loss";
		}
		
		// Bounds are rounded to whole positions so the query text and the region handed to the
		// worker match.
		long start = Math.round(r.start());
		long end = Math.round(r.end());
    String unmaskedChrRegion = r.chromName() + ":" + start + "-" + end;
    // The query reads +keyword:chrom:start-end followed by the region options, for example +loss:
    // then the chromosome name and :900-1100.
    String rQuery = "+"+keyword+":"+unmaskedChrRegion
			+ OptionsData.getInstance().getDatabaseOptions().getRegionQueryString(this.ignoreRegionSettingFromQuery());

		String query = rQuery
				+ OptionsData.getInstance().getDatabaseOptions().getQueryFilter();

		DBRegionQueryWorker worker = 
			new DBRegionQueryWorker(frame, user, query, false);

		// Additional information for the query results display
		worker.setCallTypeString(keyword);
		// The keyword and rounded region tell the worker what calls to fetch and label the
		// results.
		worker.setQueryRegion(new ChromosomeRegion(r.chromosome(), start, end));

		worker.start(false);	
	}
	
	abstract protected String getChromosome();
	
	abstract protected String getViewName();
	
	/**
	 * The result is passed to getRegionQueryString; subclasses override it to change the region
	 * option text appended to the query.
	 */
	protected boolean ignoreRegionSettingFromQuery() {
		return false;
	}
	
	/**
	 * The default null makes mouseClicked fall back to the window around the click.
	 */
	protected ChromosomeRegion getCallRegion(ContinuousMouseEvent e) { return null; }
}
