/*
 * Edits a project's description, keywords and platforms, which are read from the given Properties
 * when the dialog is built and written back to it only by Save, which then hides the dialog.
 * Platforms are shown as a checkbox per standard name plus a free-text field for any other names.
 * The keywords field is rewritten as a de-duplicated, comma-separated list each time
 * getKeywordsSet runs. With the DB capability, a suggestions button first fetches suggested
 * keywords in the background and shows those not already present, then turns into a button that
 * adds the selected ones; extraItems tells it which stage it is in.
 */
package legacy.bd.nexus.ui.loader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.client.ClientUserInstance;
import legacy.bd.client.NexusDBClient;
import legacy.bd.framework.ProgressDone;
import legacy.bd.framework.license.CapabilityManager;
import legacy.bd.net.User;
import legacy.bd.nexus.data.Project;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.UIUtil;
import legacy.bd.util.StringUtil;

import net.miginfocom.swing.MigLayout;

public class ProjectInfoDialog extends JDialog {

	public static final String STD_PLATAFORMS[] = { "Affymetrix", "Agilent", "Illumina", "Roche Nimblegen" };

	private Project project;
	private Properties props;
	private JTextArea descriptionTA;
	private JTextField platformsTF;
	private JTextField keywordsTF;
	/**
	 * Empty until showSuggestions keeps at least one new suggestion, so the suggestions action
	 * fetches while this is empty and adds the selection once it is filled.
	 */
	List<String> extraItems = Collections.EMPTY_LIST;
	private SuggestionsPanel suggPanel;
	private JPanel centralPanel;
	private HashMap<String, JCheckBox> chbMap;
	/**
	 * Joins the ticked platform names with the Others text using commas, for example Agilent
	 * ticked and Others "Foo" gives "Agilent,Foo"; ticked names come in HashMap iteration order,
	 * not array order.
	 */
	private AbstractAction save = new AbstractAction("Save") {
		public void actionPerformed(ActionEvent e) {
			props.put("description", descriptionTA.getText().trim());
			props.put("keywords", keywordsTF.getText().trim());
			StringBuffer platfSB = new StringBuffer();
			boolean first = true;
			for (String s : chbMap.keySet()) {
				if (chbMap.get(s).isSelected()) {
					if (!first)
						platfSB.append(",");
					platfSB.append(s);
					first = false;
				}
			}
			String other = platformsTF.getText();
			if (other != null && other.length() > 0) {
				if (!first)
					platfSB.append(",");
				platfSB.append(other);
			}

			props.put("platforms", platfSB.toString());
			setVisible(false);
		}
	};
	private AbstractAction cancel = new AbstractAction("Cancel") {
		public void actionPerformed(ActionEvent e) {
			setVisible(false);
		}
	};
	// First fetches suggestions; once they are shown, adds the selected ones
	private AbstractAction suggestions = new AbstractAction("DB Suggestions") {
		public void actionPerformed(ActionEvent e) {
			if (extraItems.size() == 0)
				showSuggestions();
			else
				addSelectedSuggestions();
		}
	};

	/**
	 * Must run after props is set; it also creates platformsTF, which Save reads. A stored
	 * platform that equals a standard name exactly ticks that box, and the rest go to Others, so
	 * "Illumina,MyChip" ticks Illumina and puts "MyChip" in Others.
	 */
	private JPanel createPlatformsPanel() {

		chbMap = new HashMap<String, JCheckBox>();
		for (String stdPf : STD_PLATAFORMS) {
			chbMap.put(stdPf, new JCheckBox(stdPf));
		}

		String pfArray[] = StringUtil.split(props.getProperty("platforms"), ',', true);
		StringBuilder othersSb = new StringBuilder();
		boolean first = true;
		for (String pf : pfArray) {
			boolean std = false;
			for (String stdPf : STD_PLATAFORMS) {
				if (pf.equals(stdPf)) {
					chbMap.get(pf).setSelected(true);
					std = true;
					break;
				}
			}

			if (!std) {
				if (!first)
					othersSb.append(", ");

				othersSb.append(pf);
				first = false;
			}
		}

		JPanel pfPanel = new JPanel();
		pfPanel.setLayout(new MigLayout());
		// Checkboxes are added in HashMap iteration order, so their order on screen need not match
		// STD_PLATAFORMS.
		for (JCheckBox chb : chbMap.values()) {
			pfPanel.add(chb, "wrap");
		}
		pfPanel.add(new JLabel("Others:"), "wrap");
		platformsTF = new JTextField(60);
		platformsTF.setText(othersSb.toString());
		pfPanel.add(platformsTF, "span");
		pfPanel.setBorder(BorderFactory.createTitledBorder("Platforms"));

		return pfPanel;
	}

