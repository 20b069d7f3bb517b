/*
 * Stand-in for the Firebase Storage client's StorageTask: a copy from a stream into a file, run
 * later on the main looper. Each copied chunk is reported to the progress listeners, then the
 * result (or the failure) goes to the listeners of a real com.google.android.gms.tasks task,
 * which also run on the main looper. The add...Listener calls chain as the real ones do.
 */
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Reads the whole stream into memory, then writes it to a local file in one job posted through
 * StorageReference, telling progress listeners after each 64 KiB written. The real client sends
 * the data over the network, and its tasks can be paused, resumed and cancelled. This stub gives
 * no way to do any of that, so isCanceled never turns true here.
 */
public abstract class StorageTask<ResultT extends StorageTask.SnapshotBase> extends Task<ResultT> {

    private static final int CHUNK = 64 * 1024;

    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();

    abstract ResultT snapshot(long bytesTransferred, long totalByteCount);

    void start(final Callable<InputStream> from, final File to) {
        StorageReference.post(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] bytes = readAll(from.call());
                    to.getAbsoluteFile().getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(to);
                    try {
                        int done = 0;
                        do {
                            int n = Math.min(CHUNK, bytes.length - done);
                            out.write(bytes, done, n);
                            done += n;
                            for (OnProgressListener<? super ResultT> listener : new ArrayList<>(progressListeners)) {
                                listener.onProgress(snapshot(done, bytes.length));
                            }
                        } while (done < bytes.length);
                    } finally {
                        out.close();
                    }
                    source.setResult(snapshot(bytes.length, bytes.length));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[CHUNK];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Unlike the real client, there is no Executor or Activity overload for progress listeners;
     * only this one exists.
     */
    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        source.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Activity activity, OnSuccessListener<? super ResultT> listener) {
        source.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
        source.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Activity activity, OnFailureListener listener) {
        source.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public boolean isComplete() {
        return source.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return source.getTask().isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        return source.getTask().isCanceled();
    }

    @Override
    public ResultT getResult() {
        return source.getTask().getResult();
    }

    @Override
    public <X extends Throwable> ResultT getResult(Class<X> type) throws X {
        return source.getTask().getResult(type);
    }

    @Override
    public Exception getException() {
        return source.getTask().getException();
    }

    public static class SnapshotBase {
        private final long bytesTransferred;
        private final long totalByteCount;

        SnapshotBase(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
