/*
 * Stand-in for the outside wizard library, which no registry serves: a small working wizard,
 * written from the project's callers (nexcommon.ui.AbstractComparisonPanel and the comparison
 * design pages).
 */
package org.netbeans.api.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/** Shows a wizard's pages in order in a modal dialog with Back, Next, Finish and Cancel. */
public final class WizardDisplayer {
	private final Wizard wizard;
	private final JDialog dialog = new JDialog((Frame) null, true);
	private final CardLayout cards = new CardLayout();
	private final JPanel pagePanel = new JPanel(cards);
	private final JLabel title = new JLabel();
	private final JButton back = new JButton("< Back");
	private final JButton next = new JButton("Next >");
	private final JButton finish = new JButton("Finish");
	private final JButton cancel = new JButton("Cancel");
	private int current;
	private Object result;

	private WizardDisplayer(Wizard wizard) {
		this.wizard = wizard;
		for (int i = 0; i < wizard.getPageCount(); i++)
			pagePanel.add(wizard.getPage(i), String.valueOf(i));
		// Back goes straight to the previous page with no check, unlike the wizard library, where
		// a page's allowBack can keep the user on it.
		back.addActionListener(e -> show(current - 1));
		next.addActionListener(e -> {
			WizardPage page = wizard.getPage(current);
			if (page.allowNext(page.getStepId(), wizard.getData(), wizard) == WizardPanelNavResult.PROCEED)
				show(current + 1);
		});
		finish.addActionListener(e -> {
			WizardPage page = wizard.getPage(current);
			if (page.allowFinish(page.getStepId(), wizard.getData(), wizard) != WizardPanelNavResult.PROCEED)
				return;
			try {
				result = wizard.finish();
				dialog.dispose();
			} catch (WizardException ex) {
				JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
		cancel.addActionListener(e -> {
			if (wizard.cancel())
				dialog.dispose();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(back);
		buttons.add(next);
		buttons.add(finish);
		buttons.add(cancel);
		title.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		// Only the current page's description is shown above the page; the library's displayer
		// also lists the wizard's steps beside it.
		dialog.getContentPane().add(title, BorderLayout.NORTH);
		dialog.getContentPane().add(pagePanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	private void show(int index) {
		current = index;
		WizardPage page = wizard.getPage(index);
		title.setText(page.getDescription());
		dialog.setTitle(page.getDescription());
		cards.show(pagePanel, String.valueOf(index));
		back.setEnabled(index > 0);
		next.setEnabled(index < wizard.getPageCount() - 1);
		finish.setEnabled(index == wizard.getPageCount() - 1);
		page.showing();
	}

	/** Shows the wizard modally within the given bounds; returns the finish result, or null if cancelled. */
	public static Object showWizard(Wizard wizard, Rectangle bounds) {
		WizardDisplayer displayer = new WizardDisplayer(wizard);
		displayer.dialog.setBounds(bounds);
		displayer.show(0);
		displayer.dialog.setVisible(true);
		return displayer.result;
	}
}
