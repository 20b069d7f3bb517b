/*
 * Lists the trip reports recorded under one driver's reports node in the Realtime Database, last
 * child first, and lets an admin open or delete each report's text file in Firebase Storage.
 * onCreateView reads the school code and driver ID from shared preferences and starts an
 * asynchronous lookup of the driver's route. It then attaches a live listener that rebuilds the
 * list on every change. A tap downloads the report to a fixed local file and opens the plot
 * screen. A confirmed long press deletes the storage file first and the matching database entry
 * second, and the live listener then refreshes the list. Storage paths join school code, route and
 * report name, so they rely on the route lookup having answered.
 */
package com.pribelio.schoolbus.fragments.admin;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.admin.AdminActivity;
import com.pribelio.schoolbus.models.SuUser;
import com.pribelio.schoolbus.models.Upload;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*   View Trip Reports and Report deletion methods
*/

public class TripReportFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * The single local target for every download; each download overwrites the same loadFile.txt
     * in the app's external files directory before the plot screen is opened.
     */
    private File testFile;
    /**
     * Reports in reverse database order; its positions match the list rows one to one, so click
     * positions index straight into it.
     */
    List<Upload> uploadList;
    ListView listView;
    private String schoolCode = null;
    private String schoolName = null;
    DatabaseReference mDatabaseReference;
    /**
     * Scratch list holding the reports in database order before they are reversed into uploadList.
     */
    List<Upload> tempList;
    /**
     * Kept so onDestroyView can detach exactly the listener that loadListView attached.
     */
    ValueEventListener reportsListener;
    /**
     * This driver's route: getUserDetails sets it asynchronously, and the storage path reads it
     * when an item is tapped.
     */
    String busRoute ;
    /**
     * Read from shared preferences; when the key is missing it holds the text "null", which then
     * becomes a path segment.
     */
    private String driverUserID ;
    final ArrayList<String> stopNames = new ArrayList<>();
    private ProgressDialog mProgressDialog;
    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;
    private DatabaseReference sCodeRef;
    private String TAG = "KT_HACKS";

    public TripReportFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_view_trip_reports, container, false);
        // One dialog is shared by the initial load, downloads and deletions; each of them shows it
        // and dismisses it in its callbacks.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please Wait...");
        // The user cannot dismiss this dialog; only the reports listener closes it.
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);
        // Instantiate FireBase Database reference
        dbObj = FirebaseDatabase.getInstance();
        // Database instance is referenced to a location in tree
        dbRef = dbObj.getReference();
        // Must run before loadListView, which builds its database path from schoolCode and
        // driverUserID; the route it requests arrives later through a callback.
        getSchoolDetails();
        ((AdminActivity) getActivity()).getSupportActionBar().setTitle("Trip Reports");
        // Both lists must exist before the listener attached in loadListView first fires.
        uploadList = new ArrayList<>();
        tempList = new ArrayList<>();
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Valid because the adapter is built from uploadList in the same order, so row
                // position equals list index.
                Upload upload = uploadList.get(position);
                // Operation code 1 downloads; any other value deletes.
                downloadOrDeleteFile(upload.name, 1);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                requestForUserPermission(position);
                // Returning true consumes the long press so the ordinary click, which would start
                // a download, does not also fire.
                return true;
            }
        });
        loadListView();
        return rootView;
    }

    /**
     * Pops this fragment's back stack only when it has entries; with an empty stack nothing
     * happens.
     */
    public void onBackPressed(){
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Keeps a live listener on the driver's reports node while the view lives, so every later
     * change, including a deletion, rebuilds the list.
     */
    private void loadListView() {
        // Path is <schoolCode>/Drivers/<driverUserID>/reports; missing preferences produce the
        // literal segment "null".
        mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(schoolCode).child("Drivers")
                .child(driverUserID).child("reports");
        // The listener is stored as it is attached so the same instance can be removed when the
        // view is destroyed.
        mDatabaseReference.addValueEventListener(reportsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Rebuild the lists on every change so entries are not duplicated
                tempList.clear();
                uploadList.clear();
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    Upload upload = postSnapshot.getValue(Upload.class);
                    tempList.add(upload);
                }
                // Reverses database order; children A, B, C become C, B, A, so the last child in
                // key order is listed first.
                for (int i=tempList.size()-1;i>=0;i--){
                    uploadList.add(tempList.get(i));
                }
                // ArrayAdapter gets only the names; the Upload objects stay in uploadList for
                // click handling.
                String[] uploads = new String[uploadList.size()];
                for (int i = 0; i < uploads.length; i++) {
                    uploads[i] = uploadList.get(i).getName();
                }
                //display the list
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, uploads);
                listView.setAdapter(adapter);
                // Also closes the dialog shown by a deletion, because removing the database entry
                // triggers this callback.
                mProgressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Without this dismiss the non-cancelable dialog would block the screen after a
                // failed read.
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Shows a yes/no confirmation; the index is captured now but uploadList is read only when
     * "yes" is pressed, so it indexes whatever the list holds at that moment.
     */
    private void requestForUserPermission(final int index){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setMessage(R.string.confirm_file_deletion);

        alertDialog.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Upload upload = uploadList.get(index);
                // Operation code 2 selects deletion in downloadOrDeleteFile.
                downloadOrDeleteFile(upload.name, 2);
            }
        });

        // The "No" handler does nothing, so the dialog simply closes and nothing is deleted.
        alertDialog.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.create().show();
    }

    /**
     * Fills busRoute from the user's route name with a single read. Until the reply arrives, or
     * when the driver has no user record, storage paths use the text "null".
     */
    private void getUserDetails(String driverUID){
        dbRef.child("Users").child(driverUID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                SuUser suUser = dataSnapshot.getValue(SuUser.class);
                // A missing user node yields null here; busRoute then keeps its previous value.
                if (suUser == null) return;
                busRoute = suUser.getRouteName();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * fileOperation 1 downloads the report and opens the plot screen; any other value deletes the
     * storage file and then its database entry. A null name only shows a toast and touches neither
     * store.
     */
    private void downloadOrDeleteFile(final String tripFileName, final int fileOperation){
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        if (tripFileName != null) {
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);
            testFile = new File(getActivity().getExternalFilesDir(null), "loadFile.txt");
            // For example, school "S1", route "R2" and report "trip5" give
            // trip_reports/S1/R2/trip5.txt.
            StorageReference fileToLoadRef = storageRef.child("trip_reports/" + schoolCode +"/" + busRoute +"/" + tripFileName + ".txt");
            if (fileOperation == 1) {
                mProgressDialog.setTitle("Downloading");
                fileToLoadRef.getFile(testFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        mProgressDialog.dismiss();
                        // The plot screen is opened only after the download has written testFile.
                        plotTripReport();
                        Toast.makeText(getActivity(), "File Downloaded ", Toast.LENGTH_LONG).show();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        mProgressDialog.dismiss();
                        Toast.makeText(getActivity(), "File Downloaded failed ", Toast.LENGTH_LONG).show();
                    }
                }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Example: 512 of 2048 bytes gives 25.0, shown as "Download 25%...".
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot
                                .getTotalByteCount();

                        mProgressDialog.setMessage("Download " + (int) progress + "%...");
                    }
                });
            }else{
                mProgressDialog.setTitle("Deleting file..");
                fileToLoadRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The database entry is removed only after the storage file is gone; if
                        // the storage delete fails, the entry and its list row remain.
                        deleteReportReference(tripFileName);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        mProgressDialog.dismiss();
                        Toast.makeText(getActivity(), "File delete failed ", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            Toast.makeText(getActivity(), "File not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the reports node once and removes the first child whose name equals fileName; the
     * break leaves any later duplicates in place.
     */
    private void deleteReportReference(final String fileName){
        mDatabaseReference = FirebaseDatabase.getInstance().getReference().child(schoolCode).child("Drivers")
                .child(driverUserID).child("reports");
        mDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    Upload upload = postSnapshot.getValue(Upload.class);
                    if(upload.getName().equals(fileName)){
                        String uploadId = postSnapshot.getKey();
                        mDatabaseReference.child(uploadId).removeValue();
                        break;
                    }
                }
                // Runs whether or not a matching entry was found, so the toast appears even when
                // nothing was removed from the database.
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), "File deleted ", Toast.LENGTH_LONG).show();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void plotTripReport(){
        // Added to the back stack so pressing back returns to this list.
        PlotTripReportFragment plotTripReportFragment = new PlotTripReportFragment();
        getFragmentManager().beginTransaction()
                .replace(R.id.main_frame_container_admin, plotTripReportFragment)
                .addToBackStack("PlotTripReportFragment")
                .commit();
    }

    private void getSchoolDetails() {
        //Get school details
        SharedPreferences p = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        // Defaults are the text "null" rather than Java null, so the later path building does not
        // fail on missing keys.
        schoolCode = p.getString("sCode", "null");
        schoolName = p.getString("sName", "null");
        driverUserID = p.getString("driverUserID", "null");
        // Starts the route lookup; busRoute stays unset until the reply arrives.
        getUserDetails(driverUserID);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Shows the selected item's text as a toast; it only reacts when this fragment is
        // registered as a selection listener.
        String selectedItem = parent.getItemAtPosition(pos).toString();
        Toast.makeText(parent.getContext(), "Selected: " + selectedItem, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reports listener fills this view's list; onCreateView adds a new one with the view.
        mDatabaseReference.removeEventListener(reportsListener);
    }
}
