/*
 * Stand-in for the outside wizard library, which no registry serves: a small working wizard,
 * written from the project's callers (nexcommon.ui.AbstractComparisonPanel and the comparison
 * design pages).
 */
package org.netbeans.spi.wizard;

public class WizardException extends Exception {
	public WizardException(String message) {
		super(message);
	}
}
