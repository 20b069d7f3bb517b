/*
 * Loads one school's posts from Firebase Realtime Database a single time and shows them in a
 * RecyclerView, newest first. onCreateView reads the school code from shared preferences and
 * points sCodeRef at that code's node. It then shows a progress dialog that cannot be cancelled,
 * creates the list fields, starts the read and binds an adapter to the thirteen display lists. The
 * read callback fills thirteen staging lists in snapshot order, copies them in reverse into the
 * display lists the adapter already holds, refreshes the adapter and closes the dialog. The same
 * index in every display list describes the same post.
 */
package com.pribelio.schoolbus.fragments.parent;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

public class EventPostList extends Fragment {

    /**
     * These display lists are handed by reference to the adapter, so rows appear by appending to
     * them and calling notifyDataSetChanged, not by building a new adapter.
     */
    List<String> postTitle;
    List<String> postMessage;
    List<String> dateTime;

    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef, sCodeRef;
    public FirebaseAuth mFirebaseAuth;
    EventPostListAdapter adapter;
    private RecyclerView memosRecyclerView;
    List<String> tempList = new ArrayList<>();
    List<String> memoList = new ArrayList<>();
    private ProgressDialog mProgressDialog;
    private String schoolCode, schoolName, sendMemoEnable;

    /**
     * imgViewN holds the string from the post's fileN child and file_nameN holds fileN_name, both
     * index-aligned with postTitle.
     */
    private List<String> imgView1, imgView2, imgView3, imgView4, imgView5, file_name1, file_name2, file_name3, file_name4, file_name5;
    /**
     * Staging lists in snapshot order: temp1 to temp3 hold title, description and time, temp4 to
     * temp8 hold file names 1 to 5, and temp9 to temp13 hold file URLs 1 to 5.
     */
    private List<String> temp1, temp2, temp3, temp4, temp5, temp6, temp7, temp8, temp9, temp10, temp11, temp12, temp13;
    String TAG = "KT_POST";

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        View rView = layoutInflater.inflate(R.layout.mem_list,
                viewGroup, false);
        // Must run before sCodeRef is built below, because that line uses schoolCode.
        getSchoolDetails();
        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        sCodeRef = dbRef.child(schoolCode);
        mFirebaseAuth = FirebaseAuth.getInstance();
        mFirebaseAuth.getCurrentUser();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please Wait...");
        // Dismissed in both onDataChange and onCancelled, so the screen stays blocked until the
        // read ends either way.
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);
        memosRecyclerView = (RecyclerView) rView.findViewById(R.id.memo_list);
        // Every list is created before getSchoolMemo and the adapter, so the callback and the
        // adapter share the same instances.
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

        // The read is asynchronous, so the adapter assigned below exists by the time onDataChange
        // calls notifyDataSetChanged.
        getSchoolMemo();

        adapter = new EventPostListAdapter(postTitle, postMessage, dateTime, imgView1, imgView2, imgView3, imgView4, imgView5,
                file_name1, file_name2, file_name3, file_name4, file_name5);
        memosRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));// use a linear layout manager
        memosRecyclerView.setHasFixedSize(true);
        memosRecyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new EventPostListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                // Position indexes postMessage directly, which matches the row because every
                // display list was filled in the same reversed order.
                Toast.makeText(getActivity(), " " + postMessage.get(position), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onClickImageView1(int pos) {
                // The five image callbacks only toast the row position and do not open the file.
                Toast.makeText(getActivity(), "clicked file " + pos, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickImageView2(int pos) {
                Toast.makeText(getActivity(), "clicked file " + pos, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickImageView3(int pos) {
                Toast.makeText(getActivity(), "clicked file " + pos, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickImageView4(int pos) {
                Toast.makeText(getActivity(), "clicked file " + pos, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onClickImageView5(int pos) {
                Toast.makeText(getActivity(), "clicked file " + pos, Toast.LENGTH_SHORT).show();

            }

        });
        return rView;
    }

    private void getSchoolMemo() {
        tempList.clear();
        memoList.clear();
        // A single read of <schoolCode>/posts, with no listener left attached afterwards, so later
        // changes do not appear until the fragment view is created again.
        sCodeRef.child("posts").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot memoSnapshot : dataSnapshot.getChildren()) {
                    // A missing child makes getValue return null, and that null is still appended,
                    // so a post with no file3 keeps every list the same length. A value stored as
                    // something other than a string would fail this cast.
                    String title = (String) memoSnapshot.child("postTitle").getValue();
                    String desc = (String) memoSnapshot.child("postDescription").getValue();
                    String dateTime = (String) memoSnapshot.child("time").getValue();
                    temp1.add(title);
                    temp2.add(desc);
                    temp3.add(dateTime);
                    String imageUrl1 = (String) memoSnapshot.child("file1").getValue();
                    String imageUrl2 = (String) memoSnapshot.child("file2").getValue();
                    String imageUrl3 = (String) memoSnapshot.child("file3").getValue();
                    String imageUrl4 = (String) memoSnapshot.child("file4").getValue();
                    String imageUrl5 = (String) memoSnapshot.child("file5").getValue();
                    String fName1 = (String) memoSnapshot.child("file1_name").getValue();
                    String fName2 = (String) memoSnapshot.child("file2_name").getValue();
                    String fName3 = (String) memoSnapshot.child("file3_name").getValue();
                    String fName4 = (String) memoSnapshot.child("file4_name").getValue();
                    String fName5 = (String) memoSnapshot.child("file5_name").getValue();
                    temp4.add(fName1);
                    temp5.add(fName2);
                    temp6.add(fName3);
                    temp7.add(fName4);
                    temp8.add(fName5);
                    temp9.add(imageUrl1);
                    temp10.add(imageUrl2);
                    temp11.add(imageUrl3);
                    temp12.add(imageUrl4);
                    temp13.add(imageUrl5);

                }
                // newest posts first
                for (int i=temp1.size()-1;i>=0;i--) {
                    // Trace for three children A, B and C: temp1 is [A, B, C], i runs 2, 1, 0, and
                    // postTitle becomes [C, B, A]. The other twelve lists are reversed the same
                    // way.
                    postTitle.add(temp1.get(i));
                    postMessage.add(temp2.get(i));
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
                // Called once after all appends, so the adapter redraws the full set in one pass.
                adapter.notifyDataSetChanged();
                mProgressDialog.dismiss();

            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the lists stay empty and no error is shown, so the user sees an empty
                // list.
                mProgressDialog.dismiss();
            }

        });
    }


    /**
     * Reads the SCHOOL_DATA preferences. Any key that is absent leaves its field null.
     */
    private void getSchoolDetails() {
        SharedPreferences sDetails = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor getData = sDetails.edit();
        schoolCode = sDetails.getString("sCode", null);
        schoolName = sDetails.getString("sName", null);
        sendMemoEnable = sDetails.getString("sendMemoSMS", null);
    }


}
