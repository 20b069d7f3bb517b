/*
 * Hosts the driver's screens in a navigation drawer and runs a trip. onCreate reads the school
 * code and name from SCHOOL_DATA and, for a signed-in user, builds driverRef at
 * <schoolCode>/Drivers/<uid>. It then loads the Users record for the drawer header and the static
 * driverName and routeName, and shows RouteFragment. Start Trip gets fine-location permission,
 * then sets updateLocation and starts DriverGPS. Stop Trip clears the flag, stops the service and
 * takes DriverGPS.fileName. It uploads that file from the app's external files directory to
 * Firebase Storage, then pushes a name-and-URL entry under the driver's reports. The storage path
 * uses routeName as it stands at that moment, which is empty if the record has not loaded.
 */
package com.pribelio.schoolbus.activities.driver;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import com.pribelio.schoolbus.fragments.driver.RouteFragment;
import com.pribelio.schoolbus.models.Upload;
import com.pribelio.schoolbus.models.User;
import com.pribelio.schoolbus.services.DriverGPS;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

/**
 * Drawer host for the driver screens. Start Trip sets the driver's updateLocation to "Yes" and
 * starts DriverGPS; Stop Trip sets it to "No", stops DriverGPS and uploads the trip file it wrote
 * as a trip report of the driver's route.
 */
