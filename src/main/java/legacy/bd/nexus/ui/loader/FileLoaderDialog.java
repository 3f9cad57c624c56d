/*
 * Runs a modal dialog that gathers sample data files for the current project, turns them into
 * DataDescriptor objects and hands them to the core to add as samples. Choosing a processing type
 * in the combo box calls replaceType. That resets the shared collections and rebuilds the centre
 * panel: either an ImaGeneFileLoaderPanel or a file list with an optional probe-type box and
 * settings guide. Single-sample types collect File objects in fileList, which become descriptors
 * only when Done is pressed. Multi-sample types parse each chosen file on a background worker and
 * fill the parallel sampleIDs and descriptors lists. With the guide active, Done first saves the
 * guide's settings and may download a correction file, then imports and runs analysis.
 */
package legacy.bd.nexus.ui.loader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.io.ZipUtils;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.io.ApacheHTMLDownloader;
import legacy.bd.nexcommon.settings.ProcessingType;
import legacy.bd.nexcommon.settings.ProcessingTypeStorage;
import legacy.bd.nexcommon.settings.ProcessingTypes;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.NexusLongRunningOperations;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.io.IlluminaKeyValueStream;
import legacy.bd.nexus.settings.CGHProcessingTypes;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.nexus.settings.DNAProcessingTypes;
import legacy.bd.nexus.settings.affy.AffyCelProcessType;
import legacy.bd.nexus.settings.affy.AffyMIPProcessType;
import legacy.bd.nexus.settings.custom.CustomProcessingType;
import legacy.bd.ui.BdStatusBar;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.ComponentTitledBorder;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.FileUtil;
import legacy.bd.ui.ProgressAdapter;
import legacy.bd.ui.ResourceLoader;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.CompletionException;
import legacy.bd.util.DataCheckException;
import legacy.bd.util.Pair;
import legacy.bd.util.StringUtil;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXTable;

/**
 * Only showDialog creates instances, because the constructor is private; each instance holds the
 * state for one loading session.
 */
public class FileLoaderDialog extends JDialog {

    /**
     * ILLUM_ID and ILLUM_NAME are column headings searched for in the report files, and ILLUM_NAME
     * is also the parameter key for the sample name. ILLUM_TYPE must equal the processing-type
     * name shown in the combo box.
     */
    private static final String ILLUM_NAME = "Sample Name",
        ILLUM_ID = "Sample ID", ILLUM_TYPE = "Illumina";

    /**
     * Captured once at construction; every duplicate check, organism lookup and remote path in
     * this dialog uses this project.
     */
    private Project project = NexusCore.current().project();
    private DNAProcessingTypes procTypes;
    private JPanel mainPanel;
    private JComboBox procTypesCB, probeMappingsCB;
    /**
     * Files collected for single-sample types; each file becomes one sample named after the file
     * name without its suffix.
     */
    private ArrayList<File> fileList;
    private boolean imaGene;
    private SampleListTableModel model;
    /**
     * multisample decides which list the table shows, which browse path runs and which branch
     * performDone takes.
     */
    private boolean multisample, customPt;
    /**
     * Kept parallel with sampleIDs: every add path appends to both, and removeRows filters both
     * with the same mask. It is null when the selected type is not multi-sample.
     */
    private ArrayList<DataDescriptor> descriptors;
    private ArrayList<String> sampleIDs;
    private JPanel actionsPanel;
    private AbstractAction okAction, delAction;
    private ImaGeneFileLoaderPanel imgPanel;
    private JXTable table;
    private SettingsGuidePanel guidePanel;
    private JCheckBox  useGuideCheckbox;
    /**
     * Name of the systematic correction folder for the current type. Null means no guide panel was
     * built, and okAction then imports directly.
     */
    private String arrayType;
    /**
     * Used to check for, list and download correction files under the remote data folder, keyed by
     * paths relative to it.
     */
    private ApacheHTMLDownloader htmlDownloader = 
        new ApacheHTMLDownloader(
            "http://www.downloads.example/", "nexus_data", null);
    private BdStatusBar statusBar;

    public static final Icon HELP_ICON = ResourceLoader.loadIcon("help.png");
    /**
     * Sized to a fraction of the screen and centred on the main frame. setModal(true) comes before
     * setVisible, so this call blocks until the dialog is disposed.
     */
    public static void showDialog() {
        FileLoaderDialog fld = new FileLoaderDialog();
        fld.setSize(DialogUtil.getHeightRelativeScreenSize(0.6f, 0.6f));
        fld.setLocation(DialogUtil.getCenteredLocation(
                SwingxUIClient.getFrame(), fld));
        fld.setModal(true);
        fld.setVisible(true);
    }

