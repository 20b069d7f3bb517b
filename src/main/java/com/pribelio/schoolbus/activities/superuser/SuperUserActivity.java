/*
 * Hosts the super user's main screen: a navigation drawer that swaps the School List, Add School
 * and About fragments into one container, with Add School shown first. On start it requires a
 * signed-in Firebase user, keeps its uid and email in static fields, and creates a SchoolBus
 * folder on external storage. The drawer header is filled asynchronously from the user's Users
 * record, which also sets superUserName. Logging out asks for confirmation, marks the user's
 * isLogin field "No", signs out and opens LoginActivity.
 */
package com.pribelio.schoolbus.activities.superuser;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.LoginActivity;
import com.pribelio.schoolbus.fragments.driver.AboutDriverFragment;
import com.pribelio.schoolbus.fragments.superuser.AddSchool;
import com.pribelio.schoolbus.fragments.superuser.SchoolListFragment;
import com.pribelio.schoolbus.models.SuUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;

public class SuperUserActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    TextView navEmail;
    TextView navName;
    TextView navSchoolName;
    private String schoolCode=null, schoolName=null;
    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;
    private DatabaseReference sCodeRef;
    private static String TAG = "KT_HACKS";
    public FirebaseAuth mFirebaseAuth;
    /**
     * Static, so the uid and name stay readable from any class after onCreate sets them;
     * superUserName stays empty until setUserName's read returns.
     */
    public static String userId;
    private static String userEmail;
    public static String superUserName="";
    /**
     * SchoolBus directory on external storage, set by createFolder.
     */
    public static File folder;
    View view;
    SuUser mUser;
    Fragment fragment = null;
    String[] monthArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_user);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dbObj=FirebaseDatabase.getInstance();
        dbRef=dbObj.getReference();
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mFirebaseAuth=FirebaseAuth.getInstance();
        FirebaseUser user= mFirebaseAuth.getCurrentUser();
        // Without a signed-in user the activity closes before userId is read, so the steps below
        // never run with a null user.
        if(user==null){
            Log.i("SuperUserActivity", "user id null");
            finish();
            return;
        }
        userId=user.getUid().toString().trim();
        userEmail=user.getEmail().toString().trim();
        monthArray=getResources().getStringArray(R.array.months);
        createFolder();
        // The header view is kept so setUserName's callback can find the header text views when
        // the data arrives.
        view = navigationView.getHeaderView(0);
        setUserName();
        changeFragmentAddSchool();
    }

    private void setUserName() {
        // One-time read of this user's Users record; the header shows the stored name and school
        // name, while the email comes from the Firebase account rather than the record.
        dbRef.child("Users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mUser=dataSnapshot.getValue(SuUser.class);
                navName= (TextView)view.findViewById(R.id.textSuperUserName);
                navSchoolName=(TextView) view.findViewById(R.id.textSchoolName);
                navEmail= (TextView)view.findViewById(R.id.textSuperUserEmail);
                navName.setText(mUser.getName());
                schoolName=mUser.getSchoolName();
                navSchoolName.setText(schoolName);
                navEmail.setText(userEmail);
                superUserName=mUser.getName();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only otherwise leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so no options items appear in the bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings is consumed here with no action taken.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_schools) {
            changeFragmentSchoolList();
        } else if (id == R.id.nav_add_school) {
            changeFragmentAddSchool();
        } else if (id == R.id.nav_app_info) {
            appInfo();
        } else if (id == R.id.nav_logout) {
            // Logout only acts after the user picks "yes" in the confirmation dialog.
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.signout_confirm);
            builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DatabaseReference dbRef;
                    dbRef=FirebaseDatabase.getInstance().getReference();
                    FirebaseUser user= FirebaseAuth.getInstance().getCurrentUser();
                    if(user==null){
                        Log.i(TAG, "SuperUserActivity UserID is null");
                        return;
                    }
                    // The uid is read before signOut, since after signing out getCurrentUser no
                    // longer returns this user.
                    String userKey=user.getUid();
                    dbRef.child("Users").child(userKey).child("isLogin").setValue("No");
                    FirebaseAuth.getInstance().signOut();
                    Intent intent=new Intent(SuperUserActivity.this, LoginActivity.class);
                    startActivity(intent);
                    SuperUserActivity.this.finish();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            AlertDialog alertDialog=builder.create();
            alertDialog.show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes for every item, including logout while its dialog is open.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //Shows the school list fragment
    public void changeFragmentSchoolList() {
        // Each fragment switch replaces whatever is in the main container and sets the title; any
        // exception is only logged under its own tag.
        try {
            getSupportActionBar().setTitle("School List");
            fragment = new SchoolListFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_super_user, fragment).commit();
        } catch (Exception e) {
            Log.d("School List", e.getMessage());
        }
    }

    //Shows the add-school fragment
    public void changeFragmentAddSchool() {
        try {
            getSupportActionBar().setTitle("Add School");
            fragment = new AddSchool();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_super_user, fragment).commit();
        } catch (Exception e) {
            Log.d("Add School", e.getMessage());
        }
    }

    public void appInfo() {
        try {
            getSupportActionBar().setTitle("About Us");
            fragment = new AboutDriverFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_super_user, fragment).commit();
        } catch (Exception e) {
            Log.d("appInfo", e.getMessage());
        }
    }

    private void createFolder(){
        // The folder is created only when it does not already exist.
        folder =new File(Environment.getExternalStorageDirectory()+ File.separator +"SchoolBus");
        if(!folder.exists())
        {
            folder.mkdirs();
        }
    }
}
