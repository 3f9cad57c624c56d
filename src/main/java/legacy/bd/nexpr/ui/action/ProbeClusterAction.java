/*
 * Lets the user split the selected samples into k groups by k-means on the expression values of
 * one probe, or of every probe annotated with a gene symbol, and then shows a Kaplan-Meier plot of
 * those groups. actionPerformed asks for k and resolves the probe names. A background worker then
 * clusters in compute and builds the plot in finishUp. The submatrix built in compute is kept in a
 * field because finishUp reads its column headers and values.
 */
package legacy.bd.nexpr.ui.action;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import legacy.bd.framework.ProgressDone;
import legacy.bd.math.clustering.Euclidean2Metric;
import legacy.bd.math.clustering.KMeans;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.DataSubMatrix;
import legacy.bd.math.datamatrix.DataVector;
import legacy.bd.nexcommon.annotations.AnnotationMap;
import legacy.bd.nexcommon.ui.KaplanMeierPlot;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.data.NexprFactoredSamples;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.settings.NexprSettings;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.CancelledException;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.util.IndList;
import legacy.bd.util.IntList;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;

public class ProbeClusterAction extends AbstractAction {
	
	private int clusterCount;	
	private boolean isGeneSymbol;
	/**
	 * A gene symbol when isGeneSymbol is true, otherwise a single probe name; it is also passed to
	 * NexprFactoredSamples.
	 */
	private String symbol;
	private DataMatrix<String,Sample> datamatrix;
	/**
	 * Rows of datamatrix for the resolved probes crossed with selectedColumns; written in compute
	 * and read in finishUp, so it is only valid after compute has run.
	 */
	private DataMatrix<String,Sample> dataSubMatrix;
	private int[] selectedColumns;
	
	public ProbeClusterAction(String name, boolean isGeneSymbol, String symbol, DataMatrix<String,Sample> dm, int[] selectedColumns) {
		super(name);
		this.isGeneSymbol = isGeneSymbol;
		this.symbol = symbol;
		datamatrix = dm;		
		this.selectedColumns = selectedColumns;
	}
	
