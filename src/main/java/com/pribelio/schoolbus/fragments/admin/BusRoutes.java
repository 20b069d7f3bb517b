/*
 * Lists the school's drivers for an admin, read from Firebase, with a text filter and a popup menu
 * on each row. onCreateView reads the school code from the SCHOOL_DATA preferences, points
 * sCodeRef at that school's node and binds an adapter to driverList. onResume then fills
 * driverList with every user of that school whose type is "Driver" and shows their count in the
 * action bar title. Each menu choice first looks the driver up by email under the school's
 * "Drivers" node. Viewing shows that driver's Users record in a dialog; the other two choices
 * store the driver id in SCHOOL_DATA and open the trip report or add-route screen.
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
import com.pribelio.schoolbus.adapter.AdminBusRoutesAdapter;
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

public class BusRoutes extends Fragment {
    View rootView;
    EditText txtFilter;
    /**
     * The adapter built in onCreateView holds this list; showDrivers clears and refills it in
     * place, and rows change only after notifyDataSetChanged.
     */
    List<SuUser> driverList = new ArrayList<>();
    /**
     * Key of the last driver matched by email in getDriverIdFromEmail, also saved to SCHOOL_DATA
     * as "driverUserID" before either screen opens.
     */
    String driverUserID;
    /**
     * Filled later by the reply to getSchoolDetails' read of the school node; trip reports open
     * only when it equals "Yes".
     */
    private String canPlotTripReports;
    String deleteDID;
    public FirebaseAuth mFirebaseAuth;
    RecyclerView rcvManageSchools;
    private ProgressDialog mProgressDialog;
    AdminBusRoutesAdapter adapter;
    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;
    /**
     * Comes from SCHOOL_DATA "sCode"; when that key is absent the default is the literal
     * four-letter text "null", which is then used as a child key and as a query value.
     */
    private String schoolCode = null;
    private String schoolName = null;
    /**
     * The school's own node under the root; every lookup of a driver by email goes through its
     * "Drivers" child.
     */
    private DatabaseReference sCodeRef;
    /**
     * Last record loaded by getUserDetails; showUserData builds its dialog from it.
     */
    private SuUser user;
    /**
     * Number of drivers kept by the latest showDrivers reply, used in the title.
     */
    private int count;


    /**
     * Builds the views and an adapter over driverList, which is still empty here; onResume fills
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_schools_manage, container, false);
        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        // Must come after dbRef is assigned, because getSchoolDetails builds sCodeRef from dbRef.
        getSchoolDetails();
        rcvManageSchools = (RecyclerView) rootView.findViewById(R.id.rcvManageSchools);
        mProgressDialog = new ProgressDialog(getActivity());
        txtFilter = (EditText) rootView.findViewById(R.id.txtFilterName);
        mFirebaseAuth = FirebaseAuth.getInstance();

        count = 0;
        rcvManageSchools.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new AdminBusRoutesAdapter(getActivity(), driverList);
        rcvManageSchools.setAdapter(adapter);

        // Only attaches the filter watcher; no filtering happens until the text changes.
        searchDrivers();

        adapter.setOnItemClickListener(new AdminBusRoutesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {

                // Position indexes driverList, which matches this adapter's rows.
                final String driverEmail = driverList.get(position).getEmail();
              final  PopupMenu popup = new PopupMenu(getActivity().getApplicationContext(), view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // view_item shows the driver's details, add_route opens AddBusRoutes
                        // through mode 2, and reports_item opens trip reports through mode 1.
                        switch (item.getItemId()) {
                            case R.id.view_item:

                                getUserId(driverEmail);

                                return true;
                            case R.id.add_route:

                                getDriverIdFromEmail(driverEmail, 2);

                                return true;

                            case R.id.reports_item:

                                getDriverIdFromEmail(driverEmail, 1);

                                return true;
                        }
                        return false;
                    }
                });
                MenuInflater menuInflater = popup.getMenuInflater();
                menuInflater.inflate(R.menu.view_source, popup.getMenu());
                popup.show();
            }


        });
        return rootView;
    }


    /**
     * On each text change it lowercases the filter and keeps the drivers whose route name,
     * address, name, phone number or last-used time contains it. An empty filter matches every
     * driver. It then swaps in a new adapter over the matches, with its own click listener.
     * driverList is left unchanged, so clearing the text shows all drivers again.
     */
    private void searchDrivers() {

        txtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String text = s.toString().toLowerCase();


                final List<SuUser> filterdUsers = new ArrayList<>();

                // For example, the filter "MA" becomes "ma" and matches a route named "Main St",
                // because "main st" contains "ma".
                for (int i = 0; i < driverList.size(); i++) {
                    String routeName = driverList.get(i).getRouteName().toLowerCase();
                    String address = driverList.get(i).getAddress().toLowerCase();
                    String name = driverList.get(i).getName().toLowerCase();
                    String phoneNumber = driverList.get(i).getPhoneNumber().toLowerCase();
                    String lastTimeUsed = driverList.get(i).getLastTimeUsed().toLowerCase();

                    if (routeName.contains(text) || address.contains(text) || name.contains(text) || phoneNumber.contains(text) || lastTimeUsed.contains(text)) {
                        filterdUsers.add(driverList.get(i));
                    }
                }

                rcvManageSchools.setLayoutManager(new LinearLayoutManager(getActivity()));
                // A fresh adapter over the matches replaces the field, so the next showDrivers
                // refresh notifies this adapter.
                adapter = new AdminBusRoutesAdapter(getActivity(), filterdUsers);
                rcvManageSchools.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                adapter.setOnItemClickListener(new AdminBusRoutesAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final int position) {

                        // Indexes filterdUsers, the list this adapter shows, not driverList.
                        final String driverEmail = filterdUsers.get(position).getEmail();
                       final PopupMenu popup = new PopupMenu(getActivity().getApplicationContext(), view);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.view_item:

                                        getUserId(driverEmail);

                                        return true;
                                    case R.id.add_route:

                                        getDriverIdFromEmail(driverEmail, 2);

                                        return true;

                                    case R.id.reports_item:

                                        getDriverIdFromEmail(driverEmail, 1);

                                        return true;
                                }
                                return false;
                            }
                        });
                        MenuInflater menuInflater = popup.getMenuInflater();
                        menuInflater.inflate(R.menu.view_source, popup.getMenu());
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
     * Stacks one TextView per field in a vertical layout: driver name first, then route, email,
     * phone, login state and address. The tabs at the start of each label indent the text inside
     * the dialog. It reads the user field, so it must run after getUserDetails has set it.
     */
    private void showUserData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("User Info");
        builder.setIcon(R.drawable.ic_info);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        TextView routeName = new TextView(getActivity());
        TextView driver = new TextView(getActivity());
        TextView email = new TextView(getActivity());
        TextView phoneNumber = new TextView(getActivity());
        TextView login = new TextView(getActivity());
        TextView address = new TextView(getActivity());


        routeName.setText("\t\t\t\t\t\tRoute  : " + user.getRouteName());
        driver.setText("\t\t\t\t\t\tDriver  : " + user.getName());
        email.setText("\t\t\t\t\t\tEmail   : " + user.getEmail());
        phoneNumber.setText("\t\t\t\t\t\tPhone : " + user.getPhoneNumber());
        login.setText("\t\t\t\t\t\tLogin  : " + user.getIsLogin());
        address.setText("\t\t\t\t\t\tAddress  : " + user.getAddress());

        linearLayout.addView(driver);
        linearLayout.addView(routeName);
        linearLayout.addView(email);
        linearLayout.addView(phoneNumber);
        linearLayout.addView(login);
        linearLayout.addView(address);

        builder.setView(linearLayout);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The OK button only closes the dialog; nothing is saved.
                dialog.cancel();
            }
        });
        builder.show();

    }

    /**
     * Queries the school's Drivers entries whose email equals driverEmail and loads the details of
     * each match. With no match nothing is shown; with two entries sharing an email, two dialogs
     * open.
     */
    private void getUserId(String driverEmail) {

        sCodeRef.child("Drivers").orderByChild("email").equalTo(driverEmail).addListenerForSingleValueEvent(new ValueEventListener() {
            String userID;

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot childsnapshot : dataSnapshot.getChildren()) {
                    // The key of the Drivers child is used as the id under the root "Users" node.
                    userID = childsnapshot.getKey();
                    getUserDetails(userID);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }


    /**
     * The mode is 1 for trip reports and 2 for adding a route; any other value only stores the
     * driver id. The progress dialog cannot be cancelled, so it stays until the reply dismisses
     * it, with or without a match.
     */
    private void getDriverIdFromEmail(String email, final int mode) {

        // A new dialog is made on each call and replaces the field, so the reply below dismisses
        // the dialog it shows.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please Wait...");
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);

        sCodeRef.child("Drivers").orderByChild("email").equalTo(email).addListenerForSingleValueEvent(new ValueEventListener() {
            String userID;

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each match saves its id and runs the mode's action, so with duplicates the last
                // id stays in SCHOOL_DATA. With no match the loop is skipped and only the dialog
                // is dismissed.
                for (DataSnapshot childsnapshot : dataSnapshot.getChildren()) {
                    userID = childsnapshot.getKey();
                    driverUserID = userID;
                    try {

                        SharedPreferences sDataPref = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed;
                        ed = sDataPref.edit();
                        ed.putString("driverUserID", driverUserID);
                        // commit writes synchronously, so the id is stored before the next
                        // fragment is created.
                        ed.commit();

                        if (mode == 1) {

                            // The match is exact: "yes", "true" or a flag not loaded yet keeps
                            // reports off and shows the toast.
                            if (canPlotTripReports.equals("Yes")) {

                                TripReportFragment tripReportFragment = new TripReportFragment();
                                // Adding to the back stack lets Back return to this list, and
                                // onResume then reloads the drivers.
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.main_frame_container_admin, tripReportFragment)
                                        .addToBackStack("TripReportFragment")
                                        .commit();

                            } else {
                                Toast.makeText(getActivity(), "This feature is not enabled for your school", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            // Any other mode only keeps the stored id.
                            if (mode == 2){
                                AddBusRoutes addBusRoutes = new AddBusRoutes();
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.main_frame_container_admin, addBusRoutes).addToBackStack("AddBusRoutes").commit();
                            }
                        }
                    } catch (Exception ex) {
                        Log.d("Add_Routes_Trip_Reports", ex.getMessage());
                    }
                }
                mProgressDialog.dismiss();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });


    }


    /**
     * Reads Users/<userID> once, maps it to SuUser, keeps it in the user field and opens the info
     * dialog.
     */
    private void getUserDetails(String userID) {

        dbRef.child("Users").child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Nothing to show once the user has left this screen.
                if (getActivity() == null) return;
                user = dataSnapshot.getValue(SuUser.class);
                showUserData();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }


    /**
     * Reads the school code and name from SCHOOL_DATA, points sCodeRef at that school's node, and
     * starts a one-time read of the node to learn whether trip reports are allowed.
     * canPlotTripReports stays null until that reply comes.
     */
    private void getSchoolDetails() {

        SharedPreferences sDataPref = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        schoolCode = sDataPref.getString("sCode", "null");
        schoolName = sDataPref.getString("sName", "null");
        // Every later email lookup depends on this reference, so it is set before the read starts.
        sCodeRef = dbRef.child(schoolCode);

        sCodeRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The flag is stored as a string; an absent "sendTripReports" gives "null", which
                // leaves reports off.
                canPlotTripReports = String.valueOf(dataSnapshot.child("sendTripReports").getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Queries every user whose schoolCode equals the stored code and keeps only those whose type
     * is "Driver". The list and count are reset first, so calling it on each resume does not
     * duplicate rows. For example, 5 users of whom 3 are drivers give the title "Bus Routes(3)".
     */
    private void showDrivers() {

        final Query query = dbRef.child("Users").orderByChild("schoolCode").equalTo(schoolCode);

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please Wait...");
        mProgressDialog.show();
        // The dialog can't be cancelled by the user; only a successful reply dismisses it.
        mProgressDialog.setCancelable(false);
        driverList.clear();
        count = 0;
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                    SuUser user = postSnapshot.getValue(SuUser.class);
                    // The match on "Driver" is exact and case-sensitive; users of other types are
                    // skipped.
                    if (user.getType().equals("Driver")) {
                        driverList.add(user);
                        count++;
                    }

                }

                // Refreshes whichever adapter the field holds at that moment.
                adapter.notifyDataSetChanged();
                // The reply can come after the user has left this screen and its activity.
                if (getActivity() != null)
                    ((AdminActivity) getActivity()).getSupportActionBar().setTitle("Bus Routes(" + count + ")");
                mProgressDialog.dismiss();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Runs on each resume, including a return from the trip report or add-route screens, so the
     * list and title are read fresh from the database.
     */
    @Override
    public void onResume() {
        super.onResume();
        showDrivers();
    }
}
