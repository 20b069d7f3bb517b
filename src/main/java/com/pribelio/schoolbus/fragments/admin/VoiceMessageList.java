/*
 * Shows the school's voice messages as a list with the last child first and plays one when it is
 * tapped. onCreateView reads school settings from shared preferences. When sendVoiceSMS is "No" it
 * only shows a dialog that leads to the school info screen; otherwise it reads the school's
 * voiceMessage node once into six parallel lists that back a RecyclerView adapter. A tap plays a
 * copy cached in the public Downloads/BusGuru folder, or first downloads it from Firebase Storage
 * under voiceMessage/<schoolCode>/. A single MediaPlayer is reused for all playback and released
 * with the view.
 */
package com.pribelio.schoolbus.fragments.admin;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.admin.AdminActivity;
import com.pribelio.schoolbus.adapter.VoiceMessageAdapter;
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

public class VoiceMessageList extends Fragment {
    String TAG = "KT_MEMO";
    private String schoolCode;
    private String schoolName;
    private ProgressDialog mProgressDialog;
    public FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef, sCodeRef;
    private RecyclerView memosRecyclerView;
    private String voiceMessageEnable ;
    /**
     * Six parallel lists: index i of each describes the same message; the adapter gets four of
     * them, and fileName supplies the name used when a row is tapped.
     */
    List<String> displayName;
    List<String> fileName;
    List<String> fileLink;
    List<String> recipients;
    List<String> sendCount;
    List<String> dateTime;

    /**
     * Hold the fields in database order until getSchoolMemo copies them in reverse into the lists
     * above.
     */
    List<String> temp1;
    List<String> temp2;
    List<String> temp3;
    List<String> temp4;
    List<String> temp5;
    List<String> temp6;

    VoiceMessageAdapter adapter;

