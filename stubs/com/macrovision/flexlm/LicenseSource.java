/*
 * Stand-in for the outside licence-server client library, which no registry serves. It is a
 * licence server that grants nothing: every source, checkout and query is refused with a
 * FlexlmException. Written from the project's callers (legacy.bd.framework.license).
 */
package com.macrovision.flexlm;

public abstract class LicenseSource {
	/** Always refuses: there is no licence server or trusted storage that grants anything. */
	public static LicenseSource createLicenseSource(String source, VendorInfo vendor, ConnectionDataAdapter heartbeat)
			throws FlexlmException {
		throw refusal(vendor.getVendorName() + ": no licence can be had from " + source);
	}

	static FlexlmException refusal(String message) {
		return new FlexlmException("Licence refused: " + message, FlexlmConstants.NO_SERVER, 0);
	}

	public abstract void enableDateSetbackDetection(boolean enable) throws FlexlmException;

	public abstract String[] getFeatureList(String vendorName) throws FlexlmException;

	public abstract Userlist getUserlist(String vendorName, String feature) throws FlexlmException;

	public abstract FeatureUsage getFeatureUsage(FeatureSpecifier spec, String vendorName) throws FlexlmException;
}
