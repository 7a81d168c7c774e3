/*
 * Holds one tracked event: its category, its action, an optional label and its creation time in
 * whole seconds since the epoch. The three-argument form leaves the label empty, and the
 * four-argument form sets it.
 */
package com.pririria.analytics;

class EventRecord {
    
    public EventRecord(final AnalyticsTracker tracker, final String category, final String action) {
        this.tracker = tracker;
        this.timestamp = 0L;
        this.label = "";
        this.category = category;
        this.action = action;
        this.timestamp = System.currentTimeMillis() / 1000L;
    }
    
    public EventRecord(final AnalyticsTracker tracker, final String category, final String action, final String label) {
        this(tracker, category, action);
        this.label = label;
    }
    
    final AnalyticsTracker tracker;
    String action;
    String category;
    String label;
    long timestamp;
}
