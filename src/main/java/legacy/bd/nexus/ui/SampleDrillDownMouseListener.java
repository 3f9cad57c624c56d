/*
 * Turns clicks on a row of a per-sample copy-number display into drill-down windows for that row's
 * sample. The row is found through the list's locationToIndex and indexes into the model's sorted
 * samples. Clicks in the left 100 pixels open the full sample window for the whole sample. Other
 * clicks map the x position to a genome location: a left click opens a small dialog for the call
 * under the pointer, and a right click offers a menu that opens the visible region in the sample
 * window. Hover events switch the panel's cursor to a hand over rows.
 */
package legacy.bd.nexus.ui;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.DefaultValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;
import legacy.bd.nexus.ui.sampledrilldown.SingleSampleDrillDownPanel;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.continuous.SettableView;
import legacy.bd.util.CompletionException;

public class SampleDrillDownMouseListener extends MouseAdapter
{
	private JPanel parentPanel;
	private InsertionDeletionListDisplay listDisplay;
	private CGHDisplayModel displayModel;
	private InsertionDeletionPanel.ViewInfo viewInfo;
	private SettableView view;
	private Organism organism;
	
	SampleDrillDownMouseListener(JPanel parent, InsertionDeletionListDisplay listDisplay,
			CGHDisplayModel displayModel, InsertionDeletionPanel.ViewInfo viewInfo, SettableView view, Organism organism)
	{
		this.parentPanel = parent;
		this.listDisplay = listDisplay;
		this.displayModel = displayModel;
		this.viewInfo = viewInfo;
		this.view = view;
		this.organism = organism;
	}
	
	public void mouseClicked(final MouseEvent me)
	{
		// A negative index means the point maps to no row, so the click is ignored.
		int index = listDisplay.list.locationToIndex(me.getPoint());
		if (index < 0)
			return;
		// Row numbers are used as indexes into sortedSamples, so the list must show samples in
		// that same order.
		final Sample s = displayModel.sortedSamples().get(index);
		if (me.getX() < 100)
		{
			try
			{
				// The sample passed on is a new Sample built from the parent of the base directory
				// and a clone of the descriptor, not the instance shown in the list.
				SingleSampleDrillDownPanel.launch(this.organism,
						new Sample(s.baseDir().getParentFile(), s.descriptor().clone(), s.organism()),
						displayModel.markModel());
			}
			catch (IOException ioe)
			{
				throw new CompletionException(ioe);
			}
		}
		else
		{
			// A null name means the view is not limited to one chromosome; performDrillDown then
			// takes the chromosome from the clicked point.
			final String chrom = viewInfo.chromName();
			final Rectangle2D rect = view.globalRect();
			double loc = view.displayToGlobalX(me.getX());
			// Global units per screen pixel, e.g. a scale of 0.001 pixels per base gives 1000
			// bases per pixel; selectRegion uses it for its snapping distance.
			final double singlePixelSpan = 1.0 / view.global2display().getScaleX();
			
			final ChromosomeRegion rclick = position(loc);
			if (UIUtil.isRightClick(me))
			{
				JPopupMenu menu = new JPopupMenu();			
				menu.add(new AbstractAction("Open Region in Sample Window")
				{
					public void actionPerformed(ActionEvent e)
					{
						performDrillDown(false, s, chrom, rclick, rect, singlePixelSpan);						
					}
				});
				menu.show(me.getComponent(), me.getX(), me.getY());
			}
			else
				performDrillDown(true, s, chrom, rclick, rect, singlePixelSpan);
		}
	}
	
	/**
	 * Works out the low and high bounds of the visible range on the target chromosome; only the
	 * sample-window branch uses them.
	 */
	private void performDrillDown(boolean simpleDrillDown, Sample s, String chrom, ChromosomeRegion rclick, Rectangle2D rect,
			double singlePixelSpan)
	{
		double low, high;
		// In a multi-chromosome view, each edge of the visible rectangle is kept only if it falls
		// on the clicked chromosome; otherwise it is widened to 0 or the chromosome's size, so a
		// view from mid-chr3 to mid-chr5 clicked on chr4 gives the whole of chr4.
		if (chrom == null)
		{	
			ChromosomeRegion rlow = position(rect.getMinX());
			ChromosomeRegion rhigh = position(rect.getMaxX());
			chrom = rclick.chromName();
			int chromInd = ChromosomeRegion.chrToIndex(chrom);
			low = chromInd == rlow.chromosome() ? rlow.start() : 0;
			high = chromInd == rhigh.chromosome() ? rhigh.start() : organism.getChromosome(chrom).size;
		}
		else
		{
			low = rect.getMinX();
			high = rect.getMaxX();
		}
		if (simpleDrillDown)
			showSimpleDrillDown(s, rclick, singlePixelSpan);
		else
			SingleSampleDrillDownPanel.launch(this.organism, s, chrom, low, high,
				displayModel.markModel());
	}
	
