/*
 * Modal dialog that displays the settings recorded for processed arrays in tabs. The
 * pre-processing settings file is always shown in a SettingsPanel. The analysis tab is added only
 * when the analysis settings file exists. A centered Close button at the bottom disposes the
 * dialog.
 */
package legacy.bd.nexpr.ui.options;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;

import legacy.bd.io.HierarchicalSettings;
import legacy.bd.nexcommon.settings.ui.SettingsPanel;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.settings.ArrayAnalysisSettings;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.ui.DialogUtil;

public class ProcessedArraySettingDialog extends JDialog
{

    public ProcessedArraySettingDialog(Frame frame, File ppSettingFile, File analysisSettingFile)
    {
        // Components are built before sizing and centering. setModal takes effect when the dialog
        // is shown.
        super( frame );
        setTitle( "Settings" );
        initComponents( ppSettingFile, analysisSettingFile );
        setSize( DialogUtil.getHeightRelativeScreenSize( 0.50, 0.60 ) );
        setLocation( DialogUtil.getCenteredLocation( frame, this ) );
        setModal( true );
    }

    private void initComponents(File ppSettingFile, File analysisSettingFile)
    {
        JTabbedPane tabbedPane = new JTabbedPane();
        getContentPane().add( tabbedPane );

        SettingsPanel settingsPanel = new SettingsPanel(this,new ExpProcessingTypes(),true);
        // The panel's own cancel button is hidden, so the Close button below is the way out of the
        // dialog.
        settingsPanel.getCancleButton().setVisible( false );
        settingsPanel.displayProcessedSampleSettings( ppSettingFile );
        settingsPanel.setShowMode();
        tabbedPane.add( "Pre-Processing Settings", settingsPanel );

        // Without an analysis settings file the dialog has only the pre-processing tab.
        if(analysisSettingFile.exists())
        {
            ArrayAnalysisSettings aaSettings = new ArrayAnalysisSettings();
            // A fresh ArrayAnalysisSettings is filled from the hierarchical settings loaded from
            // the file.
            aaSettings.setSettings( HierarchicalSettings.loadFile( analysisSettingFile ) );

            // The panel receives the current project's array factors together with the loaded
            // settings and the true flag.
            Set<String> factors = NexprProject.currentProject().arrayFactors();
            ArrayAnalysisSettingsPanel aaSettingsPanel = new ArrayAnalysisSettingsPanel( factors, aaSettings,true );
            tabbedPane.add( "Analysis Settings", aaSettingsPanel );
        }


        // Build the bottom controls

        // Close button
        JButton closeButton = new JButton( new AbstractAction( "Close" )
        {
            public void actionPerformed( ActionEvent e )
            {
                // dispose closes the dialog and releases its window resources.
                dispose();
            }
        } );
        closeButton.setPreferredSize( new Dimension( 100, 25 ) );
        closeButton.setMinimumSize( new Dimension( 10, 25 ) );
        closeButton.setMaximumSize( new Dimension( 100, 25 ) );

        // Add the close button to the bottom box, centered
        Box hbox = Box.createHorizontalBox();
        hbox.add( Box.createHorizontalGlue() );
        hbox.add( closeButton );
        hbox.add( Box.createHorizontalGlue() );

        getContentPane().add( hbox, BorderLayout.SOUTH );
    }
}
