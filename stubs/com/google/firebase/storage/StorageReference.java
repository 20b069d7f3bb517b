/*
 * Stand-in for the Firebase Storage client's StorageReference: one path in the local file store
 * of FirebaseStorage. Every result comes back through a task whose listeners run on the main
 * looper.
 */
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class StorageReference {

    private final FirebaseStorage storage;
    // Segments joined by "/", without leading or trailing slash; "" is the root.
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(storage.root, path);
    }

    /** Copies the stored file into destination; fails when nothing is stored here. */
    public FileDownloadTask getFile(File destination) {
        FileDownloadTask task = new FileDownloadTask();
        task.start(new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                return new FileInputStream(file());
            }
        }, destination);
        return task;
    }

    /** Stores the bytes of a file:// Uri (read from its path) or a content:// Uri. */
    public UploadTask putFile(final Uri uri) {
        UploadTask task = new UploadTask();
        task.start(new Callable<InputStream>() {
            @Override
            public InputStream call() throws Exception {
                if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                    return new FileInputStream(uri.getPath());
                }
                return ActivityThread.currentApplication().getContentResolver().openInputStream(uri);
            }
        }, file());
        return task;
    }

    /** A file:// URL of the stored file. */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                if (file().isFile()) {
                    source.setResult(Uri.fromFile(file()));
                } else {
                    source.setException(new FileNotFoundException("Object does not exist at " + getPath()));
                }
            }
        });
        return source.getTask();
    }

    public Task<Void> delete() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                if (file().isFile() && file().delete()) {
                    source.setResult(null);
                } else {
                    source.setException(new FileNotFoundException("Object does not exist at " + getPath()));
                }
            }
        });
        return source.getTask();
    }

    // Work runs later on the main looper, in the order it was asked for, never inside the call.
    static void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && ((StorageReference) other).storage == storage
                && ((StorageReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
