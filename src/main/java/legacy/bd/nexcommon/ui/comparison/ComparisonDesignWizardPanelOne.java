/*
 * Wizard page where the user picks factors of the given samples and sees which combinations of
 * their values occur. initComponents indexes the samples by factor and value and adds a checkbox
 * for each factor with at least two values. populate then takes each factor's value set from that
 * index. Each checkbox change rebuilds the product of the selected factors' values and intersects
 * the matching sample sets. It keeps the non-empty combinations both as table rows and as
 * FactorValueSets, which allowNext hands to the wizard once at least one factor is selected.
 */
package legacy.bd.nexcommon.ui.comparison;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.table.AbstractTableModel;

import legacy.bd.nexcommon.Factored;
import legacy.bd.nexcommon.data.FactorValue;
import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.ui.UIClient;
import legacy.bd.util.Pair;

import org.jdesktop.swingx.JXTable;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * This class creates the layout needed to choose factor values to form
 * comparisons
 */
public class ComparisonDesignWizardPanelOne<T extends Factored> extends WizardPage {

  private JPanel factorPanel;
  private JXTable factorValueTable;
  private List<T> samples;
  // maps each factor to its values
  private Map<String, Set<String>> factorValueMap;
  /**
   * Kept in click order, which fixes where each factor's value sits in every combination and
   * FactorValueSet; unticking and reticking moves a factor to the end.
   */
  private List<String> selectedFactors;
  private FactorValueTableModel factorValueTableModel;
  /**
   * Factor name to factor value to the samples having that value.
   */
  private Map<String, Map<String, Set<T>>> factorValueSampleMap;
  /**
   * Kept in step with the table rows: row i and element i describe the same combination.
   */
  private List<FactorValueSet> listOfFactorValueSet;

  public ComparisonDesignWizardPanelOne(String stepId, String stepDescription, List<T> samples) {
    super(stepId, stepDescription);
    this.samples = samples;
    this.selectedFactors = new ArrayList<String>();
    // initComponents must run first, because populate reads the index it builds.
    initComponents();
    populate();
  }

