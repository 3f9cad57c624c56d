/*
 * Reads an FE probe file row by row into a list of positioned log2 values, sets SNP-control rows
 * aside when a reference genotype file is configured, and then removes flagged spots. loadProbes
 * drives the process. It first asks getReferenceBAlleleCounts, which calls
 * loadReferenceBAlleleCount, for a map from probe to expected B-allele count. Each data row is
 * then placed either through an overridden probe mapping or through its location column. For each
 * point it keeps, addRowFlagStates adds one Boolean per flag column. After the loop, the flag
 * lists are reordered to match the sorted points before removeFlaggedSpots filters them. On the
 * SNP path, saveInfo writes the raw values out, and B-allele frequencies are returned as the
 * second list.
 */
package legacy.bd.nexus.io.probeloader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.Progress;
import legacy.bd.framework.SwallowException;
import legacy.bd.io.TabbedStringArrayInputStream;
import legacy.bd.nexcommon.io.FEKeyValueStream;
import legacy.bd.nexcommon.operations.RemoveFlaggedSpots;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.SingleChannel;
import legacy.bd.nexus.process.SingleChannelLoader;
import legacy.bd.util.CompletionException;
import legacy.bd.util.FailureAccumulator;
import legacy.bd.util.Lists;

/**
 * Loads probes from an Agilent FE file.
 *
 */
public class AgilentFESingleChannelLoader extends AbstractSingleChannelLoader {
	private static final String PROBE_ID = "ProbeName";
	/**
	 * Column whose text ChromosomeRegion.create parses into a region, but only when the sample has
	 * no overridden mapping.
	 */
	private static String LOCATION = "SystematicName";
	private static String VALUE = "LogRatio";

	private static String CONTROL_TYPE = "ControlType";
	/**
	 * ControlType value marking SNP control rows; such rows are never added to the main point
	 * list.
	 */
	private static String SNP_CONTROL = "-15000";
	/**
	 * Converts log10 to log2 by multiplying by ln10/ln2 (about 3.3219), so a log10 ratio of
	 * 0.30103 becomes 1.0.
	 */
	private static double LOG10_TO_LOG2 = (Math.log(10.0)/Math.log(2.0));

	private RemoveFlaggedSpots removeFlaggedSpots;
	/**
	 * When true, every parsed value is negated.
	 */
	private boolean redToGreen;

	public AgilentFESingleChannelLoader(RemoveFlaggedSpots flagger, boolean redToGreen) {
		removeFlaggedSpots = flagger;
		this.redToGreen = redToGreen;
	}

	/**
	 * Two loaders match only if both are of this class, their flag removers are equal and their
	 * redToGreen settings are the same.
	 */
	public boolean equivalent(SingleChannelLoader loader) {
		if(loader instanceof AgilentFESingleChannelLoader) {
			AgilentFESingleChannelLoader otherLodaer = (AgilentFESingleChannelLoader)loader;
			return removeFlaggedSpots.equals(otherLodaer.removeFlaggedSpots) && redToGreen == otherLodaer.redToGreen;
		}
		return false;
	}


