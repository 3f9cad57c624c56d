/*
 * Shows checkboxes and numeric size fields that mirror one FilterOptions object: populate copies
 * its flags and sizes into the controls, and updateModel copies every control back and then calls
 * fireUpdate once. Each of the four size thresholds pairs a checkbox with a LongTextField whose
 * editability follows the box, both when the box is clicked and when populate loads values. Until
 * populate runs, the controls keep their defaults: boxes unchecked and fields at 0 and read-only.
 */
package legacy.bd.nexus.ui.options;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

import legacy.bd.nexcommon.ui.AbstractOptionsPanel;
import legacy.bd.nexus.options.FilterOptions;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.LongModel;
import legacy.bd.ui.LongTextField;

import net.miginfocom.swing.MigLayout;

public class FilterOptionsPane extends AbstractOptionsPanel
{
    /**
     * Together with the five boxes below, these fourteen checkboxes map one-to-one onto the
     * fourteen boolean setters called in updateModel; field names do not always match labels, e.g.
     * filterOneCopyGainBox reads "Remove Gains".
     */
    private javax.swing.JCheckBox filterOneCopyGainBox, filterOneCopyLossBox, filterHighCopyGainBox, filterHomozygousLossBox, filterCNVsBox, filterCNEventsBox,
            filterAllelicEventsBox, filterCNEventsMaxBox, filterAllelicEventsMaxBox;
    private javax.swing.JCheckBox filterAllelicImbalanceCalls;
    private javax.swing.JCheckBox filterHomozygousWithCNLoss;
    private javax.swing.JCheckBox filterSexChrCallsBox;
    private javax.swing.JCheckBox filterLOHCallsBox;
    private javax.swing.JCheckBox filterAIWithCNBox;
    /**
     * Each size field belongs to the threshold checkbox of the same name and is editable only
     * while that box is selected, yet its value is stored in the options either way.
     */
    private LongTextField cnEventSizeField;
    private LongTextField allelicEventsSizeField;
    private LongTextField cnEventMaxSizeField;
    private LongTextField allelicEventsMaxSizeField;
    /**
     * updateModel writes straight into this object; with the no-argument constructor it is the one
     * returned by OptionsData.getInstance().getFilterOptions().
     */
    private FilterOptions filterOptions;

    /**
     * Toggling a box changes only the pane; the options take its state when updateModel runs on
     * Ok or Save, so Cancel leaves them as they were.
     */
    class Checkbox extends JCheckBox
    {
        Checkbox(String text)
        {
            super(text);
        }
    }

    /**
     * Uses the default CNV label by passing null for the text.
     */
    public FilterOptionsPane()
    {
        this(null, OptionsData.getInstance().getFilterOptions());
    }

    /**
     * filterOptions must not be null, since populate and updateModel dereference it without a
     * check; filterCNVText may be null.
     */
    public FilterOptionsPane(String filterCNVText, FilterOptions filterOptions)
    {
        this.filterOptions = filterOptions;
        initComponents(filterCNVText);
    }

