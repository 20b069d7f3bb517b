package com.pribelio.schoolbus.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.parent.ParentActivity;
import com.pribelio.schoolbus.models.DriverLocation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Locale;

/**
 * Started service that watches the selected driver's published location. While that driver's trip
 * is marked "Yes", it speaks and posts an alert when the bus comes within BUS_ALERT_RADIUS metres
 * of the parent's stop.
 */
public class ParentAlertZoneService extends Service {

    private Context appContext;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    // IDs
    private int NOTIFICATION_SERVICE = 5600;
    private int NOTIFICATION_ALERT = 5601;
    private static final String TAG_FOREGROUND_SERVICE = "KT_HACKS";
    public static String NOTIFICATION_CHANNEL_ID = "10001";


    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;
    public FirebaseAuth mFirebaseAuth;
    private DatabaseReference sCodeRef;
    private DatabaseReference locationRef, tripRef;
    private ValueEventListener locationListener, tripListener;
    private String schoolCode=null;
    private String schoolName=null;

    private double myStopLat;
    private double myStopLong;

    /**
     * 1 means the trip is running and 0 means it is not. Only the tripStatus listener sets it, and
     * being static it is shared by every instance.
     */
    private static int tripStarted=0;
    private static String DEFAULT_LAT = "13.3392";
    private static String DEFAULT_LONG = "77.1140";

    TextToSpeech speechAlert;

    /**
     * The radius is in metres and is compared with the distanceBetween result.
     */
    private int BUS_ALERT_RADIUS =500;

