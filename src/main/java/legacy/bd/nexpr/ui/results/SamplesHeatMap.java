/*
 * Builds a multi-view heat map panel from a probe by sample matrix. Rows are remapped to factored
 * probes and optionally transformed per row; that one matrix feeds all three views and both
 * clusterings, so they share values and a single color map. The same sample and probe factor
 * managers feed the aggregate views and the factor menus. A cancelled clustering ends construction
 * with SwallowException.
 */
package legacy.bd.nexpr.ui.results;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.MapProgress;
import legacy.bd.framework.Progress;
import legacy.bd.framework.SwallowException;
import legacy.bd.math.MeanVar;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.RowBasedDenormDataMatrix;
import legacy.bd.math.datamatrix.RowBasedZScoreDataMatrix;
import legacy.bd.math.datamatrix.RowHeaderMappedDataMatrix;
import legacy.bd.nexcommon.FactorManager;
import legacy.bd.nexcommon.Factored;
import legacy.bd.nexcommon.clustering.Dendogram;
import legacy.bd.nexcommon.clustering.ThresholdedDendrogram;
import legacy.bd.nexcommon.ui.PersistentColorScheme;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.model.SampleDataModel;
import legacy.bd.nexpr.model.Sample;
import legacy.bd.nexpr.settings.ClusteringSettings;
import legacy.bd.nexpr.settings.NexprSettings;
import legacy.bd.nexpr.settings.SamplesHeatMapSetting;
import legacy.bd.ui.CancelledException;
import legacy.bd.ui.DataMatrixHeatMap;
import legacy.bd.ui.HeatMap;
import legacy.bd.ui.UpDownColorMap;
import legacy.bd.util.Pair;

/**
 * Heat maps of probes (rows) over samples (columns): the values themselves, their means over the
 * groups of samples sharing the selected sample factors, and their means over groups of both
 * probes (by user probe labels) and samples. The color range and colors follow the project's heat
 * map settings. The samples view is ordered by, and shows the trees of, the sample and probe
 * clusterings of the clustering settings.
 */
public class SamplesHeatMap extends MultiViewHeatMapPanel<Sample> {
    private static final String SAMPLES = "Samples";
    private static final String SAMPLE_GROUPS = "Sample Groups";
    private static final String PROBE_AND_SAMPLE_GROUPS = "Probe and Sample Groups";

    public SamplesHeatMap(DataMatrix<String, Sample> dm) {
        // Progress goes to an object the caller never sees.
        this(dm, new AbsorbingProgressDone());
    }

    /**
     * Suppressions cover the raw HeatMap casts at addView.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public SamplesHeatMap(DataMatrix<String, Sample> dm, Progress progress) {
        NexprProject project = NexprProject.currentProject();
        SamplesHeatMapSetting setting = project.settings().samplesHeatMapOption();

        // Probes become factored by their user labels, so they can be grouped like samples.
        DataMatrix<Factored, Sample> probeData =
            new RowHeaderMappedDataMatrix<Factored, Sample, String>(dm, project.userProbeLabels().probeToFactored());
        DataMatrix<Factored, Sample> shown;
        // The z-score and denorm ranges use row-based matrices; any other range shows the mapped
        // values unchanged.
        switch (setting.getColorRange()) {
        case SamplesHeatMapSetting.PWZSCORE_RANGE:
            shown = new RowBasedZScoreDataMatrix<Factored, Sample>(probeData, true);
            break;
        case SamplesHeatMapSetting.PWDENORM_RANGE:
            shown = new RowBasedDenormDataMatrix<Factored, Sample>(probeData, true);
            break;
        default:
            shown = probeData;
        }
        // The blue-yellow option gives blue to yellow; every other option gives green to red.
        Color low = setting.getColorOption() == SamplesHeatMapSetting.BLUE_YELLOW_COLOR_OPTION ? Color.BLUE : Color.GREEN;
        Color high = setting.getColorOption() == SamplesHeatMapSetting.BLUE_YELLOW_COLOR_OPTION ? Color.YELLOW : Color.RED;
        // Statistics are taken over the shown values, after any row transform, so the color centre
        // follows that transform.
        MeanVar mv = new MeanVar(shown);
        // Centred on the mean of all values, two standard deviations reach the full colors.
        UpDownColorMap colorMap = new UpDownColorMap(low, Color.BLACK, high, Color.WHITE, mv.mean, Math.sqrt(mv.var), 2.0);

        SampleDataModel sampleModel = project.getSampleDataModel();
        FactorManager<Sample> sampleFactors = new FactorManager<Sample>("Sample Factors", dm.colHeaders());
        // Probe factors come from the remapped row headers, which carry the user probe labels.
        FactorManager<Factored> probeFactors = new FactorManager<Factored>("Probe Labels", shown.rowHeaders());
        // The scheme gets its own list copy of the row headers.
        PersistentColorScheme probeColors = new PersistentColorScheme(new ArrayList<Factored>(shown.rowHeaders()));
        initialize(sampleFactors, sampleModel.getColorScheme(), probeFactors, probeColors);

        HeatMap samplesMap = new DataMatrixHeatMap(shown, colorMap);
        // Columns are labelled by sample and rows by the probe names of dm, not by the factored
        // headers.
        addView(samplesMap, SAMPLES, new DefaultLabeler(dm.colHeaders()), new DefaultLabeler(dm.rowHeaders()));
        ClusteringSettings clustering = NexprSettings.currentSettings().clustering();
        try {
            // dendrogram is a field of the parent panel; the two clusterings report to separate
            // sub-ranges of one progress.
            dendrogram = clustering.clusterSamples(shown, new MapProgress(progress, 0, 0.5));
            Pair<Dendogram, Double> probeTree = clustering.clusterProbes(shown, new MapProgress(progress, 0.5, 0.5));
            // Pair.first is the tree and Pair.second its threshold.
            getView(SAMPLES).setColumnClustering(new ThresholdedDendrogram(dendrogram.first, dendrogram.second), true);
            getView(SAMPLES).setRowClustering(new ThresholdedDendrogram(probeTree.first, probeTree.second), true);
        } catch (CancelledException ce) {
            // A cancel abandons the whole panel rather than showing it unclustered.
            throw new SwallowException();
        }

        // Columns here are groups of samples by sampleFactors; rows keep the probe names of dm.
        ColumnFactorAggregateHeatMap groupsMap = new ColumnFactorAggregateHeatMap(shown, sampleFactors, colorMap);
        addView((HeatMap) groupsMap, SAMPLE_GROUPS, new DefaultLabeler(groupsMap.columnHeaders()),
                new DefaultLabeler(dm.rowHeaders()));

        // Rows are grouped by probe labels and columns by sample factors, so both axes get their
        // own labels.
        RowAndColumnFactorAggregateHeatMap bothMap =
            new RowAndColumnFactorAggregateHeatMap(shown, probeFactors, sampleFactors, colorMap);
        addView((HeatMap) bothMap, PROBE_AND_SAMPLE_GROUPS, new DefaultLabeler(bothMap.columnHeaders()),
                new DefaultLabeler(bothMap.rowHeaders()));

        // The factor menus are added after every view, with the toolbar last.
        menuBar.add(sampleFactors.createFactorMenu(sampleModel.factorColors(), this));
        menuBar.add(probeFactors.createFactorMenu(probeColors.getFactorColrors(), this));
        menuBar.add(toolBar);
    }
}
