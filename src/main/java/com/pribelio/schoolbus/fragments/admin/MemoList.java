/*
 * Reads a school's memos once from the Firebase Realtime Database and lists them newest-first in a
 * RecyclerView. onCreateView first loads the school code and the memo-sending flag from the
 * "SCHOOL_DATA" shared preferences. If the flag is "No", it shows a blocking dialog whose OK
 * button swaps in AddUserFragment. It then shows a progress dialog, starts the asynchronous read,
 * and creates the lists and the adapter. The read's callback fills the lists, refreshes the
 * adapter and closes the progress dialog; taps on rows and attachments only show toasts.
 */
package com.pribelio.schoolbus.fragments.admin;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.pribelio.schoolbus.adapter.MemoListAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class MemoList extends Fragment {

    private RecyclerView memosRecyclerView;
    /**
     * Parallel lists handed to the adapter: index i in each one describes the same memo, and
     * getSchoolMemo appends to all of them together so their sizes stay equal.
     */
    List<String> sendCount, recipients, memoMessage, dateTime;
    String numbers ="0";
    MemoListAdapter adapter;
    Button sendButton;
    EditText editEmailMessage;

    /**
     * Staging lists that hold memos in the order the database returns them: temp1 message, temp2
     * type, temp3 send count as text, temp4 time, temp5 to temp9 the five file names, temp10 to
     * temp14 the five file values.
     */
    private List<String> temp1, temp2, temp3, temp4, temp5, temp6, temp7, temp8, temp9, temp10, temp11, temp12, temp13, temp14;
    /**
     * Filled from temp10 to temp14 in reversed order; each holds a memo's file value, or "None"
     * when the memo has no attachment.
     */
    private List<String> imgView1, imgView2, imgView3, imgView4, imgView5;

    private String schoolCode;
    private String schoolName;
    private ProgressDialog mProgressDialog;

    private List<String>file_name1, file_name2, file_name3, file_name4, file_name5;

    public FirebaseAuth mFirebaseAuth;

    private FirebaseDatabase dbObj ;
    private DatabaseReference dbRef ;
    private DatabaseReference sCodeRef ;

    private String pPhoneNumber;

    String TAG = "KT_MEMO";


    /**
     * Raw "sendMemoSMS" preference; only the exact value "No" triggers the disabled-memo dialog.
     */
    private String sendMemoEnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.mem_list, container, false);

        // Must run before the next lines, which dereference sendMemoEnable and schoolCode, so both
        // preferences need to be stored before this fragment is shown.
        getSchoolDetails();

        // The dialog does not stop this method; the memo read below still starts behind it.
        if(sendMemoEnable.equals("No")){
            showAlertMessage();

        }

        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        // Every read in this fragment is made under the node named by the school code.
        sCodeRef = dbRef.child(schoolCode);

        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseAuth.getCurrentUser();

        // Not cancelable, and dismissed at the end of onDataChange or in onCancelled, so it stays
        // up until the memos arrive or the read fails.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please Wait...");
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);

        // Returns at once. The callback is delivered later on the main thread, so the lists and
        // adapter created below already exist when it fills them.
        getSchoolMemo();

        memosRecyclerView = (RecyclerView) view.findViewById(R.id.memo_list);
        memoMessage = new ArrayList<>();

        recipients = new ArrayList<>();
        sendCount = new ArrayList<>();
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
        temp14 = new ArrayList<>();

        // getSchoolMemo appends to these same list objects and then calls notifyDataSetChanged, so
        // the lists must not be replaced by new instances after this point.
        adapter = new MemoListAdapter(memoMessage, recipients, sendCount, dateTime, imgView1, imgView2, imgView3, imgView4, imgView5, file_name1, file_name2, file_name3, file_name4, file_name5);
        memosRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        memosRecyclerView.setHasFixedSize(true);
        memosRecyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new MemoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position indexes the reversed lists, so position 0 is the last memo the database
                // returned.
                Toast.makeText(getActivity(), " "+memoMessage.get(position), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onClickImageView1(int position) {
                // Reports the row position only, not which of the five files was tapped.
                Toast.makeText(getActivity(), "clicked file "+ position, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickImageView2(int position) {
                Toast.makeText(getActivity(), "clicked file "+ position, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickImageView3(int position) {
                Toast.makeText(getActivity(), "clicked file "+ position, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickImageView4(int position) {
                Toast.makeText(getActivity(), "clicked file "+ position, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickImageView5(int position) {
                Toast.makeText(getActivity(), "clicked file "+ position, Toast.LENGTH_SHORT).show();
            }
        });

        return view;
    }

    private void getSchoolMemo() {

        // A single read, not a live listener, so memos added later appear only when the fragment
        // is created again.
        sCodeRef.child("memos").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                    String msg = (String) snapshot.child("msg").getValue();
                    String type = (String) snapshot.child("type").getValue();
                    // Integer values come back from Firebase as Long. Each memo needs sendCount
                    // and hasAttachment, because both are dereferenced below.
                    Long sCount = (Long) snapshot.child("sendCount").getValue();
                    String atTime = (String) snapshot.child("time").getValue();

                    temp1.add(msg);
                    temp2.add(type);
                    temp3.add(sCount.toString());
                    temp4.add(atTime);

                    String fileCheck = (String) snapshot.child("hasAttachment").getValue();
                    String f_1 = "None";
                    String f_2 = "None";
                    String f_3 = "None";
                    String f_4 = "None";
                    String f_5 = "None";

                    String a1 = "None";
                    String a2 = "None";
                    String a3 = "None";
                    String a4 = "None";
                    String a5 = "None";

                    // Only the exact string "Yes" loads the attachments; any other value leaves
                    // all ten slots as "None". A file slot that is missing in a "Yes" memo is read
                    // as null.
                    if(fileCheck.equals("Yes")){
                        f_1 = (String) snapshot.child("file1").getValue();
                        f_2 = (String) snapshot.child("file2").getValue();
                        f_3 = (String) snapshot.child("file3").getValue();
                        f_4 = (String) snapshot.child("file4").getValue();
                        f_5 = (String) snapshot.child("file5").getValue();

                        a1 = (String) snapshot.child("file1_name").getValue();
                        a2 = (String) snapshot.child("file2_name").getValue();
                        a3 = (String) snapshot.child("file3_name").getValue();
                        a4 = (String) snapshot.child("file4_name").getValue();
                        a5 = (String) snapshot.child("file5_name").getValue();

                    }
                    // Added unconditionally so that every staging list grows by exactly one entry
                    // per memo and stays index-aligned with temp1.
                    temp5.add(a1);
                    temp6.add(a2);
                    temp7.add(a3);
                    temp8.add(a4);
                    temp9.add(a5);

                    temp10.add(f_1);
                    temp11.add(f_2);
                    temp12.add(f_3);
                    temp13.add(f_4);
                    temp14.add(f_5);

                }

                // copy in reverse order so the latest memo comes first
                for(int i = temp1.size()-1;i>=0;i--) {
                    // Example: children returned as m1, m2, m3 give temp1 [m1, m2, m3]; i runs 2,
                    // 1, 0, so memoMessage becomes [m3, m2, m1] and the other lists follow the
                    // same order.
                    memoMessage.add(temp1.get(i));
                    recipients.add(temp2.get(i));
                    sendCount.add(temp3.get(i));
                    dateTime.add(temp4.get(i));

                    file_name1.add(temp5.get(i));
                    file_name2.add(temp6.get(i));
                    file_name3.add(temp7.get(i));
                    file_name4.add(temp8.get(i));
                    file_name5.add(temp9.get(i));

                    imgView1.add(temp10.get(i));
                    imgView2.add(temp11.get(i));
                    imgView3.add(temp12.get(i));
                    imgView4.add(temp13.get(i));
                    imgView5.add(temp14.get(i));

                }

                // Called once, after all fourteen lists are complete, so the adapter never sees
                // lists of unequal length.
                adapter.notifyDataSetChanged();
                mProgressDialog.dismiss();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the lists stay empty and the error text from Firebase is shown
                // instead.
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }

    private void getSchoolDetails() {
        // Private preferences file; the values are read here but written somewhere else.
        SharedPreferences prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        prefs.edit();
        // Missing keys come back as null, because null is the default passed to getString.
        schoolCode = prefs.getString("sCode", null);
        schoolName = prefs.getString("sName", null);

        sendMemoEnable = prefs.getString("sendMemoSMS", null);
    }

    private void showAlertMessage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // OK replaces this fragment in main_frame_container_admin, so the user leaves the memo
        // list.
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    AddUserFragment fragment = new AddUserFragment();
                    getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
                }
                catch (Exception e) {
                    // If the transaction fails, the exception message is logged and the dialog
                    // still closes, leaving the memo list on screen.
                    Log.d("Add User", e.getMessage());
                }
            }
        });

        alertDialogBuilder.setMessage(R.string.send_memo_disabled);
        AlertDialog mDialog = alertDialogBuilder.create();
        // Back and outside taps cannot dismiss the dialog, so the user can leave it only through
        // the OK button.
        mDialog.setCancelable(false);
        mDialog.show();
    }

}
