/*
 * Stand-in for the Firebase Storage client (com.google.firebase.storage): a small working file
 * store. Files are kept under the folder named by the system property "firebase.storage.dir"
 * (a folder under java.io.tmpdir when it is not set).
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class FirebaseStorage {

    // The tests' base class nulls this field by reflection, so each test reads the folder anew.
    private static FirebaseStorage instance;

    final File root;

    private FirebaseStorage(File root) {
        this.root = root.getAbsoluteFile();
    }

    public static FirebaseStorage getInstance() {
        if (instance == null) {
            String dir = System.getProperty("firebase.storage.dir",
                    new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
            instance = new FirebaseStorage(new File(dir));
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Takes a URL that StorageReference.getDownloadUrl gave back to its reference. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String base = root.getPath() + File.separator;
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null || !uri.getPath().startsWith(base)) {
            throw new IllegalArgumentException("Not a storage URL: " + url);
        }
        return getReference().child(uri.getPath().substring(base.length()));
    }
}
