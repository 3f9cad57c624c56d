/*
 * Builds, for each standard ontology, a map from each gene symbol (or, for miRNA data, each miRNA
 * name) to its set of ontology terms, and answers reverse queries from a term back to the probes
 * that carry it. The constructor fills the probe-to-symbol map first and then builds the three
 * ontology maps from it, so allGSAnnot must exist before either getGSKindMap runs. External gene
 * set collections are loaded lazily into userGeneSets and are reached through getTermToSetMap by
 * kind name, just like the three ontologies. getTermToSetMap caches one inverted map per kind.
 * Between ontology steps the code advances the progress bar and checks for cancellation.
 */
package legacy.bd.nexcommon.annotations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import legacy.bd.framework.Progress;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.model.MIRnaGSMap;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Maps;

public class OntologyValueMaps {
	private static final String BP_ONT = "Biological Process";
	private static final String MF_ONT = "Molecular Function";
	private static final String CC_ONT = "Cellular Component";

	/**
	 * Maps probe id to gene symbol in the standard path, or probe id to miRNA name in the miRNA
	 * path; every later lookup keys on its values.
	 */
	private Map<String, String> allGSAnnot;
	private Map<String, Set<String>> allGSBPAnnotMap;
	private Map<String, Set<String>> allGSMFAnnotMap;
	private Map<String, Set<String>> allGSCCAnnotMap;
	private Map<String, Map<String, Set<String>>> userGeneSets;
	/**
	 * Holds one inverted map per kind; because the map is weak, an entry may vanish once its kind
	 * string is no longer referenced elsewhere, and getTermToSetMap then rebuilds it.
	 */
	private WeakHashMap<String, Map<String, Set<String>>> termToSetsMaps = new WeakHashMap<>();

	public OntologyValueMaps(AnnotationMap annotations, Progress progress, boolean isMIRNA) throws CancelledException {
		if (!isMIRNA) {
			init(annotations, progress);
		} else {
			initForMIRna(annotations, progress);
		}
	}

	public String[] standardOntologyNames() {
		return new String[] { BP_ONT, MF_ONT, CC_ONT };
	}

	private void init(AnnotationMap annotations, Progress progress) throws CancelledException {
		doProgress(progress, 0.03);
		allGSAnnot = new HashMap<>();
		Set<String> probes = annotations.allKeys();

		for (String probe : probes) {
			String gene = annotations.getValue(probe, "Gene Symbol");
			// A probe with a null symbol is skipped entirely, even if it carries ontology terms.
			if (gene != null) {
				if (gene.length() > 0) {
					allGSAnnot.put(probe, gene);
				} else if (annotations.hasValue(probe, "Biological Process")
						|| annotations.hasValue(probe, "Molecular Function")
						|| annotations.hasValue(probe, "Cellular Component")) {
					// no gene symbol but annotated: the probe id stands in for the symbol
					allGSAnnot.put(probe, probe);
				}

			}
		}
		doProgress(progress, 0.27);
		allGSBPAnnotMap = getGSKindMap(annotations, BP_ONT);
		doProgress(progress, 0.51);
		allGSMFAnnotMap = getGSKindMap(annotations, MF_ONT);
		doProgress(progress, 0.75);
		allGSCCAnnotMap = getGSKindMap(annotations, CC_ONT);
		doProgress(progress, 0.99);
	}

