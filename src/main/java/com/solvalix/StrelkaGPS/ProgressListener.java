/*
 * Callbacks through which a loader reports item totals, progress steps, errors and info messages.
 */
package com.solvalix.StrelkaGPS;

public interface ProgressListener {
    void setItemCount(int ic);

    void reportProgress(int powerLevel, int step, int subStep);

    void reportError(String msg);

    void reportInfo(String msg);
}
