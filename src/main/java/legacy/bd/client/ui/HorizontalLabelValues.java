/*
 * Lays out label and read-only text field pairs in a single row. Glue at both ends centres the
 * group, and 20-pixel struts sit before the first pair and between pairs. setText fills a field by
 * the position of its label in the constructor's array.
 */
package legacy.bd.client.ui;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HorizontalLabelValues extends JPanel {

	private JTextField[] textFields;

	public HorizontalLabelValues(String[] labels) {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		textFields = new JTextField[labels.length];
		add(Box.createHorizontalGlue());
		add(Box.createHorizontalStrut(20));
		for (int i = 0; i < labels.length; i++) {
			if (i != 0) { add(Box.createHorizontalStrut(20)); }
			textFields[i] = addLabeledField(labels[i]);
		}
		add(Box.createHorizontalGlue());
	}

	public void setText(int ind, String txt) {
		textFields[ind].setText(txt);
	}

	/**
	 * Each field is capped at 500 by 20 so BoxLayout cannot stretch it. It has no border and is
	 * not editable, so it reads like a value label.
	 */
	private JTextField addLabeledField(String lText) {
		add(new JLabel(lText));

		JTextField tf = new JTextField();
		tf.setPreferredSize(new Dimension(500, 20));
		tf.setMaximumSize(new Dimension(500, 20));
		tf.setBorder(BorderFactory.createEmptyBorder());
		tf.setEditable(false);
		add(tf);

		return tf;
	}
}
