/*
 * Stand-in for the Firebase Storage client's OnProgressListener: told of each chunk a storage
 * task copies.
 */
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
