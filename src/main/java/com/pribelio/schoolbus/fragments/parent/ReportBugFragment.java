/*
 * Lets a parent email a bug report. onCreateView starts an asynchronous load of the signed-in
 * user's record, which sets the name, email, phone and school fields. That load then starts a
 * second query that finds the school's Admin user and stores its email as the CC address. The send
 * button checks that the message is not blank, then builds an ACTION_SEND intent with the version
 * number, school code and name in the subject and the parent's details in the body. It opens a
 * chooser and finishes the activity. The fields are read at click time, so a tap before the loads
 * finish puts "null" into the text and leaves CC empty.
 */
package com.pribelio.schoolbus.fragments.parent;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ReportBugFragment extends Fragment {
    private String developerEamil = "support@mail.example";
    /**
     * Stays empty until the admin lookup finds a match, and is sent as the CC address.
     */
    private String schoolEamil = "";
    Button sendButton;
    EditText editEmailMessage;
    private User user;
    private String pEmail;
    private String pName;
    private String pPhoneNumber;
    private String pSchoolCode;
    private String pSchoolName;
    int versionCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.report_bug_fragment, container, false);

        // Goes into the subject, for example "[BusGuru: V49] S01: Greenfield" for school code S01.
        versionCode = 49;
        getParentDetails();

        sendButton = (Button) rootView.findViewById(R.id.button);
        editEmailMessage = (EditText) rootView.findViewById(R.id.emailMessage);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means a message of only whitespace also counts as empty.
                if (editEmailMessage.getText().toString().trim().length() == 0) {
                    Toast.makeText(getActivity(), "Message cannot be empty", Toast.LENGTH_LONG).show();
                } else {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    // The MIME type limits the chooser to apps that accept it.
                    email.setType("message/html");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{developerEamil+""});
                    email.putExtra(Intent.EXTRA_CC, new String[]{schoolEamil+""});
                    email.putExtra(Intent.EXTRA_SUBJECT, "[BusGuru: V" + versionCode + "] " + pSchoolCode + ": " + pSchoolName);
                    email.putExtra(Intent.EXTRA_TEXT, "" +
                            "\nName: " + pName +
                            "\nEmail: " + pEmail +
                            "\nPhone No: " + pPhoneNumber +
                            "\n\nMessage : " +
                            "\n" + editEmailMessage.getText());

                    try {
                        // finish runs only after the chooser starts and closes the host activity.
                        // If no app can handle the intent, the exception is caught and the
                        // activity stays open.
                        startActivity(Intent.createChooser(email, "Reporting Bug..."));
                        getActivity().finish();
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        return rootView;
    }

    private void getParentDetails() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Requires a signed-in user, because getCurrentUser is dereferenced directly.
        String uid = auth.getCurrentUser().getUid().toString().trim();
        getUserDetails(uid);
    }

    private void getUserDetails(String id) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        final DatabaseReference userRef = database.getReference();
        userRef.child("Users").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                user = dataSnapshot.getValue(User.class);
                // A missing record returns early: every parent field stays null and the admin
                // lookup is skipped.
                if (user == null) return;
                pEmail = user.getEmail();
                pName = user.getName();
                pSchoolCode = user.getSchoolCode();
                pSchoolName = user.getSchoolName();
                pPhoneNumber = user.getPhoneNumber();
                // The school's address is the email of its admin account.
                userRef.child("Users").orderByChild("schoolCode").equalTo(pSchoolCode).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot users) {
                        // If several users of the school have type "Admin", the last one returned
                        // sets schoolEamil. "Admin".equals also accepts a missing type without
                        // error.
                        for (DataSnapshot data : users.getChildren()) {
                            if ("Admin".equals(data.child("type").getValue())) {
                                schoolEamil = (String) data.child("email").getValue();
                            }
                        }
                    }

                    // Errors are ignored, so schoolEamil keeps its earlier value, by default the
                    // empty string.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            // Ignored as well, so every parent field stays null and the report text shows "null"
            // for them.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
