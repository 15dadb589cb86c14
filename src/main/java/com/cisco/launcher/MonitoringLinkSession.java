package com.cisco.launcher;

/**
 * The monitoring-link stream of the demo server.
 */
public class MonitoringLinkSession extends BaseBytesSource {

	public MonitoringLinkSession(AsdmHttpServer server, String cmd, int period) {
		super(server, cmd, period);
	}
}
