/*
 * Swing options panel for probe filtering, with two filters: a low-variance filter with a variance
 * threshold, and a low-intensity filter with a value threshold and a sample percentage. The
 * constructor builds the widgets, loads the given values, and enables each field only while its
 * checkbox is ticked. Checkbox listeners keep that link in step afterwards. updateModel compares
 * the panel with the current project's ProbeFilterSettings. Only if something differs does it
 * write all five values back and delete the current sample data model's filtered results file, so
 * results filtered under the old settings are removed.
 */
package legacy.bd.nexpr.ui.options;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.model.SampleDataModel;
import legacy.bd.nexpr.settings.ProbeFilterSettings;
import legacy.bd.ui.DoubleModel;
import legacy.bd.ui.DoubleTextField;

import net.miginfocom.swing.MigLayout;

public class FilterProbesOptionsPanel extends AbstractOptionsPanel
{

    private JCheckBox checkBox;

    private DoubleTextField varianceField;


    private JCheckBox filterLowIntensityProbeCbx;

    private DoubleTextField probeValueField;


    private DoubleTextField samplePercentageField;

    /**
     * initComponents must run first, because every field is null until it does. The enabled states
     * are set by hand here because setSelected on a JCheckBox fires no ActionEvent, so the
     * listeners added in initComponents do not run for these initial values.
     */
    public FilterProbesOptionsPanel( boolean filterProbes, double variance, boolean filterIntensityProbes, double probeIntensity, double samplePercentage )
    {
        initComponents();
        checkBox.setSelected( filterProbes );
        varianceField.getModel().setValue( variance );
        varianceField.setEnabled( checkBox.isSelected() );

        filterLowIntensityProbeCbx.setSelected( filterIntensityProbes );
        probeValueField.getModel().setValue( probeIntensity );
        probeValueField.setEnabled( filterLowIntensityProbeCbx.isSelected() );

        samplePercentageField.getModel().setValue( samplePercentage );
        // The sample percentage has no checkbox of its own; it is enabled together with the
        // intensity threshold.
        samplePercentageField.setEnabled( filterLowIntensityProbeCbx.isSelected() );
    }

    private void initComponents()
    {
        // Empty layout constraints and a single left-aligned column. Each section puts its
        // checkbox and a separator on one row with "split, span", and "wrap" ends each row.
        MigLayout layout = new MigLayout( "", "[left]" );
        setLayout( layout );

        // Probes to filter
        checkBox = new JCheckBox( "Filter low variance probes" );

        checkBox.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e)
                { varianceField.setEnabled( checkBox.isSelected() );
                }
            });

        // The separator takes the rest of the checkbox row because of growx.
        add( checkBox, "split, span, gaptop 10" );
        add( new JSeparator(), "growx, wrap, gaptop 10" );
        add( new JLabel( "Remove probes with variance less than: " ), "gap 10" );

        // Built with the default model, unlike the percentage field below, which gets an explicit
        // bounded model.
        varianceField = new DoubleTextField();
        varianceField.setPreferredSize( new Dimension( 100, 25 ) );
        varianceField.setMinimumSize( new Dimension( 10, 25 ) );
        varianceField.setMaximumSize( new Dimension( 100, 25 ) );
        add( varianceField, "span, growx, wrap" );
        add( new JLabel( "across selected samples." ), "wrap, gap 10" );


        //Low intensity probes

        filterLowIntensityProbeCbx = new JCheckBox( "Filter low intensity probes" );

        filterLowIntensityProbeCbx.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent evt)
                {
                    boolean enabled = filterLowIntensityProbeCbx.isSelected();
                    probeValueField.setEnabled( enabled );
                    samplePercentageField.setEnabled( enabled );
                }
            });

        add( filterLowIntensityProbeCbx, "split, span, gaptop 10" );
        add( new JSeparator(), "growx, wrap, gaptop 10" );
        add( new JLabel( "Remove probes having value below: " ), "gap 10" );

        probeValueField = new DoubleTextField();
        probeValueField.setPreferredSize( new Dimension( 100, 25 ) );
        probeValueField.setMinimumSize( new Dimension( 10, 25 ) );
        probeValueField.setMaximumSize( new Dimension( 100, 25 ) );
        add( probeValueField, "span, growx, wrap" );


        add( new JLabel( "for the specified percentage of all samples: " ), "gap 10" );

        // Model built from 10.0, 0.0 and 100.0, so this field starts at 10 and is tied to a 0 to
        // 100 percentage range.
        samplePercentageField = new DoubleTextField( new DoubleModel( 10.0, 0.0, 100.0 ) );
        samplePercentageField.setPreferredSize( new Dimension( 100, 25 ) );
        samplePercentageField.setMinimumSize( new Dimension( 10, 25 ) );
        samplePercentageField.setMaximumSize( new Dimension( 100, 25 ) );
        add( samplePercentageField, "span, growx, wrap" );

    }

    @Override
    public boolean updateModel()
    {
        ProbeFilterSettings options = NexprProject.currentProject().settings().probeFilterSettings();
        // The doubles are compared with exact !=, so any difference, however small, counts as a
        // change. When all five values match, nothing is written and false is returned.
        if( filterProbes() != options.filterProbes() ||
            getVariance() != options.getFilterProbeVariance() ||
            filterLowIntensityProbes() != options.filterLowIntensityProbes() ||
            getLowIntensityProbeVal() != options.getLowIntensityProbeVal() ||
            getSamplePercentage() != options.getSamplePercentage()
            )
        {
            options.setFilterProbes( filterProbes() );
            options.setFilterProbeVariance( getVariance() );
            options.setFilterLowIntensityProbes( filterLowIntensityProbes() );
            options.setLowIntensityProbeVal( getLowIntensityProbeVal() );
            options.setSamplePercentage( getSamplePercentage() );

            // The cached filtered output depends on these settings, so it is removed once they
            // change.
            final SampleDataModel sdm = SampleDataModel.currentInstance();
            File file = sdm.filteredResultsFile();
            if( file.exists() )
            {
                // The settings are already stored at this point, so a false result here means only
                // that the file could not be deleted, not that the update was skipped.
                return file.delete();
            }
            return true;
        }
        else
            return false;
    }

    @Override
    public String getTitle()
    {
        return "Filter Probes";
    }

    private boolean filterProbes()
    {
        return checkBox.isSelected();
    }

    /**
     * Reads the value held by the field's model rather than parsing the text.
     */
    private double getVariance()
    {
        return varianceField.getModel().getValue();
    }

    private boolean filterLowIntensityProbes()
    {
        return filterLowIntensityProbeCbx.isSelected();
    }

    private double getLowIntensityProbeVal()
    {
        return probeValueField.getModel().getValue();
    }

    private double getSamplePercentage()
    {
        return samplePercentageField.getModel().getValue();
    }
}
