/*
 * Adapts the project's sample data model to the FactoredSamples interface for one grouping factor.
 * The sample list is supplied by the caller, or, when null, built from the names of the currently
 * selected samples. Factor values are read from the model on each call, so results follow the
 * model's current state. partitionSamples groups samples by their value of the grouping factor,
 * and getNumericFactorNames offers other factors whose values are mostly numeric.
 */
package legacy.bd.nexpr.data;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import legacy.bd.nexcommon.data.FactoredSamples;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.model.SampleDataModel;
import legacy.bd.util.StringUtil;

public class NexprFactoredSamples extends FactoredSamples {
	private NexprProject project;
	List<String> samples;
	String factor;
	public NexprFactoredSamples(NexprProject proj, String factor, List<String> smpls)
	{
		project = proj;
		samples = smpls;
		this.factor=factor;
		if (samples==null)
		{
			List<Sample> sl = project.getSampleDataModel().getSelectedSamples();
			// The TreeSet sorts the names and drops duplicates.
			TreeSet<String> sns = new TreeSet<String>();
			for (Sample s:sl)
				sns.add(s.name());
			samples=new ArrayList<String>(sns);
		}
	}
	@Override
	public String getEventFactor() {
		SampleDataModel dm = project.getSampleDataModel();
		int facCnt = dm.getFactorCount();
		for (int i = 0;i < facCnt; ++i)
		{
			// The match is case-insensitive, and the model's own spelling is returned. The method
			// returns null when no factor matches.
			if (dm.getFactorAt(i).equalsIgnoreCase("Event"))
				return dm.getFactorAt(i);
		}
		return null;
	}
	@Override
	public List<String> getSamples() {
		return samples;
	}

	@Override
	public Map<String, String> getFactorValues(String sample) {
		SampleDataModel model = project.getSampleDataModel();
		return model.factors(sample);
	}
	public boolean mostlyNumericFactor(String factorName)
	{
		//mostly means that we allow a few NA's
		int count=0;
		int blank=0;
		for (String s:samples)
		{
			String value = getFactorValue(s,factorName);
			if ((value==null)||(value.trim().equals(""))){
				blank = blank+1;
			}
			else{
				if (StringUtil.isNum(value)){
					count = count+1;
			}
			}
		}
		// Blanks are subtracted from this object's sample list count.
		int validCount = samples.size()-blank;
		// Blank values are left out of the denominator. For example, 10 samples with 2 blank and 4
		// numeric give validCount 8, and 2*4 >= 8 is true. If every value is blank, the result is
		// false.
		if(validCount==0){
			return false;
		}else{
			if (2*count>=validCount){
				return true;
			}
			else{
				return false;
			}
		}
	}
	@Override
	public String[] getNumericFactorNames() {
		SampleDataModel dm = project.getSampleDataModel();
		int facCnt = dm.getFactorCount();
		ArrayList<String> result = new ArrayList<String>();
		// The first entry is a prompt label rather than a factor name, so the array always has at
		// least one element.
		result.add("Select time factor:");
		
		for (int i=0;i<facCnt;++i)
		{
			String fName=dm.getFactorAt(i);
			if (!fName.equals(factor))//not the same as what we're grouping
			{
				if (mostlyNumericFactor(fName))//mostly means that we allow some NA's
					result.add(fName);
			}
		}
		return result.toArray(new String[0]);
	}

	@Override
	public boolean hasFactor(String factorName) {
		SampleDataModel dm = project.getSampleDataModel();
		int facCnt = dm.getFactorCount();
		for (int i=0;i<facCnt;++i)
		{
			if (factorName.equals(dm.getFactorAt(i)))
				return true;
		}
		return false;
	}

	@Override
	public Map<String, List<String>> partitionSamples(boolean allowEmpty) {
		// Partitioning requires a grouping factor and throws IllegalStateException without one.
		if (this.factor == null) throw new IllegalStateException();
		HashMap<String,List<String>> result = new HashMap<String,List<String>>();
		for (String sample:samples)
		{
			String fv = getFactorValue(sample,factor);
			// When allowEmpty is true, null and empty values become keys themselves; HashMap
			// accepts a null key.
			boolean shouldAdd = allowEmpty || ((fv != null) && (fv.length() > 0));
			if (shouldAdd)
			{
				List<String> entries = result.get(fv);
				if (entries == null)
				{
					entries = new ArrayList<String>();
					result.put(fv,entries);
				}
				entries.add(sample);
			}
		}
		return result;
	}
	@Override
	public Map<String, Color> createColors(Set<String> values) {
		if (factor == null) throw new IllegalStateException();
		// Returns the colour map that the current model instance keeps for the grouping factor.
		return (Map) SampleDataModel.currentInstance().factorColors().get(getBaseFactorName());
	}
	@Override
	public String getBaseFactorName() {
		return factor;
	}
	@Override
	public String getFactorValue(String sampleName, String factorName) {
		SampleDataModel model = project.getSampleDataModel();
		return model.getFactorValue(sampleName, factorName);
	}
	@Override
	public Set<String> collectFactorNames() {
		SampleDataModel dm = project.getSampleDataModel();
		int facCnt = dm.getFactorCount();
		// The TreeSet gives factor names in sorted order without duplicates.
		TreeSet<String> result = new TreeSet<String>();
		for (int i=0;i<facCnt;++i)
		{
			result.add(dm.getFactorAt(i));
		}
		return result;
	}

}
