package com.velvatra.core.api;

/**
 * Hears the end of init (or start) once, on the main thread.
 */
public interface MCInitListener {
    void onMediationInitFinished(MCInitResult result);
}
