/*
 * Stand-in for the outside licence-server client library, which no registry serves. It is a
 * licence server that grants nothing: every source, checkout and query is refused with a
 * FlexlmException. Written from the project's callers (legacy.bd.framework.license).
 */
package com.macrovision.flexlm;

public class FlexlmException extends Exception {
	private final int major;
	private final int minor;

	public FlexlmException(String message, int major, int minor) {
		super(message + " (" + major + "," + minor + ")");
		this.major = major;
		this.minor = minor;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}
}
