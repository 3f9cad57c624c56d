/*
 * A named handle on a SampleDataModel: all factor values and selection state live in the model
 * under the sample's name, and each accessor forwards the name. Equality, hash and ordering use
 * the name alone, so two Samples with the same name but different models compare equal.
 */
package legacy.bd.nexpr.model;

import java.util.Map;

import legacy.bd.nexcommon.Factored;

public class Sample implements Factored, Comparable<Sample> {
	
	public static final String NAME = "Sample";
	public static final String VALUES = "values";
	
	private String name;
	private SampleDataModel model;
	
	public Sample(SampleDataModel sampleModel, String sampleName) {
		this.name = sampleName;
		this.model = sampleModel;
	}
	
	@Override
	public String getFactorValue(String factor) {
		return model.getFactorValue(name, factor);
	}

	public void setFactorValue(String factor, String value) {
		model.setFactorValue(name, factor, value);
	}
	
	@Override
	public Map<String, String> factors() {
		return model.factors(name);
	}

	@Override
	public String name() {
		return name;
	}
	
	public boolean isSelected() {
		return model.isSelected(name);
	}
	
	/**
	 * A name starting with "Ref" or "*" marks a reference sample, so "*ctrl" is one and
	 * "Sample_Ref" is not.
	 */
	public boolean isReference() {
		return name.startsWith("Ref") || name.startsWith("*");
	}
	
	public void setSelected(boolean sel) {
		model.setSelected(name, sel);
	}
	
	@Override
	public int compareTo(Sample o) {
		return name.compareTo(o.name);
	}
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Sample && name.equals(((Sample)obj).name);
	}
	
	@Override
	public String toString() {
		return name;
	}
}
