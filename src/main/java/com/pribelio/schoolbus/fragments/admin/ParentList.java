/*
 * Loads the users of one school from Firebase Realtime Database, keeps those whose type is Parent
 * or Tracker and whose class matches the stored recipient type (or all of them when it is "ALL"),
 * and shows them in a RecyclerView with a live text filter. onCreateView first reads the school
 * code and recipient type from the "SCHOOL_DATA" preferences, because the database references and
 * filters depend on them. It then starts the asynchronous load in showParents, which fills
 * parentList (shared with the adapter), updates the title and writes the rows to a CSV file.
 * Tapping a row looks up the parent's id by email in getUserId, loads the full record in
 * getUserDetails, and then either shows a details dialog or switches to the private-message
 * fragment.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.admin.AdminActivity;
import com.pribelio.schoolbus.adapter.SchoolDriverListAdapter;
import com.pribelio.schoolbus.models.SuUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Fragment lists the parents of the school
 */

public class ParentList extends Fragment {

    //firebase variables;
    public FirebaseAuth mFirebaseAuth;
    /**
     * Root of the inflated layout; onCreateView returns it and looks up the list and filter views
     * inside it.
     */
    View rootView;
    RecyclerView rcvManageSchools;
    /**
     * Preferences named "SCHOOL_DATA"; getSchoolDetails creates it together with editor, which
     * later stores parentUserID and private_msg_number.
     */
    private SharedPreferences prefs;
    private String schoolCode = null;
    private String schoolName = null;
    private String TAG = "KT_HACKS";
    private FirebaseDatabase dbObj;    // provides access to database
    private DatabaseReference dbRef, sCodeRef;        //referencing the database
    private SharedPreferences.Editor editor;
    /**
     * Shared with the first adapter. showParents fills it, writeToFile dumps it, and the filter
     * builds its own sub-lists from it without changing it.
     */
    List<SuUser> parentList = new ArrayList<>();
    private ProgressDialog mProgressDialog;
    EditText txtFilter;
    /**
     * Record last loaded by getUserDetails; showUserData reads it, so it must be set before that
     * dialog is built.
     */
    private SuUser user;