  private void initComponents() {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    factorPanel = new JPanel();
    factorPanel.setLayout(new BoxLayout(factorPanel, BoxLayout.Y_AXIS));
    factorPanel.setBackground(Color.white);
    factorValueSampleMap = new HashMap<String, Map<String, Set<T>>>();
    Iterator<T> iter = samples.iterator();
    while (iter.hasNext()) { // for each sample
      T sample = iter.next();
      Map<String, String> fvMap = sample.factors();
      Iterator<String> factorIter = fvMap.keySet().iterator();
      while (factorIter.hasNext()) { // for each factor
        String factorName = factorIter.next();
        Map<String, Set<T>> map = factorValueSampleMap.get(factorName);
        // A factor whose values are all blank still gets an empty map here, which the checkbox
        // loop later skips.
        if (map == null) {
          map = new HashMap<String, Set<T>>();
        }
        String factorValue = fvMap.get(factorName); // get FactorValue
        // The trimmed form is only tested; the untrimmed value becomes the key, so values that
        // differ only in spaces count as distinct.
        if (factorValue != null && !"".equals(factorValue.trim())) {
          // add sample to factor value to sample mapping
          Set<T> sampleSet = map.get(factorValue);
          if (sampleSet == null) { // create a new set if required
            sampleSet = new HashSet<T>();
          }
          sampleSet.add(sample);
          map.put(factorValue, sampleSet); // add the set
        }
        // add the map for for this factor
        factorValueSampleMap.put(factorName, map);
      }
    }
    List<String> factorNames = new ArrayList<String>(factorValueSampleMap.keySet());
    Collections.sort(factorNames);
    for (String factorName : factorNames) {
      // Factors with zero usable values are skipped too, so every selectable factor has at least
      // two values.
      if (factorValueSampleMap.get(factorName).size() <= 1) {
        // means that the factor has only one value and it is not interesting
        // to create a comparison
        continue;
      }
      JCheckBox cb = new JCheckBox(factorName);
      // The listener reads the factor back from the component name.
      cb.setName(factorName);
      cb.setBackground(Color.white);
      cb.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      cb.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          JCheckBox source = (JCheckBox) e.getSource();
          if (source.isSelected()) {
            selectedFactors.add(source.getName());
          } else {
            selectedFactors.remove(source.getName());
          }
          updateFactorValueTable();
        }
      });
      factorPanel.add(cb);
    }
    factorValueTableModel = new FactorValueTableModel();
    factorValueTable = new JXTable(factorValueTableModel);
    factorValueTable.setRowSelectionAllowed(false);
    JSplitPane sp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(factorPanel),
        new JScrollPane(factorValueTable));
    // Puts the divider 100 pixels from the top.
    sp.setDividerLocation(100);
    add(sp);
  }

  public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
    // Once a factor is selected, updateFactorValueTable has run, so listOfFactorValueSet is set,
    // though it is empty if no combination has samples.
    if (selectedFactors.isEmpty()) {
      UIClient.getInstance().displayErrorMessage("Atleast one factor must be selected.");
      return WizardPanelNavResult.REMAIN_ON_PAGE;
    }
    putWizardData("Combined factor values", listOfFactorValueSet);
    putWizardData("Selected Factors", selectedFactors);
    return WizardPanelNavResult.PROCEED;
  }

  private void populate() {
    Iterator<String> factorIter = factorValueSampleMap.keySet().iterator();
    factorValueMap = new HashMap<String, Set<String>>();
    while (factorIter.hasNext()) {
      String factorName = factorIter.next();
      // The stored sets are keySet views of the index maps, not copies.
      factorValueMap.put(factorName, factorValueSampleMap.get(factorName).keySet());
    }
  }

  /**
   * Example: with sex {M, F} and dose {low, high} selected, four pairs are tried, and [F, high] is
   * dropped if no sample is both F and high. With nothing selected the product stays empty and the
   * table is cleared. Row order follows HashSet iteration and is not sorted.
   */
  private void updateFactorValueTable() {
    Iterator<String> iter = selectedFactors.iterator();
    // this variable contains the combination of FactorValues from the
    // factors
    Set<List<String>> valueCombinations = new HashSet<List<String>>();
    while (iter.hasNext()) {
      Set<String> values = factorValueMap.get(iter.next());
      valueCombinations = perm(valueCombinations, values);
    }
    List<Pair<List<String>, Integer>> pairs = new ArrayList<Pair<List<String>, Integer>>();
    // for each of the combinations of FactorValues, take the intersection
    // of samples that satisfy the conditions of the combinations
    Iterator<List<String>> combIter = valueCombinations.iterator();
    listOfFactorValueSet = new ArrayList<FactorValueSet>();
    while (combIter.hasNext()) {
      List<String> vals = combIter.next();
      // i walks selectedFactors in step with vals, because perm appended each factor's value in
      // that same order.
      int i = 0;
      Set<T> sampleSet = new HashSet<T>();
      FactorValueSet factorValueSet = new FactorValueSet(selectedFactors.toArray(new String[0]));
      for (String val : vals) {
        if (i == 0) {
          // The first factor's samples are copied into a new set, so narrowing with retainAll
          // never alters the index.
          sampleSet.addAll(factorValueSampleMap.get(selectedFactors.get(i)).get(val));
        } else {
          sampleSet.retainAll(factorValueSampleMap.get(selectedFactors.get(i)).get(val));
        }
        factorValueSet.addFactorValue(new FactorValue(selectedFactors.get(i++), val));
      }
      // Combinations no sample satisfies are left out of both the table and the result list.
      if (sampleSet.size() > 0) {
        pairs.add(Pair.create(vals, sampleSet.size()));
        listOfFactorValueSet.add(factorValueSet);
      }
    }
    // each pair contains the combination figured out above and the number
    // of samples it satisfies
    factorValueTableModel.setFactorValues(pairs.toArray(new Pair[0]));
  }

  // extends each existing combination with every one of the given values
  private Set<List<String>> perm(Set<List<String>> origValueCobinations, Set<String> values) {
    // Both empty-values branches return the input unchanged. Selected factors always have at least
    // two values, so calls from updateFactorValueTable only reach the seeding and product
    // branches.
    if (origValueCobinations.isEmpty() && values.isEmpty()) {
      return origValueCobinations;
    }
    if (!origValueCobinations.isEmpty() && values.isEmpty()) {
      return origValueCobinations;
    }
    if (origValueCobinations.isEmpty() && !values.isEmpty()) {
      // The first factor seeds one single-element list per value.
      Set<List<String>> initSet = new HashSet<List<String>>();
      for (String val : values) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(val);
        initSet.add(list);
      }
      return initSet;
    }
    Set<List<String>> retval = new HashSet<List<String>>();
    Iterator<List<String>> iterPrev = origValueCobinations.iterator();
    while (iterPrev.hasNext()) {
      List<String> origList = iterPrev.next();
      Iterator<String> iterValues = values.iterator();
      while (iterValues.hasNext()) {
        // A fresh list per extension leaves earlier combinations untouched; equal lists collapse
        // in the set because List equality compares contents.
        List<String> concat = new ArrayList<String>(origList.size() + 1);
        concat.addAll(origList);
        concat.add(iterValues.next());
        retval.add(concat);
      }
    }
    return retval;
  }

  /**
   * Two columns: the value combination list and the number of samples matching it.
   */
  private class FactorValueTableModel extends AbstractTableModel {

    String FACTOR_VALUE_HEADER = "Factor Values";
    String SAMPLE_COUNT_HEADER = "No. Samples";

    String[] columns = new String[] { FACTOR_VALUE_HEADER, SAMPLE_COUNT_HEADER };

    Pair<List<String>, Integer>[] factorValueSampleSizePair;

    public int getRowCount() {
      // No rows until the first setFactorValues call.
      return factorValueSampleSizePair == null ? 0 : factorValueSampleSizePair.length;
    }

    public int getColumnCount() {
      return columns.length;
    }

    public String getColumnName(int columnIndex) {
      return columns[columnIndex];
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
      if (columnIndex == 0) {
        return factorValueSampleSizePair[rowIndex].first;
      } else if (columnIndex == 1) {
        return factorValueSampleSizePair[rowIndex].second;
      } else {
        return null;
      }
    }

    public void setFactorValues(Pair<List<String>, Integer>[] pairs) {
      this.factorValueSampleSizePair = pairs;
      // Tells the JXTable to reread all rows and counts.
      fireTableDataChanged();
    }
  }
}
