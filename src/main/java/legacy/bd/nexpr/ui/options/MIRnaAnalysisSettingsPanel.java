/*
 * Panel where the user picks which target databases to use for miRNA analysis and how many of them
 * must report a mapping. The constructor builds a checkbox list of the given database names and an
 * integer field, then preloads the current selection and count. updateModel validates the choice
 * and sets the inherited shouldExit flag. Only on success does it store both values in the current
 * settings, close the miRNA-dependent windows and invalidate the project's ontology value maps.
 */
package legacy.bd.nexpr.ui.options;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.NexusExpPane;
import legacy.bd.nexpr.settings.NexprSettings;
import legacy.bd.ui.CheckBoxPanel;
import legacy.bd.ui.IntModel;
import legacy.bd.ui.IntTextField;

public class MIRnaAnalysisSettingsPanel extends AbstractOptionsPanel
{
    private CheckBoxPanel panel;

    private IntTextField dbCountField;

    public MIRnaAnalysisSettingsPanel( String[] targetDBNames, List<String> selected, int dbCount )
    {
        initComponents( targetDBNames );
        // CheckBoxPanel takes an array, so the selected names are copied out of the list.
        panel.setSelected( selected.toArray( new String[ 0 ] ) );
        dbCountField.getModel().setValue( dbCount );
    }

    private void initComponents( String[] targetDBNames )
    {
        setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

        panel = new CheckBoxPanel( targetDBNames );
        add( new JScrollPane( panel ) );
        add( Box.createRigidArea( new Dimension( 1, 10 ) ) );

        Box hbox = Box.createHorizontalBox();
        hbox.add( new JLabel( "Please select the number of databases that must indicate a mapping before it is accepted." ) );
        hbox.add( Box.createHorizontalGlue() );
        add( hbox );
        hbox = Box.createHorizontalBox();
        // The model is built from 1, 1 and the number of offered database names, so the count
        // field is tied to how many databases are offered; five names give a field ranging up to
        // five.
        dbCountField = new IntTextField( new IntModel( 1, 1, targetDBNames.length ) );
        dbCountField.setPreferredSize( new Dimension( 100, 25 ) );
        dbCountField.setMinimumSize( new Dimension( 10, 25 ) );
        dbCountField.setMaximumSize( new Dimension( 100, 25 ) );
        hbox.add( dbCountField );
        hbox.add( Box.createHorizontalGlue() );
        add( hbox );

        add( Box.createRigidArea( new Dimension( 1, 10 ) ) );

    }

    @Override
    public boolean updateModel()
    {
        // The checks run in order: first at least one database must be ticked, then the count must
        // not exceed the number ticked. For example, two ticked with a count of 3 is rejected.
        // Each failure shows a message, sets shouldExit to false and returns false without
        // touching settings.
        if( panel.getSelected().length == 0 )
        {
            JOptionPane.showMessageDialog( getTopLevelAncestor(), "You must select one or more databases." );
            shouldExit = false;
            return false;
        }
        else if( dbCountField.getValue() > panel.getSelected().length )
        {
            JOptionPane.showMessageDialog( getTopLevelAncestor(),
                "You have selected " + panel.getSelected().length + " databases, " +
                    "but have specified the number of databases to be used as " + dbCountField.getValue() + ".\n" +
                    "Number of databases cannot be more than number of selected databases." );
            shouldExit = false;
            return false;
        }
        else
        {
            // Both settings are stored before the dependent windows are closed and the ontology
            // value maps are invalidated.
            shouldExit = true;
            NexprSettings.currentSettings().miRNAAnalysisOptions().setSelected( Arrays.asList( panel.getSelected()) );
            NexprSettings.currentSettings().miRNAAnalysisOptions().setTargetDBCount( dbCountField.getValue() );
            NexusExpPane.currentInstance().closeMiRnaDependentWindows();
            NexprProject.currentProject().annotations().invalidateOntologyValueMaps();
            return true;
        }
    }

    @Override
    public String getTitle()
    {
        return "miRNA Analysis Options";
    }
}