    /**
     * Reused for every playback; playAudio resets it before loading each file.
     */
    MediaPlayer mPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.mem_list, container, false);
        getSchoolDetails();
        ((AdminActivity) getActivity()).getSupportActionBar().setTitle("Voice Messages");
        // Only the exact text "No" disables the screen; any other stored value loads the list.
        if(voiceMessageEnable.equals("No")){
            showAlertMessage();
        }else {
            //Get instance of the Firebase Database
            dbObj = FirebaseDatabase.getInstance();
            dbRef = dbObj.getReference();
            sCodeRef = dbRef.child(schoolCode);   //Create child reference
            mFirebaseAuth = FirebaseAuth.getInstance();  //Get Firebase auth instance
            mFirebaseAuth.getCurrentUser();

            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Please Wait...");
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

            // The read is asynchronous; its callback runs later on the main thread, after the
            // adapter below has been assigned, and then calls notifyDataSetChanged on it.
            getSchoolMemo();

            // These are the same list objects getSchoolMemo fills before calling
            // notifyDataSetChanged.
            adapter = new VoiceMessageAdapter(displayName, recipients, sendCount, dateTime);   //create instance of Adapter
            memosRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));   //Set layout manager to position the items
            memosRecyclerView.setHasFixedSize(true);    //Set fixed size recycle view
            memosRecyclerView.setAdapter(adapter);  //Set adapter to recycle view
            adapter.setOnItemClickListener(new VoiceMessageAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Plays the file if already downloaded, otherwise downloads it first
                    downloadFile(fileName.get(position));
                }
            });
            // Created only on the enabled path, so onDestroyView checks it for null.
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        return rootView;
    }

    /**
     * Uses the file in Downloads/BusGuru as a cache: an existing file is played at once, otherwise
     * it is downloaded to that path and played on success, so later taps skip the download.
     */
    private void downloadFile(final String vSMSFile) {
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        File testFile = null;
        if (vSMSFile != null) {
            // For example, a message file "m1" maps to Downloads/BusGuru/m1.
            testFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BusGuru/" + vSMSFile);
            if (testFile.exists()) {
                Log.i("KT_HACKS", "File already there, just play it");
                playAudio(testFile);
            } else {
                Log.i("KT_HACKS", "File not there. Download");
                mProgressDialog.show();
                mProgressDialog.setCancelable(false);
                StorageReference fileToLoadRef = storageRef.child("voiceMessage/" + schoolCode + "/"
                        + vSMSFile);
                mProgressDialog.setTitle("Buffering..");
                // A final copy is needed because the success listener below captures it.
                final File finalTestFile = testFile;
                fileToLoadRef.getFile(testFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Playback starts before the dialog closes, once the file has been fully
                        // written.
                        playAudio(finalTestFile);
                        mProgressDialog.dismiss();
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
                        // Example: 300 of 1200 bytes gives 25.0, shown as "Buffering 25%...".
                        double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot
                                .getTotalByteCount();

                        mProgressDialog.setMessage("Buffering " + (int) progress + "%...");

                    }
                });
            }
        } else {
            Toast.makeText(getActivity(), "File not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * reset returns the player to the idle state so a new data source can be set even while
     * another message is playing; prepare blocks until the file is ready. Any failure is only
     * logged and nothing plays.
     */
    private void playAudio(File audio){
        try {
            mPlayer.reset();
            mPlayer.setDataSource(audio.getPath());
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception exception) {
            Log.i("KT_HACKS", " Exception: " + exception);
        }
    }

    private void getSchoolMemo() {
        // Clearing every list first means a repeated call replaces the data instead of appending
        // duplicate rows.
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

        // A single read rather than a live listener, so messages added later appear only when this
        // view is created again.
        sCodeRef.child("voiceMessage").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot fetchedChild : dataSnapshot.getChildren()) {
                    String file1_name = (String) fetchedChild.child("file1_name").getValue();
                    String file1 = (String) fetchedChild.child("file1").getValue();
                    String type = (String) fetchedChild.child("type").getValue();
                    // Whole numbers from the Realtime Database arrive as Long, so the value is
                    // cast to Long and converted to text below.
                    Long count = (Long) fetchedChild.child("sendCount").getValue();
                    String time = (String) fetchedChild.child("time").getValue();
                    // Takes the first eight characters of file1_name split 2/2/4; "12345678abc"
                    // becomes "12/34/5678". Names shorter than eight characters make substring
                    // throw.
                    String date = file1_name.substring(0, 2) + "/"+ file1_name.substring(2,4) + "/" +
                            file1_name.substring(4,8);

                    // The derived date fills displayName and the type field fills recipients once
                    // the lists are reversed.
                    temp1.add(date);
                    temp2.add(file1_name);
                    temp3.add(file1);
                    temp4.add(type);
                    temp5.add(count.toString());
                    temp6.add(time);
                }
                // Walks the temp lists backwards so the last child read becomes the first row,
                // with all six lists reversed in step.
                for(int i = temp1.size()-1; i>=0; i--){
                    displayName.add(temp1.get(i));
                    fileName.add(temp2.get(i));
                    fileLink.add(temp3.get(i));
                    recipients.add(temp4.get(i));
                    sendCount.add(temp5.get(i));
                    dateTime.add(temp6.get(i));
                }

                // The lists were filled in place, so the already attached adapter only needs to be
                // told to redraw.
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the player's native resources; a later playback would need a new player.
        if (mPlayer != null) mPlayer.release();
    }

    private void getSchoolDetails(){
        SharedPreferences preferences = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        preferences.edit();
        // Defaults are Java null here, so missing keys leave these fields null.
        schoolCode = preferences.getString("sCode", null);
        schoolName = preferences.getString("sName", null);
        voiceMessageEnable = preferences.getString("sendVoiceSMS", null);
    }

    /**
     * The dialog cannot be cancelled and has only an OK button, which swaps in the school info
     * screen without adding this screen to the back stack.
     */
    private void showAlertMessage() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    SchoolInfoFragment schoolInfoFragment = new SchoolInfoFragment();
                    getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, schoolInfoFragment).commit();
                } catch (Exception e) {
                    Log.d("SchoolInfo", e.getMessage());
                }
            }
        });
        alertDialog.setMessage(R.string.send_voice_disabled);
        AlertDialog dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.show();
    }
}
