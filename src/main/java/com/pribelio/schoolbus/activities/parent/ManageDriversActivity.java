/*
 * Shows a picker of the school's drivers, reusing the schools-management layout with its filter
 * field hidden. showDrivers queries Users by schoolCode once. It keeps only Driver records in
 * driverList, with their keys in driverIDs at the same positions, and then refreshes the adapter.
 * A tap calls selectDriver with that row's record and key. selectDriver writes the bus into
 * PARENT_SHARED_PREF, links parent and driver under the school's Parents and Drivers nodes, and
 * returns to ParentActivity.
 */
package com.pribelio.schoolbus.activities.parent;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.adapter.AdminBusRoutesAdapter;
import com.pribelio.schoolbus.models.SuUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the school's buses by route name and last seen. Tapping one makes it the parent's bus and
 * returns to My Bus showing it.
 */
public class ManageDriversActivity extends AppCompatActivity {
    AdminBusRoutesAdapter adapter;
    /**
     * Parallel lists: driverIDs holds the Users key of the driver at the same index.
     */
    List<SuUser> driverList = new ArrayList<>();
    List<String> driverIDs = new ArrayList<>();
    private DatabaseReference dbRef;
    private DatabaseReference sCodeRef;
    RecyclerView rcvManageSchools;
    private String schoolCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_schools_manage);
        setTitle("Select Route");
        SharedPreferences prefs = getSharedPreferences("SCHOOL_DATA", MODE_PRIVATE);
        schoolCode = prefs.getString("sCode", null);
        dbRef = FirebaseDatabase.getInstance().getReference();
        // The school node, used by selectDriver to write the two registration entries.
        sCodeRef = dbRef.child(schoolCode);
        findViewById(R.id.txtFilterName).setVisibility(View.GONE);
        rcvManageSchools = findViewById(R.id.rcvManageSchools);
        rcvManageSchools.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AdminBusRoutesAdapter(this, driverList);
        rcvManageSchools.setAdapter(adapter);
        showDrivers();

        // The tapped position indexes both lists. Rows exist only after the query callback has
        // filled them, and that callback runs after this listener is set.
        adapter.setOnItemClickListener(new AdminBusRoutesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                selectDriver(driverList.get(position), driverIDs.get(position));
            }
        });
    }

    private void showDrivers() {
        // The query returns only records whose schoolCode equals this school's, and the type
        // filter runs on the device. For a school whose users are one driver, two parents and a
        // teacher, just the driver is kept.
        dbRef.child("Users").orderByChild("schoolCode").equalTo(schoolCode).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    SuUser driver = ds.getValue(SuUser.class);
                    // The comparison is exact and case-sensitive.
                    if (driver.getType().equals("Driver")) {
                        driverList.add(driver);
                        // The key is added in the same step as the record, which keeps the two
                        // lists index-aligned.
                        driverIDs.add(ds.getKey());
                    }
                }
                // The adapter is refreshed once, after the whole result has been added.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Stores the bus for BusLocationFragment, registers the parent and the driver with each other
     * (the super user's deletions remove these entries) and reopens the parent home.
     */
    private void selectDriver(SuUser driver, String driverID) {
        // commit is synchronous, so the ParentActivity started below finds the new bus.
        SharedPreferences.Editor editor = getSharedPreferences("PARENT_SHARED_PREF", MODE_PRIVATE).edit();
        editor.putString("driverEmail", driver.getEmail());
        editor.putString("driverID", driverID);
        editor.putString("driverName", driver.getName());
        editor.putString("driverRoute", driver.getRouteName());
        editor.commit();

        FirebaseUser parent = FirebaseAuth.getInstance().getCurrentUser();
        // The entries are keyed by driver and by parent uid. Picking the same bus again overwrites
        // one entry, while picking another bus adds a second key and leaves the first in place.
        sCodeRef.child("Parents").child(parent.getUid()).child("driver").child("regDrivers").child(driverID).setValue(driver.getEmail());
        sCodeRef.child("Drivers").child(driverID).child("parent").child("regParents").child(parent.getUid()).setValue(parent.getEmail());

        // CLEAR_TOP closes the home that opened this screen, and the new one reads the stored bus.
        Intent intent = new Intent(this, ParentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // The picker closes itself so Back from the new home does not return to it.
        finish();
    }
}
