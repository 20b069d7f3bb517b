/*
 * Loads the school's posts from Firebase once and lists them newest first, each with a title,
 * description, time and up to five attached files with their names. onCreateView reads the school
 * code from SCHOOL_DATA and shows a blocking progress dialog. It then creates the lists, starts
 * getSchoolMemo and binds the adapter to those same lists. The reply fills them in reverse order
 * and then notifies the adapter. Tapping a row or a file only shows a toast.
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
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.adapter.EventPostListAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

 /* A simple {@link android.app.Fragment} subclass.
 */
public class EventPostList extends Fragment{
    public FirebaseAuth mFirebaseAuth;
    private ProgressDialog mProgressDialog;
    String TAG="KT_POST";
    private DatabaseReference sCodeRef;
    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;
    private RecyclerView memosRecyclerView;
EventPostListAdapter adapter;

/**
 * These three lists and the ten file lists below are parallel: index i in each describes the same
 * post, in newest-first order.
 */
List<String> dateTime,postTitle,postMessage;
/**
 * The temp lists hold posts in database order: temp1-3 title, description and time, temp4-8 file
 * names, and temp9-13 the file1 to file5 values. getSchoolMemo copies them in reverse into the
 * shown lists.
 */
private List<String> imgView1,imgView2,imgView3,imgView4, imgView5, file_name1, file_name2, file_name3, file_name4, file_name5, temp1, temp2,
        temp3, temp4 , temp5, temp6, temp7, temp8, temp9, temp10,temp11,temp12,temp13;


    private String schoolCode, schoolName, sendMemoEnable, pPhoneNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.mem_list, container, false);

        // Runs before sCodeRef is built because it supplies schoolCode; with no stored "sCode" the
        // code is null.
        getSchoolDetails();

        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        sCodeRef = dbRef.child(schoolCode);
        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseAuth.getCurrentUser();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please Wait...");
        mProgressDialog.show();
        // The user can't dismiss the dialog; the reply to getSchoolMemo dismisses it, on success
        // or on error.
        mProgressDialog.setCancelable(false);

        memosRecyclerView = (RecyclerView) view.findViewById(R.id.memo_list);

postTitle = new ArrayList<>();
        postMessage = new ArrayList<>();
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

        // Firebase delivers the reply on the main thread after onCreateView returns, so by then
        // the adapter below is in place.
        getSchoolMemo();


        // Gets the same list objects that getSchoolMemo fills, in the order title, message, time,
        // five file values and five file names.
        adapter = new EventPostListAdapter(postTitle, postMessage, dateTime, imgView1 ,imgView2, imgView3, imgView4,
                imgView5, file_name1,file_name2,file_name3,file_name4,file_name5);

        memosRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        memosRecyclerView.setHasFixedSize(true);

        memosRecyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new EventPostListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick( int position) {
                // position indexes the reversed lists, so the toast shows the description of the
                // row that was tapped.
                Toast.makeText(getActivity()," "+postMessage.get(position),Toast.LENGTH_LONG).show();

            }

            @Override
            public void onClickImageView1(int position) {
                // Each of the five file taps only reports the row position.
                Toast.makeText(getActivity(),"clicked file " +position,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickImageView2(int position) {
                Toast.makeText(getActivity(),"clicked file " +position,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickImageView3(int position) {
                Toast.makeText(getActivity(),"clicked file " +position,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickImageView4(int position) {
                Toast.makeText(getActivity(),"clicked file " +position,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickImageView5(int position) {
                Toast.makeText(getActivity(),"clicked file " +position,Toast.LENGTH_SHORT).show();
            }
        });

        return view;

    }

    /**
     * Reads every child of "posts" once and fills each staging list for each post, adding null for
     * a missing child so the lists stay the same length. It then copies them backward into the
     * shown lists. For example, posts A, B and C in database order are shown as C, B, A.
     */
    private void getSchoolMemo() {

        sCodeRef.child("posts").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot postSnapshot1 : dataSnapshot.getChildren()) {

                    // The casts expect string values; a missing child gives null.
                    String Title = (String) postSnapshot1.child("postTitle").getValue();
                    String msg = (String) postSnapshot1.child("postDescription").getValue();
                    String date = (String) postSnapshot1.child("time").getValue();
                   temp1.add(Title);
                   temp2.add(msg);
                   temp3 .add(date);

                    String imgC1 = (String) postSnapshot1.child("file1").getValue();
                String imgC2 = (String) postSnapshot1.child("file2").getValue();
                String imgC3 = (String) postSnapshot1.child("file3").getValue();
                String imgC4 = (String) postSnapshot1.child("file4").getValue();
                String imgC5 = (String) postSnapshot1.child("file5").getValue();

                    String file1 = (String) postSnapshot1.child("file1_name").getValue();
                    String file2 = (String) postSnapshot1.child("file2_name").getValue();
                   String file3 = (String) postSnapshot1.child("file3_name").getValue();
                   String file4 = (String) postSnapshot1.child("file4_name").getValue();
                   String file5 = (String) postSnapshot1.child("file5_name").getValue();
                    temp4.add(file1);
                    temp5.add(file2);
                    temp6.add(file3);
                    temp7.add(file4);
                    temp8.add(file5);
                    temp9.add(imgC1);
                   temp10.add(imgC2);
                    temp11.add(imgC3);
                    temp12.add(imgC4);
                    temp13.add(imgC5);

                }
                // newest posts first
                for(int i = temp1.size()-1; i >= 0; i--){
                    postTitle.add(temp1.get(i));
                    postMessage.add(temp2.get(i));
                    dateTime.add( temp3.get(i));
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
                // Only after all lists are filled is the adapter told to redraw.
                adapter.notifyDataSetChanged();
                mProgressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On error the lists stay empty, and the message is shown after the dialog closes.
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * Reads the school code, name and memo SMS flag from SCHOOL_DATA; each one is null when its
     * key is absent.
     */
    private void getSchoolDetails() {
        SharedPreferences sDataPref = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed;
        ed = sDataPref.edit();

        schoolCode = sDataPref.getString("sCode", null);
        schoolName = sDataPref.getString("sName", null);
        sendMemoEnable = sDataPref.getString("sendMemoSMS", null);

    }

    /**
     * Shows the send_memo_disabled text in a dialog the user can't cancel; its one button replaces
     * the admin container with AddUserFragment, without adding it to the back stack.
     */
    private void showAlertMessage() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                try {

                    AddUserFragment addUserFragment = new AddUserFragment();
                    getFragmentManager().beginTransaction()
                            .replace(R.id.main_frame_container_admin, addUserFragment)
                            .commit();

                } catch (Exception ex) {
                    Log.d("Add User", ex.getMessage());
                }
            }
        });
        alertDialog.setMessage(R.string.send_memo_disabled);
        AlertDialog alert = alertDialog.create();
        alert.setCancelable(false);
        alert.show();

    }

}