	/**
	 * Scientific notation with four decimals, so a mean of 0.012345 prints as 1.2345E-2.
	 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.0000E0");
	
	public void actionPerformed(ActionEvent e) {
		
		// The dialog offers 2 as the default count. A cancelled dialog gives null, and a value
		// that converts to 0 also ends the action; nothing else is checked here.
		String retval = JOptionPane.showInputDialog(SwingxUIClient.getFrame(), "Please enter cluster count", 2);
		if (retval == null || StringUtil.toInt(retval)==0)
			return;
		clusterCount = StringUtil.toInt(retval);
		
		
		List<String> probesForSymbol = new ArrayList<String>();
		// For a gene symbol, every probe whose "Gene Symbol" annotation equals it is clustered
		// together; otherwise the symbol is itself the probe name.
		if (isGeneSymbol) {
			AnnotationMap annotMap = NexprProject.currentProject().annotations();
			probesForSymbol.addAll(annotMap.getProbesWithValue("Gene Symbol", symbol));
		} else {
			probesForSymbol.add(symbol);
		}					
				
		
		BdSwingxWorker<List<Pair<Double, List<Integer>>>, Object> worker = new BdSwingxWorker<List<Pair<Double, List<Integer>>>, Object>() {

			@Override
			protected List<Pair<Double, List<Integer>>> compute(ProgressDone progress) {
				
				try {
					List<String> probes = datamatrix.rowHeaders();
					IntList rowIndList = new IntList();
					// Probe names missing from the matrix are skipped, so the submatrix can have
					// fewer rows than probesForSymbol, or none.
					for (int i = 0; i < probesForSymbol.size(); i++) {
						int ind = probes.indexOf(probesForSymbol.get(i));
						if (ind != -1) {
							rowIndList.add(ind);
						}
					}
					
					dataSubMatrix = 
						new DataSubMatrix<String,Sample>(datamatrix, rowIndList.toIntArray(), selectedColumns);
					
					// Samples are clustered, not probes: each column of the submatrix is one
					// vector, and KMeans works on indices into vecs, which getVector turns back
					// into vectors.
					final List<DataVector<String>> vecs = dataSubMatrix.colsAsList();
					List<Pair<Double, List<Integer>>> clusters = (new KMeans(new Euclidean2Metric()) {
						
						@Override
						protected DataVector getVector(Object value) {
							return vecs.get((Integer)value);
						}						
					}).clusterInds(new IndList(vecs.size()), clusterCount, progress);	
					
					return clusters;
					
				} catch (CancelledException ex) {}
				
				// Reached only when clustering is cancelled.
				return null;
			}

			@Override
			protected void finishUp(boolean cancelled) {
				
				if (cancelled) {
					return;
				}
				
				List<Pair<Double, List<Integer>>> clusters = bdGet();
				final HashMap<String, List<String>> partitionedSamples = new HashMap<String,List<String>>();
				final Map<String, Color> colorScheme = new HashMap<String,Color>();
				// A random start hue per plot; adding i/k spreads the k clusters evenly around the
				// colour wheel, and getHSBColor drops the integer part, so with base 0.7 and three
				// clusters the hues are 0.7, 0.033 and 0.367.
				float base = (float)Math.random();
				List<Sample> columnHeaders = dataSubMatrix.colHeaders();
				for (int i = 0; i < clusters.size(); i++) {
				
					List<String> sampleEntries = new ArrayList<String>();
					float hue = base + (float)i/clusters.size();
					double sum = 0; int size = 0;
					// The second element of each pair holds column indices of the submatrix, which
					// index both colHeaders and the value columns.
					for (Integer ind: clusters.get(i).second) {		
						sampleEntries.add(columnHeaders.get(ind).name());
						
						// The mean pools every non-NaN value of every probe over the cluster's
						// samples; if all are NaN the label shows NaN instead of dividing by zero.
						for (int row = 0; row < dataSubMatrix.rows(); row++) {
							if (!Double.isNaN(dataSubMatrix.value(row, ind))) {
								sum += dataSubMatrix.value(row,ind);
								size++;
							}
						}
					}
					
					// The label, e.g. Cluster 1 {Mean(4)=1.2345E0} where 4 is the sample count, is
					// the shared key that ties each partition to its colour.
					String text = "Cluster " + (i+1) +" {Mean(" + sampleEntries.size() + ")=" + (size == 0 ? "NaN" : decimalFormat.format(sum/size)) + "}";
					colorScheme.put(text, 
							Color.getHSBColor(hue, 1, 1));
					
					partitionedSamples.put(text, sampleEntries);
				}
				
				// No plot is shown when no samples are selected in the sample model, even though
				// the clusters have already been computed.
				if (NexprProject.currentProject().getSampleDataModel().getSelectedSamples().isEmpty())
					return;
				
				// Both methods are overridden to return the precomputed maps, so the plot uses the
				// k-means groups and their colours.
				NexprFactoredSamples factoredSamples = new NexprFactoredSamples(NexprProject.currentProject(), symbol, null) {
					
					@Override
					public Map<String, List<String>> partitionSamples(boolean allowEmpty) {
						return partitionedSamples;
					}
					
					@Override
					public Map<String, Color> createColors(Set<String> values) {
						return colorScheme;
					}
				};
				
				// The plot opens only if testEventFactor accepts these groups.
				if (KaplanMeierPlot.testEventFactor(factoredSamples, "KM-Plot")) {
					KaplanMeierPlot plot = new KaplanMeierPlot(
									factoredSamples, NexprSettings.currentSettings().imageSavingOptions(),
									NexprSettings.currentSettings());
					plot.setSize(500,500);
					plot.setLocation(DialogUtil.getCenteredDialogLocation(plot));
					plot.setVisible(true);		
				}
			}		
		};
		
		worker.start(false);
	}
}
