/*
 * Stand-in for com.google.firebase.storage.StorageTask (firebase-storage is not served).
 * A copy into or out of the stand-in's folder, run off the caller's thread, as a Task from the
 * real play-services-tasks. Progress listeners are called on the main thread as the copy goes.
 */
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Each task runs its copy on the shared FirebaseStorage executor once the reference calls start,
 * and it completes through the TaskCompletionSource that every Task method here forwards to.
 */
public abstract class StorageTask<TResult> extends Task<TResult> {

    /** Progress is reported once before the copy and after each chunk of this size. */
    private static final int BUFFER_SIZE = 256 * 1024;

    private final TaskCompletionSource<TResult> mSource = new TaskCompletionSource<>();
    private final Task<TResult> mTask = mSource.getTask();
    private final List<OnProgressListener<? super TResult>> mProgressListeners = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Does the copy; an exception thrown fails the task. */
    abstract void run() throws IOException, StorageException;

    abstract TResult snapshot();

    void start() {
        FirebaseStorage.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StorageTask.this.run();
                    mSource.setResult(snapshot());
                } catch (StorageException e) {
                    mSource.setException(e);
                } catch (IOException | RuntimeException e) {
                    // Any I/O or runtime failure becomes ERROR_UNKNOWN in this stub, while the
                    // library also reports codes such as ERROR_RETRY_LIMIT_EXCEEDED or
                    // ERROR_QUOTA_EXCEEDED, which this stub never gives.
                    mSource.setException(StorageException.unknown(e));
                }
            }
        });
    }

    void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        notifyProgress();
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            notifyProgress();
        }
    }

    private void notifyProgress() {
        final TResult snapshot = snapshot();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnProgressListener<? super TResult> listener : mProgressListeners) {
                    listener.onProgress(snapshot);
                }
            }
        });
    }

    public StorageTask<TResult> addOnProgressListener(OnProgressListener<? super TResult> listener) {
        mProgressListeners.add(listener);
        return this;
    }

    /** Nothing pauses the stand-in's copy, so a paused listener is never called. */
    public StorageTask<TResult> addOnPausedListener(OnPausedListener<? super TResult> listener) {
        return this;
    }

    // The Task itself is the TaskCompletionSource's, so listeners and Tasks.await behave as usual.

    @Override
    public boolean isComplete() {
        return mTask.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return mTask.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        // This is always false in this stub, because nothing cancels mSource, unlike the library's
        // StorageTask, which has cancel(), pause() and resume().
        return mTask.isCanceled();
    }

    @Override
    public TResult getResult() {
        return mTask.getResult();
    }

    @Override
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        return mTask.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return mTask.getException();
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        mTask.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        mTask.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        mTask.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(OnFailureListener listener) {
        mTask.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(Activity activity, OnFailureListener listener) {
        mTask.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        mTask.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        mTask.addOnCompleteListener(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        mTask.addOnCompleteListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        mTask.addOnCompleteListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnCanceledListener(OnCanceledListener listener) {
        mTask.addOnCanceledListener(listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnCanceledListener(Activity activity, OnCanceledListener listener) {
        mTask.addOnCanceledListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<TResult> addOnCanceledListener(Executor executor, OnCanceledListener listener) {
        mTask.addOnCanceledListener(executor, listener);
        return this;
    }

    @Override
    public <R> Task<R> continueWith(Continuation<TResult, R> continuation) {
        return mTask.continueWith(continuation);
    }

    @Override
    public <R> Task<R> continueWith(Executor executor, Continuation<TResult, R> continuation) {
        return mTask.continueWith(executor, continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Continuation<TResult, Task<R>> continuation) {
        return mTask.continueWithTask(continuation);
    }

    @Override
    public <R> Task<R> continueWithTask(Executor executor, Continuation<TResult, Task<R>> continuation) {
        return mTask.continueWithTask(executor, continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(SuccessContinuation<TResult, R> continuation) {
        return mTask.onSuccessTask(continuation);
    }

    @Override
    public <R> Task<R> onSuccessTask(Executor executor, SuccessContinuation<TResult, R> continuation) {
        return mTask.onSuccessTask(executor, continuation);
    }
}
