/*
 * Runs the parent's home: a drawer of screens and settings over one fragment container. onCreate
 * reads sCode and sName from SCHOOL_DATA and seeds transLang, and requires a signed-in user. It
 * then chains two one-time reads. The school node supplies sendMemoSMS, sendVoiceSMS and
 * app_version, which go into SCHOOL_DATA. The user's Users record supplies the header name and the
 * stop coordinates, stored before My Bus is shown. Drawer items swap screens, open
 * ManageDriversActivity to pick a bus, toggle the BusAlerts and MemoReads flags, choose a language
 * or sign out.
 */
package com.pribelio.schoolbus.activities.parent;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.LoginActivity;
import com.pribelio.schoolbus.fragments.driver.AboutDriverFragment;
import com.pribelio.schoolbus.fragments.parent.BusLocationFragment;
import com.pribelio.schoolbus.fragments.parent.EventPostList;
import com.pribelio.schoolbus.fragments.parent.ParentMemoList;
import com.pribelio.schoolbus.fragments.parent.ParentVoiceMessageList;
import com.pribelio.schoolbus.fragments.parent.ReportBugFragment;
import com.pribelio.schoolbus.models.User;
import com.pribelio.schoolbus.services.ParentAlertZoneService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Parent home screen, for Parent and Tracker records. It copies the school settings and the
 * parent's stop into preferences, fills the drawer header and swaps the parent screens into one
 * container.
 */
