/*
 * Callback that carries the update task's result and job parameters back to its owner.
 */
package com.att.agnclient.database;

import android.app.job.JobParameters;

public interface HotspotUpdateResponse {

    public void processUpdateResult(JobParameters params, boolean wasSuccessful);
}
