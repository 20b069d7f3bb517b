/*
 * Admin home screen: it loads the school code and name saved under the "SCHOOL_DATA" preferences,
 * roots database reads at the node named by that code, and copies that node's settings back into
 * the same preferences. It then fills the navigation drawer header from the signed-in user's Users
 * record and swaps one fragment at a time into main_frame_container_admin as drawer items are
 * picked. The static userId, adminUserName and folder are public, so other classes can read them
 * once onCreate has run. The setup order in onCreate matters: the preferences are read before the
 * code-scoped reference is built, and the signed-in user is checked before any uid-based read.
 */
package com.pribelio.schoolbus.activities.admin;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.pribelio.schoolbus.fragments.admin.AddClassTeacher;
import com.pribelio.schoolbus.fragments.admin.AddUserFragment;
import com.pribelio.schoolbus.fragments.admin.AllBusesMapView;
import com.pribelio.schoolbus.fragments.admin.BusRoutes;
import com.pribelio.schoolbus.fragments.admin.EventPostList;
import com.pribelio.schoolbus.fragments.admin.MemoList;
import com.pribelio.schoolbus.fragments.admin.PostSchoolEvent;
import com.pribelio.schoolbus.fragments.admin.SchoolInfoFragment;
import com.pribelio.schoolbus.fragments.admin.SelectMessageType;
import com.pribelio.schoolbus.fragments.admin.SelectParentsByClass;
import com.pribelio.schoolbus.fragments.admin.VoiceMessageList;
import com.pribelio.schoolbus.fragments.driver.AboutDriverFragment;
import com.pribelio.schoolbus.models.SuUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;

public class AdminActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener{

    /**
     * Set from the signed-in Firebase user in onCreate and shown in the drawer header once the
     * Users record arrives.
     */
    private static String userEmail;
    public FirebaseAuth mFirebaseAuth;
    /**
     * Stays empty until setUserName's callback stores the name read from the Users record, so
     * readers that run earlier see "".
     */
    public static String adminUserName = "";

    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;
    private DatabaseReference sCodeRef;
    String[] monthArray;

    /**
     * Holds the SuUser record loaded in setUserName; the local FirebaseUser of the same name in
     * onCreate is a separate variable.
     */
    SuUser mUser;
    /**
     * Firebase uid of the signed-in admin; it keys the Users/<uid> read here and is visible to
     * other classes through the static field.
     */
    public static String userId;

    /**
     * The app's folder on external storage, set by createFolder and shared statically.
     */
    public static File folder;

    private static String TAG = "KT_HACKS";

    /**
     * Both values come from preferences in getSchoolDetails and are null when nothing was saved
     * under those keys.
     */
    private String schoolCode = null;
    private String schoolName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must run before sCodeRef is built below, because that reference takes its child name
        // from schoolCode.
        getSchoolDetails();

        // Get Database reference
        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        // Every school-level read in this class goes under the child named by the stored school
        // code, so a code saved earlier is a precondition here.
        sCodeRef = dbRef.child(schoolCode);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mFirebaseAuth = FirebaseAuth.getInstance();
        final FirebaseUser mUser= mFirebaseAuth.getCurrentUser();
        // With no signed-in user the activity finishes before userId is set, so neither the
        // settings copy nor the header read ever starts.
        if (mUser == null){
            Log.i("AdminUserActivity","user id null");
            finish();
            return;
        }else {
            userId = mUser.getUid().toString().trim();
            userEmail = mUser.getEmail().toString().trim();
        }

        monthArray = getResources().getStringArray(R.array.months);

        // The read is asynchronous, so the preferences are updated only later, after onCreate has
        // returned.
        storeSchoolDetails();
        createFolder();

