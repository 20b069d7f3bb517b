/*
 * Stand-in for the Firebase Storage client (com.google.firebase.storage): a small working file
 * store. Files are kept under the folder named by the system property "firebase.storage.dir"
 * (a folder under java.io.tmpdir when it is not set).
 */
package com.google.firebase.storage;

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
}
