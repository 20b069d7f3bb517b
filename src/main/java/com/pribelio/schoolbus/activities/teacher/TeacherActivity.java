/*
 * Hosts the teacher's home screen: a toolbar, a navigation drawer and one container into which the
 * student list, chat list or about screen fragment is swapped. onCreate reads the cached school
 * code and name from the SCHOOL_DATA preferences and requires a signed-in account. It then starts
 * two one-shot database reads. The user record under Users fills the drawer header and the static
 * teacher name and route name. The school node's app_version is cached in the same preferences and
 * checked to decide on an update prompt. The logout item clears the cached school, marks the user
 * logged out, signs out and returns to the login screen.
 */
package com.pribelio.schoolbus.activities.teacher;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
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

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.LoginActivity;
import com.pribelio.schoolbus.fragments.driver.AboutDriverFragment;
import com.pribelio.schoolbus.fragments.teacher.ClassTeacherChatList;
import com.pribelio.schoolbus.fragments.teacher.StudentListFragment;
import com.pribelio.schoolbus.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;

public class TeacherActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set from the signed-in account in onCreate and kept static, so it can be read without an
     * instance of this activity.
     */
    public static String userId;
    private static String userEmail;
    private String schoolCode = null;
    private String schoolName = null;
    private static String TAG = "KT_HACKS";
    /**
     * Both start empty and are filled only when the user record read in setUserName arrives, so
     * reads made before then see empty strings.
     */
    public static String teacherName = "";
    public static String routeName = "";

    /**
     * Points at the school's node (the cached school code as a child of the root).
     * getSchoolDetails sets it and getAppVersion listens on it, so it must be set first.
     */
    private static DatabaseReference sCodeRef;
    public FirebaseAuth mFirebaseAuth;
    // Firebase instance variables
    private static DatabaseReference dbRef;

    TextView navName;
    TextView navEmail;
    TextView navSchoolName;
    User mUser;
    View view;
    FirebaseDatabase db;
    FirebaseDatabase dbObj;
    DatabaseReference dataRef;
    Fragment fragment = null;
    /**
     * The SchoolBus directory on external storage, created in onCreate and exposed statically.
     */
    public static File folder;
    Long latestVersion;
    String[] monthArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        // getSchoolDetails needs dbObj, so it runs right after it. It must also run before
        // getAppVersion, which listens on the reference it builds.
        getSchoolDetails();

        db = FirebaseDatabase.getInstance();
        dataRef = db.getReference();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mFirebaseAuth = FirebaseAuth.getInstance();

        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        // Without a signed-in account the activity closes here, before the folder, header and
        // database reads that need userId are started.
        if (user == null) {
            Log.i("TeacherActivity", "user id null");
            finish();
            return;
        } else {
            userId = user.getUid().toString().trim();
            userEmail = user.getEmail().toString().trim();
        }

        createFolder();
        // The header must be held before setUserName, because its callback looks up the header
        // TextViews through this view.
        view = navigationView.getHeaderView(0);
        setUserName();
        getAppVersion();
        // Gives the container the about screen as its initial content.
        appInfo();
    }

    /**
     * Reads the school code and name saved under SCHOOL_DATA; each defaults to null if never
     * saved. The code becomes the child key for sCodeRef.
     */
    private void getSchoolDetails() {
        SharedPreferences prefs = getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        schoolCode = prefs.getString("sCode", null);
        schoolName = prefs.getString("sName", null);
        sCodeRef = dbObj.getReference().child(schoolCode);
    }

    /**
     * Overwrites both keys with empty strings rather than removing them, and commits synchronously
     * so the change lands before sign-out. It returns true, and the logout handler goes on only on
     * a true result.
     */
    private boolean deleteSchoolData(){
        SharedPreferences prefs = getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Log.i(TAG, "deleteSchoolData updated");
        editor.putString("sCode", "");
        editor.putString("sName", "");
        editor.commit();
        return true;
    }

    private void setUserName() {
        // One-shot read of Users/<userId>: the listener fires once and is then dropped, so later
        // edits to the record don't refresh the header.
        dbRef.child("Users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Maps the snapshot onto User, then fills the header with the name from the
                // record, the school name from preferences and the email from the auth account.
                mUser = dataSnapshot.getValue(User.class);
                navName = (TextView) view.findViewById(R.id.textTeacherName);
                navSchoolName = (TextView) view.findViewById(R.id.textSchoolName);
                navEmail = (TextView) view.findViewById(R.id.textTeacherEmail);
                navName.setText(mUser.getName());
                navSchoolName.setText(schoolName);
                navEmail.setText(userEmail);
                teacherName = mUser.getName();
                routeName = mUser.getRouteName();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer. Only when the drawer is closed does it fall through to
        // the default behaviour, which finishes the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_student_list) {
            changeFragmentStudentList();
        } else  if (id == R.id.nav_teacher_chat) {
                changeFragmentClassTeacherChat();
        } else if (id == R.id.nav_app_info) {
            appInfo();
        } else if (id == R.id.nav_logout) {
            // Logout goes through a confirmation dialog; "No" just dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.signout_confirm);
            builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    FirebaseDatabase dbObj = FirebaseDatabase.getInstance();
                    DatabaseReference dbRef = dbObj.getReference();
                    // Order matters: the cached school is cleared and isLogin set to "No" while
                    // the account is still signed in, because after signOut getCurrentUser would
                    // give null. If no user is found here, the method returns without signing out
                    // or leaving the screen.
                    if(deleteSchoolData()) {
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        String userID;
                        if (user == null) {
                            Log.i("KT_HACKS", "TeacherActivity UserID is null");
                            return;
                        } else {
                            userID = user.getUid();
                            dbRef.child("Users").child(userID).child("isLogin").setValue("No");
                        }
                    } else{
                        return;
                    }
                    FirebaseAuth.getInstance().signOut();
                    Intent intent = new Intent(TeacherActivity.this, LoginActivity.class);
                    startActivity(intent);
                    // Finishing removes this activity, so pressing back on the login screen
                    // doesn't return to it.
                    finish();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        // Runs for every item, including logout before its dialog is answered. Returning true
        // marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Replaces whatever fragment is in the shared container with the student list and retitles the
     * toolbar; any exception is only logged with its message.
     */
    public void changeFragmentStudentList() {
        try {
            getSupportActionBar().setTitle("Student List");
            fragment = new StudentListFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_teacher, fragment).commit();
        } catch(Exception E) {
            Log.d("Student List",E.getMessage());
        }
    }

    /**
     * Same pattern as changeFragmentStudentList, with the chat list.
     */
    public void changeFragmentClassTeacherChat() {
        try {
            getSupportActionBar().setTitle("Chat List");
            fragment = new ClassTeacherChatList();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_teacher, fragment).commit();
        } catch(Exception E) {
            Log.d("Chat List",E.getMessage());
        }
    }

    /**
     * Same pattern with the about screen. onCreate calls it for the initial content, and the app
     * info drawer item calls it again.
     */
    public void appInfo() {
        try {
            getSupportActionBar().setTitle("About Us");
            fragment = new AboutDriverFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_teacher, fragment).commit();
        } catch(Exception E) {
            Log.d("appInfo",E.getMessage());
        }
    }

    private void createFolder() {
        // Builds <external storage root>/SchoolBus. mkdirs also creates any missing parents and is
        // skipped when the directory already exists.
        folder = new File(Environment.getExternalStorageDirectory() + File.separator + "SchoolBus");

        if (!folder.exists()) folder.mkdirs();
    }

    private void getAppVersion(){
        // One-shot read of the whole school node; only its app_version child is used.
        sCodeRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The application context and this activity open the same SCHOOL_DATA file by
                // name, so checkforAppUpdate reads back the value stored here.
                SharedPreferences prefsLoc = getApplication().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorLocation = prefsLoc.edit();
                // A school with no app_version stores 0, which never shows the prompt.
                Long appVersion = (Long) snapshot.child("app_version").getValue();
                editorLocation.putLong("app_version", appVersion == null ? 0 : appVersion);
                editorLocation.commit();
                // Called only after the commit, so the check sees the value just stored.
                checkforAppUpdate();
            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * Reads the cached version (0 if none) and prompts only when it exceeds 49. For example, a
     * stored 50 shows the dialog, while 49 or the default 0 only logs.
     */
    public void checkforAppUpdate(){
        SharedPreferences prefs = getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        latestVersion = prefs.getLong("app_version", 0);
        if(latestVersion > 49) appUpdateMessage(getString(R.string.app_update_message));
        else Log.i("KT_HACKS", "no app update");
    }

    private void appUpdateMessage(String msgs){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //show app link at PlayStore to update
                Intent busappIntent = new Intent();
                busappIntent.setAction(Intent.ACTION_VIEW);
                busappIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                busappIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pribelio.schoolbus"));
                startActivity(busappIntent);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setMessage(msgs);
        AlertDialog dialog = builder.create();
        // Not cancelable, so back or a tap outside won't close it. Only OK, which opens the app's
        // store listing as a browsable view, or Cancel dismisses it.
        dialog.setCancelable(false);
        dialog.show();
    }

}
