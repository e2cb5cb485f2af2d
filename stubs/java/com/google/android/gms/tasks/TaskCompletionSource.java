// Stand-in for com.google.android.gms.tasks.TaskCompletionSource (Google Play services tasks
// library): a task its producer completes later. As in the library, listeners run on the main
// thread once the task is complete.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Source marks completion with its latch, which Tasks.await waits on, and posts queued listeners
 * to the main looper.
 */
public class TaskCompletionSource<TResult> {

    private final Source<TResult> mTask = new Source<>();

    public Task<TResult> getTask() {
        return mTask;
    }

    /**
     * A second completion overwrites the stored value here, whereas the library throws
     * IllegalStateException.
     */
    public void setResult(TResult result) {
        mTask.mResult = result;
        mTask.complete();
    }

    public void setException(Exception e) {
        mTask.mException = e;
        mTask.complete();
    }

    static class Source<TResult> extends Task<TResult> {
        final CountDownLatch mDone = new CountDownLatch(1);
        private final List<OnCompleteListener<TResult>> mListeners = new ArrayList<>();
        private volatile TResult mResult;
        private volatile Exception mException;

        synchronized void complete() {
            mDone.countDown();
            for (OnCompleteListener<TResult> l : mListeners) {
                post(l);
            }
            mListeners.clear();
        }

        private void post(final OnCompleteListener<TResult> l) {
            new Handler(Looper.getMainLooper()).post(() -> l.onComplete(this));
        }

        @Override
        public boolean isComplete() {
            return mDone.getCount() == 0;
        }

        @Override
        public boolean isSuccessful() {
            return isComplete() && mException == null;
        }

        @Override
        public TResult getResult() {
            return mResult;
        }

        @Override
        public Exception getException() {
            return mException;
        }

        @Override
        public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            if (isComplete()) {
                post(listener);
            } else {
                mListeners.add(listener);
            }
            return this;
        }
    }
}
