/*
 * Lets an admin pick a stop name read from a local routes.txt file and save it, with the device's
 * current GPS position, as a new entry under a driver's morning route in Firebase Realtime
 * Database. onCreateView loads the school code and driver ID from shared preferences, reads and
 * parses the file into the spinner, and wires the button. The spinner callback records the chosen
 * name, which the button handler later writes alongside the coordinates. onResume asks once for
 * fine-location permission and starts the PickParentLocation service, and onPause stops it again.
 */
package com.pribelio.schoolbus.fragments.admin;

import android.Manifest;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.admin.AdminActivity;
import com.pribelio.schoolbus.services.PickParentLocation;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class AddBusRoutes extends Fragment implements AdapterView.OnItemSelectedListener {
    private ProgressDialog mProgressDialog;
    private Spinner spinner;
    private String schoolCode = null, schoolName = null;
    private File testFile;
    /**
     * Raw lines of routes.txt, filled by readStopNamesFromFile and consumed by parseReadLines;
     * cleared before each read.
     */
    final List<String> lines = new LinkedList<>();
    /**
     * The same list object backs the spinner adapter, so it is cleared and refilled rather than
     * replaced.
     */
    final ArrayList<String> stopNames = new ArrayList<>();
    /**
     * selectedStopName is set only by onItemSelected and stays null until the spinner reports a
     * selection.
     */
    private String selectedStopName, driverUserID;
    private String TAG = "KT_HACKS";
    /**
     * Kept per fragment instance, so the permission dialog appears at most once while this
     * instance lives.
     */
    private boolean askedForLocation = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_memo_recipient, container, false);

        spinner = v.findViewById(R.id.spinner);
        Button button = v.findViewById(R.id.button);
        TextView title = v.findViewById(R.id.textSpinnerTitle);

        // Must run before any click, because getSetCurrentLocation builds the database path from
        // schoolCode and driverUserID.
        getSchoolDetails();
        title.setText("Select Stop Name ");

        mProgressDialog = new ProgressDialog(getActivity());
        ((AdminActivity) getActivity()).getSupportActionBar().setTitle("Add Routes");

        // Needs spinner assigned first, since parseReadLines attaches its adapter to it.
        readStopNamesFromFile();

        spinner.setOnItemSelectedListener(this);
        button.setText("Add Stop");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSetCurrentLocation();
            }
        });
        return v;
    }

    private void getSetCurrentLocation() {
        PickParentLocation pickParentLocation = new PickParentLocation();

        DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        // push().getKey() makes a unique key on the client without writing anything; it names the
        // new route entry and is also stored in its stuID field.
        String stuID = database.push().getKey();

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please Wait...");
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);

        // When no location is available, nothing is written and the dialog simply closes with no
        // message.
        if (pickParentLocation.canGetLocation()) {
            double latitude = pickParentLocation.getLatitude();
            double longitude = pickParentLocation.getLongitude();
            getLocationAddress(latitude, longitude);
            // Each setValue writes one child of
            // schoolCode/Drivers/driverUserID/route/morningRoute/key, e.g. code "S1" and driver
            // "d7" give S1/Drivers/d7/route/morningRoute/key/placeLatitude.
            database.child(schoolCode).child("Drivers").child(driverUserID).child("route").child("morningRoute")
                    .child(stuID).child("placeLatitude").setValue(latitude);
            database.child(schoolCode).child("Drivers").child(driverUserID).child("route").child("morningRoute")
                    .child(stuID).child("placeLongitude").setValue(longitude);
            database.child(schoolCode).child("Drivers").child(driverUserID).child("route").child("morningRoute")
                    .child(stuID).child("placeName").setValue(selectedStopName);
            database.child(schoolCode).child("Drivers").child(driverUserID).child("route").child("morningRoute")
                    .child(stuID).child("attend").setValue("Yes");
            database.child(schoolCode).child("Drivers").child(driverUserID).child("route").child("morningRoute")
                    .child(stuID).child("stuID").setValue(stuID);
            Toast.makeText(getActivity(), "" + getLocationAddress(latitude, longitude), Toast.LENGTH_LONG).show();
        }
        // setValue is asynchronous, so the dialog closes once the writes are issued, not when they
        // finish.
        mProgressDialog.dismiss();
    }


    private String getLocationAddress(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        List<Address> addresses = null;

        try {

            // Asks for at most one result; on IOException the stack trace is printed, addresses
            // stays null and an empty string is returned.
            addresses = geocoder.getFromLocation(latitude, longitude, 1);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // geocoder unavailable or no match for these coordinates
        if (addresses == null || addresses.isEmpty()) {
            return "";
        }
        // Parts are joined with spaces; a missing locality or postal code is null and shows up as
        // the text "null" through string concatenation.
        String address = addresses.get(0).getAddressLine(0) + " " + addresses.get(0).getLocality()
                + " " + addresses.get(0).getPostalCode();
        return address;
    }




    private void readStopNamesFromFile() {
        try {
            // A missing file is created empty, so on first run the spinner has no items.
            testFile = new File(getActivity().getExternalFilesDir(null).getPath() + File.separator + "routes.txt");

            if (!testFile.exists())     //if file does not exists, create one
                testFile.createNewFile();

            lines.clear();
            // Reads the whole file as UTF-8 into lines before any parsing starts.
            Scanner scan = new Scanner(new FileInputStream(testFile), "UTF-8");

            while (scan.hasNextLine()) {
                lines.add(scan.nextLine());
            }
            scan.close();
            parseReadLines();
        } catch (IOException e) {
            Log.e(TAG, "readStopNamesFromFile: " + e);
        }
    }

    /**
     * Each line is split on ";" and field 1 is taken as the stop name, e.g. "7;Main Gate" gives
     * "Main Gate". A line without a stop name, such as a blank one, is skipped.
     */
    private void parseReadLines() {
        try {
            // A rebuilt view reads the file again, so the names of the last reading go first.
            stopNames.clear();
            for (int i = 0; i < lines.size(); i++) {
                String lineOfData = lines.get(i);
                String[] split_routes = lineOfData.split(";");
                // Without a limit, split drops trailing empty fields, so "7;" gives one field and
                // is skipped; extra fields are ignored, e.g. "3;Park Road;north" gives "Park
                // Road".
                if (split_routes.length > 1)
                    stopNames.add(split_routes[1]);
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, stopNames);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
        } catch (Exception e) {
            Log.e(TAG, "parseReadLines: " + e);
        }
    }

    private void getSchoolDetails() {
        // Values come from the private "SCHOOL_DATA" preferences; a missing key yields the literal
        // text "null".
        SharedPreferences prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        schoolCode = prefs.getString("sCode", "null");
        schoolName = prefs.getString("sName", "null");
        driverUserID = prefs.getString("driverUserID", "null");
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        selectedStopName = adapterView.getItemAtPosition(i).toString();
        Toast.makeText(adapterView.getContext(), "Selected: " + selectedStopName, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Not a Fragment override; it pops the back stack only when it holds an entry and otherwise
     * does nothing.
     */
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "AddBusRoutes: start GPS Service");
        // PickParentLocation takes fixes only with the fine-location permission, asked for once per
        // opening. The dialog pauses this screen, so the service starts again once it is granted.
        if (!askedForLocation && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            askedForLocation = true;
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        // Started on every resume; a start request for a service that is already running is
        // delivered to that same instance.
        Intent intent = new Intent(getActivity(), PickParentLocation.class);
        getActivity().startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "AddBusRoutes: Stop GPS Service");
        // Pairs with onResume so that location updates run only while this screen is in the
        // foreground.
        Intent intent = new Intent(getActivity(), PickParentLocation.class);
        getActivity().stopService(intent);
    }
}
