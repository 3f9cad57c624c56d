/*
 * Builds a Swing window that compares copy-number segment data, and allelic data when present,
 * against a continuous sample factor, either as predictive power or as survival. Each static
 * factory makes an anonymous ContinuousComparisonData subclass. That subclass decides which
 * samples count, how a value is computed for a set of samples, and which table model and column
 * hold the p-value. The private constructor then builds a region table tab plus genome and
 * chromosome view tabs. populate fills the view tabs and registers listeners so the views are
 * refreshed from data whenever data fires a change. When the table view asks to show a region, the
 * frame switches to the matching chromosome tab and zooms both of its views to that region.
 */
package legacy.bd.nexus.ui.comparison.continuous;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AppInfo;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.NexusFactoredSamples;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.ui.loader.ProjectTableModel;
import legacy.bd.nexus.ui.vis.GenomeChromosomeViewElement;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.util.Lists;
import legacy.bd.util.StringUtil;

/**
 * T is the per-region value type that data produces, MeanInfo or SurvivalInfo in the factories
 * below.
 */
public class ContinuousComparisonFrame<T extends ContinuousComparisonValue> extends JFrame {
	/**
	 * These two titles are lookup keys for indexOfTab, so they must match the tab titles added in
	 * initComponents character for character.
	 */
	private static final String CN_CHR_TAB = "<html>Copy Number<br>Chromosome View</html>";
	private static final String Z_CHR_TAB = "<html>Allelic Events<br>Chromosome View</html>"; 
	private static final String SURVIVAL_PREDICTIVE_POWER = " Survival Predictive Power"; 
	private static final String PREDICITVE_POWER = " Predictive Power"; 
	private ContinuousComparisonData<T> data; 

	private JTabbedPane tabs; 
	private JPanel genomePanel; 
	private JPanel chromosomePanel; 
	private JPanel zGenomePanel; 
	private JPanel zChromosomePanel;
	private ContinuousComparisonTableView cctv;
	
	/**
	 * Ordered like the tabs after "Regions", so panels[i] belongs to tab i+1. The two allelic
	 * entries are null when data has no zygosity.
	 */
	private JPanel[] panels; 
	
	/**
	 * Samples count only when the factor value converts to a number. The p-value sits in table
	 * column 10.
	 */
	public static ContinuousComparisonFrame predictivePower(CGHResults res, ProjectTableModel ptm, final String factor) {
		ContinuousComparisonData<MeanInfo> data = new ContinuousComparisonData<MeanInfo>(res, factor, new DoubleModel(0.05, 0, 1)) {
			PValueManager pvm; 
			@Override
			protected MeanInfo localValue(Set<Sample> samples, Map<Sample, Double> values) {
				// The p-value manager is built lazily from the values of the first call, with
				// 20000 as its count argument. It is then shared by every later MeanInfo.
				if(pvm == null) pvm = new WithinClassSumOfSquaresPValueManager(Lists.toDouble(values.values()), 20000); 
				return new MeanInfo(samples, values, pvm);
			}
			@Override
			protected GenomeChromosomeViewElement createView(ContinuousComparisonEntry<MeanInfo> e) {
				return new SegmentCurvesElement<MeanInfo>(organism(), e);
			}		
			@Override
			public ContinuousComparisonTableModel createTableModel() {
				return new PredictivePowerTableModel(this); 
			}
			public int pvalueColumnInd() { return 10; }
			@Override
			protected boolean isRelevant(Sample val, String factor) {
				String s = val.getFactorValue(factor);
				double v = StringUtil.toDouble(s);
				return !Double.isNaN(v);
			}
		}; 
		return new ContinuousComparisonFrame(data, ptm, factor + PREDICITVE_POWER);	
	}
	
