/*
 * Shows a modal Swing dialog in which the user builds a query string as a list of space-separated
 * criteria, each added, edited or removed through a second modal editor. The editor splits a
 * criterion into an optional "+" or "-" inclusion prefix and a core string. It then offers the
 * core to each kind panel in turn until one accepts it, and shows the accepting panel as a card.
 * On OK, the editor joins the prefix with the selected kind panel's output. The outer dialog
 * returns the criteria joined by single spaces, or null if the user did not press OK.
 */
package legacy.bd.nexus.query;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.framework.AppInfo;
import legacy.bd.nexus.CNBehaviors;
import legacy.bd.nexus.NexusAppInfo;
import legacy.bd.nexus.ProgramSpecificBehaviors;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.Ref;

/**
 * <p>This class lets the user compose a query with a GUI, through the function
 * {@link #buildQuery(Window, String)} which takes the parent window and a default query
 * string and then returns the query string.</p>
 */
public class QueryBuilder extends JPanel {
  JButton addButton = new JButton("Add");
  JButton editButton = new JButton("Edit");
  JButton removeButton = new JButton("Remove");
  /**
   * Holds one criterion string per row; each edit replaces its whole model with a rebuilt Vector,
   * and the current query is read back from that model.
   */
  JList criteriaList;
  /**
   * Splits the initial query into list rows, wires the three buttons to the list, and sets their
   * enabled state to match the empty starting selection.
   */
  QueryBuilder(String query) {
    criteriaList = new JList(queryElements(query));
    JScrollPane scroll = new JScrollPane(criteriaList);
    addButton = new JButton("Add");
    addButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        String s = showEditPanel(null);
        if (s != null) {
          addCriteria(s);
        }
      }
    });
    editButton = new JButton("Edit");
    editButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // Edit is enabled only when exactly one row is selected, so the selected index and value
        // are both present here.
        int ind = criteriaList.getSelectedIndex();
        String s = criteriaList.getSelectedValue().toString();
        String result = showEditPanel(s);
        if (result != null) {
          replace(ind, result);
        }
      }
    });

    removeButton = new JButton("Remove");
    removeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        removeSelected();
      }
    });

    JPanel sideButtonPanel = new JPanel();
    sideButtonPanel.setLayout(new BoxLayout(sideButtonPanel, BoxLayout.Y_AXIS));
    // The Add and Edit buttons take Remove's preferred and maximum sizes, so the three buttons in
    // the vertical box come out the same size.
    addButton.setPreferredSize(removeButton.getPreferredSize());
    addButton.setMaximumSize(removeButton.getMaximumSize());
    editButton.setPreferredSize(removeButton.getPreferredSize());
    editButton.setMaximumSize(removeButton.getMaximumSize());
    sideButtonPanel.add(addButton);
    sideButtonPanel.add(editButton);
    sideButtonPanel.add(removeButton);

    setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.weightx = 1;
    gbc.weighty = 1;
    gbc.insets = new Insets(10, 10, 10, 10);
    gbc.fill = GridBagConstraints.BOTH;
    add(scroll, gbc);
    gbc = new GridBagConstraints();
    gbc.weighty = 1;
    gbc.gridx = 1;
    gbc.insets = new Insets(0, 0, 0, 10);
    add(sideButtonPanel, gbc);
    gbc = new GridBagConstraints();
    gbc.gridy = 1;
    gbc.gridwidth = 2;
    // Each selection change, including the one caused when setListData installs a new model,
    // re-evaluates which buttons are usable.
    criteriaList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent lse) {
        enableDisableButtons();
      }
    });
    enableDisableButtons();
  }
  /**
   * Blocks until the user closes the dialog. It returns the composed query on OK and null on
   * Cancel or on closing the window, because only the OK handler sets the accepted flag.
   */
  public static String buildQuery(Window parent, String initial) {
    final JDialog d = new JDialog(parent, "Query Builder", Dialog.ModalityType.APPLICATION_MODAL);
    d.getContentPane().setLayout(new BoxLayout(d.getContentPane(), BoxLayout.Y_AXIS));
    // The Ref lets the anonymous OK listener report acceptance back to this method after the modal
    // dialog returns.
    final Ref<Boolean> accepted = new Ref<Boolean>(false);

    //-- Add OK and Cancel buttons
    JButton okButton = new JButton("OK");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        accepted.set(true);
        d.setVisible(false);
      }
    });
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        d.setVisible(false);
      }
    });
    JPanel okCancelPanel = UIUtil.createButtonPanel(new JButton[]{okButton, cancelButton}, true, 25);

    QueryBuilder qb = new QueryBuilder(initial);
    d.getContentPane().add(qb);
    d.getContentPane().add(Box.createVerticalStrut(40));
    d.getContentPane().add(okCancelPanel);
    d.pack();
    // The width is fixed at 500 pixels while the packed height is kept, so the dialog is wide
    // enough for long criteria.
    d.setSize(500, d.getSize().height);
    if (parent != null) {
      d.setLocation(parent.getLocation());
    }
    // The dialog is application-modal, so this call does not return until OK, Cancel or closing
    // the window hides it.
    d.setVisible(true);
    if (accepted.get()) {
      return qb.getQuery();
    } else {
      return null;
    }
  }
  /**
   * Joins every row with one space and trims the trailing space; for rows "+gain:chr5:4321-5678"
   * and "word", it yields "+gain:chr5:4321-5678 word", and an empty list gives "".
   */
  private String getQuery() {
    StringBuilder sb = new StringBuilder();
    ListModel lm = criteriaList.getModel();
    for (int i=0; i<lm.getSize(); i++) {
      sb.append(lm.getElementAt(i).toString());
      sb.append(" ");
    }
    return sb.toString().trim();
  }
  /**
   * Splits on single spaces and drops the empty tokens left by repeated spaces, so "a  b" becomes
   * the two rows "a" and "b".
   */
  private String[] queryElements(String str) {
    List<String> elements = new ArrayList<String>();
    String[] strs = str.split(" ");
    for (String s : strs) {
      if (s.trim().length() > 0) {
        elements.add(s);
      }
    }
    return elements.toArray(new String[0]);
  }
  /**
   * Copies the current rows into a new Vector and appends the new criterion at the end, then
   * installs the copy as the list data.
   */
  private void addCriteria(String s) {
    ListModel lm = criteriaList.getModel();
    Vector v = new Vector();
    for (int i=0; i<lm.getSize(); i++) {
      v.add(lm.getElementAt(i));
    }
    v.add(s);
    criteriaList.setListData(v);
  }
  /**
   * Rebuilds the rows, putting the edited string at index ind and keeping the others in their
   * original order.
   */
  private void replace(int ind, String s) {
    ListModel lm = criteriaList.getModel();
    Vector v = new Vector();
    for (int i=0; i<lm.getSize(); i++) {
      if (i == ind) {
        v.add(s);
      } else {
        v.add(lm.getElementAt(i));
      }
    }
    criteriaList.setListData(v);
  }
  /**
   * Keeps only the unselected rows, so a multi-row selection is removed in one step.
   */
  private void removeSelected() {
    ListModel lm = criteriaList.getModel();
    Vector v = new Vector();
    for (int i=0; i<lm.getSize(); i++) {
      if (!criteriaList.isSelectedIndex(i)) {
        v.add(lm.getElementAt(i));
      }
    }
    criteriaList.setListData(v);
  }
  /**
   * Edit needs exactly one selected row because it rewrites a single index; Remove works with any
   * non-empty selection.
   */
  private void enableDisableButtons() {
    int[] inds = criteriaList.getSelectedIndices();
    editButton.setEnabled(inds.length == 1);
    removeButton.setEnabled(inds.length > 0);
  }
  /**
   * Opens a modal editor preloaded with value, or with defaults when value is null. It returns the
   * edited criterion on OK and null otherwise.
   */
  private String showEditPanel(String value) {
    // The builder sits inside the dialog from buildQuery, so its top-level ancestor is a Window
    // that can own this editor.
    final JDialog dialog = new JDialog((Window) getTopLevelAncestor(), Dialog.ModalityType.APPLICATION_MODAL);
    dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    final EditPanel ep = new EditPanel(value);
    dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));
    dialog.getContentPane().add(ep);
    dialog.getContentPane().add(Box.createVerticalStrut(40));
    JButton okButton = new JButton("OK");
    // The result stays null unless OK stores the editor's string, which is how Cancel and closing
    // the window are told apart from acceptance.
    final Ref<String> result = new Ref<String>();
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        result.set(ep.getQueryString());
        dialog.setVisible(false);
      }
    });
    JButton cancelButton = new JButton("Cancel");
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        dialog.setVisible(false);
      }
    });
    dialog.getContentPane().add(UIUtil.createButtonPanel(new JButton[]{okButton, cancelButton}, true, 20));
    dialog.pack();

    // Blocks here until OK, Cancel or closing the window hides the modal dialog.
    dialog.setVisible(true);
    return result.get();
  }

  /**
   * Editor for one criterion, made of three parts: kind radio buttons, inclusion radio buttons,
   * and a card area showing the chosen kind's fields. For "-factor:age=40", the prefix is "-",
   * FactorPanel accepts "factor:age=40", and the Factor card and the Exclude button start
   * selected.
   */
  private class EditPanel extends JPanel {
    KindPanel kp;
    RequirementsPanel rp;
    DetailPanel dp;
    EditPanel(String value) {
      // Only a leading "+" or "-" counts as a prefix, and a null value means a new criterion with
      // no prefix.
      final String requirementPrefix;
      if (value == null) {
        requirementPrefix = "";
      } else if (value.startsWith("+")) {
        requirementPrefix = "+";
      } else if (value.startsWith("-")) {
        requirementPrefix = "-";
      } else {
        requirementPrefix = "";
      }
      // The core is the value without its prefix character; for a new criterion it stays null, so
      // no panel is populated.
      String coreString;
      if (value == null) {
        coreString = null;
      } else {
        coreString = value.substring(requirementPrefix.length());
      }

      // The order matters, because the first panel whose populate returns true claims the string.
      // WordPanel accepts anything, so it must stay last as the fallback.
      List<QSPanel> kindPanels = new ArrayList<QSPanel>();
      kindPanels.add(new RegionPanel());
      kindPanels.add(new FactorPanel());
      kindPanels.add(new KeyPanel("keyword", "Key word"));
      kindPanels.add(new KeyPanel("sampleid", "Sample ID"));
      kindPanels.add(new KeyPanel("projectid", "Project ID"));
      kindPanels.add(new WordPanel());
      // Stays null when the value is null. KindPanel then picks the first panel, Region, with its
      // default fields.
      String selectedKind = null;
      if (coreString != null) {
        for (QSPanel p : kindPanels) {
          if (p.populate(coreString)) {
            selectedKind = p.getKind();
            break;
          }
        }
      }
      kp = new KindPanel(kindPanels, selectedKind);
      rp = new RequirementsPanel(requirementPrefix);
      // The cards are registered under each panel's getKind, which is also the value kp.current
      // holds, so the two stay in step.
      dp = new DetailPanel(kindPanels, kp.current);
      // Clicking a kind radio button updates kp.current and flips the visible card to that kind's
      // fields.
      kp.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent ce) {
          dp.set(kp.current);
        }
      });
      setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.fill = GridBagConstraints.VERTICAL;
      add(kp, gbc);
      gbc = new GridBagConstraints();
      gbc.gridx = 1;
      gbc.fill = GridBagConstraints.VERTICAL;
      add(rp, gbc);
      gbc = new GridBagConstraints();
      gbc.gridy = 1;
      gbc.gridwidth = 2;
      add(dp, gbc);
    }
    /**
     * For example, Require plus a Sample ID panel with text "S1" gives "+sampleid:S1".
     */
    String getQueryString() {
      return rp.getRequirementPrefix() + kp.getQueryString();
    }
  }

  /**
   * CardLayout area with one card per kind panel, named by getKind, showing only the selected
   * kind's fields.
   */
  private class DetailPanel extends JPanel {
    DetailPanel(List<QSPanel> panels, String current) {
      setLayout(new CardLayout());
      for (QSPanel qsp : panels) {
        add(qsp, qsp.getKind());
      }
      set(current);
    }
    /**
     * The name must match a card name added in the constructor; here it always comes from getKind.
     */
    void set(String current) {
      ((CardLayout)getLayout()).show(this, current);
    }
  }

  /**
   * Handles criteria of the form key:text. The internal key is written into the query, while the
   * readable text serves as both label and kind name.
   */
  private static class KeyPanel extends QSPanel {
    private JTextField keywordField;
    private String niceText;
    private String key;
    KeyPanel(String keyStr, String niceTextStr) {
      key = keyStr;
      niceText = niceTextStr;
      add(new JLabel(niceText + ": "));
      keywordField = new JTextField(20);
      add(keywordField);
    }
    public String getQueryString() {
      return key + ":" + keywordField.getText();
    }
    public String getKind() {
      return niceText;
    }
    /**
     * Accepts only strings starting with the key followed by a colon; "keyword:tumor" puts "tumor"
     * in the field, and the field is left untouched on rejection.
     */
    public boolean populate(String s) {
      if (s.startsWith(key + ":")) {
        keywordField.setText(s.substring((key + ":").length()));
        return true;
      } else {
        return false;
      }
    }
  }
  /**
   * Handles "factor:name" and "factor:name=value"; the value field is editable only while the
   * checkbox is ticked.
   */
  private static class FactorPanel extends QSPanel {
    private JTextField factorField;
    private JCheckBox valueCheck;
    private JTextField valueField;

    FactorPanel() {
      add(new JLabel("Factor: "));
      factorField = new JTextField(20);
      add(factorField);
      valueCheck = new JCheckBox("Select value: ");
      // Keeps the value field's enabled state in step with the checkbox whenever the user toggles
      // it.
      valueCheck.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          FactorPanel.this.valueField.setEnabled(valueCheck.isSelected());
        }
      });
      add(valueCheck);
      valueField = new JTextField("");
      valueField.setColumns(10);
      valueField.setEnabled(false);
      add(valueField);
    }
    /**
     * The value and "=" are written only when the checkbox is ticked, whatever text remains in the
     * disabled value field.
     */
    public String getQueryString() {
      if (valueCheck.isSelected()) {
        return "factor:" + factorField.getText() + "=" + valueField.getText();
      } else {
        return "factor:" + factorField.getText();
      }
    }
    public String getKind() {
      return "Factor";
    }
    public boolean populate(String s) {
      if (s.startsWith("factor:")) {
        String remainder = s.substring("factor:".length());
        // The split is at the first "=", so "factor:a=b=c" gives factor "a" and value "b=c", with
        // the checkbox and value field switched on.
        int eqInd = remainder.indexOf('=');
        if (eqInd >= 0) {
          factorField.setText(remainder.substring(0, eqInd));
          valueField.setText(remainder.substring(eqInd+1));
          valueField.setEnabled(true);
          valueCheck.setSelected(true);
        } else {
          factorField.setText(remainder);
          valueField.setText("");
          valueField.setEnabled(false);
          valueCheck.setSelected(false);
        }
        return true;
      } else {
        return false;
      }
    }
  }
  /**
   * Fallback kind: its query string is the raw text with no prefix, and it accepts any string.
   */
  private static class WordPanel extends QSPanel {
    private JTextField wordField;
    WordPanel() {
      add(new JLabel("Word: "));
      wordField = new JTextField(20);
      add(wordField);
    }
    public String getQueryString() {
      return wordField.getText();
    }
    public String getKind() {
      return "Word";
    }
    /**
     * Always returns true, so any core that no earlier panel claims ends up here as a plain word.
     */
    public boolean populate(String s) {
      wordField.setText(s);
      return true;
    }
  }

  /**
   * Handles event:chrom:start-end criteria, combining an event choice with a chromosome position.
   */
  private static class RegionPanel extends QSPanel {
    PositionPanel positionPanel = new PositionPanel();
    EventPanel eventPanel = new EventPanel();
    RegionPanel() {
      add(eventPanel);
      add(positionPanel);
    }
    public String getQueryString() {
      return eventPanel.getEvent() + ":" + positionPanel.getPosition();
    }
    public String getKind() {
      return "Region";
    }
    /**
     * Needs a known event prefix and a region that ChromosomeRegion.create can parse; if create
     * returns null, the panel declines and fields such as Word can claim the string.
     */
    public boolean populate(String qs) {
      if (qs.startsWith("gain:") || qs.startsWith("loss:") || qs.startsWith("loh:") ||
          qs.startsWith("imbalance:")) {
        // Drops everything up to the first colon, so "gain:chr5:4321-5678" leaves "chr5:4321-5678"
        // for the region parser.
        String remaining = qs.substring(qs.indexOf(":")+1);
        ChromosomeRegion r = ChromosomeRegion.create(remaining);
        if (r == null) {
          return false;
        } else {
          eventPanel.populate(qs);
          // Region bounds are rounded to whole positions for the text fields, so a start of 4321.4
          // shows as 4321.
          int start = (int) Math.round(r.start());
          int end = (int) Math.round(r.end());
          positionPanel.populate(r.chromName(), start, end);
          return true;
        }
      } else {
        return false;
      }
    }
  }

  /**
   * Radio group for the event type, defaulting to Gain; exactly one of the four buttons is
   * selected at any time.
   */
  private static class EventPanel extends JPanel {
    JRadioButton gainButton = new JRadioButton("Gain");
    JRadioButton lossButton ;
    JRadioButton lohButton;
    JRadioButton imbalanceButton;
    EventPanel() {
      gainButton.setSelected(true);
      lossButton = new JRadioButton("Loss");
      lohButton = new JRadioButton("LOH");
      imbalanceButton = new JRadioButton("Imbalance");
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      add(gainButton);
      add(lossButton);
      add(lohButton);
      add(imbalanceButton);
      ButtonGroup bg = new ButtonGroup();
      bg.add(gainButton);
      bg.add(lossButton);
      bg.add(lohButton);
      bg.add(imbalanceButton);
      setBorder(new TitledBorder("Event"));
    }
    /**
     * Called only after RegionPanel has checked for one of the four prefixes, so the final branch
     * means "imbalance:".
     */
    void populate(String str) {
      if (str.startsWith("gain:")) {
        gainButton.setSelected(true);
      } else if (str.startsWith("loss:")) {
        lossButton.setSelected(true);
      } else if (str.startsWith("loh:")) {
        lohButton.setSelected(true);
      } else {
        imbalanceButton.setSelected(true);
      }
    }
    /**
     * Returns the lowercase prefix word that RegionPanel.populate recognizes, so generated
     * criteria can be read back.
     */
    public String getEvent() {
      if (gainButton.isSelected()) {
        return "gain";
      } else if (lossButton.isSelected()) {
        return "loss";
      } else if (lohButton.isSelected()) {
        return "loh";
      } else {
        return "imbalance";
      }
    }
  }

  /**
   * Three text fields for chromosome, start and end, with defaults that produce
   * "chr1:10000-20000".
   */
  private static class PositionPanel extends JPanel {
    JTextField chromField;
    JTextField startField;
    JTextField endField;

    public PositionPanel() {
      // Column headers sit in row 0 above their fields in row 1; "Location" labels row 1 in column
      // 0, and the colon labels fill columns 2 and 4.
      setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridy = 1;
      add(new JLabel("Location "), gbc);
      gbc = new GridBagConstraints();
      gbc.gridx = 1;
      add(new JLabel("Chrom"), gbc);
      gbc = new GridBagConstraints();
      gbc.gridx = 1;
      gbc.gridy = 1;
      chromField = new JTextField(5);
      chromField.setText("chr1");
      add(chromField, gbc);
      gbc = new GridBagConstraints();
      gbc.gridx = 2;
      gbc.gridy = 1;
      add(new JLabel(":"), gbc);
      gbc = new GridBagConstraints();
      gbc.gridx = 3;
      add(new JLabel("start"), gbc);
      gbc = new GridBagConstraints();
      gbc.gridx = 3;
      gbc.gridy = 1;
      startField = new JTextField(10);
      startField.setText("10000");
      add(startField, gbc);
      gbc = new GridBagConstraints();
      gbc.gridx = 4;
      gbc.gridy = 1;
      add(new JLabel(":"), gbc);
      gbc = new GridBagConstraints();
      gbc.gridx = 5;
      add(new JLabel("end"), gbc);
      gbc = new GridBagConstraints();
      gbc.gridx = 5;
      gbc.gridy = 1;
      endField = new JTextField(10);
      endField.setText("20000");
      add(endField, gbc);
    }
    /**
     * Overwrites all three fields; values are written as plain integers with no grouping
     * separators.
     */
    void populate(String chr, int start, int end) {
      chromField.setText(chr);
      startField.setText(Integer.toString(start));
      endField.setText(Integer.toString(end));
    }
    /**
     * The text is passed through unchecked, so whatever the user typed goes straight into the
     * criterion.
     */
    public String getPosition() {
      return chromField.getText() + ":" + startField.getText() + "-" + endField.getText();
    }
  }

  /**
   * Radio buttons choosing the criterion kind. It tracks the current kind and notifies listeners
   * when the user picks another.
   */
  private class KindPanel extends JPanel {
    List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    /**
     * Kind name of the selected panel; it selects both the card to show and the panel whose string
     * getQueryString returns.
     */
    String current;
    /**
     * Maps each kind name to its panel, so kind names must be unique among the panels passed in.
     */
    Map<String, QSPanel> nameToPanel = new HashMap<String, QSPanel>();

    KindPanel(List<QSPanel> panels) {
      this(panels, null);
    }

    /**
     * Defaults to the first panel's kind when no selection is given; the list must therefore be
     * non-empty.
     */
    KindPanel(List<QSPanel> panel, String currentSelection) {
      if (currentSelection == null) {
        current = panel.get(0).getKind();
      } else {
        current = currentSelection;
      }
      BoxLayout box = new BoxLayout(this, BoxLayout.Y_AXIS);
      this.setLayout(box);
      ButtonGroup bg = new ButtonGroup();
      for (final QSPanel qsp : panel) {
        nameToPanel.put(qsp.getKind(), qsp);
        JRadioButton button = new JRadioButton(qsp.getKind());
        // Only the button whose label equals current starts selected; the ButtonGroup keeps the
        // rest unselected.
        button.setSelected(current.equals(qsp.getKind()));
        button.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            broadcast(qsp.getKind());
          }
        });
        add(button);
        bg.add(button);
      }
      add(Box.createVerticalGlue());
      setBorder(new TitledBorder("Kind"));
    }
    public void addChangeListener(ChangeListener c) {
      changeListeners.add(c);
    }
    /**
     * Updates current before notifying, so a listener that reads current, as the card switcher
     * does, sees the new kind.
     */
    private void broadcast(String kind) {
      current = kind;
      for (ChangeListener c : changeListeners) {
        c.stateChanged(new ChangeEvent(kind));
      }
    }
    /**
     * Delegates to the selected panel, which builds the criterion text without the inclusion
     * prefix.
     */
    String getQueryString() {
      return nameToPanel.get(current).getQueryString();
    }
  }

  /**
   * Common contract for kind panels: each builds its criterion from its fields, names its kind,
   * and can load an existing criterion.
   */
  private abstract static class QSPanel extends JPanel {
    /** Returns the query string that is described by the selected options */
    public abstract String getQueryString();
    /**
     * Used as the radio label, the card name and the map key, so each panel's value must be
     * unique.
     */
    public abstract String getKind();
    /**
     * Sets the panel options to what is described by the string.  It is expected the panel
     * is used only if it returns true.
     * @return True if the string can be represented in the panel
     */
    public abstract boolean populate(String query);
  }

  /**
   * Chooses how a criterion is applied: Include adds no prefix, Require adds "+", and Exclude adds
   * "-".
   */
  private class RequirementsPanel extends JPanel {
    JRadioButton requireButton;
    JRadioButton includeButton;
    JRadioButton excludeButton;
    RequirementsPanel(String s) {
      BoxLayout box = new BoxLayout(this, BoxLayout.Y_AXIS);
      this.setLayout(box);
      includeButton = new JRadioButton("Include");
      requireButton = new JRadioButton("Require");
      excludeButton = new JRadioButton("Exclude");
      if (s != null && s.startsWith("+")) {
        requireButton.setSelected(true);
      } else if (s != null && s.startsWith("-")) {
        excludeButton.setSelected(true);
      } else {
        includeButton.setSelected(true);
      }
      ButtonGroup bg = new ButtonGroup();
      bg.add(includeButton);
      bg.add(requireButton);
      bg.add(excludeButton);
      add(includeButton);
      add(requireButton);
      add(excludeButton);
      add(Box.createVerticalGlue());
      setBorder(new TitledBorder("Inclusion"));
    }
    /**
     * Maps the selected button back to the prefix that EditPanel stripped, so editing round-trips
     * the prefix.
     */
    public String getRequirementPrefix() {
      if (requireButton.isSelected()) {
        return "+";
      } else if (excludeButton.isSelected()) {
        return "-";
      } else {
        return "";
      }
    }
  }

  /**
   * Registers the application info, behaviors and organism, opens the builder on a sample region
   * query, and prints the result, or null on cancel, to standard error.
   */
  public static void main(String[] args) {
    AppInfo.setInstance(new NexusAppInfo());
    ProgramSpecificBehaviors.setBehavior(new CNBehaviors());
    ChromosomeRegion.setOrganism(Organism.getFor("Human", "NCBI Build 36.1", new OptionsData()));
    System.err.println(buildQuery(null, "gain:chr5:4321-5678"));
  }

}