    private NotificationManager notificationManager ;
    public static String CHANNEL_ID;



    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG_FOREGROUND_SERVICE, "My foreground service onCreate().");

        // This must run before tripStatus and getBusLocation, because it sets sCodeRef.
        getSchoolDetails(); //get school code

        appContext = this.getApplicationContext();

        CHANNEL_ID = getString(R.string.app_name);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Initialisation is asynchronous. A speak call before onInit succeeds produces no speech.
        speechAlert = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    int result = speechAlert.setLanguage(Locale.US);


                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.d(TAG_FOREGROUND_SERVICE, "This Language is not supported");
                    }
                }else {
                    Log.d(TAG_FOREGROUND_SERVICE, "Initilization Failed!");
                }

            }
        });

        tripStatus(); //get trip status from firebase

    }

    private void getSchoolDetails(){

        SharedPreferences sharedPrefs = getSharedPreferences("SCHOOL_DATA", MODE_PRIVATE);
        schoolCode = sharedPrefs.getString("sCode",null);
        schoolName = sharedPrefs.getString("sName",null);

        String myStop_Lat = sharedPrefs.getString("myStopLatitude",null);
        String myStop_Long = sharedPrefs.getString("myStopLongitude",null);

        // Only the latitude is checked for emptiness. When it is empty, both coordinates fall back
        // to the defaults together.
        if(TextUtils.isEmpty(myStop_Lat)){
            myStopLat = Double.valueOf(DEFAULT_LAT);
            myStopLong = Double.valueOf(DEFAULT_LONG);
        } else {
            // Double.valueOf throws NumberFormatException for text that is not a number.
            myStopLat = Double.valueOf(myStop_Lat);
            myStopLong = Double.valueOf(myStop_Long);
        }

        // A restart after a kill runs in a new process, whose picked bus is only in the preferences.
        if (ParentActivity.selectedDriverID == null) {
            ParentActivity.selectedDriverID = getSharedPreferences("PARENT_SHARED_PREF", MODE_PRIVATE).getString("driverID", null);
        }

        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        sCodeRef = dbRef.child(schoolCode);

    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        startForegroundService();
        // After a kill the system restarts the service, and onCreate reruns its setup.
        return START_STICKY;
    }

    private void startForegroundService()
    {
        Log.i("KT_HACKS","Start foreground service.");
        // In this sample, we'll use the same text for the ticker and the expanded notification
        CharSequence text = getText(R.string.set_alert_notification);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                 new Intent(this, ParentActivity.class), 0);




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
            // Send the notification.
            createNotificationChannel();
            startForeground(NOTIFICATION_SERVICE, notification);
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
            notificationManager.notify(NOTIFICATION_SERVICE, notification);
        }

        getBusLocation();
    }


    private void createNotificationChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = CHANNEL_ID;
            String Description = CHANNEL_ID;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(Description);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
    private void getBusLocation() {
        //watch the selected driver's location and alert when the bus nears my stop
        // Each start command calls this, so the listener of an earlier one is removed first.
        if (locationListener != null) {
            locationRef.removeEventListener(locationListener);
        }
        locationRef = sCodeRef.child("Drivers").child(ParentActivity.selectedDriverID).child("myLocation").child("location");
        locationListener = locationRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        DriverLocation busLocation = dataSnapshot.getValue(DriverLocation.class); //latlong location info of the bus

                        // Location updates arrive independently of the trip flag, so any update
                        // seen while tripStarted is 0 is dropped, including ones before the flag
                        // first loads. So is a trip's missing location.
                        if(tripStarted ==1 && busLocation != null) {
                            notifyIfBusNearMyStop(busLocation.getDriverLatitude(), busLocation.getDriverLongitude(), myStopLat, myStopLong);
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    private void notifyIfBusNearMyStop(Double busLat, double busLong, double myStopLat, double myStopLong) {

        float distance[] = new float[1];
        // distanceBetween writes the distance in metres into distance[0].
        Location.distanceBetween(busLat, busLong, myStopLat, myStopLong, distance);

        Log.i("KT_HACKS", " -->notifyIfBusNearMyStop: distance[0]:" + distance[0]);

            // The comparison is strict, in metres: 499.9 m alerts and 500 m does not. Every update
            // inside the radius alerts again.
            if(distance[0]< BUS_ALERT_RADIUS ){



            //raise alarm here
            HashMap<String, String> params = new HashMap<String, String>();
            // Speech plays on the notification stream, so it follows that volume.
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));

            // QUEUE_FLUSH drops any pending utterance, so repeated alerts do not queue up.
            speechAlert.speak(getString(R.string.bus_in_my_zone), TextToSpeech.QUEUE_FLUSH, params);

            // The PendingIntent to launch our activity if the user selects this notification
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ParentActivity.class), 0);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Notification notification  = new Notification.Builder(this, CHANNEL_ID)
                        .setSmallIcon((R.drawable.buslogo))  // the status icon
                        .setTicker(getString(R.string.app_name))  // the status text
                        .setWhen(System.currentTimeMillis())  // the time stamp
                        .setContentTitle(getText(R.string.app_name))  // the label of the entry
                        .setContentText(getString(R.string.bus_in_my_zone))  // the contents of the entry
                        .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                        .setOngoing(false)
                        .build();

                // On Oreo and later, importance and vibration are fixed when a channel is first
                // created, so alerts use their own high-importance channel rather than the
                // foreground one.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, importance);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(mChannel);
                // On Oreo and later the alert uses id 0, so each alert replaces the previous one.
                // onDestroy does not cancel it there.
                notificationManager.notify(0, notification);

            } else {

                Notification notification = new Notification.Builder(this)
                        .setSmallIcon((R.drawable.buslogo))  // the status icon
                        .setTicker(getString(R.string.app_name))  // the status text
                        .setWhen(System.currentTimeMillis())  // the time stamp
                        .setContentTitle(getText(R.string.app_name))  // the label of the entry
                        .setContentText(getString(R.string.bus_in_my_zone))  // the contents of the entry
                        .setContentIntent(contentIntent)  // The intent to send when the entry is clicked
                        .setOngoing(false)
                        .build();
                notificationManager.notify(NOTIFICATION_ALERT, notification);
            }
        }
    }

    private void tripStatus(){

        tripRef = sCodeRef.child("Drivers").child(ParentActivity.selectedDriverID);
        tripListener = tripRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if(dataSnapshot.hasChild("updateLocation")){
                            // The value is compared as text. Anything other than "Yes" or "No"
                            // leaves the flag as it was.
                            String status = dataSnapshot.child("updateLocation").getValue().toString();
                            if(status.equals("Yes")){
                                Log.i("KT_HACKS"," -->trip Started");
                                tripStarted =1;
                            } else if(status.equals("No")){
                                Log.i("KT_HACKS"," -->trip Ended");
                                tripStarted =0;
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i("KT_HACKS","ParentAlertZoneService: onDestroy");
        // The listeners go first, so none speaks or notifies after the engine is shut down.
        tripRef.removeEventListener(tripListener);
        if (locationListener != null) {
            locationRef.removeEventListener(locationListener);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Only the foreground channel is deleted. The alert channel stays.
            notificationManager.deleteNotificationChannel(CHANNEL_ID);
            stopForeground(true);
            stopSelf();

        } else {
            // Below Oreo both the foreground and the alert notifications are cancelled.
            notificationManager.cancel(NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ALERT);
        }

        //Shutdown Text to Speech Engine
        if(speechAlert!=null){
            Log.i("KT_HACKS","speechAlert: onDestroy");
            speechAlert.stop();
            // stop ends any current utterance, and shutdown then releases the engine.
            speechAlert.shutdown();
        }
    }
    }
