/*
 * Provides the genome-wide insertion/deletion panel, adding a region drill-down tool and menu
 * actions for Table, Export BGR, Enrichments and Cluster. Long work runs in a BdSwingxWorker's
 * compute, and windows are built in finishUp. Filtering saves the current zoom rectangle in the
 * shared DisplayOptions before analysis, and the constructor restores it and clears the flag.
 * Clustering turns per-sample cluster numbers into a named project factor and then switches the
 * view to show that factor.
 */
package legacy.bd.nexus.ui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.nexcommon.ui.KeyValueInputDialog;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.NexusLongRunningOperations;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.cluster.Clustering;
import legacy.bd.nexus.cluster.ClusteringOptions;
import legacy.bd.nexus.data.Factor;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.ui.cghgsea.CghGoGseaModel;
import legacy.bd.nexus.ui.cghgsea.CghGoGseaTabs;
import legacy.bd.nexus.ui.cluster.ClusteringResult;
import legacy.bd.nexus.ui.loader.ProjectTableModel;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.options.FilterOptionsDialog;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.CancelledException;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.ui.table.ColumnVisibilityModel;
import legacy.bd.util.Pair;

public class GenomeInsertionDeletionPanel extends AbstractInsertionDeletionPanel
{

    private ProjectTableModel projectTableModel;
    private AbstractAction enrichAction;
    private JFrame enrichmentFrame;

    public GenomeInsertionDeletionPanel(CGHDisplayModel model,
	    ProjectTableModel projectTableModel)
    {
	super(model);
	this.projectTableModel = projectTableModel;
	customInitComponents();

	// Restore the zoom rectangle saved before filtering.
	if (DisplayOptions.getInstance().useZoomRect
		&& DisplayOptions.getInstance().zoomRect != null) {
	    aggregatePanel.getView().setGlobalRect(
		    DisplayOptions.getInstance().zoomRect);
	}
	// Clearing the flag means only the first panel built after a filter run reuses the saved
	// rectangle.
	DisplayOptions.getInstance().useZoomRect = false;
    }

    @Override
    protected void addTools()
    {
	super.addTools();
	toolBar.addSeparator();
	toolBar.add(createRegionDrillDownButton(displayModel.cghResults()));
    }

    @Override
    protected InsertionDeletionPanel.ViewInfo createViewInfo()
    {
	return new InsertionDeletionPanel.GenomeViewInfo()
	{
	    @Override
	    public void handleAggregateClick(double x, double y)
	    {
		doAggregateClick(x, y);
	    }
	};
    }

    @Override
    protected void customInitComponents()
    {
	super.customInitComponents();

	enrichAction = new AbstractAction("Enrichments") 
	{
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
		computeEnrichments();
	    }
	};