	public SingleChannel loadProbes(Sample sample, String info, Progress progress) {
		File f = ProbeLoaderHelpter.getFile(sample, info);

		// Null when the sample has no ReferenceGenotype parameter, and that null turns off all SNP
		// handling below.
		Map<String, Integer> referenceBAlleleCounts = getReferenceBAlleleCounts(sample);
		boolean hasSnps = referenceBAlleleCounts != null;

		FEKeyValueStream stream = new FEKeyValueStream(f);
		ValuedRegionListBuilder<Double> points = ValuedRegionLists.create();
		ValuedRegionListBuilder<Double> snps = ValuedRegionLists.create();
		ValuedRegionListBuilder<Double> rawBValues = ValuedRegionLists.create();
		ValuedRegionListBuilder<Integer> referenceUncutCounts = ValuedRegionLists.create();

		// One Boolean list per flag column, with one entry for each kept point in file order;
		// LinkedHashMap keeps the columns in the order they were first seen.
		LinkedHashMap<String,List<Boolean>> map = new LinkedHashMap<String,List<Boolean>>();
		// Keyed by object identity, so each point's file position can be found again after sorting
		// without relying on the point's equals method.
		IdentityHashMap<Object, Integer> fileIndex = new IdentityHashMap<Object, Integer>();

		// The accumulator is shared, so it is cleared here to keep failures from an earlier load
		// out of this load's report.
		FailureAccumulator.getInstance().clear();
		Map<String, ChromosomeRegion> mapping = ProbeLoaderHelpter.getOverriddenMapper(sample);

		// Counts rows whose value cannot be parsed; the count is passed on to
		// removeFlaggedSpots.execute.
		int naCnt = 0;

		for(Map<String, String> entry : stream) {
			try {
				ChromosomeRegion region = null;

				if(progress.isCancelled()) throw new SwallowException("Cancelled");

				// A probe missing from the mapping gets a null region, and its row is skipped
				// quietly.
				if(mapping != null)
					region = mapping.get(entry.get(PROBE_ID));
				else
					region = ChromosomeRegion.create(entry.get(LOCATION));

				if(region != null) {
					// A region with its start past its end is only recorded by probe name and
					// reported after the loop; the row is still loaded.
					if(region.start() > region.end())
						FailureAccumulator.getInstance().add(entry.get(PROBE_ID));

					double value;
					try {
						// This inner catch counts and skips bad values, so they never reach the
						// outer NumberFormatException handler that aborts the load.
						value = LOG10_TO_LOG2*Double.parseDouble(entry.get(VALUE));
					} catch(NumberFormatException nfe) { naCnt++; continue; }

					if(redToGreen) value = -value;

					boolean isSNP = false;
					if(hasSnps) {
						String probe = entry.get(PROBE_ID);
						// A probe counts as a SNP whenever it appears in the reference map,
						// whatever its control type.
						Integer bref = referenceBAlleleCounts.get(probe);
						isSNP = bref != null;
						// Raw values and counts are kept only for reference probes whose row is
						// also a SNP control row.
						if(isSNP && SNP_CONTROL.equals(entry.get(CONTROL_TYPE))) {
							referenceUncutCounts.add(ValuedRegions.create(region, bref));
							rawBValues.add(ValuedRegions.create(region, value));
							// B-allele frequency is b/(a+b), where b = 2^value * bref and a =
							// max(0, 2 - b). For example, value 0 with bref 1 gives b=1, a=1, BAF
							// 0.5; value 1 with bref 2 gives b=4, a=0, BAF 1.0. A count of 0
							// produces no BAF entry.
							if(bref != 0) {
								double bEstimate = Math.pow(2.0, value) * bref;
								double aEstimate = Math.max(0.0, 2.0 - bEstimate);
								double baf = bEstimate / (aEstimate + bEstimate);
								snps.add(ValuedRegions.create(region,  baf));
							}
						}
					}
					// A row joins the main points only when it is neither in the reference map nor
					// a SNP control row, so a reference probe with some other control type lands
					// in no list.
					if(!isSNP && !SNP_CONTROL.equals(entry.get(CONTROL_TYPE))) {
						ValuedRegion<Double> point = ValuedRegions.create(region, value);
						// The index is taken before the add, so it equals the number of points
						// added so far: 0, 1, 2 and so on.
						fileIndex.put(point, fileIndex.size());
						points.add(point);
						// Flags are recorded only for kept points, which keeps every flag list
						// aligned with fileIndex.
						addRowFlagStates(map, entry, stream);
					}

				}
			} catch(NullPointerException npe) {
				//NPE can occur if we are trying to parse a file that is not Agilent
				//assume failure here
				npe.printStackTrace();
				throw new CompletionException("Not an Agilent FE file.  Error encountered " + stream.fileLineInfo());
			} catch(NumberFormatException nfe) {
				throw new CompletionException("Not an Agilent FE file.  Error encountered " + stream.fileLineInfo());
			}
		}
		// Shows the probes whose start was past their end, gathered during the loop.
		ProbeLoaderHelpter.showFailuresIfAny();

		ValuedRegionList<Double> sortedPoints = points.extract();
		// extract sorts the points by position, so the flag lists are put in the same order.
		for(List<Boolean> flags : map.values()) {
			// The copy is needed because flags is overwritten in place. If the points were
			// P0,P1,P2 in file order and sort as P2,P0,P1, flags becomes [old2, old0, old1]. The
			// lookup requires extract to return the same point objects that were indexed.
			List<Boolean> inFileOrder = new ArrayList<Boolean>(flags);
			for(int i = 0; i < sortedPoints.size(); i++)
				flags.set(i, inFileOrder.get(fileIndex.get(sortedPoints.get(i))));
		}
		// Receives the sorted points, the flag lists now aligned with them and the count of
		// unparsable rows.
		ValuedRegionList<Double> result = removeFlaggedSpots.execute(sortedPoints, map,naCnt);
		sample.extraInfo().setDiscardedPercent(removeFlaggedSpots.getUnflaggedRatio());

		// On the SNP path the raw values and reference counts are written out, and the BAF list
		// becomes the channel's second list.
		if(hasSnps) {
			saveInfo(sample.name(), rawBValues.extract(), referenceUncutCounts.extract());
			return new SingleChannel(result, snps.extract());
		}

		// Without a reference file there is no SNP list.
		return new SingleChannel(result, null);
	}

