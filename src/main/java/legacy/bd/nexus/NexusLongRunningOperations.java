/*
 * Static entry points that run project work through background workers: analysis, loading
 * descriptors from a file, adding given descriptors, and loading a project file, each delegating
 * the real work to NexusCore.current(). addSamples can chain into performAnalysis once adding
 * finishes, and a successful analysis may open the single-sample drill-down on the event thread.
 */
package legacy.bd.nexus;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingUtilities;

import legacy.bd.framework.ProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.DataDescriptorLoader;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.CNDataDescriptorLoader;
import legacy.bd.nexus.ui.UIConstants;
import legacy.bd.nexus.ui.options.DisplayOptions;
import legacy.bd.nexus.ui.sampledrilldown.SingleSampleDrillDownPanel;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.util.WorkerUtil;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.CompletionException;
import legacy.bd.util.HtmlUtil;

public class NexusLongRunningOperations {
	/**
	 * Cancelable analysis; after success, the drill-down window opens only if the display option
	 * is on and exactly one sample is selected.
	 */
	public static void performAnalysis() {
		WorkerUtil.run(new WorkerUtil.Computation<Boolean>() {
			public Boolean run(ProgressDone progress) throws Exception {
				return NexusCore.current().performAnalysis(progress);
			}

			public boolean isCancelable() {
				return true;
			}

			public void finishUp(Boolean succeeded) {
				if (succeeded) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							NexusCore core = NexusCore.current();
							List<Sample> samples = core.projectTableModel().getSelectedSamples();
							if (DisplayOptions.getInstance().showSampleDrillWindow() && samples.size() == 1) {
								SingleSampleDrillDownPanel.launch(SwingxUIClient.getFrame(), 
																  core.data().project().getOrganism(),
																  samples.get(0));
							}
						}
					});
				}
			}

			public void computationCanceled() {}
		});
	}

	// Reads the data descriptors from the given file and adds the samples to the current project.
	public static void loadData(File file) {
		final DataDescriptorLoader loader;
		// The file's directory is remembered under descriptor.browse.dir before parsing, even if
		// parsing then fails.
		BdPropertyManager.put(UIConstants.UI_SETTINGS_FILE, "descriptor.browse.dir", file.getParent());
		try {
			loader =  new CNDataDescriptorLoader(NexusCore.current().project());
			final List<DataDescriptor> descs = loader.loadDataDescriptors(file, "Sample Name", false);
			List<String> warnings = loader.getWarnings();
			// Warnings are shown as an HTML dialog but do not stop the load.
			if (!warnings.isEmpty()) {
				String htmlMsg = HtmlUtil.toBreakedLines(warnings);
				SwingxUIClient.getInstance().displayHtmlMessageDialog(htmlMsg, "Warnings", false);
			}
			BdSwingxWorker worker = new BdSwingxWorker() {
				@Override protected Object compute(ProgressDone progress) {
					NexusCore.current().data().addSamples(descs, progress);
					return null;
				}

				@Override protected void finishUp(boolean cancelled) {} 
			};
			worker.start(true);
		} catch (IOException ex) {
			// Read errors are rethrown unchecked as CompletionException, and no samples are added
			// in that case.
			throw new CompletionException(ex);
		}
	}

	public static void addSamples(final List<DataDescriptor> descs, final boolean analyze) {
		final BdSwingxWorker worker = new BdSwingxWorker(true) {
			@Override protected Object compute(ProgressDone progress) {
				NexusCore.current().data().addSamples(descs, progress);
				return null;
			}

			@Override protected void finishUp(boolean cancelled) {
				// Analysis is queued whenever analyze is true, whatever the cancelled flag says.
				if (analyze) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							performAnalysis();
						}
					});
				}
			} 
		};
		worker.start(false);
	}

	public static void loadProject(final File file) {
		WorkerUtil.run(new WorkerUtil.Progressable<Object>() {
			@Override public Object run(ProgressDone progress) throws Exception{
				NexusCore.current().loadProject(file, progress);
				return null;
			}

			// Project loading cannot be cancelled once started.
			@Override public boolean isCancelable() {
				return false;
			}
		});
	}
}
