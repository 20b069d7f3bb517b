/*
 * Shows a school's buses on a map, with data read from Firebase Realtime Database. onCreateView
 * reads the school code from shared preferences and asks for the map asynchronously. It also shows
 * a blocking dialog and reads the driver ids under the school's Drivers node. It then reads each
 * driver's Users record into name and route slots at the same index. Once every driver's profile
 * reply has arrived, updateBusLocation reads the positions once, and createMarker adds each marker
 * with its icon and geocoded address. A marker tap tracks that one bus with a persistent listener,
 * a map tap goes back to all buses, and the seek bar sets the camera zoom and redraws.
 */
package com.pribelio.schoolbus.fragments.admin;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.models.DriverLocation;
import com.pribelio.schoolbus.models.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * busMap is set only in onMapReady, and the drawing in updateBusLocation, trackSelectedBus and
 * createMarker all goes through it.
 */
public class AllBusesMapView extends Fragment implements OnMapReadyCallback {

    GoogleMap busMap;
    AnimationDrawable animation;

    private String userId;
    public FirebaseAuth mFirebaseAuth;
    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef, sCodeRef;
    TextView textTripStatus;
    /**
     * Static, so the zoom chosen on the seek bar is shared by every instance and lasts beyond one
     * fragment. It starts at 11 and afterwards holds the seek bar's integer progress.
     */
    private static float DEFAULT_ZOOM_MAP = 11.0f;

    private String schoolCode = null;
    private String schoolName = null;
    private String TAG = "KT_HACKS";

    String busLocAddress = "";
    /**
     * Null means every bus is drawn. Non-null means one bus is tracked, the one at index
     * trackingBus. A marker tap sets it and a map tap clears it.
     */
    private Marker mSelectedMarker;
    private User user;
    private double myStopLat, myStopLong;

    private ProgressDialog mProgressDialog;

    /**
     * The three lists run in parallel: index i in each refers to the same driver, in the order the
     * children of Drivers were returned.
     */
    List<String> driverIDList = new ArrayList<>();
    List<String> driverRoute = new ArrayList<>();
    List<String> driverName = new ArrayList<>();

