package com.m95e.utils;

/**
 * Event codes offset from a private base; EventUpdaterStarterResult equals 257.
 */
public class EventListener {
    private static final int EventBase = 256;
    public static final int EventUpdaterStarterResult = EventBase + 1;
}
