/*
 * Stand-in for the outside wizard library, which no registry serves: a small working wizard,
 * written from the project's callers (nexcommon.ui.AbstractComparisonPanel and the comparison
 * design pages).
 */
package org.netbeans.spi.wizard;

import java.util.Map;

import javax.swing.JPanel;

/** One page of a wizard; all pages of a wizard share one data map. */
public class WizardPage extends JPanel {
	private final String stepId;
	private final String description;
	Wizard wizard;

	public WizardPage(String stepId, String description) {
		this.stepId = stepId;
		this.description = description;
	}

	public String getStepId() {
		return stepId;
	}

	public String getDescription() {
		return description;
	}

	public static Wizard createWizard(WizardPage[] pages, WizardResultProducer producer) {
		return new Wizard(pages, producer);
	}

	public void putWizardData(Object key, Object value) {
		wizard.data.put(key, value);
	}

	public Object getWizardData(Object key) {
		return wizard.data.get(key);
	}

	/** Runs each time the page is shown. */
	protected void renderingPage() {
	}

	/** Called by the displayer each time the page is shown. */
	public void showing() {
		renderingPage();
	}

	public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
		return WizardPanelNavResult.PROCEED;
	}

	public WizardPanelNavResult allowFinish(String stepName, Map settings, Wizard wizard) {
		return WizardPanelNavResult.PROCEED;
	}

	public interface WizardResultProducer {
		Object finish(Map wizardData) throws WizardException;

		boolean cancel(Map settings);
	}
}