public class DriverActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set in onCreate from the signed-in user's uid, trimmed; each new DriverActivity overwrites
     * it.
     */
    public static String userId;
    private static String userEmail;
    private String schoolCode = null;
    private String schoolName = null;
    private static String TAG = "KT_HACKS";
    /**
     * Lets onRequestPermissionsResult tell the location request apart from any other.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    /**
     * Filled from the driver's Users record once it loads. Both stay empty until then.
     */
    public static String driverName = "";
    public static String routeName = "";

    public FirebaseAuth mFirebaseAuth;
    private DatabaseReference dbRef;
    private DatabaseReference driverRef;

    TextView navName;
    TextView navEmail;
    TextView navSchoolName;
    User mUser;
    View view;
    Fragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both values come from LoginActivity.openHome; driverRef below is built from sCode, so
        // onCreate depends on it having been stored.
        SharedPreferences prefs = getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        schoolCode = prefs.getString("sCode", null);
        schoolName = prefs.getString("sName", null);
        dbRef = FirebaseDatabase.getInstance().getReference();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        // Without a signed-in user the screen closes at once: no references are built, no header
        // read starts and no fragment is shown.
        if (user == null) {
            Log.i("DriverActivity", "user id null");
            finish();
            return;
        } else {
            userId = user.getUid().trim();
            userEmail = user.getEmail().trim();
        }
        // The trip flag and the report list both live under this node.
        driverRef = dbRef.child(schoolCode).child("Drivers").child(userId);

        // The header view is kept in a field so the asynchronous Users read can find its text
        // views when it returns.
        view = navigationView.getHeaderView(0);
        setUserName();
        // The route's stops are the first screen.
        changeFragmentRoute();
    }

    private void setUserName() {
        dbRef.child("Users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The callback fills the header and the two statics in one pass.
                mUser = dataSnapshot.getValue(User.class);
                navName = (TextView) view.findViewById(R.id.textDriverName);
                navSchoolName = (TextView) view.findViewById(R.id.textSchoolName);
                navEmail = (TextView) view.findViewById(R.id.textDriverEmail);
                navName.setText(mUser.getName());
                navSchoolName.setText(schoolName);
                navEmail.setText(userEmail);
                driverName = mUser.getName();
                // The trip reports are stored under this route name.
                routeName = mUser.getRouteName();
            }

            // On a cancelled read the header keeps its layout text, and driverName and routeName
            // stay empty.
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
        // Every branch falls through to closing the drawer and returning true. For Log Out the
        // drawer closes while the confirmation dialog waits.
        int id = item.getItemId();

        if (id == R.id.nav_route) {
            changeFragmentRoute();
        } else if (id == R.id.nav_start_trip) {
            startTrip();
        } else if (id == R.id.nav_stop_trip) {
            stopTrip();
        } else if (id == R.id.nav_app_info) {
            appInfo();
        } else if (id == R.id.nav_logout) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.signout_confirm);
            builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The current user is read again at confirm time rather than taken from
                    // userId.
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user == null) {
                        Log.i(TAG, "DriverActivity UserID is null");
                        return;
                    }
                    // The flag is written while the session is still signed in, before signOut
                    // below.
                    dbRef.child("Users").child(user.getUid()).child("isLogin").setValue("No");
                    FirebaseAuth.getInstance().signOut();
                    startActivity(new Intent(DriverActivity.this, LoginActivity.class));
                    // Finishing keeps Back on the login screen from reopening the driver home.
                    finish();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.create().show();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * DriverGPS publishes the position only with the fine-location permission, so it is asked for
     * first; the trip starts once it is granted.
     */
    private void startTrip() {
        // Without the permission, the request is made and nothing else happens. A grant re-enters
        // startTrip, which now passes this check. A denial leaves no flag and no service.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
            return;
        }
        // The flag is set before the service starts.
        driverRef.child("updateLocation").setValue("Yes");
        startService(new Intent(this, DriverGPS.class));
        Toast.makeText(this, "Trip started", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, counts as not granted.
        if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startTrip();
        }
    }

    private void stopTrip() {
        // The flag is cleared and the service stopped even when there is no trip to upload.
        driverRef.child("updateLocation").setValue("No");
        stopService(new Intent(this, DriverGPS.class));
        // The trip's name is taken, so a second Stop Trip finds no trip to upload. DriverGPS
        // flushes each line of the trip file, so the upload finds it whole.
        final String tripName = DriverGPS.fileName;
        // A null name means no trip file to upload, for example Stop Trip pressed without a Start
        // Trip.
        if (tripName == null) return;
        DriverGPS.fileName = null;
        // The Handler is bound to the main thread's looper, so the upload starts after this menu
        // click has been handled. The Storage calls themselves run asynchronously.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                uploadTripReport(tripName);
            }
        });
    }

    /**
     * Stores the trip file at trip_reports/<schoolCode>/<routeName>/<tripName>.txt and lists it
     * under the driver's reports, where TripReportFragment finds it.
     */
    private void uploadTripReport(final String tripName) {
        // For tripName "T1" and school code "S01" on route "Route A", this reads <external files
        // dir>/T1.txt and stores it at trip_reports/S01/Route A/T1.txt.
        File tripFile = new File(getExternalFilesDir(null), tripName + ".txt");
        final StorageReference reportRef = FirebaseStorage.getInstance().getReference()
                .child("trip_reports/" + schoolCode + "/" + routeName + "/" + tripName + ".txt");
        // The steps are chained: upload, then ask for the download URL, then record it. The
        // failure listener covers only the upload step.
        reportRef.putFile(Uri.fromFile(tripFile)).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                reportRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        // push() makes a new unique key, so each trip adds its own entry beside
                        // earlier reports.
                        driverRef.child("reports").push().setValue(new Upload(tripName, uri.toString()));
                        Toast.makeText(DriverActivity.this, "Trip report uploaded", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "DriverActivity: trip report upload failed " + e.getMessage());
                Toast.makeText(DriverActivity.this, "Trip report upload failed", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uses the framework FragmentManager, matching android.app.Fragment. replace swaps the
     * container's content without a back-stack entry, so Back leaves the activity. Any exception
     * is only logged.
     */
    public void changeFragmentRoute() {
        try {
            getSupportActionBar().setTitle("Route");
            fragment = new RouteFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_driver, fragment).commit();
        } catch (Exception E) {
            Log.d("Route", E.getMessage());
        }
    }

    /**
     * Same swap as changeFragmentRoute, into the same container.
     */
    public void appInfo() {
        try {
            getSupportActionBar().setTitle("About Us");
            fragment = new AboutDriverFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_driver, fragment).commit();
        } catch (Exception E) {
            Log.d("appInfo", E.getMessage());
        }
    }
}
