/*
 * Lists every Parent or Tracker account of the super user's school and lets the super user view or
 * delete one. The school code read from shared preferences in getSchoolDetails picks the database
 * subtree behind sCodeRef and the Users query in showParents, so it must be loaded first. The
 * loaded accounts fill parentList, which backs the adapter; typing in the filter field swaps in an
 * adapter over a filtered copy. Both adapters route row taps to a popup menu whose items lead to
 * getUserId (a details dialog) or to requestForUserPermission and deleteUser. Deletion removes the
 * parent's key from Parents, Users and every driver's regParents list, then restarts the activity.
 */
package com.pribelio.schoolbus.activities.superuser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.adapter.SchoolDriverListAdapter;
import com.pribelio.schoolbus.models.SuUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ShowParentList extends AppCompatActivity{

    /**
     * Number of Parent or Tracker records kept by showParents, shown in the title; reset to 0 in
     * onCreate before loading.
     */
    private int count;
    /**
     * Record most recently loaded by getUserDetails; showUserData reads it, so it must be set
     * before that dialog is built.
     */
    private SuUser user;
    /**
     * Key of the Parents entry being deleted in the current pass of deleteUser's loop.
     */
    String deletePID;
    /**
     * Child of the root named by the school code, holding this school's Parents and Drivers nodes.
     */
    private DatabaseReference sCodeRef;
    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;
    private ProgressDialog mProgressDialog;
    private String schoolCode=null, schoolName=null;
    RecyclerView rcvManageSchools;
    SchoolDriverListAdapter adapter;
    EditText txtFilter;

    public FirebaseAuth mFirebaseAuth;
    /**
     * Backing list of the unfiltered adapter; filled once per activity start by showParents.
     */
    List<SuUser>parentList=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_schools_manage);
        setTitle("Parent List");
        mProgressDialog=new ProgressDialog(this);
        // Must run before sCodeRef is built below, since the child key comes from schoolCode.
        getSchoolDetails();
        dbObj=FirebaseDatabase.getInstance();
        dbRef=dbObj.getReference();
        sCodeRef=dbRef.child(schoolCode);
        rcvManageSchools=(RecyclerView)findViewById(R.id.rcvManageSchools);
        txtFilter=(EditText)findViewById(R.id.txtFilterName);
        mFirebaseAuth=FirebaseAuth.getInstance();
        rcvManageSchools.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built on parentList itself, so showParents can fill the list later and
        // only needs to notify the adapter, unless a filter was typed before then.
        adapter= new SchoolDriverListAdapter(this, parentList);
        count=0;
        showParents();
        rcvManageSchools.setAdapter(adapter);
        searchParents();
        adapter.setOnItemClickListener(new SchoolDriverListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // position indexes parentList, which matches only this first, unfiltered adapter;
                // once a filter is typed, searchParents installs its own adapter and listener.
                final String parentEmail =parentList.get(position).getEmail();
                PopupMenu popupMenu = new PopupMenu(getApplicationContext(),itemView);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.delete_item:
                                requestForUserPermission(parentEmail);
                                return true;

                            case R.id.view_item:
                                getUserId(parentEmail);
                                return true;

                            default:
                                return false;

                        }
                    }
                });
                // The delete_view menu supplies the delete_item and view_item ids handled above.
                popupMenu.getMenuInflater().inflate(R.menu.delete_view,popupMenu.getMenu());
                popupMenu.show();
            }
        });
    }

    /**
     * Guards deleteUser behind a yes/no dialog; "No" just closes it and nothing is changed.
     */
    private void requestForUserPermission(final String parentEmail){
        /**
         * @param parentEmail
         * Whenever a user is to be deleted through SuperUser Permission is to be taken
         * an alert dialog box will be shown
         */
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_user_deletion);
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteUser(parentEmail);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    private void searchParents(){
        /**
         * Filters the parent list as text is typed into the filter field
         * */
        txtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Lowercasing both the typed text and each field makes the match case-insensitive.
                String userText=s.toString().toLowerCase();
                final List<SuUser>filterdUsers=new ArrayList<>();
                // A parent is kept when the text is a substring of its name, route, class, phone
                // number or last-used value; empty text matches every parent, so clearing the
                // field shows the whole list again.
                for(int i=0;i<parentList.size();i++){
                    String name=parentList.get(i).getName().toLowerCase();
                    String routeName=parentList.get(i).getRouteName().toLowerCase();
                    String className=parentList.get(i).getClassName().toLowerCase();
                    String phoneNumber=parentList.get(i).getPhoneNumber().toLowerCase();
                    String lastTimeUsed=parentList.get(i).getLastTimeUsed().toLowerCase();
                    if(name.contains(userText)||routeName.contains(userText)||className.contains(userText)||phoneNumber.contains(userText)||lastTimeUsed.contains(userText)){
                        filterdUsers.add(parentList.get(i));
                    }

                }
                rcvManageSchools.setLayoutManager(new LinearLayoutManager(ShowParentList.this));
                // A new adapter over filterdUsers replaces the current one on each keystroke, so
                // the rows shown are only the matches.
                adapter= new SchoolDriverListAdapter(ShowParentList.this,filterdUsers);
                rcvManageSchools.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // The listener is rebuilt with the new adapter so tapped positions index
                // filterdUsers rather than parentList.
                adapter.setOnItemClickListener(new SchoolDriverListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View itemView, int position) {
                        final String parentEmail =filterdUsers.get(position).getEmail();

                        PopupMenu popupMenu = new PopupMenu(getApplicationContext(),itemView);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()){
                                    case R.id.delete_item:
                                        requestForUserPermission(parentEmail);
                                        return true;

                                    case R.id.view_item:
                                        getUserId(parentEmail);
                                        return true;

                                    default:
                                        return false;

                                }
                            }
                        });
                        popupMenu.getMenuInflater().inflate(R.menu.delete_view,popupMenu.getMenu());
                        popupMenu.show();
                    }
                });
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void deleteUser(final String parentEmail) {
        /**
         * @param parentEmail.
         * It looks for the particular parentEmail in the database
         * by checking the child(key) of each node,for matching parentEmail to be deleted
         */
        mProgressDialog.setMessage("Wait");
        // Made non-cancelable so the user waits for the delayed restart below.
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);
        // Finds Parents entries whose email field equals the chosen email; more than one match is
        // possible, and each is handled in the loop.
        sCodeRef.child("Parents").orderByChild("email").equalTo(parentEmail).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // No match: the dialog is dismissed and nothing is deleted or shown.
                if(!dataSnapshot.exists()){
                    mProgressDialog.dismiss();
                    return;
                }
                for(DataSnapshot snapshot:dataSnapshot.getChildren()){
                    deletePID=snapshot.getKey();
                    // For each matched key the Parents entry is removed, then the same key is
                    // removed from Users and from each driver's regParents; these writes and
                    // lookups are fired without waiting on their results.
                    sCodeRef.child("Parents").child(deletePID).removeValue();
                    Log.i("KT_HACKS", "removed from Parents");
                    deleteFromUsers(deletePID);
                    deleteFromRegDriver(deletePID);
                }
                // After a fixed 2000 ms the activity starts a fresh copy of itself and finishes,
                // so the list is reloaded from the database.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Toast.makeText(ShowParentList.this, "Deleted User!!!", Toast.LENGTH_SHORT).show();
                        Intent intent =new Intent(ShowParentList.this, ShowParentList.class);
                        startActivity(intent);
                        mProgressDialog.dismiss();
                        finish();
                    }
                }, 2000);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                mProgressDialog.dismiss();
                Toast.makeText(ShowParentList.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the whole Users node once and removes the child keyed by deletePID only if it is
     * there; the other case only logs.
     */
    private void deleteFromUsers(final String deletePID) {
        /**
         * deletion of Parents from Users @node
         */
        dbRef.child("Users").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot usersSnapshot) {
                if(usersSnapshot.hasChild(deletePID)){
                    dbRef.child("Users").child(deletePID).removeValue();
                    Log.i("KT_HACKS", "Removed UserID from Users");
                }else
                    Log.i("KT_HACKS", "UserID not found");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Visits every driver under this school's Drivers node. Each driver key is passed on as
     * driverID to remove the parent from that driver's parent/regParents list.
     */
    private void deleteFromRegDriver(final String deletePID) {
        /**
         * the Parent is deleted from the Driver @Drivers->regParents
         */
        sCodeRef.child("Drivers").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot snaps: dataSnapshot.getChildren()){
                    // Each driver key is checked separately in checkDriversList.
                    String driverID=snaps.getKey();
                    checkDriversList(driverID, deletePID);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads one driver's parent/regParents children and removes the one whose key equals
     * deletePID; the loop stops after that match since keys under one node are unique.
     */
    private void checkDriversList(final String driverID, final String deletePID) {
        sCodeRef.child("Drivers").child(driverID).child("parent").child("regParents").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot snapshot:dataSnapshot.getChildren()){
                    if(snapshot.getKey().equals(deletePID)){
                        sCodeRef.child("Drivers").child(driverID).child("parent").child("regParents").child(deletePID).removeValue();
                        Log.i("KT_HACKS ", "Removed UserID from regParents(Drivers)");
                        break;}
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Builds the details dialog from the user field as eight labelled text rows in a vertical
     * layout; OK just closes it.
     */
    private void showUserData() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("User Info");
        alert.setIcon(R.drawable.ic_info);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView nameText = new TextView(this);
        final TextView className = new TextView(this);
        final TextView paymentStatus = new TextView(this);
        final TextView textRouteName= new TextView(this);
        final TextView email = new TextView(this);
        final TextView phone = new TextView(this);
        final TextView isLoggedIn = new TextView(this);
        final TextView address = new TextView(this);

        nameText.setText("\t\t\t\t\t\tStudent  : " + user.getStudentName());
        className.setText("\t\t\t\t\t\tClass  : " + user.getClassName());
        paymentStatus.setText("\t\t\t\t\t\tPayment  : " + user.getPaymentStatus());
        textRouteName.setText("\t\t\t\t\t\tRoute  : " + user.getRouteName());
        email.setText("\t\t\t\t\t\tEmail   : " + user.getEmail());
        phone.setText("\t\t\t\t\t\tPhone : " + user.getPhoneNumber());
        isLoggedIn.setText("\t\t\t\t\t\tLogin  : " + user.getIsLogin());
        address.setText("\t\t\t\t\t\tAddress  : " + user.getAddress());

        layout.addView(nameText);
        layout.addView(className);
        layout.addView(paymentStatus);
        layout.addView(textRouteName);
        layout.addView(email);
        layout.addView(phone);
        layout.addView(isLoggedIn);
        layout.addView(address);

        alert.setView(layout);
        alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * Resolves an email to its Parents key or keys. Each matching key that has a Users record
     * opens its own details dialog.
     */
    private void getUserId(final String parentEmail) {
        /**@param ParentEmail
         * It looks for the particular parentEmail in the database
         * by checking the child(key) of each node,for the matching parent whose details are shown
         */
        sCodeRef.child("Parents").orderByChild("email").equalTo(parentEmail).addListenerForSingleValueEvent(new ValueEventListener() {
            String userID;
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for(DataSnapshot snap : dataSnapshot.getChildren()){
                    userID=snap.getKey();
                    // Each matching Parents key is looked up in Users, so two keys with the same
                    // email would open two dialogs.
                    getUserDetails(userID);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The Parents key is used directly as the Users child key.
     */
    private void getUserDetails(String userID) {
        /**@method getUserDetails
         * loads the parent from the Users @node and shows its details
         */
        dbRef.child("Users").child(userID).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                user=snapshot.getValue(SuUser.class);
                // A missing Users record gives null, and then no dialog is shown.
                if(user==null) return;
                showUserData();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void getSchoolDetails() {
        // Reads the school code and name stored under SUPER_USER_DATA; a missing key gives the
        // literal text "null".
        SharedPreferences prefs =getSharedPreferences("SUPER_USER_DATA", MODE_PRIVATE);
        schoolCode=prefs.getString("sCode","null");
        schoolName=prefs.getString("sName","null");
    }

    private void showParents() {
        // Selects Users records whose schoolCode equals this school's code; the type check below
        // narrows these to parents.
        final Query parents= dbRef.child("Users").orderByChild("schoolCode").equalTo(schoolCode);
        // Emptied before the read so a repeated call does not duplicate rows.
        parentList.clear();
        parents.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for(DataSnapshot snaps:snapshot.getChildren()){
                    SuUser users=snaps.getValue(SuUser.class);
                    // Only Parent and Tracker types are kept; for example 3 Parents, 1 Tracker and
                    // 2 other types give count 4 and the title "Parent List(4)".
                    if(users.getType().equals("Parent")||users.getType().equals("Tracker")){
                        parentList.add(users);
                        count++;
                    }
                }
                // Needed because rows were added to the list the adapter already holds.
                adapter.notifyDataSetChanged();
                // A filter typed before this load built its adapter over the empty list, so it is
                // run again over the loaded one.
                if(txtFilter.length()>0){
                    txtFilter.setText(txtFilter.getText());
                    // setText puts the cursor back at the start, so it is moved to the end for
                    // further typing.
                    txtFilter.setSelection(txtFilter.length());
                }
                setTitle("Parent List("+count+")");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
