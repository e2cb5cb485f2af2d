/*
 * A WorkManager worker whose only job is to have Utils log the cellular signal strength; each run
 * then reports success.
 */
package com.att.agnclient.wifinetwork;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.att.agnclient.utility.Utils;

public class CellularConnectionStateMonitor extends Worker
{

    private static final String WORK_RESULT = "work_result";

    public CellularConnectionStateMonitor(@NonNull Context context,
            @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        Utils.printCellSignalStrength();


        // The output data carries a fixed completion message under the WORK_RESULT key, so
        // observers of the work can read it.
        return Result.success(
                new Data.Builder()
                        .putString(WORK_RESULT, "Jobs Finished")
                        .build()
        );
    }
}
