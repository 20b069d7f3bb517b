/*
 * Lists the drivers of one school and lets the user view or delete each one. The school code saved
 * in shared preferences picks the school's database node. All Users records with that school code
 * are read once, and those of type "Driver" go into driverList, which the adapter shows. Typing in
 * the filter box builds a separate filtered list and adapter. Each row opens a popup menu keyed by
 * the driver's email. Deleting finds the driver's key under the school's Drivers node and removes
 * that key from Drivers, from the root Users node and from every parent's regDrivers. Two seconds
 * later the activity restarts, so the list is read again.
 */
package com.pribelio.schoolbus.activities.superuser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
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

public class ShowDriverList extends AppCompatActivity {
    SchoolDriverListAdapter adapter;
    /**
     * Filled only by showDrivers. The first adapter wraps this same list, and the filter reads
     * from it but shows its own copies.
     */
    List<SuUser> driverList = new ArrayList<>();
    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;
    /**
     * Points at the node named by the school code, which holds the Drivers and Parents children.
     * Users sits at the root instead, under dbRef.
     */
    private DatabaseReference sCodeRef;
    RecyclerView rcvManageSchools;
    private ProgressDialog mProgressDialog;
    public FirebaseAuth mFirebaseAuth;
    EditText txtFilter;
    /**
     * Holds the key of the last Drivers entry that deleteUser's loop removed.
     */
    String deleteDID;
    /**
     * Number of drivers loaded, shown in the title. It is reset only here in onCreate, and
     * showDrivers runs once per activity.
     */
    private int count;
    private String schoolCode = null;
    private String schoolName = null;
    private SuUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_schools_manage);
        setTitle("Driver List");
        // sCodeRef is built from schoolCode three lines below, so the preferences must be read
        // first.
        getSchoolDetails();
        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        sCodeRef = dbRef.child(schoolCode);
        rcvManageSchools = findViewById(R.id.rcvManageSchools);
        mProgressDialog = new ProgressDialog(this);
        txtFilter = findViewById(R.id.txtFilterName);
        mFirebaseAuth = FirebaseAuth.getInstance();
        count =0;
        rcvManageSchools.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SchoolDriverListAdapter(this, driverList);
        // The read is asynchronous. Because the adapter already wraps driverList, the list fills
        // later, when the callback calls notifyDataSetChanged.
        showDrivers();
        rcvManageSchools.setAdapter(adapter);
        searchDrivers();

        // Positions here index driverList, so this listener fits only the unfiltered adapter. The
        // filter installs its own listener on each adapter it builds.
        adapter.setOnItemClickListener(new SchoolDriverListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {
                // The email is the only key passed on. Both delete and view look the driver up by
                // it again.
                final String driverEmail = driverList.get(position).getEmail();
                final PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.delete_item:
                                requestForUserPermission(driverEmail);
                                return true;
                            case R.id.view_item:
                                getUserId(driverEmail);
                                return true;
                        }
                        return false;
                    }
                });
                //inflating menu from xml resource
                popupMenu.getMenuInflater().inflate(R.menu.delete_view,popupMenu.getMenu());
                //displaying the popup
                popupMenu.show();

            }
        });
    }


    /**
     * Only "yes" goes on to deleteUser. "No" just closes the dialog.
     */
    private void requestForUserPermission(final String driverEmail) {
        AlertDialog.Builder builder  = new AlertDialog.Builder(ShowDriverList.this);
        builder.setMessage(R.string.confirm_user_deletion);
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteUser(driverEmail);

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Each change to the filter text rebuilds a matching list from driverList and swaps in a new
     * adapter.
     */
    private void searchDrivers() {
        txtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence filterText, int start, int before, int count) {
                // Matching is case-insensitive substring search over name, address, phone number
                // and last-used time. For example, "ab" matches the name "Abel". An empty filter
                // matches every driver, since any string contains "".
                String filterPattern = filterText.toString().toLowerCase();
                final List<SuUser> filterdUsers = new ArrayList<>();
                for (int i = 0; i < driverList.size(); i++) {
                    final String text = driverList.get(i).getName().toLowerCase();
                    final String address = driverList.get(i).getAddress().toLowerCase();
                    final  String driver = driverList.get(i).getName().toLowerCase();
                    final String phoneNumber = driverList.get(i).getPhoneNumber().toLowerCase();
                    final String lastTimeUsed = driverList.get(i).getLastTimeUsed().toLowerCase();

                    if (text.contains(filterPattern) || address.contains(filterPattern) || driver.contains(filterPattern) ||
                            phoneNumber.contains(filterPattern) || lastTimeUsed.contains(filterPattern)) {
                        filterdUsers.add(driverList.get(i));
                    }
                }

                // The new adapter's positions index filterdUsers, not driverList, which is why the
                // click listener below is set again.
                rcvManageSchools.setLayoutManager(new LinearLayoutManager(ShowDriverList.this));
                adapter = new SchoolDriverListAdapter(ShowDriverList.this, filterdUsers);
                rcvManageSchools.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                adapter.setOnItemClickListener(new SchoolDriverListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, final int position) {
                        // Reads from this keystroke's filtered list, so the email is the one of
                        // the row shown.
                        final String driverEmail = filterdUsers.get(position).getEmail();
                        final PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.delete_item:
                                        requestForUserPermission(driverEmail);
                                        return true;
                                    case R.id.view_item:
                                        getUserId(driverEmail);
                                        return true;
                                }
                                return false;
                            }
                        });
                        //inflating menu from xml resource
                        popupMenu.getMenuInflater().inflate(R.menu.delete_view, popupMenu.getMenu());
                        //displaying the popup
                        popupMenu.show();
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Starts a delete by email. The info dialog is shown and made non-cancelable before the query
     * runs.
     */
    private void deleteUser(String driverEmail) {
        mProgressDialog.setMessage("Wait");
        mProgressDialog.show();
        // The wait dialog cannot be cancelled. The delayed runnable after a matched deletion
        // dismisses it, as do a read that matches nothing and a failed read.
        mProgressDialog.setCancelable(false);
        // Drivers entries are matched on their email field. If several share the email, each one
        // is removed.
        sCodeRef.child("Drivers").orderByChild("email").equalTo(driverEmail).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // When nothing matches, the dialog closes and the list stays as it is.
                if (!dataSnapshot.exists()) {
                    mProgressDialog.dismiss();
                    return;
                }
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    deleteDID = ds.getKey();
                    // Each removal and cleanup is only started here. None is awaited before the
                    // next step.
                    sCodeRef.child("Drivers").child(deleteDID).removeValue();
                    Log.i("KT_HACKS", "removed from Drivers");
                    // The same key names the driver in Users and in each parent's regDrivers.
                    deleteFromUsers(deleteDID);
                    deleteFromRegParents(deleteDID);
                }
                // After 2000 ms the activity starts a fresh copy of itself and finishes, so the
                // list is reloaded from the database. The restart does not check whether the
                // removals finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ShowDriverList.this, "Deleted User!!!", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ShowDriverList.this, ShowDriverList.class);
                        startActivity(intent);
                        mProgressDialog.dismiss();
                        finish();
                    }
                }, 2000);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a failed read the dialog is dismissed and the database's error message is
                // shown.
                mProgressDialog.dismiss();
                Toast.makeText(ShowDriverList.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the whole root Users node just to test whether the key exists, then removes that
     * child.
     */
    private void deleteFromUsers(final String driverId) {
        dbRef.child("Users").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.hasChild(driverId)) {
                    dbRef.child("Users").child(driverId).removeValue();
                    Log.i("KT_HACKS", "Removed Driver from Users");
                } else {
                    Log.i("KT_HACKS", "Driver ID not found in Users");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Checks every parent under the school's Parents node for a link to the driver being deleted.
     */
    private void deleteFromRegParents(final String driverId) {
        sCodeRef.child("Parents").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for(DataSnapshot ds: dataSnapshot.getChildren()) {
                    String parentID = ds.getKey();
                    checkParentsList(parentID, driverId);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Each parent's regDrivers children are keyed by driver ID. The loop removes the first key
     * equal to driverID and stops.
     */
    private void checkParentsList(final String parentID, final String driverID) {
        sCodeRef.child("Parents").child(parentID).child("driver").child("regDrivers")
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                               for (DataSnapshot ds : dataSnapshot.getChildren()) {
                                  String dl = ds.getKey();
                                  // Compares against driverID, and the removal below targets that
                                  // key directly.
                                  if(dl.equals(driverID)) {
                                      sCodeRef.child("Parents").child(parentID)
                                              .child("driver").child("regDrivers").child(driverID).removeValue();
                                      Log.i("KT_HACKS ", "removed Driver from regDrivers(Parents)");
                                      break;
                                  }
                               }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                        }


    /**
     * Builds the info dialog from the user field, which getUserDetails sets right before calling
     * this.
     */
    private void showUserData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ShowDriverList.this);
        builder.setMessage("User Info");
        builder.setIcon(R.drawable.ic_info);

        LinearLayout layout = new LinearLayout(ShowDriverList.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView routeNo = new TextView(ShowDriverList.this),
                driverNameTV = new TextView(ShowDriverList.this),
                driverEmailTV = new TextView(ShowDriverList.this),
                phone = new TextView(ShowDriverList.this),
                isLogin = new TextView(ShowDriverList.this),
                driverAddress = new TextView(ShowDriverList.this);

        final String dRoute = "Route  : " +user.getRouteName();
        final String dName = "Driver  : " + user.getName();
        final String email = "Email   : " + user.getEmail();
        final String contact = "Phone : " + user.getPhoneNumber();
        final String login = "Login  : " +user.getIsLogin();
        String address = "Address  : " +user.getAddress();

        // Six tab characters indent each line inside the dialog.
        routeNo.setText("\t\t\t\t\t\t"+dRoute);
        driverNameTV.setText("\t\t\t\t\t\t"+dName);
        driverEmailTV.setText("\t\t\t\t\t\t"+email);
        phone.setText("\t\t\t\t\t\t"+contact);
        isLogin.setText("\t\t\t\t\t\t"+login);
        driverAddress.setText("\t\t\t\t\t\t"+address);

        // The rows are added in a different order from their declaration, so the name appears
        // above the route.
        layout.addView(driverNameTV);
        layout.addView(routeNo);
        layout.addView(driverEmailTV);
        layout.addView(phone);
        layout.addView(isLogin);
        layout.addView(driverAddress);

        builder.setView(layout);
        // The single "OK" button sits in the negative slot and cancels the dialog.
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        builder.show();
    }

    /**
     * The email is resolved to the Drivers key, and that key is then read from Users. If several
     * drivers share the email, one info dialog opens per match that has a Users record.
     */
    private void getUserId(final String driverEmail) {
        sCodeRef.child("Drivers").orderByChild("email").equalTo(driverEmail).addListenerForSingleValueEvent(new ValueEventListener() {
            // A field of this listener, overwritten on each matching child.
            String userID;
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    userID = ds.getKey();
                    getUserDetails(userID);
                }


            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Reads Users/<userID> into the shared user field. If the record is missing, getValue gives
     * null and no dialog opens.
     */
    private void getUserDetails(String userID) {
        dbRef.child("Users").child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                user = dataSnapshot.getValue(SuUser.class);
                if (user == null) return;
                showUserData();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads the school from the "SUPER_USER_DATA" preferences. A missing key yields the literal
     * text "null" rather than a null reference.
     */
    private void getSchoolDetails() {
        SharedPreferences sf = getSharedPreferences("SUPER_USER_DATA", MODE_PRIVATE);
        schoolCode = sf.getString("sCode","null");
        schoolName = sf.getString("sName","null");
    }

    /**
     * Queries the root Users node for records whose schoolCode equals this school's code. Only
     * records of type "Driver" are kept.
     */
    private void showDrivers() {
        final Query userQuery = dbRef.child("Users").orderByChild("schoolCode").equalTo(schoolCode);
        // Clears the list so each load starts empty.
        driverList.clear();
        userQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    SuUser driver = ds.getValue(SuUser.class);
                    // The type test is exact and case-sensitive, so only "Driver" passes.
                    if (driver.getType().equals("Driver")) {
                        driverList.add(driver);
                        count++;
                    }
                }
                adapter.notifyDataSetChanged();
                // A filter typed before this load built its adapter over the empty list, so it is
                // run again over the loaded one.
                if (txtFilter.length() > 0) {
                    // Setting the same text again fires onTextChanged, which reapplies the filter
                    // over the loaded list. setSelection then puts the cursor at the end.
                    txtFilter.setText(txtFilter.getText());
                    txtFilter.setSelection(txtFilter.length());
                }
                // For example, three drivers loaded give the title "Driver List(3)".
                setTitle("Driver List("+count+")");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

}
