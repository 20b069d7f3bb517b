/*
 * Shows a parent the school memos meant for them, with a translated view, optional spoken readout
 * and attachment downloads. onCreateView reads school settings from SharedPreferences, then builds
 * Firebase Realtime Database references under the school code and starts two one-shot reads: one
 * for the parent's User record and one for the memos. The memo read filters memos into thirteen
 * temporary lists, then copies them in reverse into the index-aligned lists that back the adapter.
 * Tapping a memo fetches its translation and may speak the original; tapping an attachment asks
 * for confirmation, then downloads it from Firebase Storage into Downloads/BusGuru. One
 * ProgressDialog is shared by loading, translating and downloading.
 */
package com.pribelio.schoolbus.fragments.parent;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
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
import com.pribelio.schoolbus.activities.parent.ParentActivity;
import com.pribelio.schoolbus.adapter.ParentMemoListAdapter;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ParentMemoList extends Fragment {

    /**
     * Preferences from the "SCHOOL_DATA" file; kept as a field because toPreferredLanguage reads
     * "transLang" from it later.
     */
    SharedPreferences prefs;
    /**
     * Shared by the initial memo load, translation and downloads; each flow shows it and dismisses
     * it in its own callbacks.
     */
    private ProgressDialog mProgressDialog;
    private String schoolCode;
    private String schoolName;
    /**
     * Only "Yes" lets memos through the filter in getSchoolMemo; "No" also triggers the
     * disabled-feature dialog, and any other value simply yields an empty list.
     */
    private String sendMemoEnable;
    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;
    private DatabaseReference sCodeRef;
    public FirebaseAuth mFirebaseAuth;
    private User pUser;
    private String userId;
    private String pPhoneNumber;
    private RecyclerView memosRecyclerView;
    ParentMemoListAdapter adapter;
    String TAG = "KT_MEMO";
    /**
     * Gates both creating the TextToSpeech engine and speaking in translateMessage, so speechAlert
     * is only non-null when this was true at creation.
     */
    private Boolean readMemos;
    TextToSpeech speechAlert;
    /**
     * The memo lists and the attachment lists below are index-aligned: position i in each
     * describes the same memo, and adapter clicks rely on that.
     */
    List<String> memoKey;
    List<String> memoMessage;
    List<String> dateTime;
    /**
     * Per-memo attachment values for slots 1 to 5, holding "None" when the memo has no attachment.
     */
    private List<String> imgView1, imgView2, imgView3, imgView4, imgView5;
    private List<String> file_name1, file_name2, file_name3, file_name4, file_name5;
    /**
     * Staging lists filled in database order by getSchoolMemo before being copied in reverse into
     * the display lists; temp1 to temp3 hold key, message and time, temp4 to temp8 file names,
     * temp9 to temp13 file values.
     */
    private List<String> temp1, temp2, temp3, temp4, temp5, temp6, temp7, temp8, temp9, temp10, temp11, temp12, temp13;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mem_list, container, false);

        // Must run before the references are built, because schoolCode and sendMemoEnable come
        // from preferences read here.
        getSchoolDetails();

        if (sendMemoEnable.equals("No")) {
            showAlertMessage();
        }

        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        // All memo reads and translations are scoped under the node named by the school code.
        sCodeRef = dbRef.child(schoolCode);

        mFirebaseAuth = FirebaseAuth.getInstance();
        // The uid is the child key used under "Users" in getParentDetails.
        userId = mFirebaseAuth.getCurrentUser().getUid().toString().trim();
        ((ParentActivity) getActivity()).getSupportActionBar().setTitle("Text Messages");

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please Wait...");
        // Dismissed by getSchoolMemo's callbacks once the memo list has loaded or failed.
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);

        // Asynchronous and not awaited: if the memo read returns first, pUser is still null and
        // only memos marked "ALL" are shown.
        getParentDetails();

        memosRecyclerView = (RecyclerView) view.findViewById(R.id.memo_list);
        memoMessage = new ArrayList<>();
        memoKey = new ArrayList<>();
        dateTime = new ArrayList<>();
        imgView1 = new ArrayList<>();
        imgView2 = new ArrayList<>();
        imgView3 = new ArrayList<>();
        imgView4 = new ArrayList<>();
        imgView5 = new ArrayList<>();
        file_name1 = new ArrayList<>();
        file_name2 = new ArrayList<>();
        file_name3 = new ArrayList<>();
        file_name4 = new ArrayList<>();
        file_name5 = new ArrayList<>();

        temp1 = new ArrayList<>();
        temp2 = new ArrayList<>();
        temp3 = new ArrayList<>();
        temp4 = new ArrayList<>();
        temp5 = new ArrayList<>();
        temp6 = new ArrayList<>();
        temp7 = new ArrayList<>();
        temp8 = new ArrayList<>();
        temp9 = new ArrayList<>();
        temp10 = new ArrayList<>();
        temp11 = new ArrayList<>();
        temp12 = new ArrayList<>();
        temp13 = new ArrayList<>();

        // The listener fills the lists created above and notifies the adapter; it runs later on
        // the main thread, after onCreateView has assigned adapter.
        getSchoolMemo();

        if (readMemos) {
            // Engine setup is asynchronous; onInit sets US English once ready and only logs when
            // the language is missing or initialization fails.
            speechAlert = new TextToSpeech(getActivity(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int i) {
                    if (i != TextToSpeech.ERROR) {
                        int result = speechAlert.setLanguage(Locale.US);
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.d(TAG, "This Language is not supported..");
                        }
                    } else {
                        Log.d(TAG, "Initilization Failed!!!");
                    }
                }
            });
        }


        // The adapter holds these same list objects, so appending to them in getSchoolMemo and
        // calling notifyDataSetChanged updates the view.
        adapter = new ParentMemoListAdapter(memoMessage, dateTime,
                imgView1, imgView2, imgView3, imgView4, imgView5,
                file_name1, file_name2, file_name3, file_name4, file_name5);
        memosRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        memosRecyclerView.setHasFixedSize(true);
        memosRecyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new ParentMemoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The key at the same position identifies the memo node whose translated text is
                // fetched.
                translateMessage(memoMessage.get(position), memoKey.get(position));
            }

            @Override
            public void onClickImageView1(int position) {
                // Each attachment click passes the file name stored for that slot and row; slots
                // without attachments carry "None".
                downloadPromptAlert(file_name1.get(position));
            }

            @Override
            public void onClickImageView2(int position) {
                downloadPromptAlert(file_name2.get(position));
            }

            @Override
            public void onClickImageView3(int position) {
                downloadPromptAlert(file_name3.get(position));
            }

            @Override
            public void onClickImageView4(int position) {
                downloadPromptAlert(file_name4.get(position));
            }

            @Override
            public void onClickImageView5(int position) {
                downloadPromptAlert(file_name5.get(position));
            }
        });
        return view;


    }

    /**
     * Confirmation step before any network download: Yes starts downloadFile with the captured
     * name, No just closes the dialog.
     */
    private void downloadPromptAlert(final String name) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setMessage("Say Yes to download the file");
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                downloadFile(name);
            }
        });

        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Downloads attachments/<schoolCode>/<fileName> from Firebase Storage into
     * Downloads/BusGuru/<fileName>, showing percentage progress and a toast with the saved path on
     * success.
     */
    private void downloadFile(String fileName) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();

        if (fileName != null) {

            final File downloadDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS),
                    "BusGuru"
            );
            final File localFile = new File(downloadDir, fileName);
            // Rejects names that resolve outside the BusGuru folder; for example "../x.pdf"
            // resolves to Downloads/x.pdf and is refused with the same "File not found" toast as a
            // null name.
            if (!isInsideDirectory(downloadDir, localFile)) {
                Toast.makeText(getActivity(), "File not found", Toast.LENGTH_LONG).show();
                return;
            }

            mProgressDialog.show();
            mProgressDialog.setCancelable(false);

            StorageReference fileRef = storageRef.child("attachments/" + schoolCode + "/" + fileName);
            mProgressDialog.setTitle("Downloading");
            fileRef.getFile(localFile)
                    .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            mProgressDialog.dismiss();
                            Toast.makeText(getActivity(), "File Downloaded\n " + localFile.getPath(), Toast.LENGTH_LONG).show();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // Handle any errors
                            mProgressDialog.dismiss();
                            Toast.makeText(getActivity(), "File Downloaded failed ", Toast.LENGTH_LONG).show();
                        }
                    })
                    .addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // Example: 512 of 2048 bytes gives 25.0, shown as "Download 25%...".
                            // If the total is still 0, the double division yields NaN, which the
                            // int cast turns into 0%.
                            double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                            mProgressDialog.setMessage("Download " + ((int) progress) + "%...");

                        }
                    });
        } else {
            Toast.makeText(getActivity(), "File not found", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links, so the check
     * applies to the real location and not the raw string.
     */
    private boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as "BusGuru2/file" from passing as a
            // prefix match of "BusGuru".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If either path cannot be resolved, the file is treated as outside and the download
            // is refused.
            return false;
        }
    }

    /**
     * Loads the parent record once; on cancellation pUser stays null, which limits the memo filter
     * to "ALL" memos.
     */
    private void getParentDetails() {
        dbRef.child("Users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                pUser = dataSnapshot.getValue(User.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shows the progress dialog, which displayTranslation or the cancel handler later dismisses,
     * then starts the translation lookup and, if enabled, reads the original text aloud meanwhile.
     */
    public void translateMessage(String message, String mKey) {
        mProgressDialog.setMessage("Translating.\nPlease Wait...");
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);
        HashMap<String, String> myHashAlarm = new HashMap<>();
        // Routes the speech to the notification audio stream rather than the default stream.
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));

        toPreferredLanguage(mKey);

        if (readMemos) {
            // QUEUE_FLUSH drops any memo still being spoken so only the latest tap is heard.
            speechAlert.speak(message, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        }
    }


    /**
     * Reads the whole memos node once and picks the translated field of the memo with the given
     * key.
     */
    private void toPreferredLanguage(final String key) {

        final String preferredLang = prefs.getString("transLang", null);
        sCodeRef.child("memos").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Kannada is the default: any preferred language other than Telugu, Tamil or Hindi
                // keeps this text.
                String message = snapshot.child(key).child("msgKannada").getValue().toString();

                if (preferredLang.equals("Telugu")) {
                    message = snapshot.child(key).child("msgTelugu").getValue().toString();
                } else if (preferredLang.equals("Tamil")) {
                    message = snapshot.child(key).child("msgTamil").getValue().toString();
                } else if (preferredLang.equals("Hindi")) {
                    message = snapshot.child(key).child("msgHindi").getValue().toString();
                }
                displayTranslation(message);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Shows the text in a dialog that can only be closed with OK, then hides the progress dialog
     * started by translateMessage.
     */
    private void displayTranslation(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setMessage(message);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        mProgressDialog.dismiss();
    }

    /**
     * A memo passes the filter only when memo sending is "Yes" and its type matches; each passing
     * memo adds exactly one entry to all thirteen staging lists.
     */
    private void getSchoolMemo() {
        sCodeRef.child("memos").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot memoSnapshot : snapshot.getChildren()) {
                    String mMsg = (String) memoSnapshot.child("msg").getValue();
                    String mType = (String) memoSnapshot.child("type").getValue();
                    String mTime = (String) memoSnapshot.child("time").getValue();

                    String mKey = memoSnapshot.getKey();
                    if (sendMemoEnable.equals("Yes")) {
                        // A memo is addressed either to everyone ("ALL"), to the parent's class,
                        // or to the parent's own phone number. Without the parent record only
                        // memos to everyone are shown.
                        if (mType.equals("ALL") || pUser != null
                                && (mType.equals(pUser.getClassName())
                                || mType.equals(pUser.getPhoneNumber()))) {
                            temp1.add(mKey);
                            temp2.add(mMsg);
                            temp3.add(mTime);

                            // When hasAttachment is not "Yes" every slot keeps "None", so all
                            // lists still gain one entry and stay aligned.
                            String hasAttach = (String) memoSnapshot.child("hasAttachment").getValue();

                            String img1 = "None";
                            String img2 = "None";
                            String img3 = "None";
                            String img4 = "None";
                            String img5 = "None";

                            String ifName1 = "None";
                            String ifName2 = "None";
                            String ifName3 = "None";
                            String ifName4 = "None";
                            String ifName5 = "None";

                            if (hasAttach.equals("Yes")) {

                                img1 = (String) memoSnapshot.child("file1").getValue();
                                img2 = (String) memoSnapshot.child("file2").getValue();
                                img3 = (String) memoSnapshot.child("file3").getValue();
                                img4 = (String) memoSnapshot.child("file4").getValue();
                                img5 = (String) memoSnapshot.child("file5").getValue();

                                ifName1 = (String) memoSnapshot.child("file1_name").getValue();
                                ifName2 = (String) memoSnapshot.child("file2_name").getValue();
                                ifName3 = (String) memoSnapshot.child("file3_name").getValue();
                                ifName4 = (String) memoSnapshot.child("file4_name").getValue();
                                ifName5 = (String) memoSnapshot.child("file5_name").getValue();

                            }
                            temp4.add(ifName1);
                            temp5.add(ifName2);
                            temp6.add(ifName3);
                            temp7.add(ifName4);
                            temp8.add(ifName5);

                            temp9.add(img1);
                            temp10.add(img2);
                            temp11.add(img3);
                            temp12.add(img4);
                            temp13.add(img5);
                        }
                    }

                }
                // add in reverse so the newest memos come first
                for (int i = temp1.size() - 1; i >= 0; i--) {
                    memoKey.add(temp1.get(i));
                    memoMessage.add(temp2.get(i));
                    dateTime.add(temp3.get(i));
                    file_name1.add(temp4.get(i));
                    file_name2.add(temp5.get(i));
                    file_name3.add(temp6.get(i));
                    file_name4.add(temp7.get(i));
                    file_name5.add(temp8.get(i));
                    imgView1.add(temp9.get(i));
                    imgView2.add(temp10.get(i));
                    imgView3.add(temp11.get(i));
                    imgView4.add(temp12.get(i));
                    imgView5.add(temp13.get(i));
                }
                adapter.notifyDataSetChanged();
                // Closes the dialog opened in onCreateView, both when memos were found and when
                // the list is empty.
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
     * Loads school code, name, memo-sending flag and read-aloud flag, with read-aloud defaulting
     * to false, and makes sure the BusGuru download folder exists.
     */
    private void getSchoolDetails() {
        prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        prefs.edit();
        schoolCode = prefs.getString("sCode", null);
        schoolName = prefs.getString("sName", null);
        sendMemoEnable = prefs.getString("sendMemoSMS", null);
        readMemos = prefs.getBoolean("MemoReads", false);

        File busguru = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BusGuru");

        if (!busguru.exists()) {
            // mkdir creates only the last folder level, relying on the public Downloads directory
            // already existing.
            busguru.mkdir();
        }
    }

    /**
     * Non-cancelable, so the only way out is OK, which replaces this fragment with
     * BusLocationFragment; a failed transaction is only logged. The dialog does not block, so
     * onCreateView keeps running after it appears.
     */
    private void showAlertMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Fragment fragment = new BusLocationFragment();
                    getFragmentManager().beginTransaction()
                            .replace(R.id.main_frame_container_parent, fragment)
                            .commit();
                } catch (Exception e) {
                    Log.d("BusLocationFragment", e.getMessage());
                }
            }
        });
        builder.setMessage(R.string.send_memo_disabled);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();

    }

    @Override
    public void onDestroy() {
        // speechAlert is null when read-aloud was off; otherwise speech is stopped and the engine
        // released.
        if (speechAlert != null) {
            speechAlert.stop();
            speechAlert.shutdown();
        }
        super.onDestroy();
    }
}
