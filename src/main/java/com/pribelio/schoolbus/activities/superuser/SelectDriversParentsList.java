/*
 * Shows the administrator details of the school chosen earlier and offers buttons that open the
 * driver list and the parent list for it. onCreate reads the school code and name from the
 * "SUPER_USER_DATA" preferences, uses the name as the title, then asks Firebase once for every
 * user of type "Admin". The callback fills the text views with the admin whose school code matches
 * the stored one. getSchoolDetails must run before getAdminDetails, because the callback compares
 * against schoolCode.
 */
package com.pribelio.schoolbus.activities.superuser;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.models.SuUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class SelectDriversParentsList extends AppCompatActivity {

    Button driverList;
    Button parentList;

    TextView name;
    TextView email;
    TextView login_status;
    TextView user_count;
    TextView max_user_count;
    TextView phone;
    TextView lastSeen;

    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;

    /**
     * Both stay null until getSchoolDetails copies them from the preferences.
     */
    private String schoolCode = null;
    private String schoolName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_driver_parent_list);
        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();

        driverList = findViewById(R.id.btDriver);
        parentList = findViewById(R.id.btParent);

        name = findViewById(R.id.textView26);
        email = findViewById(R.id.textView28);
        login_status = findViewById(R.id.textView30);
        user_count = findViewById(R.id.textView32);
        max_user_count = findViewById(R.id.textView34);
        phone = findViewById(R.id.textView36);
        lastSeen = findViewById(R.id.textView38);

        driverList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragmentDriverList();
            }
        });

        parentList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragmentParentList();
            }
        });

        // The title is set after this call, since it needs schoolName from the preferences.
        getSchoolDetails();
        this.setTitle(schoolName);
        getAdminDetails();

    }

    private void getSchoolDetails() {
        SharedPreferences preferences = getSharedPreferences("SUPER_USER_DATA", MODE_PRIVATE);
        // When a key is missing, the default is the four-letter text "null", not a null reference,
        // so the title would show that word.
        schoolCode = preferences.getString("sCode", "null");
        schoolName = preferences.getString("sName", "null");
    }

    /**
     * Starts ShowDriverList on top of this screen, so back returns here.
     */
    public void changeFragmentDriverList() {
        Intent intent = new Intent(SelectDriversParentsList.this, ShowDriverList.class);
        startActivity(intent);
    }

    public void changeFragmentParentList() {
        Intent intent = new Intent(SelectDriversParentsList.this, ShowParentList.class);
        startActivity(intent);
    }

    /**
     * Only finishes, which returns to whichever activity started this one.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    private void getAdminDetails() {
        // The database filters on "type" equal to "Admin", and the school is picked out on the
        // device in the loop below. The listener fires once and is not kept for later changes.
        dbRef.child("Users").orderByChild("type").equalTo("Admin").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    SuUser adminObj = data.getValue(SuUser.class);
                    // Every matching admin overwrites the views, so with two or more matches the
                    // last one read stays on screen. With no match, the views keep their layout
                    // text.
                    if (adminObj.getSchoolCode().equals(schoolCode)) {
                        name.setText(adminObj.getName());
                        email.setText(adminObj.getEmail());
                        login_status.setText(adminObj.getIsLogin());
                        user_count.setText(adminObj.getCurrentUserCount());
                        max_user_count.setText(adminObj.getMaxUserCount());
                        phone.setText(adminObj.getPhoneNumber());
                        lastSeen.setText(adminObj.getLastTimeUsed());
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        });
    }
}
