/*
 * Collects an event's title, description and files and pushes them as one entry, using
 * SelectMessageType's shared helpers. The attach button opens the picker, and onActivityResult
 * uploads the pick to Storage under attachments/<school code> and adds a row. postEvent writes the
 * entry only when a title is present and no row is still uploading, then clears the form.
 */
package com.pribelio.schoolbus.fragments.admin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.adapter.UploadListAdapter;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Admin "Post Event" screen: a title, a description and up to five attachments, written to
 * posts/<push> in the school's node, where both EventPostList screens read them.
 */
public class PostSchoolEvent extends Fragment {

    private EditText txtTitle, txtDescription;
    private UploadListAdapter uploads;
    /**
     * Parallel to the upload rows. An entry stays null until its upload finishes, and putFiles
     * skips nulls, so a failed file is left out of the post.
     */
    private final List<String> fileLinks = new ArrayList<>();
    private String schoolCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_post_school_event, container, false);
        schoolCode = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE).getString("sCode", null);

        txtTitle = rootView.findViewById(R.id.txtPostTitle);
        txtDescription = rootView.findViewById(R.id.txtPostDescription);
        uploads = SelectMessageType.uploadList(rootView);

        rootView.findViewById(R.id.btnAttach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectMessageType.pickFile(PostSchoolEvent.this, uploads, "*/*");
            }
        });
        rootView.findViewById(R.id.btnPost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postEvent();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result for another request, starts no upload.
        if (requestCode == SelectMessageType.PICK_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
            SelectMessageType.uploadFile(this, "attachments/" + schoolCode,
                    SelectMessageType.fileName(getActivity(), data.getData()), data.getData(), uploads, fileLinks);
    }

    private void postEvent() {
        String title = txtTitle.getText().toString().trim();
        if (title.length() == 0) {
            Toast.makeText(getActivity(), R.string.enter_title, Toast.LENGTH_LONG).show();
            return;
        }
        // A row still uploading has no link yet, so posting waits; a failed row does not block the
        // post.
        if (uploads.fileDoneList.contains("uploading")) {
            Toast.makeText(getActivity(), R.string.wait_for_uploads, Toast.LENGTH_LONG).show();
            return;
        }
        Map<String, Object> post = new HashMap<>();
        post.put("postTitle", title);
        post.put("postDescription", txtDescription.getText().toString().trim());
        post.put("time", SelectMessageType.now());
        // With links [A, null], the post gets file1 = A and file1_name from the first row, and
        // "None" in slots 2 to 5.
        SelectMessageType.putFiles(post, uploads.fileNameList, fileLinks);
        // push makes a new child key for each post, so posts never overwrite each other. The write
        // is not awaited, so the toast below shows before it is confirmed.
        FirebaseDatabase.getInstance().getReference().child(schoolCode).child("posts").push().setValue(post);

        Toast.makeText(getActivity(), R.string.event_posted, Toast.LENGTH_LONG).show();
        txtTitle.getText().clear();
        txtDescription.getText().clear();
        SelectMessageType.clearFiles(uploads, fileLinks);
    }
}
