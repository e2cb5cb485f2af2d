// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services tasks library): waits on a
// worker thread for a task to complete.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        // Only TaskCompletionSource tasks work here.
        if (!((TaskCompletionSource.Source<TResult>) task).mDone.await(timeout, unit)) {
            throw new TimeoutException("Timed out waiting for Task");
        }
        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }
}
