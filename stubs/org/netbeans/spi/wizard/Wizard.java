/*
 * Stand-in for the outside wizard library, which no registry serves: a small working wizard,
 * written from the project's callers (nexcommon.ui.AbstractComparisonPanel and the comparison
 * design pages).
 */
package org.netbeans.spi.wizard;

import java.util.HashMap;
import java.util.Map;

/** The pages of a wizard, the data they share and the producer of its result. */
public final class Wizard {
	final WizardPage[] pages;
	final WizardPage.WizardResultProducer producer;
	final Map<Object, Object> data = new HashMap<Object, Object>();

	Wizard(WizardPage[] pages, WizardPage.WizardResultProducer producer) {
		this.pages = pages;
		this.producer = producer;
		for (WizardPage page : pages)
			page.wizard = this;
	}

	public int getPageCount() {
		return pages.length;
	}

	public WizardPage getPage(int index) {
		return pages[index];
	}

	public Map<Object, Object> getData() {
		return data;
	}

	/** The result producer's answer for the shared data. */
	public Object finish() throws WizardException {
		return producer.finish(data);
	}

	public boolean cancel() {
		return producer.cancel(data);
	}
}