	/**
	 * isRelevant fills censored and index as a side effect. It must therefore see every sample
	 * before the first localValue call, because initialize sizes its arrays from censored.
	 */
	public static ContinuousComparisonFrame survival(CGHResults res, ProjectTableModel ptm, final String factor, final String eventFactor) {
		final Map<Sample, Boolean> censored = new HashMap<Sample, Boolean>(); 
		final Map<Sample, Integer> index = new HashMap<Sample, Integer>(); 
		ContinuousComparisonData<SurvivalInfo> data = new ContinuousComparisonData<SurvivalInfo> (res, factor,  new DoubleModel(0.05, 0, 1)) {
			private double[] times; 
			private boolean[] isCensored; 		
			private PValueManager pvalueManager;
			@Override
			protected SurvivalInfo localValue(Set<Sample> samples, Map<Sample, Double> deathTimes) {
				if(times == null) {
					initialize(deathTimes);
				}
				// Marks each sample of this set at its registered index. Every sample passed in
				// must already have an entry in index from isRelevant.
				boolean[] in = new boolean[isCensored.length]; 
				for (Sample s : samples) {
					in[index.get(s)] = true; 
				}
				return new SurvivalInfo(in, times, isCensored, pvalueManager);
			}
			
			// Copies each registered sample's time and flag into parallel arrays at its index. For
			// example, if A then B were relevant, times is [time of A, time of B]. The stored flag
			// is the alive value returned by isAliveValue.
			private void initialize(Map<Sample, Double> deathTimes) {
				times = new double[censored.size()]; 
				isCensored = new boolean[censored.size()]; 
				for (Sample s : censored.keySet()) {	
					int ind = index.get(s);
					times[ind] = deathTimes.get(s);
					isCensored[ind] = censored.get(s);
				}
				pvalueManager = new SurvivalPValueManager(times, isCensored, 10000);
			}

			@Override
			public ContinuousComparisonTableModel createTableModel() {
				return new SurvivalTableModel(this); 
			}
			
			public int pvalueColumnInd() { return 9; }
			@Override
			protected GenomeChromosomeViewElement createView(ContinuousComparisonEntry<SurvivalInfo> e) {
				return new SegmentCurvesElement<SurvivalInfo>(organism(), e);
			}
			protected boolean isRelevant(Sample s, String factor) { 
				String fv = s.getFactorValue(factor);
				double v = StringUtil.toDouble(fv);
				Boolean alive = NexusFactoredSamples.isAliveValue(s.getFactorValue(eventFactor));				
				// A sample needs both an event value that isAliveValue recognises (non-null) and a
				// numeric time.
				boolean relevant = alive != null && !Double.isNaN(v);  
				// each relevant sample gets the next array position for the survival data
				if(relevant) {
					int ind = index.size();
					index.put(s, ind);
					censored.put(s, alive);
				}
				return relevant;
			}
		}; 
		// When the factor is itself named "Survival", in any case, the title is just the suffix so
		// the word is not repeated.
		String title = "Survival".equalsIgnoreCase(factor) ? SURVIVAL_PREDICTIVE_POWER : factor + SURVIVAL_PREDICTIVE_POWER;
		return new ContinuousComparisonFrame(data, ptm, title);
	}

	/**
	 * panels is filled only after initComponents, because that is where the panel fields get
	 * assigned.
	 */
	private ContinuousComparisonFrame(ContinuousComparisonData<T> data, ProjectTableModel ptm, String title) {
		this.data = data; 
		initComponents(title, ptm);
		panels = new JPanel[] { genomePanel, chromosomePanel, zGenomePanel, zChromosomePanel };
	}