	/**
	 * Parses each named column as a double, in the order of names.
	 */
	private double[] getAuxValues(Map<String, String> entry, String[] names) {
		double[] result = new double[names.length];
		for(int i = 0; i < names.length; i++) {
			result[i] = Double.parseDouble(entry.get(names[i]));
		}
		return result;
	}

	/**
	 * Writes one tab-separated line per SNP: genome position, raw log2 value and reference count.
	 * This depends on vals and counts matching in length and order, which holds because loadProbes
	 * adds to both together.
	 */
	private void saveInfo(String name, ValuedRegionList<Double> vals, ValuedRegionList<Integer> counts) {
		try {
			double[] pos = ValuedRegionLists.extractGenomePositions(vals);
			double[] values = ValuedRegionLists.extractDoubleValues(vals);
			int[] bcounts = ValuedRegionLists.extractIntValues(counts);

			File f = new File("/home/user/tmp/" + name + "_snpvalues.txt");
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(f)));
			for(int i = 0; i < pos.length; i++) {
				pw.print(pos[i]);
				pw.print('\t');
				pw.print(values[i]);
				pw.print('\t');
				pw.println(bcounts[i]);
			}
			pw.close();
		} catch(IOException iox) {/*ignore this */}
	}

	/**
	 * Adds one Boolean per non-blank flag column given by removeFlaggedSpots.getFlags; blank names
	 * get no list at all.
	 */
	private void addRowFlagStates(Map<String, List<Boolean>> map,
			Map<String, String> entry, FEKeyValueStream stream) {
		for(String flagCol : removeFlaggedSpots.getFlags()) {
			if(flagCol != null && !"".equals(flagCol.trim())) {
				String entryStr = entry.get(flagCol);
				boolean flagValue = false;
				if(entryStr != null) {
					//old style with one col per flag
					//flag is true if flag = 1
					flagValue = entryStr.length() > 0 && Integer.parseInt(entryStr) == 1;
				} else {
					//new style with two cols r<flag> and g<flag>
					//we want to declare the spot bad if either of the channels is flagged
					//with 1
					String rEntry = entry.get("r"+flagCol);
					String gEntry = entry.get("g"+flagCol);
					// A flag column found in neither the single form nor the r/g form aborts the
					// load.
					if(rEntry == null || gEntry == null) {
						throw new CompletionException("Flag column " + flagCol + " cannot be found.");
					} else {
						try {
							// The non-short-circuit | parses both cells, so a bad value in either
							// one throws; for example r "0" and g "1" gives true.
							flagValue = (gEntry.length() > 0 && Integer.parseInt(gEntry) == 1) |
									(rEntry.length() > 0 && Integer.parseInt(rEntry) == 1);
						} catch(NumberFormatException nfe) {
							throw new CompletionException("Illegal flag value " + stream.fileLineInfo());
						}
					}
				}
				// Each column's list is created the first time that column produces a value.
				List<Boolean> bList = map.get(flagCol);
				if(bList == null) {
					bList = new ArrayList<Boolean>();
					map.put(flagCol, bList);
				}
				bList.add(flagValue);
			}
		}
	}

	/**
	 * Returns null when no ReferenceGenotype parameter is set; once it is set, a Control Gender
	 * factor and an existing file are both required.
	 */
	private Map<String, Integer> getReferenceBAlleleCounts(Sample sample) {
		String ref = sample.processingParameters().get("ReferenceGenotype");

		String controlGender = sample.factors().get("Control Gender");
		if(ref == null) return null;
		if(controlGender == null) throw new CompletionException("Control Gender not specified for sample " + sample.name());

		File refFile = new File(ref);

		if(!refFile.exists()) throw new CompletionException("Cannot find Reference file,\n" + refFile.getName());

		TabbedStringArrayInputStream in = new TabbedStringArrayInputStream(refFile, true);
		try {
			return loadReferenceBAlleleCount(in, controlGender);
		} finally {
			// The stream is closed even when parsing throws.
			in.close();
		}
	}


	/**
	 * Expects a first header row starting with reference_id and holding a Gender column, then one
	 * row per reference, then a row starting with probe_id that heads the per-probe rows.
	 */
	private Map<String, Integer> loadReferenceBAlleleCount(TabbedStringArrayInputStream in, String controlGender) {
		String[] headers = in.next();
		// After the loop, count holds the index of the Gender column.
		int count = -1;
		boolean found = false;
		for(String header : headers) {
			count++;
			if("Gender".equalsIgnoreCase(header)) {
				found = true;
				break;
			}
		}
		if(!found) throw new CompletionException("Could not find Gender column in the Reference file:\n"+in.file().getPath());

		if(!headers[0].equalsIgnoreCase("reference_id")) throw new CompletionException("Could not find reference_id column in the Reference file:\n" + in.file().getPath());

		String refId = null;
		String[] line = in.next();
		while(!line[0].equalsIgnoreCase("probe_id")) {
			// Takes the first reference whose gender cell equals the control gender or starts with
			// it, ignoring case, so "F" matches "Female".
			if(line[count].equalsIgnoreCase(controlGender) || line[count].toLowerCase().startsWith(controlGender.toLowerCase())) {
				refId = line[0];
				break;
			}
			line = in.next();
		}

		if(refId == null) throw new CompletionException("Could not find reference id for gender " + controlGender + " in the Reference file:\n"+in.file().getPath());
		while(line != null && !line[0].equalsIgnoreCase("probe_id")) line = in.next();

		if(line == null || !line[0].equalsIgnoreCase("probe_id")) throw new CompletionException("Could not find probe_id column in the Reference file:\n"+in.file().getPath());
		List<String> headerList = Arrays.asList(line);

		// The reference-specific genotype and is_doubly_cut columns are tried first, with the
		// plain names as the fallback.
		String genotypeName = refId + "|genotype";
		String doublyCutColName = refId + "|is_doubly_cut";
		int genotypeCol = Lists.indexOfIgnoreCase(headerList, genotypeName);
		if(genotypeCol == -1) genotypeCol = Lists.indexOfIgnoreCase(headerList, "genotype");
		int isDoublyCutCol = headerList.indexOf(doublyCutColName);
		if(isDoublyCutCol == -1) isDoublyCutCol = Lists.indexOfIgnoreCase(headerList, "is_doubly_cut");

		if(genotypeCol < 0 || isDoublyCutCol < 0) throw new CompletionException("Expected cols genotype and is_doubly_cut not in reference file\n" + in.file().getPath());

		// Probe ids are always read from the first column.
		int probeIDCol = 0;
		Map<String, Integer> result = new HashMap<String, Integer>();
		while(in.hasNext()) {
			line = in.next();
			boolean isDoubleCut = Integer.parseInt(line[isDoublyCutCol]) == 1;
			int value;
			// A doubly cut probe gets count 0; otherwise an equal-letter genotype gets 2 and any
			// other genotype, including a single character, gets 1.
			if(isDoubleCut) {
				value = 0;
			} else {
				//homozygous pair has two of the same letter (e.g. AA)
				String genotype = line[genotypeCol];
				if(genotype.length() > 1) {
					if(genotype.charAt(0) == genotype.charAt(1))
						value = 2;
					else
						value = 1;
				} else {
					value = 1;
				}
			}
			// If a probe id appears more than once, the later row's value wins.
			result.put(line[probeIDCol], value);
		}
		return result;
	}


	/////////////////////////////////////////////
	////////// Common ProbeLoader functionality
	/////////////////////////////////////////////

	//can the value be loaded from the file source
	public boolean sourceExists(Sample sample, String info) {
		return ProbeLoaderHelpter.getFile(sample, info).exists();
	}

	//does the state of the loader mean the samples probes need to be
	//reloaded?
	//It is only reloaded if the gender info has changed and it is a 
	//SNP type (This is because for the snp type we need to search
	//a reference file by gender and do a CN recalculation.)
	public boolean reloadProbes(Sample sample) {
		// True only for the SNP FE processing type when the sample's gender information has
		// changed.
		return "Agilent SNP FE".equals(sample.processingType()) && sample.hasGenderInfoChanged();
	}


}
