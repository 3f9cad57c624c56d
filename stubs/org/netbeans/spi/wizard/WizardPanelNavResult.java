/*
 * Stand-in for the outside wizard library, which no registry serves: a small working wizard,
 * written from the project's callers (nexcommon.ui.AbstractComparisonPanel and the comparison
 * design pages).
 */
package org.netbeans.spi.wizard;

/** What a page answers when the user asks to go on: proceed, or stay on the page. */
public final class WizardPanelNavResult {
	public static final WizardPanelNavResult PROCEED = new WizardPanelNavResult();
	public static final WizardPanelNavResult REMAIN_ON_PAGE = new WizardPanelNavResult();

	private WizardPanelNavResult() {
	}
}
