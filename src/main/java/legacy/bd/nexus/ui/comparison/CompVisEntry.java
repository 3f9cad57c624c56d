/*
 * Base for one selectable comparison that holds a significance test result and looks up the up and
 * down results and p-values by its two names, so those names also serve as map keys. Subclasses
 * choose only the names, the colors and how an aggregate is drawn.
 */
package legacy.bd.nexus.ui.comparison;

import java.util.Map;

import legacy.bd.nexus.model.ProfileAggregate;
import legacy.bd.nexus.ui.ColorViewSettings;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;

public abstract class CompVisEntry {
	public final String up;
	public final String down;
	public final ColorViewSettings colors;
	
	private final SignificanceTestResult testResult;
	
	protected CompVisEntry(SignificanceTestResult result, String upName, String downName, ColorViewSettings cs) {
		this.testResult = result;
		this.up = upName;
		this.down = downName;
		this.colors = cs;
	}
	
	public ComparisonResult.Result ups() { return testResult.compRes().entries.get(up); }
	public Map<String, double[]> upPValues() { return testResult.pvalues().get(up); }
	
	public ComparisonResult.Result downs() { return testResult.compRes().entries.get(down); }
	public Map<String, double[]> downPValues() { return testResult.pvalues().get(down); }
	
	public ComparisonResult compRes() { return testResult.compRes(); }

	abstract public GenomeChromosomeViewElement aggregateView(ProfileAggregate agg);
}
