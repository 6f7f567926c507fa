package com.m95e.utils;

/**
 * Callbacks that ActivityEx forwards to registered listeners when it pauses and resumes.
 */
public interface ActivityListener {
    public void onPause();

    public void onResume();
}
