package com.mivorio.dev19570.app221280;

import com.mivorio.stubs.AnalyticsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects events and hands them to the analytics service on dispatch.
 */
public final class SimpleTracker {
	private static final List<String[]> pending = new ArrayList<>();

	public static synchronized void trackEvent(String category, String action, String label) {
		pending.add(new String[] {category, action, label});
	}

	/** An event of the ad network. */
	public static void trackNetworkEvent(String category, String action, String label) {
		trackEvent(category, action, label);
	}

	public static synchronized void dispatch() {
		for (String[] event : pending) {
			AnalyticsService.send(event[0], event[1], event[2]);
		}
		pending.clear();
	}
}
