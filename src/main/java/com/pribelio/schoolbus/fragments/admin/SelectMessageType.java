package com.pribelio.schoolbus.fragments.admin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.adapter.UploadListAdapter;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Admin "Send Memo" screen: the admin picks the recipients ("ALL" or one class of the school's
 * parents) and sends either a text memo with up to five attachments or a voice message. Each is
 * counted against the school's maximum.
 */
public class SelectMessageType extends Fragment {

    static final int PICK_FILE = 1;
    static final int MAX_FILES = 5;

    private Spinner spinner;
    private RadioButton radioVoice;
    private EditText txtMessage;
    private UploadListAdapter uploads;
    /**
     * Download links of the uploaded files, parallel to the upload list; null until a file is up.
     */
    private final List<String> fileLinks = new ArrayList<>();
    /**
     * The class of every parent of the school, so a memo's reach can be counted.
     */
    private final List<String> parentClasses = new ArrayList<>();
    private String schoolCode, sendMemoEnable, sendVoiceEnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_select_message_type, container, false);

        SharedPreferences prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        schoolCode = prefs.getString("sCode", null);
        sendMemoEnable = prefs.getString("sendMemoSMS", null);
        sendVoiceEnable = prefs.getString("sendVoiceSMS", null);

        spinner = rootView.findViewById(R.id.spinnerRecipient);
        ArrayAdapter<String> classes = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        classes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(classes);
        SelectParentsByClass.loadClasses(schoolCode, classes, parentClasses);

        txtMessage = rootView.findViewById(R.id.txtMessage);
        radioVoice = rootView.findViewById(R.id.radioVoiceMessage);
        uploads = uploadList(rootView);

        // A voice message is one audio file and no text, so switching type starts the files over.
        ((RadioGroup) rootView.findViewById(R.id.radioMessageType)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                txtMessage.setVisibility(radioVoice.isChecked() ? View.GONE : View.VISIBLE);
                clearFiles(uploads, fileLinks);
            }
        });

        rootView.findViewById(R.id.btnAttach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radioVoice.isChecked())
                    clearFiles(uploads, fileLinks);
                pickFile(SelectMessageType.this, uploads, radioVoice.isChecked() ? "audio/*" : "*/*");
            }
        });

        rootView.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_FILE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        if (radioVoice.isChecked()) {
            // VoiceMessageList shows the first eight characters of the name as the date.
            String name = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date()) + "_" + fileName(getActivity(), uri);
            uploadFile(this, "voiceMessage/" + schoolCode, name, uri, uploads, fileLinks);
        } else {
            uploadFile(this, "attachments/" + schoolCode, fileName(getActivity(), uri), uri, uploads, fileLinks);
        }
    }

    private void sendMessage() {
        boolean voice = radioVoice.isChecked();
        if ("No".equals(voice ? sendVoiceEnable : sendMemoEnable)) {
            showMessage(getActivity(), voice ? R.string.send_voice_disabled : R.string.send_memo_disabled);
            return;
        }
        String message = txtMessage.getText().toString().trim();
        if (!voice && message.length() == 0) {
            Toast.makeText(getActivity(), R.string.enter_message, Toast.LENGTH_LONG).show();
            return;
        }
        if (uploads.fileDoneList.contains("uploading")) {
            Toast.makeText(getActivity(), R.string.wait_for_uploads, Toast.LENGTH_LONG).show();
            return;
        }
        if (voice && (fileLinks.isEmpty() || fileLinks.get(0) == null)) {
            Toast.makeText(getActivity(), R.string.pick_audio_file, Toast.LENGTH_LONG).show();
            return;
        }

        String recipient = (String) spinner.getSelectedItem();
        int sendCount = recipient.equals("ALL") ? parentClasses.size() : Collections.frequency(parentClasses, recipient);
        Runnable clear = new Runnable() {
            @Override
            public void run() {
                txtMessage.getText().clear();
                clearFiles(uploads, fileLinks);
            }
        };
        if (voice) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("file1_name", uploads.fileNameList.get(0));
            entry.put("file1", fileLinks.get(0));
            entry.put("type", recipient);
            entry.put("sendCount", sendCount);
            entry.put("time", now());
            sendCounted(getActivity(), "voiceMessage", "voiceMessageCount", "voiceMessageMax", entry, clear);
        } else {
            sendCounted(getActivity(), "memos", "currentMemoCount", "maxMemoMessages",
                    memo(message, recipient, sendCount, uploads.fileNameList, fileLinks), clear);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(new Date());
    }

    /**
     * A memos entry with every field the memo lists read. With no translation service, each
     * language field holds the message as written.
     */
    static Map<String, Object> memo(String message, String type, int sendCount, List<String> names, List<String> links) {
        Map<String, Object> memo = new HashMap<>();
        memo.put("msg", message);
        memo.put("type", type);
        memo.put("sendCount", sendCount);
        memo.put("time", now());
        memo.put("msgKannada", message);
        memo.put("msgTelugu", message);
        memo.put("msgTamil", message);
        memo.put("msgHindi", message);
        memo.put("hasAttachment", putFiles(memo, names, links) > 0 ? "Yes" : "No");
        return memo;
    }

    /**
     * Puts each uploaded file into the next of the slots file1..file5 (link) and file1_name..
     * file5_name, and "None" into the slots left; returns the number of files put.
     */
    static int putFiles(Map<String, Object> entry, List<String> names, List<String> links) {
        int files = 0;
        for (int i = 0; i < links.size(); i++) {
            if (links.get(i) != null) {
                files++;
                entry.put("file" + files, links.get(i));
                entry.put("file" + files + "_name", names.get(i));
            }
        }
        for (int slot = files + 1; slot <= MAX_FILES; slot++) {
            entry.put("file" + slot, "None");
            entry.put("file" + slot + "_name", "None");
        }
        return files;
    }

    /**
     * Reads the school's count and maximum; refuses past the maximum with a message, else writes
     * the entry under node/<push>, counts it and runs onSent.
     */
    static void sendCounted(final Activity activity, final String node, final String countKey, final String maxKey,
                            final Map<String, Object> entry, final Runnable onSent) {
        String schoolCode = activity.getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE).getString("sCode", null);
        final DatabaseReference sCodeRef = FirebaseDatabase.getInstance().getReference().child(schoolCode);
        sCodeRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long count = (long) dataSnapshot.child(countKey).getValue();
                long maxCount = (long) dataSnapshot.child(maxKey).getValue();
                if (count >= maxCount) {
                    showMessage(activity, R.string.message_limit_reached);
                    return;
                }
                sCodeRef.child(node).push().setValue(entry);
                sCodeRef.child(countKey).setValue(count + 1);
                Toast.makeText(activity, R.string.message_sent, Toast.LENGTH_LONG).show();
                onSent.run();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    static void showMessage(Context context, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    /**
     * Sets up the screen's upload_list with an UploadListAdapter over empty lists.
     */
    static UploadListAdapter uploadList(View rootView) {
        UploadListAdapter uploads = new UploadListAdapter(new ArrayList<Uri>(), new ArrayList<String>(), new ArrayList<String>());
        RecyclerView uploadView = rootView.findViewById(R.id.upload_list);
        uploadView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        uploadView.setAdapter(uploads);
        return uploads;
    }

    static void clearFiles(UploadListAdapter uploads, List<String> links) {
        uploads.fileImageList.clear();
        uploads.fileNameList.clear();
        uploads.fileDoneList.clear();
        links.clear();
        uploads.notifyDataSetChanged();
    }

    /**
     * Opens the system's file picker; the file comes back in the fragment's onActivityResult.
     */
    static void pickFile(Fragment fragment, UploadListAdapter uploads, String mimeType) {
        if (uploads.getItemCount() >= MAX_FILES) {
            Toast.makeText(fragment.getActivity(), R.string.max_attachments, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        fragment.startActivityForResult(intent, PICK_FILE);
    }

    /**
     * The file's display name for a content Uri, else the last segment of its path.
     */
    static String fileName(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    return cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            } finally {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * Lists the file as uploading and uploads it to folder/name in Storage; once it is up, its
     * download link lands at the same index of links and the row shows it done.
     */
    static void uploadFile(final Fragment fragment, String folder, String name, Uri uri,
                           final UploadListAdapter uploads, final List<String> links) {
        final int index = uploads.fileNameList.size();
        uploads.fileImageList.add(uri);
        uploads.fileNameList.add(name);
        uploads.fileDoneList.add("uploading");
        links.add(null);
        uploads.notifyDataSetChanged();

        final StorageReference fileRef = FirebaseStorage.getInstance().getReference().child(folder + "/" + name);
        fileRef.putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                fileRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri link) {
                        // The lists start over when the type changes or a message is sent.
                        if (index < links.size()) {
                            links.set(index, link.toString());
                            uploads.fileDoneList.set(index, "done");
                            uploads.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The row stays without a link, so the file is left out of what is sent.
                if (index < links.size())
                    uploads.fileDoneList.set(index, "failed");
                Toast.makeText(fragment.getActivity(), R.string.upload_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