	public ProjectInfoDialog(JFrame parent, Project proj, Properties props) {
		super(parent, "Project Info");
		project = proj;
		this.props = props;

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		mainPanel.setLayout(new MigLayout());

		descriptionTA = new JTextArea(6, 60);
		descriptionTA.setLineWrap(true);
		descriptionTA.setWrapStyleWord(true);
		descriptionTA.setText(props.getProperty("description"));
		mainPanel.add(new JLabel("Description:"), "wrap");
		JScrollPane scrolledDesc = new JScrollPane(descriptionTA,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		mainPanel.add(scrolledDesc, "wrap 5");

		// Must exist before getKeywordsSet is called below, because that method writes its result
		// back into this field.
		keywordsTF = new JTextField();
		keywordsTF.setToolTipText("Enter comma separated keywords.");
		// Fills the keywords field with the normalized keyword list
		getKeywordsSet(props.getProperty("keywords"));
		mainPanel.add(new JLabel("Keywords:"), "top, wrap");
		JTextField note = new JTextField("  NOTE: Keywords are visible to all Nexus DB users.");
		note.setEditable(false);
		note.setBorder(BorderFactory.createEmptyBorder());
		note.setForeground(Color.red);
		mainPanel.add(note, "span 5 1, wrap");
		mainPanel.add(keywordsTF, "span, grow, wrap");

		mainPanel.add(createPlatformsPanel(), "span");

		centralPanel = new JPanel();
		centralPanel.setLayout(new MigLayout());
		centralPanel.add(mainPanel);
		// Built here but added to centralPanel only once suggestions arrive.
		suggPanel = new SuggestionsPanel();

		add(centralPanel, BorderLayout.CENTER);
		AbstractAction[] actions;
		// The suggestions button is offered only when CapabilityManager.isDB() holds.
		if (CapabilityManager.isDB())
			actions = new AbstractAction[] { save, suggestions, cancel };
		else
			actions = new AbstractAction[] { save, cancel };
		add(UIUtil.createActionPanel(actions, true, 10), BorderLayout.SOUTH);
		pack();
		setLocation(DialogUtil.getCenteredLocation(parent, this));
	}

	/**
	 * Does nothing when no user is logged in. The worker asks the client for keywords, passing 15
	 * and the project's organism species. The current keywords are passed as the exclusion set,
	 * and reading them also normalizes the field.
	 */
	private void showSuggestions() {
		User user = ClientUserInstance.getUser();
		if (user == null)
			return;

		BdSwingxWorker<List<String>, Object> worker = new BdSwingxWorker<List<String>, Object>(false) {

			protected List<String> compute(ProgressDone progress) {
				NexusDBClient client = NexusDBClient.get(user);
				return client.getSuggestedKeywords(15, project.getOrganism().species());
			}

			protected void finishUp(boolean cancelled) {
				List<String> items = bdGet();
				if (items != null && items.size() > 0) {
					suggPanel.showSuggestions(items, getKeywordsSet(keywordsTF.getText()));
				}
			}
		};
		worker.start(true);

	}

	/**
	 * Merges the selected suggestions into the current keyword set, so duplicates collapse, and
	 * writes the result back. Clearing the selection makes the list listener disable the button
	 * until something is selected again.
	 */
	private void addSelectedSuggestions() {
		Object[] selValues = suggPanel.jList.getSelectedValues();
		Set<String> kwrdSet = getKeywordsSet(keywordsTF.getText());
		for (Object o : selValues) {
			String str = o.toString();
			if (str != null && !"".equals(str.trim()))
				kwrdSet.add(str);
		}
		keywordsTF.setText(keywordsAsString(kwrdSet));
		suggPanel.jList.setSelectedIndices(new int[0]);

	}

	/**
	 * Splits on commas, trims each item, drops blanks and duplicates, and also rewrites keywordsTF
	 * with the result. For example " a, b,,a " gives {a, b} and the field becomes "a, b", in
	 * HashSet order. Null or blank text gives an empty set and clears the field.
	 */
	private HashSet<String> getKeywordsSet(String text) {
		HashSet<String> kwSet = new HashSet<String>();
		if (text != null && !"".equals(text.trim())) {
			String items[] = StringUtil.splitNoCopy(text, ',', true);
			for (String item : items) {
				if (item != null && !"".equals(item.trim()))
					kwSet.add(item.trim());
			}
		}
		keywordsTF.setText(keywordsAsString(kwSet));
		return kwSet;
	}

	/**
	 * Separates items with ", "; an empty set gives an empty string.
	 */
	private String keywordsAsString(Set<String> kwSet) {
		StringBuffer sb = new StringBuffer();
		String realComma = ", ";
		String comma = "";
		for (String kw : kwSet) {
			sb.append(comma);
			sb.append(kw);
			comma = realComma;
		}
		return sb.toString();
	}

	/**
	 * Shows the filtered suggestions; its model reads the outer extraItems list directly rather
	 * than keeping a copy.
	 */
	private class SuggestionsPanel extends JPanel {
		JList jList;
		ItemsModel model;

		private class ItemsModel extends AbstractListModel {

			@Override
			public int getSize() {
				return extraItems.size();
			}

			@Override
			public Object getElementAt(int index) {

				return extraItems.get(index);
			}

			/**
			 * Reports the whole list as one added range; it is called only when extraItems is
			 * non-empty, so the end index is never negative.
			 */
			private void fire() {
				fireIntervalAdded(this, 0, extraItems.size() - 1);

			}

		}

		private SuggestionsPanel() {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			jList = new JList();
			jList.setBackground(getBackground());
			model = new ItemsModel();
			jList.setModel(model);
			jList.setVisibleRowCount(20);
			jList.setPrototypeCellValue(UIUtil.getPrototypeString(40));
			jList.setMaximumSize(new Dimension(400, 1000));
			add(new JScrollPane(jList));
			add(Box.createVerticalGlue());
			// Keeps the add action enabled only while a suggestion is selected.
			jList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent e) {
					suggestions.setEnabled(jList.getSelectedIndex() >= 0);
				}

			});

		}

		/**
		 * Keeps trimmed, non-blank items not already in existing. If none remain, nothing changes
		 * and the button stays in fetch mode. Otherwise it renames the button "Add Selection",
		 * disables it until a selection is made, attaches the panel and repacks the dialog so it
		 * grows to fit.
		 */
		private void showSuggestions(List<String> items, Set<String> existing) {
			if (items == null || items.size() <= 0)
				return;

			extraItems = new ArrayList<String>();
			for (String item : items) {
				if (item != null && !"".equals(item.trim()) && !existing.contains(item.trim()))
					extraItems.add(item.trim());
			}
			if (extraItems.size() > 0) {
				model.fire();
				setBorder(BorderFactory.createTitledBorder("Repository Suggestions"));
				suggestions.putValue(Action.NAME, "Add Selection");
				suggestions.setEnabled(false);

				centralPanel.add(this);
				centralPanel.revalidate();
				pack();
			}
		}

	}

}
