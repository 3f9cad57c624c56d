/*
 * Stand-in for the outside licence-server client library, which no registry serves. It is a
 * licence server that grants nothing: every source, checkout and query is refused with a
 * FlexlmException. Written from the project's callers (legacy.bd.framework.license).
 */
package com.macrovision.flexlm.misc;

import java.math.BigInteger;
import java.security.PublicKey;

public class FlexlmPublicKey implements PublicKey {
	private final String vendor;
	private final byte[] key;

	public FlexlmPublicKey(String vendor, String hexKey) {
		this.vendor = vendor;
		this.key = new BigInteger(hexKey, 16).toByteArray();
	}

	public String getAlgorithm() {
		return vendor;
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return key.clone();
	}
}
