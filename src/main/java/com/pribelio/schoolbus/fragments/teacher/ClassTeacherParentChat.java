/*
 * Shows and sends chat messages between the signed-in teacher and the parent whose id
 * ClassTeacherChatList stored as chatParentID. onCreateView reads the school code and that parent
 * id from SCHOOL_DATA, then chains two one-shot reads. The teacher's record sets
 * ChatUserDetails.username and the class name, and the parent's record sets
 * ChatUserDetails.chatWith. Both names then form two thread paths under the teacher's messages
 * node for that parent. A child listener on reference1 draws every stored and new message as a
 * bubble, and the send button pushes each message to both paths, so the teacher's own messages
 * also appear through that listener.
 */
package com.pribelio.schoolbus.fragments.teacher;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.teacher.TeacherActivity;
import com.pribelio.schoolbus.models.ChatUserDetails;
import com.pribelio.schoolbus.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ClassTeacherParentChat extends Fragment{

    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef, sCodeRef;
    private ProgressDialog mProgressDialog;
    private String schoolCode = null;
    private String schoolName = null;
    private String teacherID, teacherEmail;
    LinearLayout layout;
    RelativeLayout layout_2;
    ScrollView scrollView;
    ImageView sendButton;
    EditText messageArea;
    public FirebaseAuth mFirebaseAuth;
    /**
     * parentClassName holds the teacher's own class name, read in getUserDetails and compared with
     * the parent's class.
     */
    private String parentClassName, parentEmail, parentID;
    private DatabaseReference reference1, reference2;
    /**
     * Kept so onDestroyView can detach the listener that callReference1 adds.
     */
    private ChildEventListener messageListener;


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_chat, container, false);


        // Must run first: schoolCode becomes the root key below, and parentID selects the record
        // read in getClassParentDetails.
        getSchoolDetails();
        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        sCodeRef = dbRef.child(schoolCode);
        mFirebaseAuth = FirebaseAuth.getInstance();
        teacherID = mFirebaseAuth.getCurrentUser().getUid();


        //  Show Loading Progress Bar
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please Wait...");
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);

        // Loads the teacher, then the parent. reference1 and reference2 used by the send button
        // stay null until getClassParentDetails runs. The non-cancelable loading dialog covers the
        // screen until then; if a read fails, the error is shown and the chat is left.
        getUserDetails();

        ((TeacherActivity) getActivity()).getSupportActionBar().setTitle("Chat Box");


        layout = view.findViewById(R.id.layout1);
        layout_2 = view.findViewById(R.id.layout2);
        sendButton = view.findViewById(R.id.sendButton);
        messageArea = view.findViewById(R.id.messageArea);
        scrollView = view.findViewById(R.id.scrollView);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String messageText = messageArea.getText().toString();
                // Empty text is ignored; text made only of spaces still passes.
                if (!messageText.equals("")) {
                    Date c = new Date();
                    // 12-hour clock with an AM/PM marker, so a time of 15:07:09 is written as
                    // 03:07:09 PM after the date.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                    String date_n_time = df.format(c);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("message", messageText);
                    map.put("user", ChatUserDetails.username);
                    map.put("date_time", date_n_time);
                    // push() adds each copy under a new generated key; nothing is drawn here,
                    // because the listener on reference1 draws the message when it arrives.
                    reference1.push().setValue(map);
                    reference2.push().setValue(map);
                    messageArea.setText("");
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The message listener is added again when the view is created.
        if (messageListener != null) reference1.removeEventListener(messageListener);
    }

    private void callReference1(){
        // Fires once for each message already stored and then once per new one, so history and
        // live messages are drawn by the same code.
        messageListener = reference1.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                String message = snapshot.child("message").getValue().toString();
                String userName = snapshot.child("user").getValue().toString();
                String date_n_time = snapshot.child("date_time").getValue().toString();

                // A message whose user equals this teacher's name is drawn on the right as the
                // teacher's own; any other name is drawn on the left under the parent's name.
                if (userName.equals(ChatUserDetails.username)) {
                    addMessageBox("You:-\n" + message + "\n" + date_n_time, 1);
                } else {
                    addMessageBox(ChatUserDetails.chatWith + ":-\n" + message + "\n" + date_n_time, 2);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @SuppressLint("ApplySharedPref")
    private void getSchoolDetails() {
        // Same SCHOOL_DATA file the list screen writes chatParentID to; any missing value here
        // becomes null.
        SharedPreferences prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        schoolCode = prefs.getString("sCode", null);
        schoolName = prefs.getString("sName", null);
        parentID = prefs.getString("chatParentID", null);
    }

    /**
     * Reads the teacher's record; its name becomes the sender name on outgoing messages and the
     * first part of reference1's key.
     */
    private void getUserDetails() {

        dbRef.child("Users").child(teacherID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User data = snapshot.getValue(User.class);
                teacherEmail = data.getEmail();
                parentClassName = data.getClassName();
                ChatUserDetails.username = data.getName();
                getClassParentDetails();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                // Leaves the chat by popping back to the list screen this fragment was added over.
                getFragmentManager().popBackStack();
            }
        });

    }

    /**
     * Reads the parent's record, then builds the two paths and starts listening; the send button
     * can only be used after this has run.
     */
    private void getClassParentDetails(){
        dbRef.child("Users").child(parentID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User data = snapshot.getValue(User.class);
                // parentEmail and the chat partner's name are set only for a parent in the
                // teacher's class.
                if(data.getClassName().equals(parentClassName)) {
                    parentEmail = data.getEmail();
                    ChatUserDetails.chatWith =data.getName();
                }

                // With teacher name Teacher and parent name Parent, reference1 ends in
                // Teacher_Parent and reference2 in Parent_Teacher, both under the parent's id,
                // which is the level the list screen reads to find threads.
                reference1 = sCodeRef.child("Teachers").child(teacherID).child("messages").child(parentID).child(ChatUserDetails.username + "_" + ChatUserDetails.chatWith);
                reference2 = sCodeRef.child("Teachers").child(teacherID).child("messages").child(parentID).child(ChatUserDetails.chatWith + "_" + ChatUserDetails.username);
                callReference1();

                // The warning dialog appears only once the chat is ready.
                mProgressDialog.dismiss();
                chatWariningMessage(getString(R.string.chat_warning_msg));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack();
            }
        });
    }


    @SuppressLint("InflateParams")
    public void addMessageBox(String message, int type) {
        // Skipped once the fragment has no activity, since a message can arrive after it is
        // detached.
        if(getActivity()!=null){
            TextView textView = new TextView(getActivity());
            textView.setText(message);

            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp2.weight = 1.0f;

            // Type 1 is the teacher's own message, right-aligned on bubble_in; any other type is
            // left-aligned on bubble_out.
            if (type == 1) {
                lp2.gravity = Gravity.RIGHT;
                textView.setBackgroundResource(R.drawable.bubble_in);
            } else {
                lp2.gravity = Gravity.LEFT;
                textView.setBackgroundResource(R.drawable.bubble_out);
            }
            textView.setLayoutParams(lp2);
            layout.addView(textView);
            // Scrolls to the bottom one second later, giving the layout time to place the new
            // bubble first.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, 1000);
        }

    }

    /**
     * Non-cancelable notice whose OK button only closes it.
     */
    private void chatWariningMessage(String message) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        builder.setMessage(message);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

}
