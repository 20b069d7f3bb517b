package com.pribelio.schoolbus.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.driver.DriverActivity;
import com.pribelio.schoolbus.models.DriverLocation;
import com.firebase.client.Firebase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Started service that follows the fused location provider. On each fix that moved at least 20 m
 * it writes the position under the school code and the driver's uid, and it appends the fix to a
 * trip file named after the start time.
 */
public class DriverGPS extends Service implements  GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    private int NOTIFICATION = 5606;
    protected static final String TAG = "KT_HACKS";
    public static String CHANNEL_ID;
    private static NotificationManager notificationManager;

    private static Firebase sCodeRef;

    File testFile;
    BufferedWriter writer;
    public static String userId;
    public static String fileName;

    double latitude;
    double longitude;
    boolean canGetLocation=true;

    private String schoolCode=null;
    public FirebaseAuth mFirebaseAuth;

    FirebaseDatabase db;
    DatabaseReference dbRef;

    Location previousLocation=null;

    long previousTime=0;
    float velocity=0;
    Double CONVERT_TO_KMPH= 3.6;

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    /**
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    // The minimum distance to change Updates in meters
    public static final float MAX_DISTANCE_DIFF_IN_METERS = 20; // 20 meters

    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    private static Location lastLocation;
    FirebaseAuth.AuthStateListener mAuthListener;

    /**
     * Holds references to the list of speed data collected during this service run
     * This is used to calculate Average Speed achieved during this service run
     */
    private static ArrayList<Double> speedList=new ArrayList<>();


    private NotificationManager mNM;


    public DriverGPS() {
    }
    public DriverGPS(Context context) {
        getLocation();
    }
    public String getTripDumpFileName(){
        return fileName;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.i(TAG,"onCreate");

        CHANNEL_ID = getString(R.string.app_name);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            //Create file name by using current time
            fileName = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());

            //Create the file path
            testFile = new File(getExternalFilesDir(null).getPath() + File.separator + fileName + ".txt");

            //Create the file if it does not exist
            if(!testFile.exists()){
                testFile.createNewFile();
            }

            //open stream to write into the file
            writer = new BufferedWriter(new FileWriter(testFile, true));
        }
        catch (IOException e) {
            Log.e(TAG, "Unable to create file " + fileName);
        }

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // This must come after CHANNEL_ID and notificationManager are set, because on Oreo and
        // later it creates the channel from them.
        showNotification(); //<-shows notification

        db = FirebaseDatabase.getInstance(); //create intance of database

        dbRef = db.getReference(); //reference the database to save location onto database

        buildGoogleApiClient();
        getUserID();
        getSchoolDetails();

        // The listener is only created here. startLocationUpdates registers it once the client
        // connects.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if(user==null){
                    Log.i(TAG,"user logged out");
                }
            }
        };


    }


    private void getUserID() {
        mFirebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        if(user == null){
            Log.i("DriverGPS","user id null");
            return;
        }
        else {
            // userId is static and becomes a database key. When no user is signed in it keeps the
            // value from an earlier run, or stays null.
            userId = user.getUid().toString().trim();
        }
    }
    private void getSchoolDetails(){
        SharedPreferences sharedPrefs = getSharedPreferences("SCHOOL_DATA", MODE_PRIVATE);
        schoolCode = sharedPrefs.getString("sCode",null);
        sCodeRef = new Firebase(getString(R.string.firebase_database_link).concat("/"+schoolCode));
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started. Any attempt to bind to it throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "Connected to GoogleApiClient");
        startLocationUpdates();
        canGetLocation = true;

    }

    private void storeToPrevious(Location currLocation, long currentTime_MS){
        // The fix is copied, so later changes to the object the provider passed in cannot alter
        // the stored previous fix.
        previousLocation = new Location(currLocation);
        previousTime = currentTime_MS;
    }
    @Override
    public void onLocationChanged(Location location) {
        //Check whether a new location update is supposed to trigger the speed update or not.
        // If yes then calculate the distance and store the speed.
        //This code could be executing on UI thread..means it could impact UI responsiveness
        boolean isPerformSpeedCalculation=false;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.getString("SELECTED_ROUTE",null);



        // previousTime is 0 only before the first fix of this instance, so the first update never
        // yields a speed.
        if (previousLocation == null || previousTime==0 ) {
            //Previous values are not available, lets assume init condition and hence no speed
        } else{
            //Previous values available, lets calculate the speed now
            isPerformSpeedCalculation = true;
        }


        long currentTime_MS = System.currentTimeMillis();

        if(isPerformSpeedCalculation) {
            // Worked example: 50 m covered between fixes taken 10,000 ms apart is 10 s, giving 5
            // m/s, which is 18 km/h after the 3.6 factor.
            float delTime = (currentTime_MS - previousTime)/ 1000f; //in Seconds
            float totalDistTravelled = location.distanceTo(previousLocation); // in meters
            velocity = totalDistTravelled / delTime; //  m/s
            double DISPLAY_IN_KMPH= velocity * CONVERT_TO_KMPH; // Km/h
            //store the speed for further calculations
            Toast.makeText(this,"Speed: " + String.format("%.2f",DISPLAY_IN_KMPH) + " KMPH",Toast.LENGTH_SHORT).show();
            // speedList is static and never cleared here, so the average logged in onDestroy also
            // counts speeds from earlier runs in the same process.
            speedList.add(DISPLAY_IN_KMPH);
        }



        //Store to Previous Location details for calculating speed in next iteration
        //This has to done before we discard any location update from further processing
        storeToPrevious(location,currentTime_MS);





        // The 20 m filter compares against the last published fix, not the previous one. At 15 m
        // per update a fix is dropped, and the next one, 30 m from the published point, goes out.
        if(lastLocation!=null && lastLocation.distanceTo(location) < MAX_DISTANCE_DIFF_IN_METERS){
            return;
        }
        lastLocation = location;

        latitude = location.getLatitude();
        longitude = location.getLongitude();

        Log.i(TAG,"onLocationChanged latitude:"+latitude + ", longitude:" + longitude);
        DriverLocation myloc = new DriverLocation();

        myloc.setDriverLatitude(location.getLatitude());
        myloc.setDriverLongitude(location.getLongitude());



        //To upadte LatLng on firebase databse
        if (Double.compare(latitude, 0.0) != 0) {
            String lastLocUpdate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            Log.i(TAG,"LatLng is nonzero");

            // This is the same path ParentAlertZoneService listens on for the selected driver, so
            // both sides must keep the key names in step.
            dbRef.child(schoolCode).child("Drivers").child(userId).child("myLocation").child("location").setValue(myloc);
            dbRef.child(schoolCode).child("Drivers").child(userId).child("lastLocUpdate").setValue(lastLocUpdate);

            try {
                // Each line is "latitude;longitude;yyyyMMdd_HHmmss". It is flushed as it is written,
                // so the trip report uploaded on Stop Trip holds every line, before or after onDestroy.
                writer.write(latitude + ";" + (longitude) + ";" + lastLocUpdate +"\n");
                writer.flush();

            } catch (IOException e) {
                Log.e(TAG, "Unable write to file " + fileName);
            }
        }else{
            Log.i(TAG,"LatLng is 0.0");
            Toast.makeText(this,"LatLng is 0.0",Toast.LENGTH_SHORT).show();
        }

    }




    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "Connection onConnectionSuspended");
        // This reconnects straight away. The next onConnected requests location updates again.
        mGoogleApiClient.connect();

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode()) ;
        // After a failed connection nothing retries. The service stays up without updates.
        canGetLocation = false;
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId)
    {
        // Let it continue running until it is stopped.
        super.onStartCommand(intent,flags,startId);
        // START_STICKY lets the system recreate the service after a kill. onCreate then runs again
        // and opens a new trip file.
        return START_STICKY;
    }

    /**
     * Requests location updates using call backs
     * */
    protected void startLocationUpdates() {
        FirebaseAuth.getInstance().addAuthStateListener(mAuthListener);

        //check if the permissions are allowed
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED  ){
            // Without the permission no updates are requested and nothing is reported.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }

    }

    /***
     * Creating location request
     * */

    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Creating Google API client object
     * */

    protected synchronized void buildGoogleApiClient()
    {
        Log.i(TAG, "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // The request is built before connecting because onConnected hands it straight to
        // requestLocationUpdates.
        createLocationRequest();
        mGoogleApiClient.connect();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }
    /**
     * Function to stop/Remove requesting location updates using call backs
     * */
    protected void stopLocationUpdates() {
        Log.i(TAG, "DriverGPS: stopLocationUpdates") ;
        // Removing updates goes through the same client that requested them.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        canGetLocation = false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.i(TAG,"DriverGPS: onDestroy");
        try {
            // Closing flushes the buffered lines, so the file is complete before the media scan
            // sees it.
            writer.close();

            //Scan the file so that file manager is aware of new file
            MediaScannerConnection.scanFile(this,new String[]{testFile.toString()},null,null);

        } catch (IOException e) {
            Log.e(TAG, "Unable to close the file " + fileName);
        }
        // Cancel notifications.
        mNM.cancel(NOTIFICATION);
        stopLocationUpdates();
        // Below Oreo the notification was posted with notify, and mNM.cancel above removes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //check to make sure app is installed on Oreo phone
            // Deleting the channel drops its user settings. The next onCreate recreates it.
            notificationManager.deleteNotificationChannel(CHANNEL_ID);
            stopForeground(true);
            stopSelf();
        }
        //Calculate the Average Speed by adding all the speed values collected till date and dividing them by total number of
        //values
        Double totalSpeed=0.0;
        for(int i=0;i<speedList.size();i++){
            totalSpeed+=speedList.get(i);
        }
        // The average is sum over count: speeds of 18 and 24 km/h give 21 km/h.
        Log.i("KT_SPEED","average Speed: " + (totalSpeed/speedList.size()) + " KMPH");

    }

    /**
     * On Oreo and later the service is promoted to foreground. Below that the same notification is
     * only posted.
     */
    private void showNotification()
    {
        // In this sample, we'll use the same text for the ticker and the expanded notification
        CharSequence text = getText(R.string.not_summary_on_position_sender);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, DriverActivity.class), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon((R.drawable.buslogo))  // the status icon
                    .setTicker(text)  // the status text
                    .setWhen(System.currentTimeMillis())  // the time stamp
                    .setContentTitle(getText(R.string.app_name))  // the label of the entry
                    .setContentText(text)  // the contents of the entry
                    .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                    .setOngoing(false)
                    .build();

            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            // The channel must exist before startForeground uses its id on Oreo and later.
            createNotificationChannel();
            startForeground(NOTIFICATION, notification);
        } else {
            // Set the icon, scrolling text and timestamp
            Notification notification = new Notification.Builder(this)
                    .setSmallIcon((R.drawable.buslogo))  // the status icon
                    .setTicker(text)  // the status text
                    .setWhen(System.currentTimeMillis())  // the time stamp
                    .setContentTitle(getText(R.string.app_name))  // the label of the entry
                    .setContentText(text)  // the contents of the entry
                    .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                    .setOngoing(false)
                    .build();

            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            // Send the notification.
            mNM.notify(NOTIFICATION, notification);
        }
    }


    /**
     * Creates Notification Channels required for Android 8.0 differently
     *
     */

    private void createNotificationChannel(){
        // The channel id, name and description are all the app name. Creating an existing channel
        // again only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = CHANNEL_ID;
            String Description = CHANNEL_ID;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(Description);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public void getLocation() {
    }

}
