/*
 * Stand-in for the outside licence-server client library, which no registry serves. It is a
 * licence server that grants nothing: every source, checkout and query is refused with a
 * FlexlmException. Written from the project's callers (legacy.bd.framework.license).
 */
package com.macrovision.flexlm;

public class License {
	private final FeatureSpecifier spec;

	/** Always refuses: no source grants a licence, so none is ever held. */
	public License(FeatureSpecifier spec, LicenseSource source) throws FlexlmException {
		this.spec = spec;
		throw LicenseSource.refusal("feature " + spec.getName() + " " + spec.getVersion() + " is not granted");
	}

	public void checkout(int count) throws FlexlmException {
		throw LicenseSource.refusal("feature " + spec.getName() + " is not granted");
	}

	public void checkin() throws FlexlmException {
		throw LicenseSource.refusal("feature " + spec.getName() + " is not checked out");
	}

	/** The number checked out: never any. */
	public int getCount() {
		return 0;
	}

	public Feature getFeature() {
		return null;
	}
}
