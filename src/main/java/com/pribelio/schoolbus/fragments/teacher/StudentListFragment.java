/*
 * Lists the parents and trackers in the signed-in teacher's class, read from the Firebase Realtime
 * Database, and lets the teacher view a record or open a chat with one. onCreateView loads school
 * data from SharedPreferences and then starts a chain of single reads: getTeacherDetails finds the
 * class name, getParentIds collects matching user keys, and showParents loads each record into the
 * list. searchParents then attaches a text filter. Row taps go through getUserDetails, which
 * either shows an info dialog or saves the id and swaps in the chat fragment. studentList and
 * studentIdList must stay index-aligned, because row positions index into the id list.
 */
package com.pribelio.schoolbus.fragments.teacher;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.teacher.TeacherActivity;
import com.pribelio.schoolbus.adapter.ClassTeacherParentAdapter;
import com.pribelio.schoolbus.fragments.driver.AboutDriverFragment;
import com.pribelio.schoolbus.models.SuUser;
import com.pribelio.schoolbus.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class StudentListFragment extends Fragment
{

    /**
     * Firebase related objects
     */
    private FirebaseDatabase dbObj;
    /**
     * sCodeRef is built from the school code saved in preferences, so getSchoolDetails has to run
     * first.
     */
    private DatabaseReference dbRef, sCodeRef;
    public FirebaseAuth mFirebaseAuth;

    private String schoolCode = null, schoolName = null;
    View rootView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    String teacherID;
    /**
     * Being static, teacherEmail, teacherClassName and recipientType are shared by every instance
     * of this fragment and outlive it.
     */
    private static String teacherEmail;
    String parentID;
    private SuUser user;

    //objects for recycler view
    RecyclerView rcvManageSchools;
    ClassTeacherParentAdapter adapter;
    /**
     * The rows shown by the adapter; items are appended in the order the per-user reads return,
     * not the order of parentIdList.
     */
    List<SuUser> studentList = new ArrayList<>();
    /**
     * Keys of matching users from the scan in getParentIds; it is only cleared in onCreateView.
     */
    List<String> parentIdList = new ArrayList<>();
    // ids of the rows in studentList, in the same order
    List<String> studentIdList = new ArrayList<>();
    private static String teacherClassName;
    /**
     * The "ALL" start value is replaced by whatever getSchoolDetails reads, including null when
     * nothing is stored.
     */
    private static String recipientType = "ALL";

    private String TAG="KT_HACKS";

    /**
     * ProgressDialog box
     */
    private ProgressDialog mProgressDialog;
    EditText txtFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_schools_manage, container, false);
        mProgressDialog = new ProgressDialog(getActivity());

        // Must come before sCodeRef is built, and it also sets the editor that getUserDetails uses
        // later.
        getSchoolDetails();

        //getting the teacher details
        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        sCodeRef = dbRef.child(schoolCode);
        mFirebaseAuth = FirebaseAuth.getInstance();
        // A signed-in user is a precondition: getCurrentUser returns null otherwise, and getUid
        // would then throw.
        teacherID = mFirebaseAuth.getCurrentUser().getUid();


        //array lists
        parentIdList.clear();
        studentList.clear();
        studentIdList.clear();

        //getting the view id's
        rcvManageSchools = (RecyclerView) rootView.findViewById(R.id.rcvManageSchools);
        txtFilter = (EditText) rootView.findViewById(R.id.txtFilterName);
        rcvManageSchools.setLayoutManager(new LinearLayoutManager(getActivity()));

        //getting the adapter componenet
        adapter = new ClassTeacherParentAdapter(getActivity(), studentList);
        // The dialog is not cancelable, so the screen stays blocked until the first record arrives
        // in showParents or a read is cancelled.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please Wait...");
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);


        // Starts the asynchronous chain; the adapter is attached at once to the still-empty list,
        // and rows appear as the callbacks add records.
        getTeacherDetails();
        rcvManageSchools.setAdapter(adapter);

        //setting the on item click
        adapter.setOnItemClickListener(new ClassTeacherParentAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {

                // The row position indexes studentIdList, which is filled in the order the rows are.
                parentID = studentIdList.get(position);

                // Menu choices map to a mode passed to getUserDetails: 1 shows the info dialog, 2
                // opens the chat.
                final PopupMenu menu = new PopupMenu(getActivity().getApplicationContext(), view);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        switch (item.getItemId())
                        {
                            case R.id.view_item:
                                getUserDetails(parentID, 1);
                                return true;
                            case R.id.view_chat:
                                getUserDetails(parentID, 2);
                                return true;
                        }
                        return false;
                    }
                });
                menu.getMenuInflater().inflate(R.menu.teacher_view_source, menu.getMenu());
                menu.show();

            }
        });
        return rootView;
    }

    /**
     * Reads the signed-in teacher's own record. Its class name decides which parents are listed.
     * On cancellation the loading dialog is closed and the error shown.
     */
    private void getTeacherDetails()
    {

        // A one-time read of the teacher's own user node; the parent lookup only begins once the
        // class name is known.
        dbRef.child("Users").child(teacherID).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                User user = dataSnapshot.getValue(User.class);
                teacherEmail = user.getEmail();
                teacherClassName = user.getClassName();
                getParentIds();
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Scans every child of Users in one read and keeps the keys of users typed Tracker or Parent
     * whose className equals the teacher's. Example: with teacher class 5A, a Parent with class 5A
     * is kept, a Parent with no class and a user of any other type are skipped. It then fetches
     * each kept user separately.
     */
    private void getParentIds()
    {

        DatabaseReference dbParent = dbRef.child("Users");
        studentList.clear();

        dbParent
                .addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot)
                    {
                        String key;
                        for (DataSnapshot postSnap : dataSnapshot.getChildren())
                        {
                            SuUser parentData = postSnap.getValue(SuUser.class);
                            // Each user record is expected to carry a type, since getType is
                            // dereferenced without a null check.
                            if (parentData.getType().equals("Tracker") || parentData.getType().equals("Parent"))
                            {
                                // The null check comes first because className may be missing on a
                                // record, and equals would otherwise be called on null.
                                if (parentData.getClassName() != null && parentData.getClassName().equals(teacherClassName))
                                {
                                    key = postSnap.getKey();
                                    parentIdList.add(key);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // No matches leads to an alert whose OK button leaves this screen for
                        // AboutDriverFragment.
                        if (parentIdList.size() == 0)
                        {
                            showAlertMessage(getString(R.string.no_students_available));
                        }
                        // One read per key; the responses can come back in any order, which sets
                        // the row order.
                        for (int i = 0; i <parentIdList.size(); i++)
                        {
                            showParents(parentIdList.get(i));
                        }
                        // The filter is attached while the per-user reads are still pending, so it
                        // filters whatever studentList holds when the text changes.
                        searchParents();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError)
                    {
                        mProgressDialog.dismiss();
                        Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Loads one user's record and appends it to studentList and its key to studentIdList in the
     * same callback, which keeps the two lists aligned.
     */
    private void showParents(String pID)
    {
        Query parentRef = dbRef.child("Users").child(pID);
        // The loop in getParentIds runs inside a callback on the main thread, where Firebase also
        // delivers these callbacks, so every clear here runs before any add below.
        studentList.clear();

        parentRef.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // The fragment may have been detached before the response arrived; without this,
                // getActivity would be null below.
                if (getActivity() == null) return;
                //adding to the list of array
                SuUser parentData = dataSnapshot.getValue(SuUser.class);
                studentList.add(parentData);
                studentIdList.add(pID);
                adapter.notifyDataSetChanged();
                ((TeacherActivity) getActivity()).getSupportActionBar().setTitle("Students(" + parentIdList.size() + ")");
                // Dismissed on the first arrival, so later records load while the list is already
                // usable.
                mProgressDialog.dismiss();
                if (parentIdList.size() == 0)
                {
                    showAlertMessage(getString(R.string.send_memo_error));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        });
    }

    /**
     * Attaches a watcher that, on each change, rebuilds the visible list from studentList by
     * matching the query as a lowercase substring against five fields.
     */
    private void searchParents()
    {
        txtFilter.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
            {
                // Lowercasing both sides makes the match case-insensitive. An empty query is
                // contained in every string, so clearing the box shows all rows again.
                cs = cs.toString().toLowerCase();
                String sname, rname, cname, phoneNumber, lastTimeUsed;
                final List<SuUser> filteredStudentList = new ArrayList<>();
                // ids of the filtered students, in the same order as the filtered list
                final List<String> filteredIdList = new ArrayList<>();
                for (int i = 0; i < studentList.size(); i++)
                {
                    // Each of these five fields must be non-null on every loaded record, since
                    // toLowerCase is called on each one.
                    sname = studentList.get(i).getStudentName().toLowerCase();
                    rname = studentList.get(i).getRouteName().toLowerCase();
                    cname = studentList.get(i).getClassName().toLowerCase();
                    phoneNumber = studentList.get(i).getPhoneNumber().toLowerCase();
                    lastTimeUsed = studentList.get(i).getLastTimeUsed().toLowerCase();
                    if (sname.contains(cs) || rname.contains(cs) || cname.contains(cs) || phoneNumber.contains(cs) || lastTimeUsed.contains(cs))
                    {
                        filteredStudentList.add(studentList.get(i));
                        // The key is taken at the same index i, so filteredIdList matches
                        // filteredStudentList row for row. Example: if rows 0 and 2 match, the
                        // keys at 0 and 2 become filtered positions 0 and 1.
                        filteredIdList.add(studentIdList.get(i));
                    }
                }
                rcvManageSchools.setLayoutManager(new LinearLayoutManager(getActivity()));
                // A new adapter is built for every keystroke and replaces the field, so later
                // calls to notifyDataSetChanged in showParents reach this filtered adapter.
                adapter = new ClassTeacherParentAdapter(getActivity(), filteredStudentList);
                rcvManageSchools.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                //setting the on item click
                adapter.setOnItemClickListener(new ClassTeacherParentAdapter.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(View view, int position)
                    {

                        parentID = filteredIdList.get(position);

                        final PopupMenu menu = new PopupMenu(getActivity().getApplicationContext(), view);
                        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                        {
                            @Override
                            public boolean onMenuItemClick(MenuItem item)
                            {
                                switch (item.getItemId())
                                {
                                    case R.id.view_item:
                                        getUserDetails(parentID, 1);
                                        return true;
                                    case R.id.view_chat:
                                        getUserDetails(parentID, 2);
                                        return true;
                                }
                                return false;
                            }
                        });
                        menu.getMenuInflater().inflate(R.menu.teacher_view_source, menu.getMenu());
                        menu.show();

                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
            }

            @Override
            public void afterTextChanged(Editable arg0)
            {

            }
        });
    }

    /**
     * Re-reads the chosen user's record. Mode 1 shows it in a dialog; any other value saves the id
     * and opens the chat screen.
     */
    private void getUserDetails(final String pID, final int justGet)
    {

        dbRef.child("Users").child(pID).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // Stored in a field because showUserData takes no arguments and reads the user
                // from here.
                user = dataSnapshot.getValue(SuUser.class);
                if (justGet == 1)
                {
                    showUserData();
                }
                else
                {
                    // commit writes synchronously, so the id is saved before the chat fragment is
                    // created.
                    editor.putString("chatParentID", pID);
                    editor.commit();
                    try
                    {
                        ClassTeacherParentChat classTeacherParentChat = new ClassTeacherParentChat();
                        // Added to the back stack so that going back returns to this list.
                        getFragmentManager().beginTransaction().replace(R.id.main_frame_container_teacher, classTeacherParentChat).addToBackStack("StudentListFragment").commit();
                    }
                    catch (Exception ex)
                    {
                        Log.d("StudentListFragment", ex.getMessage());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
            }
        });

    }


    /**
     * Builds an info dialog from the user field, so it must only be called after getUserDetails
     * has set that field.
     */
    private void showUserData()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Student Info");
        builder.setIcon(R.drawable.ic_info);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        final TextView txtPName = new TextView(getActivity());
        final TextView txtSName = new TextView(getActivity());
        final TextView txtCName = new TextView(getActivity());
        final TextView txtPay = new TextView(getActivity());
        final TextView txtRName = new TextView(getActivity());
        final TextView txtLast = new TextView(getActivity());
        txtPName.setText("\t\t\t\t\t\tParent  : " + user.getName());
        txtSName.setText("\t\t\t\t\t\tStudent  : " + user.getStudentName());
        txtCName.setText("\t\t\t\t\t\tClass  : " + user.getClassName());
        txtPay.setText("\t\t\t\t\t\tPayment  : " + user.getPaymentStatus());
        txtRName.setText("\t\t\t\t\t\tRoute  : " + user.getRouteName());
        txtLast.setText("\t\t\t\t\t\tLogin  : " + user.getIsLogin());
        layout.addView(txtPName);
        layout.addView(txtSName);
        layout.addView(txtCName);
        layout.addView(txtPay);
        layout.addView(txtRName);
        layout.addView(txtLast);

        builder.setView(layout);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        builder.show();

    }

    /**
     * Reads the shared SCHOOL_DATA preferences. The editor is kept for getUserDetails. Missing
     * codes fall back to the literal text "null", while a missing recipientType falls back to
     * null.
     */
    private void getSchoolDetails()
    {
        prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        editor = prefs.edit();
        schoolCode = prefs.getString("sCode", "null");
        schoolName = prefs.getString("sName", "null");
        recipientType = prefs.getString("recipientType", null);
    }

    /**
     * this function is used to showing up of alert dialog
     *
     * @param message
     */
    private void showAlertMessage(String message)
    {
        // The alert cannot be dismissed except by OK, which closes the progress dialog and
        // replaces this screen with AboutDriverFragment without adding it to the back stack.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mProgressDialog.dismiss();
                try
                {
                    AboutDriverFragment adFragment = new AboutDriverFragment();
                    getFragmentManager().beginTransaction().replace(R.id.main_frame_container_teacher, adFragment).commit();
                }
                catch (Exception ex)
                {
                    Log.d("About Us", ex.getMessage());
                }
            }
        });
        builder.setMessage(message);
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Fragment has no such callback, so this runs only when called directly; it pops one
     * back-stack entry when there is one and otherwise does nothing.
     */
    public void onBackPressed()
    {
        int count = getFragmentManager().getBackStackEntryCount();
        if (count > 0)
        {
            getFragmentManager().popBackStack();
        }

    }

}
