/*
 * Reads the trip file from the app's external files folder into two parallel lists, then asks the
 * map fragment for its map and draws the points once it is ready. The lists are filled in
 * onCreateView before getMapAsync, so onMapReady finds them loaded. A missing or unreadable file
 * is only logged and leaves the lists empty, which gives a map with zoom controls and no markers.
 */
package com.pribelio.schoolbus.fragments.admin;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.admin.AdminActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Plots the trip that TripReportFragment downloaded into loadFile.txt: one marker per
 * "latitude;longitude;yyyyMMdd_HHmmss" line, titled with its time, and the camera on the trip.
 */
public class PlotTripReportFragment extends Fragment implements OnMapReadyCallback {

    private static final float DEFAULT_ZOOM_MAP = 15;
    GoogleMap tripMap;
    /**
     * These lists run in parallel: the time at index i titles the marker for the point at index i.
     */
    final List<LatLng> tripPoints = new ArrayList<>();
    final List<String> tripTimes = new ArrayList<>();
    private String TAG = "KT_HACKS";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_plot_trip_report, container, false);
        ((AdminActivity) getActivity()).getSupportActionBar().setTitle("Trip Plot");

        // The file is read before the map is asked for, so onMapReady has the points to draw.
        readTripFile();

        MapFragment mapFragment = (MapFragment) getChildFragmentManager().findFragmentById(R.id.tripMap);
        mapFragment.getMapAsync(this);
        return rootView;
    }

    /**
     * A line that does not hold two numbers is logged and skipped.
     */
    private void readTripFile() {
        // Cleared first so that a view created again does not plot each fix twice.
        tripPoints.clear();
        tripTimes.clear();
        File tripFile = new File(getActivity().getExternalFilesDir(null), "loadFile.txt");
        try {
            // A missing file throws FileNotFoundException here, which is an IOException, and
            // control skips to the log below.
            Scanner scan = new Scanner(new FileInputStream(tripFile), "UTF-8");
            while (scan.hasNextLine()) {
                String[] fix = scan.nextLine().split(";");
                try {
                    // A line with one field or a non-number throws and is caught below. A line
                    // such as "12.5;77.25" with no third field still gives the point (12.5, 77.25)
                    // with an empty title.
                    tripPoints.add(new LatLng(Double.parseDouble(fix[0]), Double.parseDouble(fix[1])));
                    tripTimes.add(fix.length > 2 ? fix[2] : "");
                } catch (RuntimeException e) {
                    Log.e(TAG, "readTripFile: " + e);
                }
            }
            scan.close();
        } catch (IOException e) {
            Log.e(TAG, "readTripFile: " + e);
        }
    }

    /**
     * The camera centres on the middle of the box that holds every fix.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        tripMap = googleMap;
        tripMap.getUiSettings().setZoomControlsEnabled(true);
        if (tripPoints.isEmpty()) {
            return;
        }
        // The bounds start at opposite extremes so the first point sets all four. Points (12.0,
        // 77.0) and (13.0, 78.0) give the centre (12.5, 77.5).
        double minLat = 90, maxLat = -90, minLong = 180, maxLong = -180;
        for (int i = 0; i < tripPoints.size(); i++) {
            LatLng point = tripPoints.get(i);
            tripMap.addMarker(new MarkerOptions().position(point).title(tripTimes.get(i)));
            minLat = Math.min(minLat, point.latitude);
            maxLat = Math.max(maxLat, point.latitude);
            minLong = Math.min(minLong, point.longitude);
            maxLong = Math.max(maxLong, point.longitude);
        }
        // Only the centre depends on the points; the zoom stays at DEFAULT_ZOOM_MAP whatever their
        // spread.
        tripMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng((minLat + maxLat) / 2, (minLong + maxLong) / 2), DEFAULT_ZOOM_MAP));
    }
}