	private void initComponents(String title, ProjectTableModel ptm) {		
		tabs = new JTabbedPane();
		cctv = new ContinuousComparisonTableView(data, ptm)  {
			// Events starting with "CN" go to the copy-number chromosome tab, and all others go to
			// the allelic one. The same X range is set on both views so they stay aligned.
			protected void showChromosomeRegion(ChromosomeRegion chrReg, String event) {
				int tabIndex = tabs.indexOfTab(event.startsWith("CN") ? CN_CHR_TAB : Z_CHR_TAB);
				// tab 0 is the region table, so panel indices are offset by one
				ContinuousComparisonPanel cCmpPanel = (ContinuousComparisonPanel)panels[tabIndex - 1].getComponent(0);
				tabs.setSelectedIndex(tabIndex);
				cCmpPanel.setChromosome(chrReg.chromName());
				cCmpPanel.insertionPanel.getView().setGlobalXRange(chrReg.start(), chrReg.end());
				cCmpPanel.deletionPanel.getView().setGlobalXRange(chrReg.start(), chrReg.end());	
			}
		};		
		
		JPanel regionPanel = new JPanel(); 
		regionPanel.setLayout(new BoxLayout(regionPanel, BoxLayout.Y_AXIS));
		regionPanel.add(cctv); 
		regionPanel.add(Box.createVerticalStrut(5));
		JPanel filterPanel = new JPanel(); 
		filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS)); 
		
		// The combo box and the p-value threshold model are fields of data, so edits made here act
		// on data's own state.
		JComboBox criteriaType = data.combo;
		filterPanel.add(criteriaType);
		filterPanel.add(Box.createHorizontalStrut(20));
		DoubleTextField pValField = new DoubleTextField(data.pvalThresholdModel);
		// Fixing preferred, minimum and maximum size stops the X-axis BoxLayout from stretching
		// the field across the row.
		pValField.setPreferredSize(new Dimension(100, 27));
		pValField.setMinimumSize(new Dimension(100, 27));
		pValField.setMaximumSize(new Dimension(100, 27));
		filterPanel.add(new JLabel("P-Value Threshold")); 
		filterPanel.add(Box.createHorizontalStrut(5));
		filterPanel.add(pValField);
		regionPanel.add(filterPanel);
		tabs.add(regionPanel, "Regions");		
		genomePanel = new JPanel(); 
		tabs.add(genomePanel, "<html>Copy Number<br>Genome View</html>");
		chromosomePanel = new JPanel(); 
		tabs.add(chromosomePanel, "<html>Copy Number<br>Chromosome View</html>");
		
		// Allelic tabs exist only with zygosity data. Without it, zGenomePanel and
		// zChromosomePanel stay null and panels holds nulls.
		if(data.hasZygosity) {
			zGenomePanel = new JPanel(); 
			tabs.add(zGenomePanel, "<html>Allelic Events<br>Genome View</html>");
			zChromosomePanel = new JPanel(); 
			tabs.add(zChromosomePanel, Z_CHR_TAB); 
		}
		
		populate(); 

		getContentPane().setLayout(new BorderLayout());		
		getContentPane().add(tabs, BorderLayout.CENTER);	
		setTitle(title);
		setIconImage(ResourceLoader.loadImageAbsolute(AppInfo.smallIconUrl()));
		// The window size is taken relative to the screen size and then centred.
		setSize(DialogUtil.getHeightRelativeScreenSize(0.7, 0.6));
		setLocation(DialogUtil.getCenteredDialogLocation(this));

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE); 
	}
	
	private void typeChanged() { data.stateChanged(new ChangeEvent(this)); }

	/**
	 * Each panel is cleared before its new view is added, so the genome and chromosome tabs each
	 * end up with exactly one ContinuousComparisonPanel at index 0. showChromosomeRegion relies on
	 * that index.
	 */
	private void populate() {
		genomePanel.removeAll();
		genomePanel.setLayout(new BoxLayout(genomePanel, BoxLayout.Y_AXIS)); 
		final ContinuousComparisonPanel genomeContinousCompPanel = new ContinuousComparisonPanel(data.organism(), data.cnUpView(), data.cnDownView()); 
		genomePanel.add(genomeContinousCompPanel); 

		chromosomePanel.removeAll();
		chromosomePanel.setLayout(new BoxLayout(chromosomePanel, BoxLayout.Y_AXIS)); 
		final ContinuousComparisonPanel chromContinousCompPanel = new ContinuousComparisonPanel(data.organism(), data.cnUpView(), data.cnDownView());
		// The chromosome view starts on the organism's first listed chromosome until a region is
		// chosen.
		chromContinousCompPanel.setChromosome(data.organism().chromosomeNames()[0]);
		chromosomePanel.add(chromContinousCompPanel);
		
		// Sorts by the p-value column that data names, which is 10 for predictive power and 9 for
		// survival.
		cctv.sortColumn(data.pvalueColumnInd(), 1);

		if(data.hasZygosity) {
			zGenomePanel.removeAll(); 
			zGenomePanel.setLayout(new BoxLayout(zGenomePanel, BoxLayout.Y_AXIS)); 
			final ContinuousComparisonPanel zGenomeContinousCompPanel = new ContinuousComparisonPanel(data.organism(), data.imbalanceView(), data.lohView()); 
			zGenomePanel.add(zGenomeContinousCompPanel);
	
			zChromosomePanel.removeAll();
			zChromosomePanel.setLayout(new BoxLayout(zChromosomePanel, BoxLayout.Y_AXIS)); 
			final ContinuousComparisonPanel zChromContinousCompPanel = new ContinuousComparisonPanel(data.organism(), data.imbalanceView(), data.lohView()); 
			zChromContinousCompPanel.setChromosome(data.organism().chromosomeNames()[0]);
			zChromosomePanel.add(zChromContinousCompPanel);
			// On each data change, the allelic panels fetch fresh imbalance and LOH views instead
			// of keeping the ones built above.
			data.addChangeListener(new ChangeListener() {		
				@Override
				public void stateChanged(ChangeEvent evt) {
					zGenomeContinousCompPanel.updateViews(data.imbalanceView(), data.lohView()); 
					zChromContinousCompPanel.updateViews(data.imbalanceView(), data.lohView());
				}
			}); 
		}
		// Tells the table its rows changed so it redraws from data after the sort is set.
		cctv.getModel().fireTableDataChanged();
		// Refreshes both copy-number panels with fresh up and down views from data whenever data
		// fires a change.
		data.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				chromContinousCompPanel.updateViews(data.cnUpView(), data.cnDownView()); 
				genomeContinousCompPanel.updateViews(data.cnUpView(), data.cnDownView()); 
			}			
		});
	}
}
