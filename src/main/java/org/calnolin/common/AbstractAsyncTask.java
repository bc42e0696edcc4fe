package org.calnolin.common;

import android.content.Context;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * A CoroutinesAsyncTask that hands its progress and its result to attached callbacks on the main
 * thread. detach() drops the callbacks, so a task that is no longer wanted reports nothing.
 */
public abstract class AbstractAsyncTask<Params, Progress, Result>
        extends CoroutinesAsyncTask<Params, Progress, Result> {
    public final Context mContext;
    private AsyncTaskProgressCallback<Progress> progressCallback;
    private AsyncTaskCompleteCallback<Result> completeCallback;

    public AbstractAsyncTask(Context context) {
        mContext = context;
    }

    public AbstractAsyncTask<Params, Progress, Result> attach(AsyncTaskProgressCallback<Progress> progressCallback,
                                                              AsyncTaskCompleteCallback<Result> completeCallback) {
        this.progressCallback = progressCallback;
        this.completeCallback = completeCallback;
        return this;
    }

    public AbstractAsyncTask<Params, Progress, Result> attach(AsyncTaskCompleteCallback<Result> completeCallback) {
        return attach(null, completeCallback);
    }

    public AbstractAsyncTask<Params, Progress, Result> detach() {
        progressCallback = null;
        completeCallback = null;
        return this;
    }

    @SafeVarargs
    @Override
    public final void onProgressUpdate(Progress... values) {
        if (progressCallback != null) {
            progressCallback.onReceiveTaskProgress(this, new LinkedList<>(Arrays.asList(values)), isCancelled());
        }
    }

    @Override
    public void onPostExecute(Result result) {
        if (completeCallback != null) {
            completeCallback.onReceiveTaskResult(this, result, false);
        }
    }

    @Override
    public void onCancelled(Result result) {
        if (completeCallback != null) {
            completeCallback.onReceiveTaskResult(this, result, true);
        }
    }

    public interface AsyncTaskProgressCallback<T> {
        void onReceiveTaskProgress(AbstractAsyncTask<?, ?, ?> task, LinkedList<T> progress, boolean cancelled);
    }

    public interface AsyncTaskCompleteCallback<T> {
        void onReceiveTaskResult(AbstractAsyncTask<?, ?, ?> task, T result, boolean cancelled);
    }
}