	private void initForMIRna(AnnotationMap annotations, Progress progress) throws CancelledException {
		doProgress(progress, 0.03);
		allGSAnnot = new HashMap<>();
		Set<String> probes = annotations.allKeys();
		for (String probe : probes) {
			String gene = annotations.getValue(probe, "miRNA");
			if (gene != null) {
				allGSAnnot.put(probe, gene);
			}
		}
		// The miRNA path needs the project's target mappings, and it uses only the first mapping
		// in the list.
		List<MIRnaGSMap> miRNAGSMapList = NexprProject.currentProject().getMIRNAGSMapList();
		if (miRNAGSMapList.isEmpty()) {
			throw new CompletionException("Failed to load miRNA Target Mappings.");
		}
		doProgress(progress, 0.27);
		MIRnaGSMap miRNAGSMap = miRNAGSMapList.get(0);
		allGSBPAnnotMap = getGSKindMap(allGSAnnot, BP_ONT, miRNAGSMap);
		doProgress(progress, 0.51);
		allGSMFAnnotMap = getGSKindMap(allGSAnnot, MF_ONT, miRNAGSMap);
		doProgress(progress, 0.75);
		allGSCCAnnotMap = getGSKindMap(allGSAnnot, CC_ONT, miRNAGSMap);
		doProgress(progress, 0.99);

	}

	private Map<String, Set<String>> getGSKindMap(Map<String, String> allMIRNAAnnot, String kind,
			MIRnaGSMap miRNAGSMap) {
		// Symbols are looked up in this map in upper case.
		Map<String, Set<String>> gsToKindMap = NexprProject.currentProject().getGSToGoAnnotMap().getAnnotations(kind);
		Map<String, Set<String>> miRNAKindAnnotMap = new HashMap<>();
		for (String probe : allMIRNAAnnot.keySet()) {
			String miRNA = allMIRNAAnnot.get(probe);
			Set<String> gsSet = miRNAGSMap.getGeneSymbolSet(miRNA);
			// A miRNA with at least one target gets an entry even when none of its targets has
			// terms for this kind, and then maps to an empty set. Example: if probe P1 holds miR-a
			// with targets TP53 and EGFR, TP53 has {t1} and EGFR has {t1, t2}, then miR-a ends up
			// with {t1, t2}.
			if (!gsSet.isEmpty()) {
				Set<String> kindAnnotSet = miRNAKindAnnotMap.get(miRNA);
				if (kindAnnotSet == null) {
					kindAnnotSet = new HashSet<String>();
					miRNAKindAnnotMap.put(miRNA, kindAnnotSet);
				}
				for (String gs : gsSet) {
					Set<String> annot = gsToKindMap.get(gs.toUpperCase());
					if (annot != null && !annot.isEmpty()) {
						kindAnnotSet.addAll(annot);
					}
				}
			}
		}
		return miRNAKindAnnotMap;

	}

	/**
	 * Cancellation is checked before progress is recorded, so a cancelled run stops at the next
	 * step with CancelledException instead of advancing the bar.
	 */
	private void doProgress(Progress pd, double val) throws CancelledException {
		if (pd.isCancelled()) {
			throw new CancelledException();
		} else {
			pd.setProgress(val);
		}
	}

	private Map<String, Set<String>> getGSKindMap(AnnotationMap annotations, String kind) {
		Map<String, Set<String>> allKindAnnot = annotations.getAnnotations(kind);
		Map<String, Set<String>> gsKindAnnotMap = new HashMap<>();
		// When several probes share a symbol, the term set of whichever probe is visited last
		// replaces the earlier ones; the sets are not merged.
		for (String probe : allGSAnnot.keySet()) {
			Set<String> forProbe = allKindAnnot.get(probe);
			if (forProbe != null && !forProbe.isEmpty()) {
				String gs = allGSAnnot.get(probe);
				// A probe with no terms, or with an empty symbol, produces no entry.
				if (gs != null && gs.length() > 0) {
					gsKindAnnotMap.put(gs, forProbe);
				}
			}
		}
		return gsKindAnnotMap;
	}

	/**
	 * Any name other than the three standard ontologies is looked up in the loaded external
	 * collections, so loadExternalGeneSets must have run first; until then userGeneSets is null.
	 */
	private Map<String, Set<String>> getOntologyMap(String kind) {
		if (kind.equals(BP_ONT)) {
			return allGSBPAnnotMap;
		}
		if (kind.equals(MF_ONT)) {
			return allGSMFAnnotMap;
		} 
		if (kind.equals(CC_ONT)) {
			return allGSCCAnnotMap;
		}  
		return userGeneSets.get(kind);
	
	}