	AbstractAction clusterAction = new AbstractAction("Cluster") 
	{
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
		performClustering();
	    }
	};

	AbstractAction tableAction = new AbstractAction("Table")
	{
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
		BdSwingxWorker<CGHTableModel,Object> worker =
		        new BdSwingxWorker<CGHTableModel,Object>()
		{
		    @Override
		    public CGHTableModel compute(ProgressDone progress)
		    {
			CGHTableModel result = 
			        displayModel.getCGHTableModel(progress, true);
			if (result != null) {
			    // Column visibility is backed by the UI state properties, using keys prefixed
			    // "show-".
			    ColumnVisibilityModel cvm = new ColumnVisibilityModel("show-", NexusCore.current().getUIState().getProperties());
			    result.setVisibilityModel(cvm);
			    result.fillOptionalColumns();
			    result.switchState();
			}
			return result;
		    }

		    @Override
		    public void finishUp(boolean cancelled)
		    {
			if (!cancelled) {
			    // Places the dialog 10 px inside the window on every side; for example, a window
			    // at (100,50) sized 800x600 gives a dialog at (110,60) sized 780x580.
			    Window w = (Window)getTopLevelAncestor();
			    JDialog tableView = new JDialog(w, "Table", Dialog.ModalityType.APPLICATION_MODAL);
			    tableView.getContentPane().add(new CGHTableView(bdGet()));
			    
			    Point pos = w.getLocation();
			    pos.x += 10; pos.y += 10;
			    tableView.setLocation(pos);
			    Dimension sz = w.getSize();
			    sz.width -= 20; sz.height -= 20;
			    tableView.setSize(sz);
			    
			    // The dialog is application-modal, so setVisible blocks until it closes; deferring
			    // it lets finishUp return first.
			    SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
				    tableView.setVisible(true);
				}
			    });
			}
		    }
		};
		worker.start(true);
	    }
	};

	AbstractAction exportAction = new AbstractAction("Export BGR")
	{
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
		Exporter exp = new Exporter(GenomeInsertionDeletionPanel.this);
		// On the "Allelic Ratio" card, imbalance and anyLoss are exported in place of up and down
		// gains and losses.
		ValuedGenome<Integer> up = "Allelic Ratio".equals(aggregatePanel
			.getCard()) ? displayModel.sampleAggregate().imbalance
			: displayModel.sampleAggregate().up;
		ValuedGenome<Integer> down = "Allelic Ratio"
			.equals(aggregatePanel.getCard()) ? displayModel
			.sampleAggregate().anyLoss
			: displayModel.sampleAggregate().down;
		exp.exportBedGraf(displayModel.sampleAggregate().count, down, up);
	    }
	};

	ArrayList<AbstractAction> actions = new ArrayList<AbstractAction>();

	actions.add(tableAction);
	actions.add(exportAction);
	// Enrichments is offered only when the capability is enabled and the product code is not "NM";
	// Cluster depends only on its own capability.
	if (CapabilityManager.enableEnrichmentComp()
	        && ! "NM".equals(AppInfo.productCode())) {
	    actions.add(enrichAction);
	}
	if (CapabilityManager.enableClusterComp()) {
	    actions.add(clusterAction);
	}

	idMenuBar.add(Box.createHorizontalStrut(5));
	idMenuBar.add(UIUtil.createActionPanel(actions.toArray(new AbstractAction[0]), false, 3));
    }

    @Override
    protected void performFiltering()
    {
	FilterOptionsDialog dialog = new FilterOptionsDialog(
		(JFrame) getTopLevelAncestor());
	if (dialog.performAnalysis()) {
	    // Saving the zoom before analysis lets the panel rebuilt afterwards restore it through its
	    // constructor.
	    DisplayOptions.getInstance().zoomRect = aggregatePanel.getView()
		    .globalRect();
	    DisplayOptions.getInstance().useZoomRect = true;
	    NexusLongRunningOperations.performAnalysis();
	}
    }

    private void computeEnrichments()
    {
	// Only one enrichment window is kept; a second request brings the existing window back instead
	// of recomputing.
	if (enrichmentFrame != null) {
	    enrichmentFrame.setExtendedState(Frame.NORMAL);
	    enrichmentFrame.toFront();
	    return;
	}

	final CghGoGseaModel gseaModel = displayModel.createCghToGoGseaModel();
	BdSwingxWorker worker = new BdSwingxWorker()
	{
	    @Override
	    protected Object compute(ProgressDone progress)
	    {
		// Cancellation is swallowed here; finishUp still receives the worker's cancelled flag.
		try {
		    gseaModel.buildTableModels(progress);
		} catch (CancelledException ex) {
		}
		return null;
	    }

	    @Override
	    protected void finishUp(boolean cancelled)
	    {
		if (!cancelled) {
		    CghGoGseaTabs tabs = new CghGoGseaTabs(gseaModel);
		    JComponent tp = tabs.getTabbedPane();
		    enrichmentFrame = SwingxUIClient.getInstance()
			    .createSecondaryFrame(tp, 0.7f, 0.7f);

		    enrichmentFrame.addWindowListener(new WindowAdapter()
		    {
			@Override
                        public void windowClosing(WindowEvent e)
			{
			    // Clearing the field when the window is closed lets the next request build a fresh
			    // frame.
			    enrichmentFrame = null;
			}
		    });

		    AbstractAction closeAction = new AbstractAction("Close")
		    {
			@Override
                        public void actionPerformed(ActionEvent ae)
			{
			    enrichmentFrame.setVisible(false);
			    enrichmentFrame.dispose();
			    enrichmentFrame = null;
			}
		    };
		    tabs.setFrame(enrichmentFrame, closeAction);
		    enrichmentFrame.setVisible(true);
		}
	    }
	};
	worker.start(true);
    }

    private void performClustering()
    {
	BdSwingxWorker worker = new BdSwingxWorker()
	{
	    private Clustering clust;

	    @Override
	    public Boolean compute(ProgressDone progress)
	    {
		// If clustering is cancelled, clust becomes null, yet compute still returns TRUE, so
		// finishUp proceeds.
		clust = ProgramSpecificBehaviors.current().cluster();
		try {
		    clust.cluster(displayModel, progress);
		} catch (CancelledException ce) {
		    clust = null;
		}
		return Boolean.TRUE;
	    }

	    @Override
	    public void finishUp(boolean cancelled)
	    {
		if (cancelled) {
		    return;
		}

		// Deferred so the name-and-prefix dialog opens after the worker has finished.
		SwingUtilities.invokeLater(new Runnable()
		{
		    @Override
		    public void run()
		    {
			finishClusteringLater(new ClusteringResult()
				.getResults(clust));
		    }
		});
	    }
	};
	worker.start(true);
    }

    private void finishClusteringLater(Map<Sample, Integer> clusterResult)
    {
	// The dialog's first value is the factor name and its second is the cluster label prefix; null
	// means the user backed out, and nothing changes.
	Pair<String, String> pmap = new LocalClusterResultInputDialog()
		.getInput();
	if (pmap == null)
	    return;
	String clusterPrefix = pmap.second;
	String factorName = pmap.first;

	for (Sample sample : clusterResult.keySet()) {
	    // Each sample's value is the prefix followed by its cluster number, so prefix "C" with
	    // cluster 2 gives "C2"; each sample's descriptor is saved separately.
	    sample.setFactorValue(factorName, clusterPrefix
		    + clusterResult.get(sample));
	    sample.saveSampleDescriptor("Save Clustering Results");
	}

	// The factor is looked up only after every sample has a value, then it records the selected
	// clustering algorithm, is shown as a table column and saved, and becomes the current view
	// selection.
	Factor factor = Project.currentProject().getFactor(factorName);
	factor.setClusteringAlgo(ClusteringOptions.instance()
		.getSelectedAlgorithm().getClusteringAlgoNode());
	projectTableModel.makeNewColumnVisible(factorName);
	projectTableModel.updateState(false);
	Project.currentProject().saveFactors();
	addFactor(factor.getName());
	setViewSelection("Factor Aggregates");
	setFactorSelection(factorName);
    }

    // Validation for cluster result input
    private class LocalClusterResultInputDialog extends KeyValueInputDialog
    {
	LocalClusterResultInputDialog()
	{
	    super(SwingxUIClient.getFrame(), "Specify result name",
		    "Result Name", "Cluster Prefix");
	}

	@Override
	protected boolean isInputValid(String key, String value)
	{
	    // Base validation runs first; a rejection there skips the overwrite prompt.
	    if (!super.isInputValid(key, value)) {
		return false;
	    }

	    // Reusing an existing factor name asks before overwriting: Yes accepts, No rejects, and
	    // any other choice falls through and accepts.
	    if (Project.currentProject().getFactorNames().contains(key)) {
		int choice = UIClient.getInstance().displayChoice(
			"Factor " + key + " already exists.\n"
				+ "Do you want to overwrite values?", "Alert",
			new String[] { "Yes", "No" });
		if (choice == JOptionPane.YES_OPTION)
		    return true;
		if (choice == JOptionPane.NO_OPTION)
		    return false;
	    }

	    return true;
	}
    }
}