    SchoolDriverListAdapter adapter;
    /**
     * Static, so one value is shared by every instance; getSchoolDetails overwrites it from
     * preferences with either "ALL" or a class name compared against getClassName.
     */
    private static String recipientType = "ALL";
    /**
     * Number of users added to parentList by showParents; reset to zero here and shown in the
     * action bar title.
     */
    private int count;
    File testFile;
    String fileName, deletePID;
    /**
     * Stays unassigned when openFile fails; writeToFile checks for null before using it.
     */
    BufferedWriter writer;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_schools_manage, container, false);
        mProgressDialog = new ProgressDialog(getActivity());

        // get school details
        getSchoolDetails();

        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        sCodeRef = dbRef.child(schoolCode);

        rcvManageSchools = (RecyclerView) rootView.findViewById(R.id.rcvManageSchools);
        txtFilter = (EditText) rootView.findViewById(R.id.txtFilterName);
        mFirebaseAuth = FirebaseAuth.getInstance();
        rcvManageSchools.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter wraps parentList itself, so users that showParents adds later appear once
        // notifyDataSetChanged is called.
        adapter = new SchoolDriverListAdapter(getActivity(), parentList);
        count = 0;
        // Only registers a one-shot listener; the list is still empty when this returns.
        showParents();

        rcvManageSchools.setAdapter(adapter);

        searchParents();

        adapter.setOnItemClickListener(new SchoolDriverListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // Position indexes parentList, matching this unfiltered adapter; the filter
                // installs a new adapter with its own listener.
                final String parentEmail = parentList.get(position).getEmail();
                PopupMenu popup = new PopupMenu(getActivity().getApplicationContext(), view);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.view_item:
                                // Request type 1 opens the details dialog and 2 opens the
                                // private-message screen; getUserDetails branches on this number.
                                getUserId(parentEmail, 1);
                                return true;

                            case R.id.send_priv_message:
                                getUserId(parentEmail, 2);
                                return true;
                        }
                        // Returning false leaves any other menu item unhandled.
                        return false;
                    }
                });
                MenuInflater menuInflater = popup.getMenuInflater();
                menuInflater.inflate(R.menu.parent_view_source, popup.getMenu());
                popup.show();
            }
        });


		/* open file with stat details */
        openFile();

        return rootView;
    }

    /* Create a file only for write operation */
    private void openFile() {
        try {
            // The file lives in the app-specific external files directory under a fixed name, so
            // each load replaces the previous export.
            fileName = getActivity().getExternalFilesDir(null) + "/parents_stats.csv";
            testFile = new File("" + fileName);
            if (!testFile.exists()) testFile.createNewFile();
            // Append mode false truncates any earlier contents of the file.
            writer = new BufferedWriter(new FileWriter(testFile, false));
        } catch (IOException e) {
            // The failure is only logged; the writer is not assigned, so writeToFile skips the
            // export.
            Log.e(TAG, "ParentList Unable to create file " + fileName);
        }
    }//openFile

    /* Write stat data to file */
    private void writeToFile() {
        // the file could not be opened
        if (writer == null) {
            return;
        }
        String data;
        // One semicolon-separated row per user: student;parent;class;phone;login;last used, ending
        // in a newline, e.g. a row with four non-empty fields between empty ones still keeps all
        // five separators.
        for (int i = 0; i < parentList.size(); i++) {
            data = "" + parentList.get(i).getStudentName() + ";" + parentList.get(i).getName() + ";" + parentList.get(i).getClassName() + ";" + parentList.get(i).getPhoneNumber()
                    + ";" + parentList.get(i).getIsLogin() + ";" + parentList.get(i).getLastTimeUsed() + "\n";
            try {
                // A failed row is logged and the loop moves on to the next user.
                writer.write("" + data);
            } catch (IOException e) {
                Log.e(TAG, "ParentList.java Unable write to file " + fileName);
            }
        }
        try {
            // Closing flushes the buffered rows to the file; after this the writer cannot be
            // written to again, and a close error is ignored.
            writer.close();
        } catch (IOException e) {
        }

    }//writeToFile


    private void searchParents() {

        txtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Both the query and each field are lowercased, so matching ignores case; an empty
                // query matches every user because contains("") is true.
                String text = s.toString().toLowerCase();
                final List<SuUser> filterdUsers = new ArrayList<>();
                for (int i = 0; i < parentList.size(); i++) {

                    //match names, routes names, class names, mobile number, "lastTimeUsed"
                    String uName = parentList.get(i).getName().toLowerCase();
                    String routeName = parentList.get(i).getRouteName().toLowerCase();
                    String className = parentList.get(i).getClassName().toLowerCase();
                    String phoneNo = parentList.get(i).getPhoneNumber().toLowerCase();
                    String lastTimeUsed = parentList.get(i).getLastTimeUsed().toLowerCase();

                    // A user is kept if any of the five fields contains the query text; student
                    // name and email are not searched.
                    if (uName.contains(text) || routeName.contains(text) || className.contains(text) || phoneNo.contains(text) || lastTimeUsed.contains(text)) {

                        filterdUsers.add(parentList.get(i));
                    }
                }


                rcvManageSchools.setLayoutManager(new LinearLayoutManager(getActivity()));
                // Each keystroke builds a fresh adapter over the filtered list while parentList
                // stays untouched, so clearing the text shows every user again.
                adapter = new SchoolDriverListAdapter(getActivity(), filterdUsers);

                rcvManageSchools.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                adapter.setOnItemClickListener(new SchoolDriverListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {
                        // Position here refers to filterdUsers, the list captured for this
                        // particular adapter, not to parentList.
                        final String parentEmail = filterdUsers.get(position).getEmail();
                        PopupMenu popup = new PopupMenu(getActivity().getApplicationContext(), view);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {

                                    case R.id.view_item:
                                        getUserId(parentEmail, 1);
                                        return true;

                                    case R.id.send_priv_message:
                                        getUserId(parentEmail, 2);
                                        return true;
                                }
                                return false;
                            }
                        });
                        MenuInflater menuInflater = popup.getMenuInflater();
                        menuInflater.inflate(R.menu.parent_view_source, popup.getMenu());
                        popup.show();
                    }
                });

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    /**
     * Display User data
     */
    private void showUserData() {
        /* user data alert box */
        AlertDialog.Builder ad3 = new AlertDialog.Builder(getActivity());
        // The dialog body is a vertical column of text rows, one per field of the loaded user.
        ad3.setMessage("User Info");
        ad3.setIcon(R.drawable.ic_info);

        LinearLayout l1 = new LinearLayout(getActivity());
        l1.setOrientation(LinearLayout.VERTICAL);

        TextView dName = new TextView(getActivity());
        TextView dEmail = new TextView(getActivity());
        TextView dPhone = new TextView(getActivity());
        TextView dLogin = new TextView(getActivity());

        TextView dStudent = new TextView(getActivity());
        TextView dClass = new TextView(getActivity());
        TextView dPayment = new TextView(getActivity());
        TextView dRoute = new TextView(getActivity());
        TextView dAddress = new TextView(getActivity());

        // Every row reads from user, which getUserDetails assigns just before calling this method.
        dStudent.setText("\t\t\t\t\t\tStudent  : " + user.getStudentName());
        dName.setText("\t\t\t\t\t\tParent  : " + user.getName());
        dClass.setText("\t\t\t\t\t\tClass  : " + user.getClassName());
        dPayment.setText("\t\t\t\t\t\tPayment  : " + user.getPaymentStatus());
        dRoute.setText("\t\t\t\t\t\tRoute  : " + user.getRouteName());
        dEmail.setText("\t\t\t\t\t\tEmail   : " + user.getEmail());
        dPhone.setText("\t\t\t\t\t\tPhone : " + user.getPhoneNumber());
        dLogin.setText("\t\t\t\t\t\tLogin  : " + user.getIsLogin());
        dAddress.setText("\t\t\t\t\t\tAddress  : " + user.getAddress());
        l1.addView(dStudent);
        l1.addView(dName);
        l1.addView(dClass);
        l1.addView(dPayment);
        l1.addView(dRoute);
        l1.addView(dEmail);
        l1.addView(dPhone);
        l1.addView(dLogin);
        l1.addView(dAddress);

        ad3.setView(l1);

        ad3.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                // Closing the dialog is the only action; nothing is saved.
                dialog.cancel();
            }

        });

        ad3.show();
        /* end user data alert box */
    }

    /**
     * Get parent userId
     */
    private void getUserId(final String email, final int requestType) {

        // Searches the Parents node under the school code for children whose email equals the
        // tapped address. Each match stores its key as parentUserID and loads that user, so two
        // matches trigger two loads and no match does nothing.
        sCodeRef.child("Parents").orderByChild("email").equalTo(email).addListenerForSingleValueEvent(new ValueEventListener() {
            String userID;

            public void onDataChange(DataSnapshot dataSnapshot) {
                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                while (iterator.hasNext()) {
                    userID = iterator.next().getKey();
                    editor.putString("parentUserID", userID);
                    editor.commit();
                    getUserDetails(userID, requestType);
                }
            }//onDataChange

            // A cancelled or failed query is ignored, so the tap has no visible effect.
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }//getUserId

    /**
     * Get parent details
     */
    private void getUserDetails(String userId, final int requestType) {

        // Reads the Users/<id> node once and maps it onto SuUser.
        dbRef.child("Users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                user = dataSnapshot.getValue(SuUser.class);

                if (requestType == 1) {
                    showUserData();

                } else {
                    // The phone number is committed to preferences before the fragment switch so
                    // the private-message screen can be opened without passing arguments.
                    editor.putString("private_msg_number", user.getPhoneNumber());
                    editor.commit();
                    try {
                        SendPrivateMessage spm = new SendPrivateMessage();
                        // Added to the back stack as "ParentList", so going back returns to this
                        // list; failures are only logged.
                        getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, spm).addToBackStack("ParentList").commit();
                    } catch (Exception e) {
                        Log.d("SendPrivateMessage", e.getMessage());
                    }

                }
            }//onDataChange

            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }//getUserDetails


    /* get school code , name */
    private void getSchoolDetails() {
        prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // Missing school code or name fall back to the text "null", while a missing recipient type
        // becomes null.
        schoolCode = prefs.getString("sCode", "null");
        schoolName = prefs.getString("sName", "null");
        recipientType = prefs.getString("recipientType",null); // class name or ALL

    }//getSchoolDetails

    /* show users based on recipent type */
    private void showParents() {

        // Selects every user whose schoolCode field equals this school's code; type and class are
        // filtered in code afterwards.
        Query query = dbRef.child("Users").orderByChild("schoolCode").equalTo(schoolCode);

        //show progress dialog
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please Wait...");
        mProgressDialog.show();
        // Not cancelable, so the screen stays blocked until onDataChange or onCancelled dismisses
        // it.
        mProgressDialog.setCancelable(false);
        // Clearing first avoids duplicate rows if the list is loaded again.
        parentList.clear();

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                    SuUser user = dsp.getValue(SuUser.class);
                    if (user.getType().equals("Parent") || user.getType().equals("Tracker")) { // only parents and trackers
                        // A class match is checked first; with recipientType "3A" only users whose
                        // class name is "3A" are added, and with "ALL" every parent and tracker is
                        // added.
                        if (recipientType.equals(user.getClassName())) { // parents of one class
                            parentList.add(user);
                            count++;
                        } else  if (recipientType.equals("ALL")) { // all parents
                            parentList.add(user);
                            count++;
                        }

                    }//if
                }//for

                adapter.notifyDataSetChanged();
                /* write to file */
                writeToFile();

                // Stops if the fragment is no longer attached, since the title, dialog and
                // resources below need the activity.
                if (getActivity() == null) return; // the Admin has left the screen
                (((AdminActivity) getActivity()).getSupportActionBar()).setTitle("Student List(" + count + ")");
                mProgressDialog.dismiss();
                // When no user matched, the alert leads to the class-selection screen so another
                // class can be chosen.
                if(count == 0){
                    showAlertMessage(getString(R.string.send_memo_error));
                }

            }//onDataChange

            public void onCancelled(DatabaseError databaseError) {
                mProgressDialog.dismiss();
                // On error the list stays empty and the message is shown as a toast.
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

    }//showParents

    /* show message */
    private void showAlertMessage(String mgs) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // select classes
                            SelectParentsByClass spbc = new SelectParentsByClass();
                            // Replaces this fragment without a back stack entry, so back does not
                            // return to the empty list.
                            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, spbc).commit();

                        } catch (Exception e) {
                            Log.d("Select Parent Class", e.getMessage());
                        }

                    }
                });


        builder1.setMessage(mgs);
        AlertDialog alert11 = builder1.create();
        // Not cancelable, so the only way out is OK, which always navigates to class selection.
        alert11.setCancelable(false);
        alert11.show();


    }//showAlertMessage

    /**
     * Pops the most recent back stack entry, such as the "ParentList" entry added when opening the
     * private-message screen; does nothing when the stack is empty.
     */
    public void onBackPressed() {
        if(getFragmentManager().getBackStackEntryCount() > 0 ) {
            getFragmentManager().popBackStack();
        }
    }





}//ParentList class