	/**
	 * On the first request for a kind, inverts its symbol-to-terms map into term-to-symbols, then
	 * reuses the cached result.
	 */
	public Map<String, Set<String>> getTermToSetMap(String kind) {
		Map<String, Set<String>> result = termToSetsMaps.get(kind);
		if (result == null) {
			result = Maps.setInvert(getOntologyMap(kind));
			termToSetsMaps.put(kind, result);
		}
		return result;
	}

	/**
	 * Collects every probe whose symbol is in the term's symbol set. Example: if t1 maps to {TP53}
	 * and probes P1 and P2 both carry TP53, the result holds P1 and P2 in map iteration order. An
	 * unknown term gives an empty list.
	 */
	public List<String> getProbesWithTag(String kind, String value) {
		List<String> result = new ArrayList<>();
		Set<String> symbols = getTermToSetMap(kind).get(value);
		for (String probe : allGSAnnot.keySet()) {
			String symbol = allGSAnnot.get(probe);
			if (symbols != null && symbols.contains(symbol)) {
				result.add(probe);
			}
		}
		return result;
	}

	public Map<String, String> allGSAnnot() {
		return allGSAnnot;
	}

	public Map<String, Set<String>> allGSBPAnnotMap() {
		return allGSBPAnnotMap;
	}

	public Map<String, Set<String>> allGSMFAnnotMap() {
		return allGSMFAnnotMap;
	}

	public Map<String, Set<String>> allGSCCAnnotMap() {
		return allGSCCAnnotMap;
	}

	/**
	 * Loads the external collections only when none are held, and returns true only on the call
	 * that actually loaded; invalidateExternalGeneSets resets this, so the next call loads again.
	 */
	public boolean loadExternalGeneSets(Progress progr) {
		if (userGeneSets == null) {
			progr.setText("Loading User Sets");
			progr.setProgress(0);
			ExternalGeneSets extGS = new ExternalGeneSets();
			extGS.load(progr);
			userGeneSets = extGS.getSetCollections();
			return true;
		}
		return false;
	}

	public void loadAndMapExternalGeneSetsToMIRNA(Progress progress) {

		// Remapping happens only on the call that performs the load; collections loaded earlier
		// through loadExternalGeneSets stay keyed by gene symbol.
		if (loadExternalGeneSets(progress)) {
			List<MIRnaGSMap> miRNAGSMapList = NexprProject.currentProject().getMIRNAGSMapList();

			MIRnaGSMap miRNAGSMap = miRNAGSMapList.get(0);
			// Replaces each collection's symbol map with one keyed by miRNA name, holding the
			// union of its target genes' entries; unlike the ontology path, symbols are looked up
			// here with their case unchanged.
			for (String geneSet : userGeneSets.keySet()) {
				Map<String, Set<String>> miRNAKindAnnotMap = new HashMap<String, Set<String>>();
				for (String probe : allGSAnnot.keySet()) {
					String miRNA = allGSAnnot.get(probe);
					Set<String> gsSet = miRNAGSMap.getGeneSymbolSet(miRNA);
					if (!gsSet.isEmpty()) {
						Set<String> kindAnnotSet = miRNAKindAnnotMap.get(miRNA);
						if (kindAnnotSet == null) {
							kindAnnotSet = new HashSet<String>();
							miRNAKindAnnotMap.put(miRNA, kindAnnotSet);
						}
						for (String gs : gsSet) {
							Set<String> annot = userGeneSets.get(geneSet).get(gs);
							if (annot != null && !annot.isEmpty()) {
								kindAnnotSet.addAll(annot);
							}
						}
					}
				}
				// Only the value for an existing key is replaced, so the key set being iterated
				// does not change in structure.
				userGeneSets.put(geneSet, miRNAKindAnnotMap);
			}
		}
	}

	public Map<String, Map<String, Set<String>>> getUserGeneSets() {
		return userGeneSets;
	}

	public void invalidateExternalGeneSets() {
		userGeneSets = null;
	}
}