	private void showSimpleDrillDown(Sample s, ChromosomeRegion r, double singlePixelSpan)
	{
		// Copy-number and zygosity calls are merged only to choose the clicked region; the dialog
		// still gets the two lists separately.
		ValuedRegionList<Integer> calls = displayModel.getCNCalls(s, r.chromosome());
		ValuedRegionList<Integer> zygosity = displayModel.getZygosityCalls(s, r.chromosome());
		DefaultValuedRegionListBuilder<Integer> builder = new DefaultValuedRegionListBuilder<Integer>();
		builder.addAll(calls);
		if (!zygosity.isEmpty())
			builder.addAll(zygosity);
		ValuedRegionList<Integer> allCalls = builder.extract();
		ValuedRegion<Integer> c = selectRegion(allCalls, r, singlePixelSpan);
		
		ValuedRegion<CallInfo> callInfoRegion = null;
		// Notes and classification come from the copy-number call info whose region compares equal
		// to the chosen one, then from the SNP call info if zygosity is present; if neither
		// matches, both strings stay empty.
		ValuedRegionList<CallInfo> callInfoVRList = displayModel.cghResults().allCnCallInfo.get(s);
		int ind = -1;
		if (callInfoVRList != null)
			ind = callInfoVRList.binarySearch(ValuedRegions.create(c.getRegion(), (CallInfo)null),
				ValuedRegions.RegionComparator);
		if (ind >= 0)
			callInfoRegion = displayModel.cghResults().allCnCallInfo.get(s).get(ind);
		else if (displayModel.hasZygosity())
		{
			callInfoVRList = displayModel.cghResults().allSnpCallInfo.get(s);
			if (callInfoVRList != null)
			{
				ind = callInfoVRList.binarySearch(
						ValuedRegions.create(c.getRegion(), (CallInfo)null), ValuedRegions.RegionComparator);
				if (ind >= 0)
					callInfoRegion = displayModel.cghResults().allSnpCallInfo.get(s).get(ind);
			}
		}
		String notes = callInfoRegion != null ? callInfoRegion.getValue().getNotes() : "";
		String classification = callInfoRegion != null ? callInfoRegion.getValue().getClassification() : "";
		
		SimpleDrillDown.show((java.awt.Window)parentPanel.getTopLevelAncestor(),
				s, calls, zygosity, c.getRegion(), notes, classification);
	}
	
	/**
	 * Picks the call nearest the clicked midpoint if it lies within four pixels of it. Otherwise
	 * returns the gap between neighbouring calls, valued 0. With 1000 bases per pixel and a call
	 * at 10000–20000, a click at 22000 is 2000 away and returns the call. A click at 30000 is
	 * 10000 away and returns 20000 up to the next call's start, or up to the chromosome end.
	 */
	private ValuedRegion<Integer> selectRegion(ValuedRegionList<Integer> calls, ChromosomeRegion r, double singlePixelSpan)
	{		
		int chrom = r.chromosome();
		int size = organism.getChromosome(chrom).size;
		double pos = r.midpoint();
		// With no calls at all, the whole chromosome is returned as one region valued 0.
		if (calls.isEmpty())
			return ValuedRegions.create(chrom, 0, size, 0);
		int ind = ValuedRegionLists.getClosest(calls, chrom, pos);
		ValuedRegion<Integer> c = calls.get(ind);
		double distance;
		if (c.getRegion().containsMidpoint(r))
			distance = 0;
		else
			distance = Math.min(Math.abs(c.start() - pos), Math.abs(c.end() - pos));
		if (distance < 4 * singlePixelSpan)
			return c;
		if (pos < c.start())
		{
			if (ind == 0)
				return ValuedRegions.create(chrom, 0, c.start(), 0);
			else
				return ValuedRegions.create(chrom, calls.get(ind - 1).end(), c.start(), 0);
		}
		else
		{
			if (ind == calls.size() - 1)
				return ValuedRegions.create(chrom, c.end(), size, 0);
			else
				return ValuedRegions.create(chrom, c.end(), calls.get(ind + 1).start(), 0);			
		}
	}
	
	/**
	 * Maps a global x coordinate to a region through the organism, in the context of the view's
	 * chromosome name.
	 */
	private ChromosomeRegion position(double pos)
	{
		return organism.pointToRegion(viewInfo.chromName(), pos);
	}
	
	public void mouseEntered(MouseEvent me)
	{
		// The cursor is only updated on entry, so it reflects the row under the pointer at that
		// moment.
		int index = listDisplay.list.locationToIndex(me.getPoint());
		if (index >= 0)
			parentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		else
			parentPanel.setCursor(Cursor.getDefaultCursor());
			
	}
	
	public void mouseExited(MouseEvent me)
	{
		parentPanel.setCursor(Cursor.getDefaultCursor());
	}

}
