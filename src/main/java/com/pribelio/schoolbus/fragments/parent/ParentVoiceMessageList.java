/*
 * Shows a parent the school's voice messages and plays one when its row is tapped. onCreateView
 * reads school settings from the "SCHOOL_DATA" preferences. If voice messages are set to "No", it
 * only shows a dialog that leads to the bus location screen. Otherwise it loads the parent's user
 * record, then the school's voiceMessage entries, keeps those addressed to everyone or to the
 * parent's class, and fills parallel lists that the adapter shows in reverse of the database
 * order. A tap finds the audio file in the public Downloads folder, downloads it from Firebase
 * Storage if it is missing, and plays it through one shared MediaPlayer that onDestroyView
 * releases.
 */
package com.pribelio.schoolbus.fragments.parent;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.parent.ParentActivity;
import com.pribelio.schoolbus.adapter.VoiceMessageAdapter;
import com.pribelio.schoolbus.models.User;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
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

public class ParentVoiceMessageList extends Fragment {
    /**
     * The six lists are parallel: index i in each one describes the same message. The adapter gets
     * displayName, recipients, sendCount and dateTime, and the click handler reads fileName at the
     * tapped position. temp1 to temp6 hold the same columns in database order until they are
     * copied in reverse.
     */
    List<String> displayName;
    List<String> fileName;
    List<String> fileLink;
    List<String> recipients;
    List<String> sendCount;
    List<String> dateTime;
    List<String> temp1;
    List<String> temp2;
    List<String> temp3;
    List<String> temp4;
    List<String> temp5;
    List<String> temp6;
    VoiceMessageAdapter adapter;

    EditText editEmailMessage;
    Button sendButton;
    String numbers="0";
    private String userId;
    private User pUser;
    private String schoolCode;
    private String schoolName;
    private String pPhoneNumber;
    MediaPlayer mPlayer;

    private DatabaseReference dbRef;
    private FirebaseDatabase dbObj;
    private DatabaseReference sCodeRef;
    public FirebaseAuth mFirebaseAuth;

