/*
 * Checks in the background for annotation files that can be downloaded, shows them as an organism,
 * build and file tree in a selection dialog, and then downloads the chosen files in a second
 * background task. checkAnnotationUpdates starts the first worker, and its finishUp passes the
 * result to showTree unless the worker was cancelled. showTree either reports that there is
 * nothing new or builds the tree through createTreeModel and queues downloadAnnotations. The two
 * constructor flags only affect the case where nothing new is found.
 */
package legacy.bd.nexus;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.UISettings;
import legacy.bd.nexus.io.AnnotationDownloader;
import legacy.bd.nexus.ui.AnnotationDownloadDialog;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.util.CompletionException;

public class AnnotationsUpdater {

    /**
     * Owner frame for the selection dialog; the "nothing new" message is shown over
     * NexusFrame.currentFrame instead.
     */
    private JFrame nexusFrame;
	/**
	 * When true, a null or empty result pops up an information dialog; when false the check stays
	 * silent.
	 */
	private boolean showCheck;
	/**
	 * When true, a null or empty result still stamps the current time as the last update.
	 */
	private boolean markUpdate;

    
    public AnnotationsUpdater(JFrame nxf, boolean showCheck, boolean markUpdate) {
        this.nexusFrame = nxf;
		this.showCheck = showCheck;
		this.markUpdate = markUpdate;
    }
    
    public void checkAnnotationUpdates(){
        BdSwingxWorker<AnnotationDownloader.AnnotTree, Boolean> worker = new BdSwingxWorker<AnnotationDownloader.AnnotTree, Boolean>(false) {
            
            @Override
            protected void finishUp(boolean cancelled) {
                // A cancelled check shows nothing and leaves the last-update time unchanged.
                if (cancelled) {
                    return;
                }
                showTree(bdGet());
            }
            
            @Override
            protected AnnotationDownloader.AnnotTree compute(final ProgressDone progress) {
                progress.setText("Checking for annotation updates...");
                return new AnnotationDownloader(progress).getAnnotationTree();
            }
        };
        worker.start(false);
    }
        
    private void showTree(AnnotationDownloader.AnnotTree tree) {
        // Null and empty results are handled the same way.
        if (tree == null || tree.isEmpty()) {
			if(showCheck) {
				Box vbox = Box.createVerticalBox();
				vbox.add(new JLabel("No new annotations available for download."));		        
				JOptionPane.showOptionDialog(NexusFrame.currentFrame, vbox, "Message", 
						JOptionPane.OK_OPTION,JOptionPane.INFORMATION_MESSAGE, null, new String[] { "Ok" }, "Ok");
			}
			// Only an empty result is stamped here; a non-empty result gets its stamp only after a
			// successful download in downloadAnnotations.
			if(markUpdate){
				UISettings.setLastUpdate(new Date());
			}
            return;
        }
        DefaultMutableTreeNode treeNode = createTreeModel(tree);
        AnnotationDownloadDialog dialog = new AnnotationDownloadDialog(nexusFrame, treeNode);
        
        final List<String> filenames = dialog.getSelectedFileNames();
        // An empty selection downloads nothing and leaves the last-update time unchanged, even
        // when markUpdate is set.
        if (!filenames.isEmpty()) { 
            // The download worker is started on a later turn of the event queue, after showTree
            // has returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    downloadAnnotations(filenames);
                }
            });
        }
    }
    
    /**
     * Builds three levels under a "Root" node: organism, then build, then file name, in the
     * iteration order of the maps. Only build labels are rewritten, so "38_1" is shown as "38.1";
     * the file-name leaves keep their exact strings, and those strings are what the dialog returns
     * for download.
     */
    private DefaultMutableTreeNode createTreeModel(AnnotationDownloader.AnnotTree tree) {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Root");
        
        for (String org : tree.keySet()) {
            DefaultMutableTreeNode orgNode = new DefaultMutableTreeNode(org);
            rootNode.add(orgNode);
            
            Map<String, List<String>> bTree = tree.get(org);

            for (String build : bTree.keySet()) {
                DefaultMutableTreeNode buildNode = new DefaultMutableTreeNode(build.replaceAll("_", "."));
                orgNode.add(buildNode);

                for (String filename : bTree.get(build)) {
                    DefaultMutableTreeNode fileNode = new DefaultMutableTreeNode(filename);
                    buildNode.add(fileNode);
                }
            }
        }
        
        return rootNode;
    }
    
    private void downloadAnnotations(final List<String> filenames) {
        BdSwingxWorker<List<String>, Boolean> worker = new BdSwingxWorker<List<String>, Boolean>() {
            
            @Override
            protected List<String> compute(ProgressDone progress) {
                // The result is a list of error strings, one per failure, so an empty list means
                // everything downloaded.
                return new AnnotationDownloader(progress).download(filenames);
            }
            
            @Override
            protected void finishUp(boolean cancelled) {
                if (!cancelled) {
                    List<String> errors = bdGet();
                    if (!errors.isEmpty()) {
                        // The exception is thrown before the time is stamped, so a failed download
                        // leaves the last-update time unchanged.
                        throw new CompletionException("Annotations update failed.\nContact Examplegen for support");
                    }
					UISettings.setLastUpdate(new Date());
                }
            }
        };
        
        worker.start(false);
    }

}
