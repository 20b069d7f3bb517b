/*
 * Shows a parent the live position of the bus on the route they picked, read from the Firebase
 * Realtime Database. onCreateView loads the school and route data saved in shared preferences,
 * asks for the map, and, when a driver is saved, adds two persistent listeners under the school's
 * node for that driver: one for the trip flag and one for the location. Each location update
 * redraws the map in createMarker, which also fills in the address and distance texts and, when
 * bus alerts are on, the near-stop circle. With no driver saved, it reads the user's route name
 * once and either opens the memo list or asks the parent to pick a route. onDestroyView removes
 * the live listeners.
 */
package com.pribelio.schoolbus.fragments.parent;

import android.app.Fragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.parent.ManageDriversActivity;
import com.pribelio.schoolbus.activities.parent.ParentActivity;
import com.pribelio.schoolbus.models.DriverLocation;
import com.pribelio.schoolbus.models.User;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * BusLocationFragment
 * <p/>
 * To show Bus Live location
 */
public class BusLocationFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Fallback stop coordinates, parsed with Double.valueOf when no stop latitude was saved in
     * SCHOOL_DATA.
     */
    private static String DEFAULT_LAT = "13.3392";
    private static String DEFAULT_LONG = "77.1140";
    private static final float DEFAULT_ZOOM_MAP = 15;
    AnimationDrawable animation;
    private Context appContext;
    public FirebaseAuth mFirebaseAuth;
    /**
     * FirebaseDatabase
     */
    private FirebaseDatabase dbObj;
    /**
     * DatabaseReference
     */
    private DatabaseReference dbRef, sCodeRef;
    /**
     * Google Map
     */
    GoogleMap busMap;
    /**
     * Coordinates of the parent's stop, used as the centre of the stop circle and as the target of
     * every distance check.
     */
    private double myStopLat, myStopLong;
    private String schoolCode = null;
    private String schoolName = null;
    /**
     * Radius in metres, used both for the circles drawn around the stop and as the distance below
     * which the alert circle is added.
     */
    private int BUS_ALERT_RADIUS = 500;
    /**
     * ARGB colours with the alpha in the top byte, so the circles are see-through: 0x4D is about
     * 30% opaque and 0x33 about 20%.
     */
    private int ALERT_RADIUS_COLOR = 0x4DF08080;
    private int MYSTOP_RADIUS_COLOR = 0x335456C4;
    private NotificationManager notificationManager;
    private String TAG = "KT_HACKS";
    private ProgressDialog mProgressDialog;
    private int adDuration = 15000;
    private String userId;
    private User user;
    private String drivePhoneNumber = null;
    /**
     * Version number stored under "app_version"; checkforAppUpdate compares it against a fixed
     * threshold.
     */
    Long latestVersion;
    private DatabaseReference busLocationRef, tripStatusRef;
    private ValueEventListener busLocationListener, tripStatusListener;

    /**
     * Holds the last geocoded address; it keeps its old value when an update carries no location,
     * so the text view shows the previous address again.
     */
    String busLocAddress = "";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bus_location, container, false);
        textTripStatus = (TextView) view.findViewById(R.id.txtTripStatus);
        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        // getSchoolDetails must run first: it sets latestVersion for checkforAppUpdate and
        // sCodeRef, which both database listeners below are built on.
        getSchoolDetails();
        checkforAppUpdate();
        busLocUpdateText = (TextView) view.findViewById(R.id.busUpdates);
        busDistanceText = (TextView) view.findViewById(R.id.text_distance);
        animation = new AnimationDrawable();
        mFirebaseAuth = FirebaseAuth.getInstance();

        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        appContext = getActivity().getApplicationContext();
        // Fills the static route and driver fields in ParentActivity, which the next lines and
        // both listeners read; the trip-status text starts as the route name until the first trip
        // flag arrives.
        getSavedRouteInfo();
        // getCurrentUser is used without a check, so this screen expects a signed-in user.
        userId = mFirebaseAuth.getCurrentUser().getUid().toString().trim();
        textTripStatus.setText(ParentActivity.selectedRouteName);
        MapFragment sMap = ((MapFragment) getChildFragmentManager().findFragmentById(R.id.busMap));
        // The map arrives later in onMapReady; until then busMap is null and location updates are
        // skipped.
        sMap.getMapAsync(this);
        ((ParentActivity) getActivity()).getSupportActionBar().setTitle("My Bus");
        // The live listeners are added only when a driver is saved; onDestroyView relies on this
        // to know whether there is anything to remove.
        if (!isNullOrEmpty(ParentActivity.selectedDriverEmail)) {
            updateBusLocation();
            tripStatus();
        } else {
            // The progress dialog stays up while the Users node is read, and both callbacks below
            // dismiss it.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage("Please Wait...");
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);
            AlertDialog.Builder flageDialog = new AlertDialog.Builder(getActivity());
            flageDialog.setMessage("Please Select a Route");
            flageDialog.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), ManageDriversActivity.class);
                    startActivity(intent);
                }
            });
            // The route-picker alert is built now but shown only if the saved route name turns out
            // not to be an invalid one.
            final AlertDialog alert = flageDialog.create();
            alert.setCancelable(false);

            // Reads the whole Users node once and then picks out this user's routeName;
            // String.valueOf turns a missing value into the text "null", which then falls through
            // to the route picker.
            dbRef.child("Users").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String pRoute = String.valueOf(dataSnapshot.child(userId).child("routeName").getValue());
                    // Only these three spellings count as invalid. Any other value, such as
                    // "INValid", or no route name ("null"), shows the route picker instead.
                    if (pRoute.equals("INVALID") || pRoute.equals("Invalid") || pRoute.equals("invalid"))
                        try {
                            // An invalid route swaps this fragment for the memo list in the
                            // parent's main container; any failure here is logged instead of
                            // thrown.
                            Fragment parentMemoListFragment = new ParentMemoList();
                            getFragmentManager().beginTransaction().replace(R.id.main_frame_container_parent, parentMemoListFragment).commit();
                        } catch (Exception e) {
                            Log.d("Parent Memo List", e.getMessage());
                        }
                    else alert.show();
                    mProgressDialog.dismiss();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    mProgressDialog.dismiss();
                    Toast.makeText(getActivity(), databaseError.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        return view;
    }

    /**
     * Builds and shows an info dialog whose only button closes it.
     */
    private static void showDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("This feature is not supported by your school");
        builder.setIcon(R.drawable.ic_info);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog1, int id) {
                dialog1.cancel();
            }
        });
        builder.show();
    }

    /**
     * True for null or an empty string; a string of spaces counts as not empty.
     */
    private static boolean isNullOrEmpty(String m) {
        if (m == null || "".equals(m))
            return true;
        return false;
    }

    /**
     * Every value defaults to null when the key was never saved, so a fresh install leaves
     * selectedDriverEmail null and onCreateView takes the route-picker branch.
     */
    private void getSavedRouteInfo() {
        SharedPreferences shpref = getActivity().getSharedPreferences("PARENT_SHARED_PREF", Context.MODE_PRIVATE);
        ParentActivity.selectedDriverEmail = shpref.getString("driverEmail", null);
        ParentActivity.selectedDriverID = shpref.getString("driverID", null);
        ParentActivity.selectedDriverName = shpref.getString("driverName", null);
        ParentActivity.selectedRouteName = shpref.getString("driverRoute", null);

    }

    /**
     * getDriverPhoneNumber
     *
     * @param driveremail
     */
    private void getDriverPhoneNumber(String driveremail) {
        getDriverId(driveremail);
    }

    /**
     * getDriverId
     *
     * @param driveremail
     */
    private void getDriverId(final String driveremail) {

        // Looks up drivers of this school whose email equals the given one; each match's key is
        // passed on, so with duplicate emails several detail reads start and the phone number from
        // the last one to answer wins.
        sCodeRef.child("Drivers").orderByChild("email").equalTo(driveremail).addListenerForSingleValueEvent(new ValueEventListener() {
            String driverID;

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                while (iterator.hasNext()) {
                    driverID = iterator.next().getKey();
                    getDriverDetails(driverID);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * getDriverDetails
     *
     * @param driverId
     */
    private void getDriverDetails(String driverId) {
        // Reads the driver's profile from the top-level Users node, not from under the school
        // code; the isAdded check drops the answer if the fragment has been detached meanwhile.
        DatabaseReference driverRef = dbRef.child("Users").child(driverId);
        driverRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isAdded()) {
                    user = dataSnapshot.getValue(User.class);
                    drivePhoneNumber = user.getPhoneNumber();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * GET SCHOOL DETAILS FROM SHARED PREFERENCE
     */
    private void getSchoolDetails() {
        // Missing keys yield null, or 0 for the version, which never triggers the update dialog.
        SharedPreferences prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        schoolCode = prefs.getString("sCode", null);
        schoolName = prefs.getString("sName", null);
        String myStopLatStr = prefs.getString("myStopLatitude", null);
        String myStopLongStr = prefs.getString("myStopLongitude", null);
        latestVersion = prefs.getLong("app_version", 0);
        // Only the latitude string is tested; the saved longitude is parsed on the same branch, so
        // the two are expected to be saved together.
        if (TextUtils.isEmpty(myStopLatStr)) {
            myStopLat = Double.valueOf(DEFAULT_LAT);
            myStopLong = Double.valueOf(DEFAULT_LONG);
        } else {
            myStopLat = Double.valueOf(myStopLatStr);
            myStopLong = Double.valueOf(myStopLongStr);
        }
        // find your current school code
        sCodeRef = dbRef.child(schoolCode);
    }

    /**
     * For example, a stored version of 50 shows the update dialog, while 49 or the default 0 only
     * logs.
     */
    public void checkforAppUpdate() {
        if (latestVersion > 49) {
            appUpdateMessage(getString(R.string.app_update_message));
        } else {
            Log.i("KT_HACKS", "no app update");
        }
    }

    /**
     * The OK button opens the app's store page in a browsable view; Cancel just closes the dialog,
     * which cannot be dismissed any other way.
     */
    private void appUpdateMessage(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.pribelio.schoolbus"));
                startActivity(intent);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setMessage(msg);
        AlertDialog alertdialog = builder.create();
        alertdialog.setCancelable(false);
        alertdialog.show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Storing the map here is what lets the location listener start drawing.
        busMap = googleMap;

        busMap.getUiSettings().setZoomControlsEnabled(true);
        busMap.getUiSettings().setZoomGesturesEnabled(true);
        // Fixed starting view at zoom 7; the first location update animates the camera to the bus
        // at DEFAULT_ZOOM_MAP.
        busMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(7.0000, 81.0000), 7));
    }

    TextView textTripStatus, busLocUpdateText, busDistanceText;

    // Trip Status
    private void tripStatus() {
        // Listens on the whole driver node, so any change under it, not only the trip flag, fires
        // this callback.
        tripStatusRef = sCodeRef.child("Drivers").child(ParentActivity.selectedDriverID);
        tripStatusListener = tripStatusRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (isAdded()) {
                    // "Yes" marks the trip as started in green and "No" as ended in red; any other
                    // value keeps the previous busTripStatus, which is shown again.
                    if (dataSnapshot.hasChild("updateLocation")) {
                        String startend = dataSnapshot.child("updateLocation").getValue().toString();
                        if (startend.equals("Yes")) {
                            ParentActivity.busTripStatus = "Started";
                            textTripStatus.setTextColor(getResources().getColor(R.color.tripColorGreen));
                        } else if (startend.equals("No")) {
                            ParentActivity.busTripStatus = "Ended";
                            textTripStatus.setTextColor(Color.RED);
                        }
                        textTripStatus.setText(ParentActivity.busTripStatus);
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    // Bus Update location from firbase
    private void updateBusLocation() {
        // A persistent listener, so each location write redraws the bus marker once the map is
        // there.
        busLocationRef = sCodeRef
                .child("Drivers")
                .child(ParentActivity.selectedDriverID)
                .child("myLocation")
                .child("location");
        busLocationListener = busLocationRef
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Updates that arrive before the map is ready or after detaching are
                        // dropped, not queued; the next write redraws everything.
                        if (isAdded() && busMap != null) {
                            DriverLocation busLocObj = dataSnapshot.getValue(DriverLocation.class);

                            createMarker(busLocObj);
                            // Runs after createMarker because createMarker is what refreshes
                            // busLocAddress.
                            busLocUpdateText.setText(busLocAddress);

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    /**
     * Straight-line distance from Location.distanceBetween, in metres, turned into kilometres with
     * two decimals; for example 1234.5 m becomes 1.2345 and is shown as "1.23". No travel time is
     * worked out.
     */
    private void calulateTimeToReach(Double driverLatitude, double driverLongitude, double myStopLat, double myStopLong) {

        float distance[] = new float[1];
        Location.distanceBetween(driverLatitude, driverLongitude, myStopLat, myStopLong, distance);

        float distanceInKm = distance[0] / (1000);
        String distanceInKmStr = String.format("%.02f", distanceInKm);
        busDistanceText.setText("Bus is " + distanceInKmStr + "KM away from you");

    }

    /**
     * notifyIfBusNearMyStop
     *
     * @param driverLatitude
     * @param driverLongitude
     * @param myStopLat
     * @param myStopLong
     */
    private void notifyIfBusNearMyStop(Double driverLatitude, double driverLongitude, double myStopLat, double myStopLong) {

        // Called right after calulateTimeToReach, so this replaces the kilometre text with the raw
        // distance in metres.
        float distance[] = new float[1];
        Location.distanceBetween(driverLatitude, driverLongitude, myStopLat, myStopLong, distance);
        busDistanceText.setText("Bus is " + distance[0] + " away from you");
        // For example 420 m is below 500 m, so a second circle in the alert colour is drawn over
        // the stop circle; at 500 m or more nothing more is drawn.
        if (distance[0] < BUS_ALERT_RADIUS) {
            drawBusRadiusCircle(myStopLat, myStopLong, ALERT_RADIUS_COLOR);
        }
    }

    /**
     * Every circle uses BUS_ALERT_RADIUS as its radius; only the colour differs between the stop
     * circle and the alert circle.
     */
    private void drawBusRadiusCircle(double lat, double lng, int color) {
        LatLng myStopLocation = new LatLng(lat, lng);
        busMap.addCircle(new CircleOptions().center(myStopLocation)
                .radius(BUS_ALERT_RADIUS)
                .strokeWidth(5)
                .strokeColor(color)
                .fillColor(color));

    }

    /**
     * Asks the Geocoder for at most one result at the bus position; lookup errors are logged and
     * treated like an empty result.
     */
    private String getLocationAddress(DriverLocation busLocObj) throws IOException {
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(busLocObj.getDriverLatitude(), busLocObj.getDriverLongitude(), 1);

        } catch (IOException e) {
            Log.i("KT_HACKS", "getFromLocation Exception ");
            e.printStackTrace();
        }

        // With no result the address becomes a single space, so the text view is blanked, not left
        // with the old address.
        if (addresses == null || addresses.isEmpty()) {
            return " ";
        }
        // Use the first address line of the first result
        Address address = addresses.get(0);
        // The result always starts with a space, with the first address line appended when
        // present.
        String message = " ";

        if (address.getAddressLine(0) != null) {
            message += address.getAddressLine(0);
        }

        return message;
    }

    // Update Bus location on Marker
    private void createMarker(DriverLocation busLocObj) {
        // Clearing first removes the previous marker and circles, so each update leaves exactly
        // one bus marker and fresh circles on the map.
        busMap.clear();
        if (busLocObj == null || "".equals(busLocObj)) {
            Log.i("KT_HACKS", "location is null. BIG PROBLEM");
            Toast.makeText(getActivity(), " createMarker location is null", Toast.LENGTH_LONG).show();
        } else {

            MarkerOptions markerOpt = new MarkerOptions().position(
                    new LatLng(busLocObj.getDriverLatitude(), busLocObj.getDriverLongitude()));
            // Marker uses the bus drawable; its title and snippet come from the static route and
            // driver name.
            markerOpt.icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_map));

            try {
                busLocAddress = getLocationAddress(busLocObj);
            } catch (IOException e) {
                e.printStackTrace();
            }
            markerOpt.title("Route: " + ParentActivity.selectedRouteName);
            markerOpt.snippet(ParentActivity.selectedDriverName);

            busMap.addMarker(markerOpt);
            // The camera follows the bus at zoom 15 on every update.
            busMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(busLocObj.getDriverLatitude(), busLocObj.getDriverLongitude()), DEFAULT_ZOOM_MAP));
            // The stop circle is drawn on every update, whether or not alerts are on.
            drawBusRadiusCircle(myStopLat, myStopLong, MYSTOP_RADIUS_COLOR);
            boolean busAlerts = false;
            // Distance text and alerts need appContext to read the BusAlerts flag; without it only
            // the marker and stop circle are drawn.
            if (appContext == null) {
                Log.i(TAG, "createMarker: appContext is null");
            } else {
                Context context = appContext;
                SharedPreferences prefs = context.getSharedPreferences("SCHOOL_DATA",
                        Context.MODE_PRIVATE);
                // Bus alerts are off unless the BusAlerts flag was saved as true in SCHOOL_DATA.
                busAlerts = prefs.getBoolean("BusAlerts", false);
                calulateTimeToReach(busLocObj.getDriverLatitude(), busLocObj.getDriverLongitude(),
                        myStopLat, myStopLong);
                if (busAlerts)
                    notifyIfBusNearMyStop(busLocObj.getDriverLatitude(), busLocObj.getDriverLongitude(),
                            myStopLat, myStopLong);
            }
        }

    }

    /**
     * Removes the live listeners that onCreateView added, so a view created again adds its own.
     */
    @Override
    public void onDestroyView() {
        // Both listeners are added together, so a non-null location listener also means the trip
        // listener exists.
        if (busLocationListener != null) {
            busLocationRef.removeEventListener(busLocationListener);
            tripStatusRef.removeEventListener(tripStatusListener);
        }
        super.onDestroyView();
    }

}
