/*
 * Stand-in for the outside licence-server client library, which no registry serves. It is a
 * licence server that grants nothing: every source, checkout and query is refused with a
 * FlexlmException. Written from the project's callers (legacy.bd.framework.license).
 */
package com.macrovision.flexlm;

/** The link to a licence server; the refusing stand-in never opens one. */
public interface Heartbeat {
	int sendHeartbeat();

	int doHeartbeat();

	int getReconnects(int minutes);

	boolean isHeartbeatBlocked();

	void setHeartbeatBlocked(boolean blocked);

	void addHeartbeatListener(HeartbeatListener listener) throws FlexlmException;

	void setHeartbeatInterval(int seconds) throws FlexlmException;

	void setRetryInterval(int seconds) throws FlexlmException;

	void setRetryLimit(int count) throws FlexlmException;
}
