/*
 * Holds two enums that cannot be instantiated together; AnalyticsEvent.post writes a constant's
 * name as the event's target.
 */
package com.meltario.freeway.android.analytics;

/**
 * Where an analytics event is meant to go; it is sent with the event as its "target".
 */
public final class AnalyticsTarget {

    private AnalyticsTarget() {
    }

    public enum Scope {All}

    public enum Destination {All, Freeway, CleverTap}
}
