/*
 * Stand-in for the outside licence-server client library, which no registry serves. It is a
 * licence server that grants nothing: every source, checkout and query is refused with a
 * FlexlmException. Written from the project's callers (legacy.bd.framework.license).
 */
package com.macrovision.flexlm;

public class ConnectionDataAdapter {
	/** Called with the heartbeat of a server connection; the refusing stand-in opens none. */
	public void initHeartbeat(Heartbeat heartbeat) throws FlexlmException {
	}
}