    private FileLoaderDialog() {
        super(SwingxUIClient.getFrame(), "Add Sample Data");
        mainPanel = new JPanel();
        mainPanel.setLayout(new MigLayout());
        setLayout(new MigLayout("fill"));

        procTypes = ProgramSpecificBehaviors.current().createProcessingTypes();
        String[] ptNames;
        // With the restricted capability only one type is offered, and procTypes.get may not be
        // consulted for any other name.
        if (CapabilityManager.isIGOnly())
            ptNames = new String[] {"ImaGene"};
        else
            ptNames = procTypes.getProcessingTypeNames();
        procTypesCB = new JComboBox(ptNames);
        procTypesCB.addItemListener(new ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                // Selection changes fire both DESELECTED and SELECTED events; reacting only to
                // SELECTED runs replaceType once per change. The name is stored in UI state so the
                // next dialog reopens on it.
                if (ItemEvent.SELECTED == e.getStateChange()) {
                    String selItem = (String) e.getItem();
                    replaceType(selItem);
                    NexusCore.current().getUIState().setDataType(selItem);
                }
            }
        });
        matchWidth(procTypesCB);
        JPanel northPanel = new JPanel();
        northPanel.setLayout(new MigLayout("fill"));
        northPanel.add(new JLabel("Type"), "span 2");
        northPanel.add(procTypesCB, "span 4");
        northPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 2));
        getContentPane().add(northPanel, "span, grow, wrap");
        getContentPane().add(mainPanel, "span, grow, wrap");

        okAction = new AbstractAction("Done") {
            public void actionPerformed(ActionEvent ae) {
                // Direct import when this type has no correction guide, the guide was never built,
                // or the user unticked it.
                if (arrayType == null || useGuideCheckbox == null || 
                    !useGuideCheckbox.isSelected()) {
                    //import samples
                    performDone(false);
                    return;
                } else {
                    // Settings are written before the worker starts, so the analysis that follows
                    // the import uses the guide's values.
                    updateSettingsUsingGuideSettings();
                    
                    ProgressAdapter progressAdapter = 
                        new ProgressAdapter(statusBar, true, false);
                    
                    BdSwingxWorker<Boolean, Object> worker = 
                        new BdSwingxWorker<Boolean, Object>(
                            FileLoaderDialog.this, false) {
                        
                        protected Boolean compute(ProgressDone progress) {
                            
                            //Download the correction file from the
                            // systematic correction folder if it is
                            // not available locally.
                            File corrFile = guidePanel.getCorrectionFile();
                            
                            // A download is attempted only when the guide names a correction file
                            // that is not already on disk.
                            if (corrFile != null && !corrFile.exists()) {
                                
                                progressAdapter.setText(
                                    "Downloading correction file for " +
                                    "selected array type");
                                
                                // Remote path is
                                // species/build/systematic_correction/arrayType/fileName. For
                                // species S, build B, array type T and file c.txt it is
                                // S/B/systematic_correction/T/c.txt.
                                String fn = 
                                    project.getOrganism().species() + "/" + 
                                    project.getOrganism().build() + 
                                    "/systematic_correction/" + 
                                    arrayType + "/" + corrFile.getName();
                                
                                Date lastModDate = 
                                    htmlDownloader.getLastModified(fn);
                                
                                // A null last-modified date is treated as "not on the server". The
                                // same lookup is then retried with the file name given a .zip
                                // suffix, and corrFile is switched to that name.
                                if (lastModDate == null) {
                                    //try .zip extension for the downloaded
                                    // correction file
                                    corrFile = FileUtil.replaceSuffix(
                                        corrFile, ".zip");
                                    
                                    fn = project.getOrganism().species() + "/" + 
                                        project.getOrganism().build() + 
                                        "/systematic_correction/" + 
                                        arrayType + "/" + corrFile.getName();
                                    
                                    lastModDate = htmlDownloader.getLastModified(fn);
                                }
                                
                                // If neither name was found nothing is downloaded, but compute
                                // still returns TRUE and the import goes ahead.
                                if (lastModDate != null) {
                                    boolean success = htmlDownloader.download(
                                        corrFile.getParent(), 
                                        "http://www.downloads.example/nexus_data/" + 
                                        fn, 
                                        corrFile.getName(), 
                                        progressAdapter);
                                    
                                    // Zip archives are extracted into the same folder and the
                                    // archive is then deleted. An extraction IOException is
                                    // wrapped in CompletionException so it leaves compute.
                                    if (success && corrFile.getName().endsWith(".zip")) {
                                        //if downloaded file is .zip, unzip it
                                        progressAdapter.setText("Unzipping file...");
                                        try {
                                            ZipUtils.unzip(
                                                corrFile, corrFile.getParentFile(), 
                                                progressAdapter);
                                        } catch (IOException ioe) {
                                            throw new CompletionException(ioe);
                                        }
                                        corrFile.delete();
                                    }
                                }
                            }
                            return Boolean.TRUE;
                        }
                        
                        // finishUp hands back to the event thread with invokeLater, restores
                        // normal closing and then imports with analyze set to true.
                        protected void finishUp(boolean cancelled) {    
                            
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    //allow closing the dialog again
                                    FileLoaderDialog.this.setDefaultCloseOperation(
                                        JDialog.DISPOSE_ON_CLOSE);
                                    
                                    //import samples
                                    performDone(true);
                                }
                            });
                            
                        }
                    };
                    //this is going to take some time, so don't dispose dialog
                    // before it's done
                    FileLoaderDialog.this.setDefaultCloseOperation(
                        JDialog.DO_NOTHING_ON_CLOSE);
                    // Closing is blocked while the worker runs, so the dialog cannot be disposed
                    // in mid-download; finishUp restores DISPOSE_ON_CLOSE.
                    worker.start(false);
                }
            }
        };
        // Stays disabled until browse, a descriptor worker or the ImaGene panel reports that
        // something can be imported.
        okAction.setEnabled(false);
        
        delAction = new AbstractAction("Remove") {
            public void actionPerformed(ActionEvent e) {
                // JXTable can sort its rows, so view indices are converted to model indices before
                // removeRows, which indexes the underlying lists.
                int[] rows = table.getSelectedRows();
                for (int i = 0; i < rows.length; i++)
                    rows[i] = table.convertRowIndexToModel(rows[i]);
                model.removeRows(rows);
            }
        };
        delAction.setEnabled(false);
        addGeneralActions();

        statusBar = new BdStatusBar();
        getContentPane().add(statusBar, "span, grow, wrap");
        
        // The combo box starts on ptNames[0] without firing an item event, so replaceType must be
        // called directly for that case. A different stored name fires SELECTED through
        // setSelectedItem. If that name is not in the list, the selection stays unchanged and the
        // current item is loaded explicitly.
        String dataType = NexusCore.current().getUIState().getDataType();
        if (dataType == null || "".equals(dataType.trim()) || 
            dataType.equalsIgnoreCase(ptNames[0]))
            replaceType(ptNames[0]);
        else {
            procTypesCB.setSelectedItem(dataType);
            if (!dataType.equals(procTypesCB.getSelectedItem()))
                replaceType((String) procTypesCB.getSelectedItem());
        }
    }

    /**
     * analyze is true only on the guide path. Multi-sample descriptors go to addSamples together
     * with the flag; single-sample files are added synchronously and analysis is started
     * afterwards.
     */
    private void performDone(boolean analyze) {
        if (multisample) {
            // An empty descriptor list leaves the dialog open and does nothing.
            if (!descriptors.isEmpty()) {
                setVisible(false);
                dispose();
                NexusLongRunningOperations.addSamples(descriptors, analyze);
            }
        } else {
            // addFilesToProject returns false when there was nothing to add. The dialog then stays
            // open and the table is refreshed.
            if (addFilesToProject()) {
                setVisible(false);
                dispose();
                
                if (analyze)
                    NexusLongRunningOperations.performAnalysis();
            } else
                model.fireTableDataChanged();
        }
    }

    /**
     * Cancel only hides and disposes the dialog; no collected data is applied.
     */
    private void addGeneralActions() {
        // done and cancel actions
        AbstractAction closeAction =
            new AbstractAction("Cancel") {
                public void actionPerformed(ActionEvent ae) {
                    setVisible(false);
                    dispose();
                }
            };
        AbstractAction[] actions = {okAction, closeAction};
        actionsPanel = UIUtil.createActionPanel(actions, true, 10);
        getContentPane().add(actionsPanel, "span, grow, wrap");
    }

    /**
     * A width of 1000 is set as both maximum and preferred width so the component stretches across
     * its layout cell; the preferred height is left unchanged.
     */
    private void matchWidth(Component comp) {
        Dimension dim = new Dimension(1000, comp.getPreferredSize().height);
        comp.setMaximumSize(dim);
        comp.setPreferredSize(dim);
    }

    /**
     * Recomputes the type flags, discards everything collected for the previous type and swaps the
     * centre panel to match the new type.
     */
    private void replaceType(String selectedType) {
        DNAProcessingType pt = procTypes.get(selectedType);
        customPt = pt instanceof CustomProcessingType;
        imaGene = selectedType.equals("ImaGene");
        // Multi-sample status comes either from a fixed set of type names or, for custom types,
        // from a multi-sample column layout or a non-empty sample column.
        multisample = selectedType.equals(ILLUM_TYPE)
            || selectedType.equals("Affymetrix MIP")
            || selectedType.equals("PennCNV Illumina");
        if (!multisample) {
            if (customPt)
                multisample = ((CustomProcessingType) pt).isMultiSampleColumned()
                    || ((CustomProcessingType) pt).sampleColumn().length() > 0;
        }
        if (multisample)
            descriptors = new ArrayList<DataDescriptor>();
        else
            descriptors = null;

        // Fresh lists and a disabled Done action mean that switching type drops all earlier
        // selections.
        sampleIDs = new ArrayList<String>();
        okAction.setEnabled(false);
        fileList = new ArrayList<File>();
        if (useGuideCheckbox != null)
            useGuideCheckbox.setSelected(false);

        // The actions panel and status bar are removed and re-added after the new panel, because
        // MigLayout places components in the order they are added. The swap happens only when no
        // ImaGene panel is already shown.
        if (imaGene) {
            if (imgPanel == null) {
                remove(mainPanel);
                remove(actionsPanel);
                remove(statusBar);
                ImaGeneFileLoaderPanel igPanel =
                    new ImaGeneFileLoaderPanel(project) {
                        protected void notifyReady(boolean ready) {
                            okAction.setEnabled(ready);
                        }
                    };
                getContentPane().add(imgPanel = igPanel, "span, grow, wrap");
                getContentPane().add(actionsPanel, "span, grow, wrap");
                getContentPane().add(statusBar, "span, grow, wrap");
                validate();
            }
        } else {
            // Leaving ImaGene mode puts mainPanel back in the same position ahead of the actions
            // panel and status bar.
            if (imgPanel != null) {
                remove(imgPanel);
                remove(actionsPanel);
                remove(statusBar);
                
                imgPanel = null;
                getContentPane().add(mainPanel, "span, grow, wrap");
                getContentPane().add(actionsPanel, "span, grow, wrap");
                getContentPane().add(statusBar, "span, grow, wrap");
            }
            repopulateMainPanel(pt);
        }
    }

    /**
     * Rebuilds mainPanel from scratch for a non-ImaGene type. arrayType is cleared first so a
     * guide from a previous type is never used.
     */
    private void repopulateMainPanel(DNAProcessingType pt) {
        mainPanel.removeAll();
        arrayType = null;
        final AbstractAction selFilesAction = new AbstractAction("Select Files") {
            public void actionPerformed(ActionEvent ae) {
                browse();
            }};
        // A type uses either a probe-type chooser or, possibly, the correction guide, never both.
        // In the probe branch arrayType stays null.
        if (pt.probeTypeUsed()) {
            List<String> availMappings = 
                new ArrayList<String>(
                    project.getOrganism().probeMappingManager().
                    availableMappings());
            Collections.sort(availMappings);
            // Custom types get an empty first entry so the user can choose no probe mapping.
            if (customPt) {
                availMappings.add(0, "");
            }
            probeMappingsCB = new JComboBox(
                availMappings.toArray(new String[0]));
            probeMappingsCB.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String selItem = (String) probeMappingsCB.getSelectedItem();
                        NexusCore.current().getUIState().setProbeType(
                            selItem);
                    }});
            // A saved probe type that is not in the list leaves the combo box on its default first
            // entry.
            String probeType = NexusCore.current().getUIState().getProbeType();
            if (probeType != null && !"".equals(probeType.trim())) {
                probeMappingsCB.setSelectedItem(probeType);
            }
            mainPanel.add(new JLabel("Probe Type"));
            matchWidth(probeMappingsCB);
            mainPanel.add(probeMappingsCB, "height 20!, span 6, wrap");
        } else {
            // A null probeMappingsCB tells addFilesToProject and addCustomDescriptors to add no
            // "Probe Type" parameter.
            probeMappingsCB = null;
            //add a guide panel only if the processing type has a systematic
            // correction folder and the product is NX
            arrayType = CGHProcessingTypes.correctionFolderName(pt.getName());
            // The guide is added only for the product code checked here and when a correction
            // folder name exists for this type.
            if (AppInfo.productCode().equals("NX") &&
                arrayType != null) {
                addGuidePanel(selFilesAction, pt.getName());
            }
        }
        mainPanel.add(UIUtil.createActionPanel(
                          new AbstractAction[]{selFilesAction, delAction}, 
                          false, 10), "span 4, wrap");

        // A new model is created on each rebuild, and the field is replaced so browse, delAction
        // and performDone refresh the table now on screen.
        table = new JXTable(model = new SampleListTableModel());
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Remove is enabled only while at least one row is selected.
                delAction.setEnabled(table.getSelectedRow() != -1 &&
                                     table.getSelectedRows().length > 0);
            }});
        JScrollPane sp = new JScrollPane(table);
        matchWidth(sp);
        mainPanel.add(sp, "span 6");
        mainPanel.revalidate();
        repaint();
    }
    
    /**
     * Builds the settings guide with a checkbox title, ticked by default. While it is ticked, file
     * selection needs valid guide input, and Done takes the download-and-analyse path.
     */
    private void addGuidePanel(final AbstractAction selFilesAction, 
        String processingType) {
        
        //populate SettingsGuidePanel
        guidePanel = new SettingsGuidePanel(
            selFilesAction, arrayType, processingType);
        // The guide's choices are the union of local and online correction file names for
        // arrayType.
        guidePanel.populate(getArrayTypesForGuide());
            
        useGuideCheckbox = new JCheckBox(
            "Set processing settings based on the following and process", 
            true);
        
        // Unticking the box disables the guide and always re-enables Select Files. Ticking it
        // allows Select Files only when the guide input is valid.
        useGuideCheckbox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                guidePanel.enableComponents(useGuideCheckbox.isSelected());
                selFilesAction.setEnabled(
                    !useGuideCheckbox.isSelected() || 
                    guidePanel.isInputValid());
            }
        });
        
        // This panel becomes the title of the guide's border. Mouse events it receives are passed
        // on to the child component under the pointer, so the checkbox and help button respond.
        final JPanel panel = new JPanel();
        panel.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent me) {
                //convert mouse event to a new one that matches the panel, and
                //dispatch to panel component
                dispatchEventToPanelComponents(panel, me);
            }
            public void mouseEntered(MouseEvent me) {
                dispatchEventToPanelComponents(panel, me);
            }
            public void mouseExited(MouseEvent me) {
                dispatchEventToPanelComponents(panel, me);
            }
            public void mousePressed(MouseEvent me) {
                dispatchEventToPanelComponents(panel, me);
            }
            public void mouseReleased(MouseEvent me) {
                dispatchEventToPanelComponents(panel, me);
            }
        });
        panel.setLayout(new MigLayout());
        
        JButton guideHelpButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                DialogUtil.displayMessageDialog(
                    FileLoaderDialog.this, 
                    null, 
                    "If you select this option, a number of important " +
                    "processing parameters are adjusted based on your " +
                    "data. The software will process your samples " +
                    "automatically with these settings after you click " +
                    "the Done button.", 
                    "INFORMATION");
            }
        });
        guideHelpButton.setIcon(HELP_ICON);
        // Caps the button at the icon size plus a small margin so it does not stretch within the
        // title panel.
        guideHelpButton.setMaximumSize(new Dimension(
            HELP_ICON.getIconWidth() + 10, 
            HELP_ICON.getIconHeight() + 10));
        guideHelpButton.setContentAreaFilled(false);
        panel.add(guideHelpButton);
        panel.add(useGuideCheckbox);
        
        ComponentTitledBorder componentBorder = new ComponentTitledBorder(
            panel, guidePanel, BorderFactory.createEtchedBorder());
        guidePanel.setBorder(componentBorder);

        mainPanel.add(guidePanel, "span, growx, wrap");
        
        // Deferred to a later event-thread pass so the scroll pane picks up the guide panel's new
        // size.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                //need to revalidate main panel for scrollpane to reflect changes
                mainPanel.revalidate();
            }
        });
    }
    
    /**
     * Finds the child of panel under the event's point and ignores clicks on the panel background.
     * It re-sends a copy of the event with the child as source, keeping y, the modifiers, the
     * click count and the button, while x is set to 1.
     */
    private void dispatchEventToPanelComponents(JPanel panel, MouseEvent me) {
        //dispatch mouse event to component on which the mouse event originated
        Component comp = panel.getComponentAt(me.getPoint());
        if (comp != null && comp != panel) {
            Point pt = me.getPoint();
            comp.dispatchEvent(new MouseEvent(
                comp, me.getID(),
                me.getWhen(), me.getModifiers(),
                1, pt.y, //for now, set X-coordinate to 1
                me.getClickCount(), me.isPopupTrigger(), me.getButton()));
        }
    }

    /**
     * If the chooser is cancelled, nothing changes. If any chosen file does not exist, the whole
     * selection is rejected after a message.
     */
    private void browse() {
        File[] files = FileUtil.specifyFiles(this, true, 
            getFileFilter(), "Add Sample Data");
        if (files == null)
            return;

        for (File f : files)
            if (!f.exists()) {
                JOptionPane.showMessageDialog(this, "The file "+f+" doesnt"+
                           ".exist");
                return;
            }

        // Multi-sample files are parsed asynchronously, so fileList stays empty here. Done is then
        // enabled by the worker's finishUp from sampleIDs, not by the check below.
        if (multisample)
            addDescriptors(files);
        else
            addNotIlluminaSamples(files);

        okAction.setEnabled(fileList.size() > 0);
        model.fireTableDataChanged();
    }

    /**
     * A file is skipped when its suffix-free name equals that of a file already collected
     * (case-sensitive) or of a project sample (ignoring case). For example, after a.txt is
     * collected, a.csv is skipped because both give "a".
     */
    private void addNotIlluminaSamples(File[] files) {
        for (File f : files) {
            String sn = FileUtil.removeSuffixFromFilename(f.getName());
            boolean duplicated = false;
            for (File fromList : fileList)
                {
                    String firstFn = fromList.getName();
                    String fn = f.getName();
                    if (sampleName(firstFn).equals(sampleName(fn)))
                        {
                            duplicated = true;
                            break;
                        }
                }
            if (!duplicated) {
                //Duplication check against samples in project
                List<Sample> projSamples = project.getSamples();

                for (Sample s : projSamples)
                    if (sampleName(sn).equalsIgnoreCase(s.name())) {
                        duplicated=true;
                        break;
                    }
            }

            if (!duplicated)
                fileList.add(f);
        }
    }

    /**
     * The parse runs off the event thread and branches on the selected type name. Only the two
     * report-file branches return an error string; the others return null. finishUp reads the
     * result with bdGet, enables Done when any sample was collected and shows any errors.
     */
    private void addDescriptors(final File[] files) {
        BdSwingxWorker worker = new BdSwingxWorker(mainPanel, false) {
            protected Object compute(ProgressDone progress) {
                if (procTypesCB.getSelectedItem().equals(ILLUM_TYPE)) {
                    return addIlluminaDescriptors(files, ILLUM_TYPE);
                } else if (procTypesCB.getSelectedItem().equals("PennCNV Illumina"))
                    return addIlluminaDescriptors(files, "PennCNV Illumina");
                else if (procTypesCB.getSelectedItem().equals(
                             "Affymetrix MIP")) {
                    addAffyMIPDescriptors(files);
                } else {
                    addCustomDescriptors(files);
                }
                return null;
            }
            protected void finishUp(boolean cancelled) {
                String errors = (String)bdGet();
                okAction.setEnabled(!sampleIDs.isEmpty());
                model.fireTableDataChanged();
                if (errors != null && !"".equals(errors)) {
                    //show dialog for error
                    DialogUtil.displayMessageDialog(
                        FileLoaderDialog.this, "", errors, "Errors");
                }
            }
        };
        worker.start(false);
    }

    /** @return Pair(columnHeading, list of sampleNames); may throw
     *  DataCheckException.
     */
    private static Pair<String, List<String>> getIlluminaSampleIDsOrNames(File file)
        throws DataCheckException {
        List<String> samples;
        Pair<String, List<String>> entries;
        // Insertion order keeps samples in file order, and membership shows whether an ID has
        // appeared before.
        LinkedHashSet<String> samplesOfThisFile = new LinkedHashSet<String>();
        IlluminaKeyValueStream kvStream;
        String nameIdHead = null; 

        try {
            // Failures are reported as DataCheckException messages of the form "Kind:fileName".
            // addIlluminaDescriptors relies on this form to sort them into its three error lists.
            kvStream = new IlluminaKeyValueStream(file);
        } catch (CompletionException cex) {
            // Illumina FileFormatException
            throw new DataCheckException(
                "FileFormatException" + ":" + file.getName());
        }

        // check column headers for Sample ID/Sample Name
        Set<String> keys = kvStream.keys();

        // ILLUM_ID is preferred when both headings are present.
        if (keys.contains(ILLUM_ID))
            nameIdHead = ILLUM_ID;
        else if (keys.contains(ILLUM_NAME))
            nameIdHead = ILLUM_NAME;
        else {
            // Illumina ColumnFormatException
            throw new DataCheckException(
                "ColumnFormatException" + ":" + file.getName());
        }

        // check values under Sample ID/Sample Name to see whether they are 
        // grouped
        Iterator<Map<String, String>> kvIterator = kvStream.iterator();
        String currentId = null;
        // Rows of one sample must be contiguous. For IDs A, A, B, B the result is [A, B]. For A,
        // B, A the third row differs from the current B and A was already seen, so
        // ColumnOrderException is thrown.
        while (kvIterator.hasNext()) {
            Map<String, String> nextMap = kvIterator.next();
            String nameId = nextMap.get(nameIdHead).trim();
            
            // skip if empty line
            if ("".equals(nameId))
                continue;
            if (currentId != null && !currentId.equals(nameId)) {
                if (samplesOfThisFile.contains(nameId)) {
                    // Illumina ColumnOrderException
                    throw new DataCheckException(
                        "ColumnOrderException" + ":" + file.getName());
                }
            }
            if (currentId != null && currentId.equals(nameId))
                continue;
            else {
                samplesOfThisFile.add(nameId);
                currentId = nameId;
            }
        }
            
        samples = new ArrayList<String>(samplesOfThisFile);
        entries = Pair.create(nameIdHead, samples);
        return entries;
    }
    
    /**
     * Called on the worker thread. File parsing happens here, while all changes to the shared
     * lists and the table run on the event thread through runOnEventThreadAndWait. IDs already
     * present in the project are skipped. It returns an empty string when every file parsed.
     */
    private String addIlluminaDescriptors(File[] files, final String dataType) {
        String errors = "";
        ArrayList<String> fileFormatException = 
            new ArrayList<String>();
        ArrayList<String> columnFormatException = 
            new ArrayList<String>();
        ArrayList<String> columnOrderException = 
            new ArrayList<String>();

        for (final File file : files) {
            
            try {
                final Pair<String, List<String>> entries = 
                    FileLoaderDialog.getIlluminaSampleIDsOrNames(file);
                final String nameIdHead = entries.first;
                
                UIUtil.runOnEventThreadAndWait(new Runnable() { public void run() {
                for (String nameId : entries.second) {
                    Sample s = project.getSample(nameId);
                    if (s == null) {
                        sampleIDs.add(nameId);
                        // set sample name to sample id
                        HashMap<String, String> procParams = new HashMap<String, String>();
                        procParams.put(ILLUM_NAME, nameId);
                        procParams.put("File", file.getPath());
                        procParams.put("File " + nameIdHead, nameId);
                        DataDescriptor dd = 
                            new DataDescriptor(
                                nameId, new HashMap(), dataType, new HashMap(), 
                                procParams, new HashMap());
                        
                        descriptors.add(dd);
                        // The table is refreshed for each descriptor added, so rows appear while a
                        // file is still being processed.
                        model.fireTableDataChanged();
                    }
                }
                }});
            } catch (DataCheckException e) {
                // The error kind is matched by message prefix, and the file name is the text after
                // the first colon.
                if (e.getMessage().startsWith(
                        "FileFormatException" + ":")) {
                    fileFormatException.add(e.getMessage().split(":")[1]);
                } else if (e.getMessage().startsWith(
                               "ColumnFormatException" + ":")) {
                    columnFormatException.add(e.getMessage().split(":")[1]);
                } else if (e.getMessage().startsWith(
                               "ColumnOrderException" + ":")) {
                    columnOrderException.add(e.getMessage().split(":")[1]);
                }
            }
        }

        // Sections are appended in a fixed order, each listing file names separated by commas.
        if (!fileFormatException.isEmpty()) {
            errors = "Following files are not illumina final " +
                "report files.\n" + 
                StringUtil.separate(fileFormatException, ", ") + "\n\n";
        }

        if (!columnFormatException.isEmpty()) {
            errors += "Following files are not in the expected Illumina " + 
                "format.\nOne of columns " + ILLUM_ID + " or " + 
                ILLUM_NAME + " should be there.\n" + 
                StringUtil.separate(columnFormatException, ", ") + "\n\n";
        }
        
        if (!columnOrderException.isEmpty()) {
            errors += "Following files are not in the expected " + 
                "Illumina format. Not ordered by " + ILLUM_ID + " or " + 
                ILLUM_NAME + ".\n" + 
                StringUtil.separate(columnOrderException, ", ");
        }

        return errors;
    }

    /**
     * browseSamples runs on the worker thread, while filtering and list updates run on the event
     * thread. A descriptor is kept only if its name is new both to this dialog and to the project,
     * and it then gets the chosen probe type, if any.
     */
    private void addCustomDescriptors(File[] files) {
        CustomProcessingType procType =
            (CustomProcessingType) procTypes.get((String)procTypesCB.getSelectedItem());
        final String probeType = 
            probeMappingsCB == null ? 
            null : (String) probeMappingsCB.getSelectedItem();
        for (File file : files) {
            final List<DataDescriptor> created = procType.browseSamples(file);
            UIUtil.runOnEventThreadAndWait(new Runnable() { public void run() {
            boolean added = false;
            for (DataDescriptor dd : created) {
                String sName = dd.name;
                if (!sampleIDs.contains(sName) && project.getSample(sName) == null)
                {
                    added = true;
                    if (probeType != null)
                        dd.parameters.put("Probe Type", probeType);
                    sampleIDs.add(sName);
                    descriptors.add(dd);
                }
            }
            if (added)
                model.fireTableDataChanged();
            }});
        }
    }
    
    /**
     * Sample names for single-sample types are the file name with its suffix removed.
     */
    private String sampleName(String fn) {
        return FileUtil.removeSuffixFromFilename(fn);
    }

    /**
     * Builds descriptors from the ImaGene panel or from fileList and adds them through the core's
     * data object synchronously, with no visible progress. It returns false only when there was
     * nothing to add.
     */
    private boolean addFilesToProject() {
        String typeName = (String) procTypesCB.getSelectedItem();
        List<DataDescriptor> ddl = null;
        if (imaGene)
            ddl = imgPanel.getDataDescriptors();
        else {
            String probeType = probeMappingsCB == null ?
                null : (String) probeMappingsCB.getSelectedItem();
            // One descriptor per collected file, carrying the source path and, when a probe type
            // was chosen, a "Probe Type" parameter.
            ddl = new ArrayList<DataDescriptor>(fileList.size());
            for (File file : fileList) {
                String sampleName = sampleName(file.getName());
                Map<String, String> procParams = new HashMap();
                if (probeType != null)
                    procParams.put("Probe Type", probeType);
                procParams.put("File", file.getPath());
                DataDescriptor dd = 
                    new DataDescriptor(
                        sampleName, new HashMap(), typeName, new HashMap(), 
                        procParams, new HashMap());
                ddl.add(dd);
            }
        }
        if (!ddl.isEmpty()) {
            NexusCore.current().data().addSamples(
                ddl, new AbsorbingProgressDone());
            return true;
        }
        return false;
    }
    
    /**
     * Only the named types get a filter; all others return null.
     */
    private FileFilter getFileFilter() {
        String selType = (String) procTypesCB.getSelectedItem();
        if (AffyCelProcessType.NAME.equals(selType))
            return FileUtil.CEL_FILE_FILTER;
        if ("Affymetrix CYCHP Segmented Data".equals(selType))
            return FileUtil.CYCHP_FILE_FILTER;
        if ("Affymetrix CNCHP Copy Number".equals(selType) || 
            "Affymetrix CNCHP Log Ratio".equals(selType))
            return FileUtil.CNCHP_FILE_FILTER;
        return null;
    }

    /**
     * Files whose suffix-free name ends with "_Assays" are skipped. Other files are expanded by
     * browseSamples, and duplicates are filtered on the event thread as in addCustomDescriptors.
     */
    private void addAffyMIPDescriptors(File[] files) {
        AffyMIPProcessType procType =
            (AffyMIPProcessType) procTypes.get((String)procTypesCB.getSelectedItem());
        for (File file : files) {
            if (!FileUtil.removeSuffixFromFilename(file.getName()).endsWith("_Assays")) {
                final List<DataDescriptor> created = procType.browseSamples(file);
                UIUtil.runOnEventThreadAndWait(new Runnable() { public void run() {
                boolean added = false;
                for (DataDescriptor dataDesc : created) {
                    String sName = dataDesc.name;
                    if (!sampleIDs.contains(sName) && project.getSample(sName) == null)
                    {
                        added = true;
                        sampleIDs.add(sName);
                        descriptors.add(dataDesc);
                    }
                }
                if (added)
                    model.fireTableDataChanged();
                }});
            }
        }
    }

    /**
     * A single-column view that reads the dialog's own lists, so it has to be refreshed with
     * fireTableDataChanged after every change to them.
     */
    private class SampleListTableModel extends AbstractTableModel {
        public int getRowCount() {
            return multisample ? sampleIDs.size() : fileList.size();
        }
        public int getColumnCount() {
            return 1;
        }
        public Class getColClass() {
            return String.class;
        }
        public String getColumnName(int col) {
            return multisample ? "Samples" : "Collected Files";
        }
        /**
         * In single-file mode, rows show the sample name derived from the file rather than the
         * full file name.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (multisample)
                return sampleIDs.get(rowIndex);
            else {
                String fn = fileList.get(rowIndex).getName();
                switch (columnIndex) {
                case 0:
                    return sampleName(fn);
                default:
                    throw new IndexOutOfBoundsException(columnIndex+"");
                }
            }
        }
        /**
         * Expects model indices. It marks rows in a boolean mask and rebuilds the lists without
         * them; for example, with 4 rows and inds {1, 3}, rows 0 and 2 remain. Filtering sampleIDs
         * and descriptors with the same mask keeps them aligned.
         */
        private void removeRows(int[] inds) {
            boolean[] remove = 
                new boolean[multisample ? sampleIDs.size() : 
                                          fileList.size()];
            for (int i=0; i<inds.length; i++)
                remove[inds[i]] = true;

            int origCnt = 0;
            if (multisample) {
                origCnt = sampleIDs.size();
                ArrayList<String> modifIds = 
                    new ArrayList<String>(origCnt - inds.length);
                ArrayList<DataDescriptor> modifDescs = 
                    new ArrayList<DataDescriptor>(origCnt - inds.length);
                for (int i=0; i<origCnt; i++)
                    if (!remove[i]) {
                        modifIds.add(sampleIDs.get(i));
                        modifDescs.add(descriptors.get(i));
                    }
                sampleIDs = modifIds;
                descriptors = modifDescs;
            } else {
                origCnt = fileList.size();
                ArrayList<File> modifFiles = new ArrayList<File>(origCnt - inds.length);
                for (int i=0; i<origCnt; i++)
                    if (!remove[i])
                        modifFiles.add(fileList.get(i));
                fileList = modifFiles;
            }
            fireTableDataChanged();
        }
    }

    
    /**
     * Merges local file names from the organism's correction folder for arrayType with names
     * listed online. The HashSet drops duplicates but not in any fixed order. Online .zip names
     * are shown as .txt, matching the extracted name that okAction checks first.
     */
    private String[] getArrayTypesForGuide() {
        HashSet<String> arrayTypes = new HashSet<String>();
        Organism organism = Organism.current();
        //add names of local correction files
        File systematicCorrDir = organism.getSystematicCorrectionDir();
        if (systematicCorrDir.exists()) {
            File dir = new File(systematicCorrDir, arrayType);
            if (dir.exists()) {
                arrayTypes.addAll(Arrays.asList(dir.list()));
            }
        }
        //add names of online correction files
        String [] onlineArrayTypes = htmlDownloader.extractFileNames(
            organism.species() + "/" + organism.build() + 
            "/systematic_correction/" + arrayType);
        if (onlineArrayTypes != null && onlineArrayTypes.length > 0) {
            for (String fName: onlineArrayTypes) {
                //show zipped file names with a .txt extension
                if (fName.endsWith(".zip"))
                    fName = fName.replace(".zip", ".txt");
                arrayTypes.add(fName);
            }
        }
        return arrayTypes.toArray(new String[0]);

    }
    
    /**
     * Loads the saved user processing settings, replaces the entry for the guide's processing type
     * and writes the result back to the settings file.
     */
    private void updateSettingsUsingGuideSettings() {
        ProcessingType pt = guidePanel.getProcessingType();
        ProcessingTypes userProcessingTypes = 
            ProgramSpecificBehaviors.current().createProcessingTypes();
        userProcessingTypes.loadUserProcessingSettings();
        userProcessingTypes.set(pt);
        ProcessingTypeStorage.createSettings(
            userProcessingTypes, userProcessingTypes.settingsFile());
    }
}