    /**
     * These hold the latest listeners from updateBusLocation and trackSelectedBus, so that the
     * click handlers and the seek bar can detach them before attaching new ones.
     */
    ValueEventListener mSendEventListner;
    ValueEventListener mSendEventTracker;
    TextView tvProgressLabel;
    /**
     * Index into driverIDList of the bus being tracked; createMarker compares it with each
     * marker's index.
     */
    private static int trackingBus;
    /** Profile replies received so far; the map is first drawn when every driver's has come. */
    private int driverReplies;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_all_buses_map_view, container, false);

        textTripStatus = (TextView) root.findViewById(R.id.txtTripStatus);

        // Initialize Firebase Database
        dbObj = FirebaseDatabase.getInstance();

        // Initialize Firebase Connection
        dbRef = dbObj.getReference();
        // This must run after getReference, because getSchoolDetails builds sCodeRef from dbRef.
        // getDriversIds below needs that sCodeRef.
        getSchoolDetails();

        // Initialize animation
        animation = new AnimationDrawable();

        // Initialize Firebase Authentication
        mFirebaseAuth = FirebaseAuth.getInstance();

        // A signed-in user is required here, since getCurrentUser returns null when nobody is
        // signed in.
        userId = mFirebaseAuth.getCurrentUser().getUid().toString().trim();

        // Initialize the Map
        MapFragment mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.busMap);
        // onMapReady is called later with the map; until then busMap stays null.
        mapFragment.getMapAsync(this);

        SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        // The label starts out showing the seek bar's initial progress; later changes go through
        // seekBarChangeListener.
        int progress = seekBar.getProgress();  // get current progress
        tvProgressLabel = (TextView) root.findViewById(R.id.textView);
        tvProgressLabel.setText("Progress: " + progress);

        mProgressDialog = new ProgressDialog(this.getActivity());
        mProgressDialog.setMessage("Please Wait...");
        mProgressDialog.show();
        // The dialog cannot be dismissed by the user; updateBusLocation closes it, or an empty or
        // failed driver read.
        mProgressDialog.setCancelable(false);
        driverIDList.clear();
        // Starting from zero makes the equality test in getDriverDetails succeed exactly once, on
        // the final reply.
        driverReplies = 0;

        // Call a method to get driver IDs
        getDriversIds();

        return root;
    }

    /**
     * Reads the Drivers node once; each child key is a driver's user id. For example, three
     * children give three ids and three profile lookups with indices 0, 1 and 2.
     */
    private void getDriversIds() {
        sCodeRef.child("Drivers").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // get Driver IDs in Drivers sub-child
                for (DataSnapshot driverId : dataSnapshot.getChildren()) {
                    driverIDList.add(driverId.getKey());
                    // One slot per driver, filled by that driver's profile reply in whatever order
                    // the replies arrive.
                    driverName.add(null);
                    driverRoute.add(null);
                }
                // With no drivers no profile reply comes to draw the map and close the dialog.
                if (driverIDList.isEmpty())
                    mProgressDialog.dismiss();
                // Call to a method to get the details of each driver from the Users table
                for (int i = 0; i < driverIDList.size(); i++) {
                    // Each lookup carries its index, so its reply writes the right slot whatever
                    // the order of arrival.
                    getDriverDetails(i);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Reads Users/<driver id> once. A reply that comes after the fragment is detached is ignored
     * and not counted. For example, with three drivers whose replies arrive for 2, 0 and 1,
     * driverReplies becomes 1, 2 and 3, and the third reply draws the map.
     */
    private void getDriverDetails(final int i) {
        dbRef.child("Users").child(driverIDList.get(i)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isAdded()) {
                    user = dataSnapshot.getValue(User.class);
                    // A driver without a user record still counts, with no name or route.
                    if (user == null) user = new User();
                    driverName.set(i, user.getName());
                    driverRoute.set(i, user.getRouteName());

                    // The initial map drawing is triggered by the last reply to arrive.
                    if (++driverReplies == driverIDList.size())
                        updateBusLocation();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * True for null or exactly the empty string; a string of spaces counts as non-empty.
     */
    private static boolean isNullOrEmpty(String str) {
        if (str == null || "".equals(str)) {
            return true;
        }
        return false;
    }

    /**
     * The school code saved under SCHOOL_DATA names the top-level database node that holds this
     * school's Drivers.
     */
    private void getSchoolDetails() {
        SharedPreferences sp = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        schoolCode = sp.getString("sCode", null);
        schoolName = sp.getString("sName", null);

        sCodeRef = dbRef.child(schoolCode);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        busMap = googleMap;

        busMap.getUiSettings().setZoomControlsEnabled(true);
        busMap.getUiSettings().setZoomGesturesEnabled(true);

        // Returns to all-buses mode. The selection is always cleared, but the tracker is detached
        // and all buses redrawn only if a tracker has been attached.
        busMap.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
           public void onMapClick(LatLng latLng){
               mSelectedMarker = null ;
               if(mSendEventTracker!=null){
                   sCodeRef.child("Drivers").removeEventListener(mSendEventTracker);
                   updateBusLocation();
               }

           }

        });

        // The tapped title is matched against "route/name", built the same way as in createMarker.
        // For example, route R1 and name Ann give "R1/Ann". A null route or name becomes the text
        // null on both sides, so those markers still match. If several drivers share a title, each
        // match starts a tracker, and trackingBus ends on the last index. Returning false keeps
        // the map's default tap handling.
        busMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                mSelectedMarker=marker;
                String markerTitle= mSelectedMarker.getTitle();
                if(mSendEventTracker!=null){
                    sCodeRef.child("Drivers").removeEventListener(mSendEventTracker);
                }

                for(int i=0;i<driverIDList.size();i++){

                    String title_msg = driverRoute.get(i)+"/"+driverName.get(i);
                    if (markerTitle.equals(title_msg)){
                        trackingBus= i;
                        trackSelectedBus(trackingBus);
                    }

                }

                return false;
            }
        });

        // Initialize the focus point of the map
        LatLng centrahillLK = new LatLng(7, 81);
        // Starting camera at latitude 7, longitude 81, zoom 7, until the first marker animates it.
        busMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centrahillLK, 7));


    }

    /**
     * One read of all drivers. It clears the map, starts a marker for each driver that has a
     * stored position, and then closes the dialog. Markers appear later because createMarker does
     * its own read. In all-buses mode each marker moves the camera to itself, so the camera ends
     * on whichever marker was drawn last.
     */
    private void updateBusLocation(){

        // Update map markers and icons
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isAdded()) {
                    // first clear the busMap map from previous bus markers
                    busMap.clear();

                    for (int i=0;i<driverIDList.size();i++) {
                        // A driver with no stored position yet has no marker.
                        if (!dataSnapshot.child(driverIDList.get(i)).child("myLocation").hasChild("location"))
                            continue;
                        // get the latitude and longitude values of the drivers; a whole number comes back as a Long
                        double driverLatitude = ((Number) dataSnapshot.child(driverIDList.get(i)).child("myLocation").child("location").child("driverLatitude").getValue()).doubleValue();
                        double driverLongitude = ((Number) dataSnapshot.child(driverIDList.get(i)).child("myLocation").child("location").child("driverLongitude").getValue()).doubleValue();

                        // add bus location to a DriverLocation object
                        DriverLocation currentBusLocation = new DriverLocation();
                        currentBusLocation.setDriverLatitude(driverLatitude);
                        currentBusLocation.setDriverLongitude(driverLongitude);
                        createMarker(i, driverLatitude, driverLongitude);

                    }
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
        // Kept so the seek bar can detach it before drawing again.
        sCodeRef.child("Drivers").addListenerForSingleValueEvent(eventListener);
        mSendEventListner = eventListener;
    }

    /**
     * addValueEventListener fires now and again on every change under Drivers. Each time it clears
     * the map and redraws only the driver at trackBus. It stays attached until a map tap, another
     * marker tap or a seek bar change removes it.
     */
    private void trackSelectedBus(final int trackBus){

        // Update map markers and icons
        ValueEventListener eventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isAdded()) {
                    // first clear the busMap map from previous bus markers
                    busMap.clear();


                        // get the latitude and longitude values of the drivers; a whole number comes back as a Long
                        double driverLatitude = ((Number) dataSnapshot.child(driverIDList.get(trackBus)).child("myLocation").child("location").child("driverLatitude").getValue()).doubleValue();
                        double driverLongitude = ((Number) dataSnapshot.child(driverIDList.get(trackBus)).child("myLocation").child("location").child("driverLongitude").getValue()).doubleValue();

                        // add bus location to a DriverLocation object
                        final DriverLocation currentBusLocation = new DriverLocation();
                        currentBusLocation.setDriverLatitude(driverLatitude);
                        currentBusLocation.setDriverLongitude(driverLongitude);
                        createMarker(trackBus, driverLatitude, driverLongitude);

                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        sCodeRef.child("Drivers").addValueEventListener(eventListener);
        mSendEventTracker = eventListener;
    }

    /**
     * Reads the driver's node again to choose the icon. "Yes" gives the on icon, "No" the off
     * icon, and any other value, or a missing updateLocation, keeps the default marker. The title
     * uses the same "route/name" form that the marker click handler matches against.
     */
    private void createMarker(final int i,final double driverLatitude,final double driverLongitude){

        final MarkerOptions marker = new MarkerOptions().position(new LatLng(driverLatitude, driverLongitude));;

        sCodeRef.child("Drivers").child(driverIDList.get(i)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isAdded()) {
                    if (dataSnapshot.hasChild("updateLocation")) {
                        // check the status of my bus availability
                        String myBusAvl = dataSnapshot.child("updateLocation").getValue().toString();

                        // check the current status of the bus whether it is available or not and update the
                        // marker icon
                        if (myBusAvl.equals("Yes")) {
                            // bus is available -- show bus on marker
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.my_bus_on));
                        } else if (myBusAvl.equals("No")) {
                            // bus is not available -- show bus off marker
                            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.my_bus_off));
                        }
                    }

                    // "None" remains only if getLocationAddress throws; when no address is found
                    // it returns a single space instead.
                    String address="None";
                    try {
                        address=getLocationAddress(driverLatitude,driverLongitude);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // add title and address of the marker
                    marker.title(driverRoute.get(i)+"/"+driverName.get(i)).snippet(address+"\n");
                    marker.getSnippet();

                    Marker myBus = busMap.addMarker(marker);

                    // Camera rule: in all-buses mode every marker animates the camera to itself.
                    // While tracking, only the marker whose index equals trackingBus does, and it
                    // also opens its info window.
                    if(mSelectedMarker!=null) {

                        if(trackingBus==i) {
                            busMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(driverLatitude, driverLongitude), AllBusesMapView.DEFAULT_ZOOM_MAP));
                            myBus.showInfoWindow();
                        }

                    }
                    else {
                        busMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(driverLatitude, driverLongitude), AllBusesMapView.DEFAULT_ZOOM_MAP));
                    }


                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Asks Geocoder for at most one result. It returns a single space when the lookup fails, finds
     * nothing, or the result has no first address line. Otherwise it returns that line with a
     * leading space, for example " 12 Main St".
     */
    private String getLocationAddress(double busLatitude, double busLongitude) throws IOException {
        //getting the current bus location address
        Geocoder myCurrentBusLocation = new Geocoder(this.getActivity(), Locale.getDefault());
        List<Address> resultsCurrent = null;

        try {
            // getting the address of the current stop according to bus's coordinates
            resultsCurrent = myCurrentBusLocation.getFromLocation(busLatitude, busLongitude, 1);
        } catch (IOException e) {
            Log.i(TAG, "getFromLocation Exception ");
            e.printStackTrace();
        }
        if (resultsCurrent == null || resultsCurrent.isEmpty()) {
            return " ";
        }

        // Get the full address of the current stop
        Address currentAddress = resultsCurrent.get(0);



        // The leading space stays in front of the address line that is appended.
        String addressFragments = " ";

        // Get the address line of the current address
        String address = currentAddress.getAddressLine(0);


        String city = currentAddress.getLocality();

        String zip = currentAddress.getPostalCode();

        if (address != null)
            addressFragments += address;
        else {
            return " ";
        }
        return addressFragments;
    }


    /**
     * Each progress change sets the zoom used by later camera moves, for example progress 15 gives
     * zoom 15. It then detaches both listeners and redraws in the current mode: all buses when
     * nothing is selected, otherwise the tracked bus. The fromUser flag is not checked, so changes
     * made in code also redraw.
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            tvProgressLabel.setText("Progress: " + progress);
            AllBusesMapView.DEFAULT_ZOOM_MAP = progress;

            if(mSendEventListner!= null){
                sCodeRef.child("Drivers").removeEventListener(mSendEventListner);
            }

            if(mSendEventTracker!= null){
                sCodeRef.child("Drivers").removeEventListener(mSendEventTracker);
            }

            if (mSelectedMarker==null) {
                updateBusLocation();
            }
            else{

                trackSelectedBus(trackingBus);

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

}