    private RecyclerView memosRecyclerView;
    private ProgressDialog mProgressDialog;
    String TAG = "KT_MEMO";
    private String voiceMessageEnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mem_list, container, false);
        // This must run first, because voiceMessageEnable and schoolCode are read just below and
        // both come from preferences.
        getSchoolDetails();
        ((ParentActivity) getActivity()).getSupportActionBar().setTitle("Voice Messages");
        // When the feature is off, none of the rest is set up. dbRef, the lists, the adapter and
        // mPlayer stay null, and the returned view has no adapter.
        if (voiceMessageEnable.equals("No")) {
            showAlertMessage();
        } else {
            dbObj = FirebaseDatabase.getInstance();
            dbRef = dbObj.getReference();
            sCodeRef = dbRef.child(schoolCode);

            mFirebaseAuth = FirebaseAuth.getInstance();
            userId = mFirebaseAuth.getCurrentUser().getUid().toString().trim();
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Please Wait...");
            // The dialog stays up until getSchoolMemo's callback or one of the onCancelled
            // handlers dismisses it.
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);

            memosRecyclerView = (RecyclerView) rootView.findViewById(R.id.memo_list);

            displayName = new ArrayList<>();
            fileName = new ArrayList<>();
            fileLink = new ArrayList<>();
            recipients = new ArrayList<>();
            sendCount = new ArrayList<>();
            dateTime = new ArrayList<>();
            temp1 = new ArrayList<>();
            temp2 = new ArrayList<>();
            temp3 = new ArrayList<>();
            temp4 = new ArrayList<>();
            temp5 = new ArrayList<>();
            temp6 = new ArrayList<>();


            // The load is asynchronous, and its callback arrives on the main thread after this
            // method returns. The adapter below receives these same list objects, so filling them
            // later and calling notifyDataSetChanged updates the view without a new adapter.
            getParentDetails();
            adapter = new VoiceMessageAdapter(displayName, recipients, sendCount, dateTime);
            memosRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            memosRecyclerView.setHasFixedSize(true);
            memosRecyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(new VoiceMessageAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The position indexes the reversed fileName list, which matches the row that
                    // the adapter shows at that position.
                    downloadFile(fileName.get(position));
                }
            });
            // One player is reused for every tap. playAudio resets it first, so a tap during
            // playback stops the current clip.
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        return rootView;
    }

    /**
     * Reads Users/<uid> once, stores the result in pUser and only then starts getSchoolMemo. If
     * the record is missing, pUser is null and getSchoolMemo keeps only "ALL" messages.
     */
    private void getParentDetails() {
        dbRef.child("Users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                pUser = dataSnapshot.getValue(User.class);
                getSchoolMemo();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The file Downloads/BusGuru/<fileName> acts as a cache: a file that already exists is played
     * with no network call. Otherwise it is fetched from voiceMessage/<schoolCode>/<fileName> in
     * Storage and written to that same path.
     */
    private void downloadFile(String fileName) {
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        if (fileName != null) {
            final File testFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BusGuru/" + fileName);
            if (testFile.exists()) {
                Log.i("KT_HACKS","File already there, just play it");
                playAudio(testFile);
            } else {
                Log.i("KT_HACKS","File not there. Download");
                // This reuses the list's progress dialog and retitles it, and onProgress then
                // rewrites its message.
                mProgressDialog.show();
                mProgressDialog.setCancelable(false);
                StorageReference fileRef = storageRef.child("voiceMessage/" + schoolCode + "/" + fileName);
                mProgressDialog.setTitle("Buffering..");
                fileRef.getFile(testFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Playback starts as soon as the download completes, before the dialog is
                        // dismissed.
                        playAudio(testFile);
                        mProgressDialog.dismiss();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        mProgressDialog.dismiss();
                        Toast.makeText(getActivity(), "File Downloaded failed ", Toast.LENGTH_LONG).show();
                    }
                }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // For example, 30,000 of 120,000 bytes gives 25.0, which is shown as
                        // "Buffering 25%...". The division is done in double, so a zero total
                        // count throws no exception.
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                        mProgressDialog.setMessage("Buffering " + (int) progress + "%...");
                    }
                });
            }
        }else{
            Toast.makeText(getActivity(),"File not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * reset returns the player to idle so that setDataSource is allowed again. prepare is
     * synchronous, which fits a local file. Any exception is only logged, so a file that cannot be
     * played gives the user no message.
     */
    private void playAudio(File myFile) {
        try {
            mPlayer.reset();
            mPlayer.setDataSource(myFile.getPath());
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            Log.i("KT_HACKS"," Exception: "+e);
        }
    }

    /**
     * Clearing all twelve lists first means a repeated call rebuilds the view instead of appending
     * duplicates.
     */
    private void getSchoolMemo() {
        temp1.clear();
        temp2.clear();
        temp3.clear();
        temp4.clear();
        temp5.clear();
        temp6.clear();
        displayName.clear();
        fileName.clear();
        fileLink.clear();
        recipients.clear();
        sendCount.clear();
        dateTime.clear();
        sCodeRef.child("voiceMessage").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    // Each child is read as file1_name, file1, type, sendCount (a number, cast to
                    // Long) and time.
                    String fName = (String) snapshot.child("file1_name").getValue();
                    String fLink = (String) snapshot.child("file1").getValue();
                    String recType = (String) snapshot.child("type").getValue();
                    Long sc = (Long) snapshot.child("sendCount").getValue();
                    String timeStamp = (String) snapshot.child("time").getValue();
                    // Only the exact value "Yes" admits entries. Any other value leaves the lists
                    // empty, and the dialog is still dismissed below.
                    if (voiceMessageEnable.equals("Yes")) {
                        // && binds tighter than ||. So an entry is kept when its type is "ALL", or
                        // when a parent record loaded and the type equals that parent's class
                        // name.
                        if (recType.equals("ALL") || pUser != null && recType.equals(pUser.getClassName())) {
                            // file name starts with ddMMyyyy
                            String dspName = fName.substring(0, 2) + "/" + fName.substring(2, 4) + "/" + fName.substring(4, 8);
                            temp1.add(dspName);
                            temp2.add(fName);
                            temp3.add(fLink);
                            temp4.add(recType);
                            temp5.add(sc.toString());
                            temp6.add(timeStamp);
                        }
                    }
                }
                // list the entries in reverse order
                for (int ii = temp1.size() - 1; ii >= 0; ii--) {
                    displayName.add(temp1.get(ii));
                    fileName.add(temp2.get(ii));
                    fileLink.add(temp3.get(ii));
                    recipients.add(temp4.get(ii));
                    sendCount.add(temp5.get(ii));
                    dateTime.add(temp6.get(ii));
                }
                adapter.notifyDataSetChanged();
                mProgressDialog.dismiss();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Each value is null when its key is absent. schoolCode is later used as the database child
     * and the Storage folder.
     */
    private void getSchoolDetails() {
        SharedPreferences preferences = getActivity().getSharedPreferences("SCHOOL_DATA", Activity.MODE_PRIVATE);
        preferences.edit();
        schoolCode = preferences.getString("sCode", null);
        schoolName = preferences.getString("sName", null);
        voiceMessageEnable = preferences.getString("sendVoiceSMS", null);
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK replaces this fragment in
     * main_frame_container_parent with BusLocationFragment. An exception from the transaction is
     * only logged.
     */
    private void showAlertMessage() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    Fragment parentFragment = new BusLocationFragment();
                    getFragmentManager().beginTransaction().replace(R.id.main_frame_container_parent, parentFragment).commit();
                } catch (Exception e) {
                    Log.d("SchoolInfo", e.getMessage());
                }
            }
        });
        builder.setMessage(R.string.send_voice_disabled);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Releases the player that onCreateView made for this view.
     */
    @Override
    public void onDestroyView() {
        // mPlayer is null when onCreateView took the disabled branch.
        if (mPlayer != null) {
            mPlayer.release();
        }
        super.onDestroyView();
    }
}