public class ParentActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The bus the parent picked. BusLocationFragment loads them from PARENT_SHARED_PREF, and
     * ParentAlertZoneService watches the same driver.
     */
    public static String selectedDriverID;
    public static String selectedDriverEmail;
    public static String selectedDriverName;
    public static String selectedRouteName;
    public static String busTripStatus = "";

    /**
     * Set from the signed-in user's uid in onCreate and overwritten by each new ParentActivity.
     */
    public static String userId;
    private static String userEmail;
    public FirebaseAuth mFirebaseAuth;

    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;
    private DatabaseReference sCodeRef;

    private static String TAG = "KT_HACKS";

    private String schoolCode = null;
    private String schoolName = null;

    User mUser;
    View view;
    TextView navName, navEmail, navSchoolName;
    Fragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // This must run before sCodeRef is built, because it is what loads schoolCode.
        getSchoolDetails();

        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        // The school node, read once by storeSchoolDetails.
        sCodeRef = dbRef.child(schoolCode);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        // Without a signed-in user the activity finishes before any read starts, so no screen is
        // ever shown.
        if (user == null) {
            Log.i("ParentActivity", "user id null");
            finish();
            return;
        } else {
            userId = user.getUid().toString().trim();
            userEmail = user.getEmail().toString().trim();
        }

        // The header view is kept so setUserName's callback can find its text views later.
        view = navigationView.getHeaderView(0);
        // The parent screens read the settings and the stop as they are created, so My Bus is
        // shown only after both reads have stored them.
        storeSchoolDetails();
    }

    private void getSchoolDetails() {
        SharedPreferences sharedPreferences = getSharedPreferences("SCHOOL_DATA", MODE_PRIVATE);
        schoolCode = sharedPreferences.getString("sCode", null);
        schoolName = sharedPreferences.getString("sName", null);
        // A memo tap shows the text in the chosen language: Kannada until the parent picks one.
        if (sharedPreferences.getString("transLang", null) == null) {
            sharedPreferences.edit().putString("transLang", "Kannada").commit();
        }
    }

    private void storeSchoolDetails() {
        // A single read of the whole school node.
        sCodeRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                SharedPreferences.Editor editor = getSharedPreferences("SCHOOL_DATA", MODE_PRIVATE).edit();
                // Each setting is stored as the string form of whatever the database holds, so a
                // boolean true becomes "true".
                editor.putString("sendMemoSMS", dataSnapshot.child("sendMemoSMS").getValue().toString());
                editor.putString("sendVoiceSMS", dataSnapshot.child("sendVoiceSMS").getValue().toString());
                // The Firebase client returns whole numbers as Long, which this cast depends on.
                editor.putLong("app_version", (Long) dataSnapshot.child("app_version").getValue());
                editor.commit();
                // Starting the user read here, inside the callback, is what orders the two reads.
                setUserName();
            }

            // If this read is cancelled, setUserName never runs and the container stays empty.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void setUserName() {
        dbRef.child("Users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The same Users record is mapped to User here, not to the SuUser that
                // LoginActivity uses.
                mUser = dataSnapshot.getValue(User.class);
                navName = (TextView) view.findViewById(R.id.textParentName);
                navSchoolName = (TextView) view.findViewById(R.id.textSchoolName);
                navEmail = (TextView) view.findViewById(R.id.textParentEmail);
                navName.setText(mUser.getName());
                navSchoolName.setText(schoolName);
                navEmail.setText(userEmail);

                // A missing coordinate removes the key, and the screens then use their default stop.
                SharedPreferences.Editor editor = getSharedPreferences("SCHOOL_DATA", MODE_PRIVATE).edit();
                editor.putString("myStopLatitude", mUser.getParentLatitude());
                editor.putString("myStopLongitude", mUser.getParentLongitude());
                editor.commit();
                // My Bus is the first screen, shown once the stop has been committed.
                changeFragment("My Bus", new BusLocationFragment());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every branch falls through to closing the drawer and returning true.
        int id = item.getItemId();
        if (id == R.id.nav_my_bus) {
            changeFragment("My Bus", new BusLocationFragment());
        } else if (id == R.id.nav_select_bus) {
            // The bus picker is a separate activity rather than a fragment. Picking a bus there
            // brings back a fresh home that reads the new bus.
            startActivity(new Intent(this, ManageDriversActivity.class));
        } else if (id == R.id.nav_memo_list) {
            changeFragment("Text Messages", new ParentMemoList());
        } else if (id == R.id.nav_voice_list) {
            changeFragment("Voice Messages", new ParentVoiceMessageList());
        } else if (id == R.id.nav_posts_list) {
            changeFragment("Events", new EventPostList());
        } else if (id == R.id.nav_bus_alerts) {
            // Both toggles share askOnOff; the key passed in is the SCHOOL_DATA flag name.
            askOnOff("BusAlerts", R.string.bus_alerts_setting);
        } else if (id == R.id.nav_memo_reads) {
            askOnOff("MemoReads", R.string.memo_reads_setting);
        } else if (id == R.id.nav_language) {
            chooseLanguage();
        } else if (id == R.id.nav_report_bug) {
            changeFragment("Report Bug", new ReportBugFragment());
        } else if (id == R.id.nav_app_info) {
            changeFragment("About Us", new AboutDriverFragment());
        } else if (id == R.id.nav_logout) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.signout_confirm);
            alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    // The current user is read again at confirm time rather than taken from
                    // userId.
                    FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    if (currentFirebaseUser == null) {
                        Log.i(TAG, "ParentActivity UserID is null");
                        return;
                    }
                    // The "No" login flag is written before signOut, while the session is still
                    // signed in.
                    dbRef.child("Users").child(currentFirebaseUser.getUid()).child("isLogin").setValue("No");
                    FirebaseAuth.getInstance().signOut();
                    startActivity(new Intent(ParentActivity.this, LoginActivity.class));
                    // Finishing keeps Back on the login screen from reopening the parent home.
                    finish();
                }
            });
            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });
            alertDialogBuilder.create().show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * On and Off store the flag in SCHOOL_DATA. For BusAlerts they also start or stop the service
     * that watches the picked bus, so On needs a bus.
     */
    private void askOnOff(final String key, int message) {
        // Dismissing the dialog without a button leaves the flag and the service unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("On", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveSetting(key, true);
            }
        });
        builder.setNegativeButton("Off", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveSetting(key, false);
            }
        });
        builder.create().show();
    }

    /**
     * BusAlerts On with no picked bus shows a toast and returns before the flag is written, so the
     * stored value stays as it was. Off calls stopService whether or not the service runs. Any
     * other key, such as MemoReads, only stores the flag: MemoReads Off writes MemoReads=false.
     */
    private void saveSetting(String key, boolean on) {
        Intent alertService = new Intent(this, ParentAlertZoneService.class);
        if (key.equals("BusAlerts")) {
            if (on && selectedDriverID == null) {
                Toast.makeText(this, "Please Select a Route", Toast.LENGTH_LONG).show();
                return;
            } else if (on) {
                startService(alertService);
            } else {
                stopService(alertService);
            }
        }
        SharedPreferences.Editor editor = getSharedPreferences("SCHOOL_DATA", MODE_PRIVATE).edit();
        editor.putBoolean(key, on);
        editor.commit();
    }

    /**
     * Stores the picked language under transLang.
     */
    private void chooseLanguage() {
        // The dialog's index "which" points into this same array.
        final String[] languages = getResources().getStringArray(R.array.memo_languages);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_language);
        builder.setItems(languages, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = getSharedPreferences("SCHOOL_DATA", MODE_PRIVATE).edit();
                // The displayed language text itself is stored, not its index.
                editor.putString("transLang", languages[which]);
                editor.commit();
            }
        });
        builder.create().show();
    }

    /**
     * Each screen replaces the content of main_frame_container_parent without adding to the back
     * stack.
     */
    public void changeFragment(String title, Fragment screen) {
        // The title doubles as the log tag if the swap throws, so a failure is only logged.
        try {
            getSupportActionBar().setTitle(title);
            fragment = screen;
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_parent, fragment).commit();
        } catch (Exception e) {
            Log.d(title, e.getMessage());
        }
    }
}