    private void initComponents(String filterCNVText)
    {
        // Two columns: checkboxes sit left-aligned in the first, and the size fields fill whatever
        // width remains in the second.
        setLayout(new MigLayout("fillx", "[left]rel[grow, fill]", "[]10[]"));
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));


        //filter non relevant data
        filterOneCopyGainBox=new Checkbox("Remove Gains");
        // "wrap" ends the row after the box, so each plain checkbox gets a row of its own.
        add(filterOneCopyGainBox, "wrap, grow");

        filterOneCopyLossBox=new Checkbox("Remove Losses");
        add(filterOneCopyLossBox, "wrap, grow");

        filterHighCopyGainBox=new Checkbox("Remove Amplifications");
        add(filterHighCopyGainBox, "wrap, grow");

        filterHomozygousLossBox=new Checkbox("Remove Homozygous Losses");
        add(filterHomozygousLossBox, "wrap, grow");


        filterSexChrCallsBox=new Checkbox("Remove calls from sex chromosomes");
        add(filterSexChrCallsBox, "wrap, grow");

        // Null or "" falls back to "Remove CNVs from Aggregates"; any other text, e.g. "Remove
        // CNVs", becomes the label as given.
        filterCNVsBox=new Checkbox(filterCNVText != null && !"".equals(filterCNVText) ? filterCNVText : "Remove CNVs from Aggregates");
        add(filterCNVsBox, "wrap, grow");


        filterAllelicImbalanceCalls=new Checkbox("Remove All Allelic Imbalance Calls");
        add(filterAllelicImbalanceCalls, "wrap, grow");

        filterLOHCallsBox=new Checkbox("Remove All AOH Calls");
        add(filterLOHCallsBox, "wrap, grow");


        // For the four threshold rows the box is added without "wrap" and its field with "wrap",
        // so both share one row.
        filterCNEventsBox=new Checkbox("Remove copy number regions smaller than (KB)");
        // The action listener only toggles editability of the paired field; the options are
        // written by updateModel alone.
        filterCNEventsBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                // cnEventSizeField is only assigned further down, but this listener fires only on
                // an action on the box, which cannot happen before initComponents has finished.
                cnEventSizeField.setEditable(filterCNEventsBox.isSelected());
            }
        });

        add(filterCNEventsBox);
        // The box has not been selected yet, so this is false and the field starts read-only.
        cnEventSizeField = getLongTextField(filterCNEventsBox.isSelected());
        add(cnEventSizeField, "wrap");

        filterAllelicEventsBox=new Checkbox("Remove regions of allelic events smaller than (KB)");
        filterAllelicEventsBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                allelicEventsSizeField.setEditable(filterAllelicEventsBox.isSelected());
            }
        });

        add(filterAllelicEventsBox);
        allelicEventsSizeField = getLongTextField(filterAllelicEventsBox.isSelected());
        add(allelicEventsSizeField, "wrap");


        filterCNEventsMaxBox=new Checkbox("Remove copy number regions greater than (KB)");
        filterCNEventsMaxBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                cnEventMaxSizeField.setEditable(filterCNEventsMaxBox.isSelected());
            }
        });

        add(filterCNEventsMaxBox);
        cnEventMaxSizeField = getLongTextField(filterCNEventsMaxBox.isSelected());
        add(cnEventMaxSizeField, "wrap");

        filterAllelicEventsMaxBox=new Checkbox("Remove regions of allelic events greater than (KB)");
        filterAllelicEventsMaxBox.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                allelicEventsMaxSizeField.setEditable(filterAllelicEventsMaxBox.isSelected());
            }
        });

        add(filterAllelicEventsMaxBox);
        allelicEventsMaxSizeField = getLongTextField(filterAllelicEventsMaxBox.isSelected());
        add(allelicEventsMaxSizeField, "wrap");

        filterHomozygousWithCNLoss=new Checkbox("Remove AOH regions that are also CN Loss");
        add(filterHomozygousWithCNLoss, "wrap,grow");
        
        filterAIWithCNBox=new Checkbox("Remove Allelic Imbalance regions that are also CN events");
        add(filterAIWithCNBox, "wrap,grow");
         
    }

    @Override
    public void populate()
    {
        // The CNV, allelic imbalance and AOH-with-loss boxes go through their public setters; the
        // rest are set directly.
        setFilterCNVs(filterOptions.getFilterCNVs());

        filterCNEventsBox.setSelected(filterOptions.filterCNEventsBasedOnSize());
        // The stored size is loaded even when the box is clear, so checking the box later shows
        // the saved threshold instead of 0.
        cnEventSizeField.getModel().setValue(filterOptions.getCnEventSize());
        // setSelected does not fire an ActionEvent, so the listener added in initComponents stays
        // silent and editability must be synced here by hand.
        cnEventSizeField.setEditable(filterCNEventsBox.isSelected());

        filterAllelicEventsBox.setSelected(filterOptions.filterAllelicEventsBasedOnSize());
        allelicEventsSizeField.getModel().setValue(filterOptions.getAllelicEventSize());
        allelicEventsSizeField.setEditable(filterAllelicEventsBox.isSelected());

        setFilterAllelicImbalanceCalls(filterOptions.filterAllelicImbalance());

        setFilterHomozygousWithCNLoss(filterOptions.filterHomozygousWithCNLoss());

        filterOneCopyGainBox.setSelected(filterOptions.filterOneCopyGain());        
        filterOneCopyLossBox.setSelected(filterOptions.filterOneCopyLoss());
        filterHighCopyGainBox.setSelected(filterOptions.filterHighCopyGain());
        filterHomozygousLossBox.setSelected(filterOptions.filterHomozygousLoss());
        filterSexChrCallsBox.setSelected(filterOptions.filterSexChrCalls());

        filterCNEventsMaxBox.setSelected(filterOptions.filterCNEventsBasedOnMaxSize());
        cnEventMaxSizeField.getModel().setValue(filterOptions.getCnEventMaxSize());
        cnEventMaxSizeField.setEditable(filterCNEventsMaxBox.isSelected());

        filterAllelicEventsMaxBox.setSelected(filterOptions.filterAllelicEventsBasedOnMaxSize());
        allelicEventsMaxSizeField.getModel().setValue(filterOptions.getAllelicEventMaxSize());
        allelicEventsMaxSizeField.setEditable(filterAllelicEventsMaxBox.isSelected());

        filterLOHCallsBox.setSelected(filterOptions.filterLOHEvents());
        filterAIWithCNBox.setSelected(filterOptions.filterAllelicImbalanceWithCNEvent());
    }

    /**
     * Only three boxes have public accessors; populate and updateModel use them for those boxes
     * and read or set the others directly.
     */
    public void setFilterCNVs(boolean value)
    {
        filterCNVsBox.setSelected(value);
    }

    public boolean getFilterCNVs()
    {
        return filterCNVsBox.isSelected();
    }

    public void setFilterAllelicImbalanceCalls(boolean value)
    {
        filterAllelicImbalanceCalls.setSelected(value);
    }

    public boolean getFilterAllelicImbalanceCalls()
    {
        return filterAllelicImbalanceCalls.isSelected();
    }
    
    public void setFilterHomozygousWithCNLoss(boolean value)
    {
        filterHomozygousWithCNLoss.setSelected(value);
    }

    public boolean getFilterHomozygousWithCNLoss()
    {
        return filterHomozygousWithCNLoss.isSelected();
    }


    /**
     * Always writes every field and fires one update; returning true means the values are
     * accepted as entered.
     */
    @Override
    public boolean updateModel()
    {
        filterOptions.setFilterCNVs(getFilterCNVs());
        filterOptions.setFilterCNEventsBasedOnSize(filterCNEventsBox.isSelected());
        // The size is copied even when its box is clear, so a threshold entered earlier is kept
        // while the filter is switched off.
        filterOptions.setCnEventSize(cnEventSizeField.getValue());
        filterOptions.setFilterAllelicEventsBasedOnSize(filterAllelicEventsBox.isSelected());
        filterOptions.setAllelicEventSize(allelicEventsSizeField.getValue());
        filterOptions.setFilterAllelicImbalance(getFilterAllelicImbalanceCalls());
        filterOptions.setFilterHomozygousWithCNLoss(getFilterHomozygousWithCNLoss());
        filterOptions.setFilterOneCopyGain(filterOneCopyGainBox.isSelected());        
        filterOptions.setFilterOneCopyLoss(filterOneCopyLossBox.isSelected());
        filterOptions.setFilterHighCopyGain(filterHighCopyGainBox.isSelected());
        filterOptions.setFilterHomozygousLoss(filterHomozygousLossBox.isSelected());
        filterOptions.setFilterSexChrCalls(filterSexChrCallsBox.isSelected());

        filterOptions.setFilterCNEventsBasedOnMaxSize(filterCNEventsMaxBox.isSelected());
        filterOptions.setCnEventMaxSize(cnEventMaxSizeField.getValue());
        filterOptions.setFilterAllelicEventsBasedOnMaxSize(filterAllelicEventsMaxBox.isSelected());
        filterOptions.setAllelicEventMaxSize(allelicEventsMaxSizeField.getValue());

        filterOptions.setFilterLOHEvents(filterLOHCallsBox.isSelected());
        filterOptions.setFilterAllelicImbalanceWithCNEvent(filterAIWithCNBox.isSelected());
        // Called after all setters so that whatever it notifies reads a FilterOptions already
        // holding every new value.
        filterOptions.fireUpdate();
        return true;
    }

    @Override
    public String getTitle()
    {
        return "Filter Data Options";
    }

    /**
     * Builds a size field limited to 0 through Long.MAX_VALUE, starting at 0; pressing Enter in it
     * only sets the field's own value.
     */
    private LongTextField getLongTextField(boolean isEditable)
    {
        LongTextField field = new LongTextField(new LongModel(0l, 0l, Long.MAX_VALUE));
        // Height is pinned at 25 by equal minimum, preferred and maximum; width may range from 10
        // to 1000 around a preferred 100 as the fill column resizes.
        field.setPreferredSize(new Dimension(100, 25));
        field.setMinimumSize(new Dimension(10, 25));
        field.setMaximumSize(new Dimension(1000, 25));
        field.setEditable(isEditable);
        return field;

    }
}