        /*
         * Set Nav Header Username and UserEmail
         */
        view = navigationView.getHeaderView(0);
        // The header view has to be assigned before this call, because the listener's callback
        // looks up its TextViews through it.
        setUserName();
        // Shows the school info fragment as the starting screen.
        schoolInfo();
    }

    /**
     * Returns nothing; it fills schoolCode and schoolName from preferences, leaving null for any
     * key that is missing.
     */
    private void getSchoolDetails(){
        SharedPreferences sharedPreferences = this.getSharedPreferences("SCHOOL_DATA",MODE_PRIVATE);
        sharedPreferences.edit();
        schoolCode = sharedPreferences.getString("sCode", null);
        schoolName = sharedPreferences.getString("sName", null);
    }

    /**
     * Makes one read of the school node and writes selected children into "SCHOOL_DATA". Text-like
     * values are stored with toString, so a boolean true, for example, is saved as the string
     * "true".
     */
    private void storeSchoolDetails() {

        ValueEventListener dataListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                SharedPreferences sharedPreferences = getApplication().getSharedPreferences("SCHOOL_DATA", MODE_PRIVATE);
                SharedPreferences.Editor editor =sharedPreferences.edit();

                String sendSMS = dataSnapshot.child("sendSMS").getValue().toString();
                String textLocalAPIKey = dataSnapshot.child("textLocalAPIKey").getValue().toString();
                String senderName = dataSnapshot.child("memoSenderName").getValue().toString();
                String sendMemoSMS = dataSnapshot.child("sendMemoSMS").getValue().toString();
                String enforceRouteName = dataSnapshot.child("enforceRouteName").getValue().toString();
                String enableLangTranslation = dataSnapshot.child("enableLangTranslation").getValue().toString();
                // These casts rely on the database returning whole-number nodes as Long values.
                long currentMemoCount = (long) dataSnapshot.child("currentMemoCount").getValue();
                long maxMemoMessage = (long) dataSnapshot.child("maxMemoMessages").getValue();
                Long app_version = (Long) dataSnapshot.child("app_version").getValue();
                Long voiceMessageCount = (Long) dataSnapshot.child("voiceMessageCount").getValue();
                Long voiceMessageMax = (Long) dataSnapshot.child("voiceMessageMax").getValue();
                String sendVoiceSMS = dataSnapshot.child("sendVoiceSMS").getValue().toString();

                editor.putString("sendSMS",sendSMS);
                editor.putString("textLocalAPIKey",textLocalAPIKey);
                editor.putString("senderName",senderName);
                editor.putString("sendMemoSMS",sendMemoSMS);
                editor.putString("enforceRouteName",enforceRouteName);
                editor.putString("enableLangTranslation",enableLangTranslation);
                editor.putLong("currentMemoCount",currentMemoCount);
                editor.putLong("maxMemoMessages",maxMemoMessage);
                editor.putString("sendVoiceSMS",sendVoiceSMS);
                editor.putLong("voiceMessageCount",voiceMessageCount);
                editor.putLong("voiceMessageMax",voiceMessageMax);
                editor.putLong("app_version",app_version);

                // commit writes the preferences synchronously on the callback thread, so the
                // values can be read as soon as it returns.
                editor.commit();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        sCodeRef.addListenerForSingleValueEvent(dataListener);
    }

    View view;
    TextView navName,navEmail,navSchoolName;
    /**
     * Reads Users/<userId> once, maps it to SuUser, and fills the header with the record's name,
     * the school name from preferences and the auth email.
     */
    private void setUserName(){
        ValueEventListener dataListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                mUser = dataSnapshot.getValue(SuUser.class);

                navName = (TextView) view.findViewById(R.id.textAdminUserName);
                navSchoolName = (TextView) view.findViewById(R.id.textSchoolName);
                navEmail = (TextView) view.findViewById(R.id.textAdminUserEmail);
                navName.setText(mUser.getName());
                navSchoolName.setText(schoolName);
                navEmail.setText(userEmail);
                // This is the only place the shared adminUserName gets its value.
                adminUserName = mUser.getName();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        dbRef.child("Users").child(userId).addListenerForSingleValueEvent(dataListener);
    }

    /**
     * Back first closes an open drawer and leaves the activity only when the drawer is already
     * closed.
     */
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
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Points to the fragment most recently put into the container; each change method overwrites
     * it.
     */
    Fragment fragment = null;

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_schools) {
            changeFragmentSendMemo();
        } else if (id == R.id.nav_memo_list) {
            changeFragmentMemoList();
        } else if (id == R.id.nav_voice_list){
            changeFragmentVoiceMessageList();
        }else if (id == R.id.nav_parent_list){
            changeFragmentParentList();
        }else if (id == R.id.nav_posts) {
            changeFragmentPostEvent();
        }else if (id == R.id.nav_posts_list) {
            changeFragmentPostEventList();
        }else if (id == R.id.nav_bus_routes) {
            changeFragmentBusRoutes();
        }else if (id == R.id.nav_all_buses){
            changeFragmentAllBusesMapView();
        }else if (id == R.id.nav_school_info) {
            schoolInfo();
        }else if (id == R.id.nav_app_info) {
            appInfo();
        }else if (id == R.id.nav_logout) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.signout_confirm);
            // On "yes" it writes "No" to Users/<uid>/isLogin, then signs out and opens the login
            // screen. The write goes out while the user is still signed in, before signOut runs.
            alertDialogBuilder.setPositiveButton("yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {

                            // Get User
                            DatabaseReference mRef2;
                            FirebaseDatabase mDatabase2 = FirebaseDatabase.getInstance();
                            mRef2 = mDatabase2.getReference();
                            FirebaseAuth mFirebaseAuth2 = FirebaseAuth.getInstance();
                            FirebaseUser currentFirebaseUser = mFirebaseAuth2.getCurrentUser();
                            // If nobody is signed in when the button is tapped, the dialog simply
                            // closes and the activity stays open.
                            if (currentFirebaseUser == null) {
                                Log.i(TAG, "AdminUserActivity UserID is null");
                                return;
                            } else {
                                String userId = currentFirebaseUser.getUid();
                                mRef2.child("Users").child(userId).child("isLogin").setValue("No");
                                FirebaseAuth fAuth = FirebaseAuth.getInstance();
                                fAuth.signOut();
                                Intent loginIntent = new Intent(AdminActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
                                finish();
                            }
                        }
                    });

            // "No" closes the dialog with no other effect.
            alertDialogBuilder.setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Each change method follows the same pattern: set the action bar title, create a new
     * fragment, and replace the container's contents with it. Any exception, such as a missing
     * action bar, is logged and the screen stays as it was.
     */
    public void changeFragmentMemoList(){
        try {
            getSupportActionBar().setTitle("Memo List");
            fragment = new MemoList();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
        }catch (Exception e){
            Log.d("Memo List",e.getMessage());
        }
    }

    /**
     * Shows the voice message list with the title "Voice List".
     */
    public void changeFragmentVoiceMessageList(){
        try {
            getSupportActionBar().setTitle("Voice List");
            fragment = new VoiceMessageList();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
        }catch (Exception e){
            Log.d("Voice List",e.getMessage());
        }
    }

    /**
     * The parent list opens with a class selection screen.
     */
    public void changeFragmentParentList(){
        try {
            getSupportActionBar().setTitle("Parent List");
            fragment = new SelectParentsByClass();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
        }catch (Exception e){
            Log.d("Parent List",e.getMessage());
        }
    }

    /**
     * Its log tag is "Bus Routes", the same tag the bus routes method uses.
     */
    public void changeFragmentAllBusesMapView(){
        try {
            getSupportActionBar().setTitle("All Buses");
            fragment = new AllBusesMapView();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
        }catch (Exception e){
            Log.d("Bus Routes",e.getMessage());
        }
    }

    public void changeFragmentBusRoutes(){
        try {
            getSupportActionBar().setTitle("Bus Routes");
            fragment = new BusRoutes();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
        }catch (Exception e){
            Log.d("Bus Routes",e.getMessage());
        }
    }

    /**
     * The "Send Memo" drawer item, nav_schools, opens the message type selection screen.
     */
    public void changeFragmentSendMemo(){
        try {
            getSupportActionBar().setTitle("Send Memo");
            fragment = new SelectMessageType();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
        }catch (Exception e){
            Log.d("Group Message",e.getMessage());
        }
    }

    /**
     * Opens the screen for posting a school event.
     */
    public void changeFragmentPostEvent(){
        try {
            getSupportActionBar().setTitle("Post Event");
            fragment = new PostSchoolEvent();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
        }catch (Exception e){
            Log.d("Post Event",e.getMessage());
        }
    }

    /**
     * Opens the list of posted events.
     */
    public void changeFragmentPostEventList(){
        try {
            getSupportActionBar().setTitle("Event List");
            fragment = new EventPostList();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
        }catch (Exception e){
            Log.d("Event List",e.getMessage());
        }
    }

    /**
     * No drawer item in onNavigationItemSelected leads here; the method is public, so other code
     * can call it.
     */
    public void changeFragmentAddUser(){
        try {
            getSupportActionBar().setTitle("Add User");
            fragment = new AddUserFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
        }catch (Exception e){
            Log.d("Add User",e.getMessage());
        }
    }

    /**
     * No drawer item leads here either; it is public like changeFragmentAddUser.
     */
    public void changeFragmentAddClassTeacher(){
        try {
            getSupportActionBar().setTitle("Add Class Teacher");
            fragment = new AddClassTeacher();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
        }catch (Exception e){
            Log.d("Add Class Teacher",e.getMessage());
        }
    }

    /**
     * Called both at startup and from the school info drawer item.
     */
    public void schoolInfo(){
        try {
            getSupportActionBar().setTitle("School Info");
            fragment = new SchoolInfoFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
        }catch (Exception e){
            Log.d("School Info",e.getMessage());
        }
    }

    /**
     * The "About Us" screen reuses the fragment from the driver package.
     */
    public void appInfo(){
        try {
            getSupportActionBar().setTitle("About Us");
            fragment = new AboutDriverFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, fragment).commit();
        }catch (Exception e){
            Log.d("appInfo",e.getMessage());
        }
    }

    /**
     * Builds the path as the external storage root plus "SchoolBus". mkdirs also creates any
     * missing parent directories, and the call is skipped when the folder already exists.
     */
    private void createFolder(){
        String dataPath = Environment.getExternalStorageDirectory() + File.separator;
        folder = new File(dataPath+"SchoolBus");
        if(!folder.exists())
            folder.mkdirs();

    }
}
