/*
 * Robolectric tests of the admin's Bus Routes, trip report and All Buses screens inside
 * AdminActivity. Each test first seeds SCH1 with drivers through driver() and moveBus(), and with
 * trip reports through report(), and only then calls admin() to write the school settings and sign
 * in, so the home starts with its data already stored. The tests open screens by navigation id,
 * reach them through routes(), screen() and map(), and check both what is shown and what the
 * screens write back under SCH1/Drivers. homeController is kept so that a test can pause, resume
 * or destroy the home between steps.
 */
package com.pribelio.schoolbus.routes;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pribelio.schoolbus.AppTest;
import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.admin.AdminActivity;
import com.pribelio.schoolbus.fragments.admin.BusRoutes;
import com.pribelio.schoolbus.fragments.admin.PlotTripReportFragment;
import com.pribelio.schoolbus.services.PickParentLocation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoutesTest extends AppTest {

    /**
     * Held so a test can drive the home's lifecycle, such as the pause and resume around a
     * permission answer or the final destroy.
     */
    private ActivityController<AdminActivity> homeController;
    private AdminActivity home;

    /** Signs in as the admin of SCH1 after writing the school's settings. */
    private void admin(String sendTripReports) throws Exception {
        // Every string setting is "No" and every counter is 1, except sendTripReports, which the
        // test picks; null, as the no-flag test passes, leaves the school without that key.
        Map<String, Object> settings = new HashMap<>();
        for (String key : new String[]{"sendSMS", "textLocalAPIKey", "memoSenderName", "sendMemoSMS",
                "enforceRouteName", "enableLangTranslation", "sendVoiceSMS"}) {
            settings.put(key, "No");
        }
        for (String key : new String[]{"currentMemoCount", "maxMemoMessages", "voiceMessageCount",
                "voiceMessageMax", "app_version"}) {
            settings.put(key, 1L);
        }
        settings.put("sendTripReports", sendTripReports);
        // updateChildren merges into SCH1, so the Drivers nodes written earlier by driver() are
        // kept.
        db().child("SCH1").updateChildren(settings);
        addUser("admin@school.in", "admin123", "Admin", "SCH1", "name", "Asha");
        // The home is built from the intent that the login started, so it opens as it would after
        // a real sign-in.
        homeController = Robolectric.buildActivity(AdminActivity.class,
                shadowOf(login("admin@school.in", "admin123")).getNextStartedActivity()).setup();
        home = homeController.get();
        idle();
    }

    /** A driver as the admin's screens store one, with a position published by the driver's phone. */
    private static String driver(String name, String route, double latitude, double longitude, String onTrip) {
        String email = name.toLowerCase() + "@bus.in";
        String uid = addUser(email, "pass123", "Driver", "SCH1", "name", name, "routeName", route,
                "address", route + " depot", "phoneNumber", "900000000" + name.length(), "isLogin", "No",
                "lastTimeUsed", "None");
        Map<String, Object> record = new HashMap<>();
        record.put("email", email);
        record.put("updateLocation", onTrip);
        // setValue replaces the whole driver node, so it must come before moveBus; run the other
        // way round, it would wipe the position.
        db().child("SCH1/Drivers/" + uid).setValue(record);
        moveBus(uid, latitude, longitude);
        return uid;
    }

    private static void moveBus(String uid, double latitude, double longitude) {
        Map<String, Object> location = new HashMap<>();
        location.put("driverLatitude", latitude);
        location.put("driverLongitude", longitude);
        // A driver with no position is made by removing myLocation afterwards, as the All Buses
        // test does for Kiran.
        db().child("SCH1/Drivers/" + uid + "/myLocation/location").setValue(location);
        idle();
    }

    /** A trip report as the driver's stop leaves it: the entry, and its file unless lines is null. */
    private File report(String uid, String route, String name, String lines) throws Exception {
        Map<String, Object> upload = new HashMap<>();
        upload.put("name", name);
        upload.put("url", "None");
        // push() gives each entry its own key, so several reports under one driver do not
        // overwrite one another.
        db().child("SCH1/Drivers/" + uid + "/reports").push().setValue(upload);
        idle();
        // With lines null only the entry exists and no file is written, so the report is listed
        // but its download fails.
        File file = new File(storage.getRoot(), "trip_reports/SCH1/" + route + "/" + name + ".txt");
        if (lines != null) {
            file.getParentFile().mkdirs();
            new FileWriter(file).append(lines).close();
        }
        return file;
    }

    /** The Bus Routes list. */
    private RecyclerView routes() {
        return home.findViewById(R.id.rcvManageSchools);
    }

    private Fragment screen() {
        return home.getFragmentManager().findFragmentById(R.id.main_frame_container_admin);
    }

    /** The map the screen's MapFragment hands out. */
    private GoogleMap map(int id) {
        // The one-element array lets the callback hand the map out; the test idles before reading
        // it, and null comes back if the callback has not run.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) screen().getChildFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static Marker marker(GoogleMap map, String title) {
        // Returns the first marker with that exact title, or null; the title must not be null.
        for (Marker marker : map.getMarkers()) if (title.equals(marker.getTitle())) return marker;
        return null;
    }

    @Test
    public void busRoutesListFilterShowADriverAndAddAStopAtTheCurrentFix() throws Exception {
        // Ravi's route South is the only one matching the filter "sou", so the filter reaches
        // route names and ignores case.
        driver("Dinesh", "North", 12.97, 77.59, "No");
        String ravi = driver("Ravi", "South", 12.91, 77.61, "No");
        admin("Yes");
        open(home, R.id.nav_bus_routes);
        RecyclerView list = routes();
        assertEquals(2, list.getAdapter().getItemCount());
        // The title counts the listed drivers: two here.
        assertEquals("Bus Routes(2)", home.getSupportActionBar().getTitle());

        ((EditText) home.findViewById(R.id.txtFilterName)).setText("sou");
        assertEquals(1, list.getAdapter().getItemCount());
        choose(row(list, 0), R.id.view_item);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(shows(details.getWindow().getDecorView(), "Driver  : Ravi"));
        assertTrue(shows(details.getWindow().getDecorView(), "Email   : ravi@bus.in"));
        details.dismiss();

        // routes.txt holds "number;place" lines; the Add Routes spinner lists them, and entry 1,
        // "Lake View", becomes the stored stop's placeName.
        new FileWriter(new File(home.getExternalFilesDir(null), "routes.txt")).append("1;Main Gate\n2;Lake View\n").close();
        choose(row(list, 0), R.id.add_route);
        assertEquals("Add Routes", home.getSupportActionBar().getTitle());
        assertEquals(PickParentLocation.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        // The permission is asked for once: not again as the screen resumes after a refusal.
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The denial arrives while the screen is paused; on resuming, the next result request must
        // not be the permission request again.
        homeController.pause();
        shadowOf(home).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        homeController.resume();
        assertNotEquals(asked.getAction(), shadowOf(home).getNextStartedActivityForResult().intent.getAction());
        // Granted while the screen is paused, the service it starts again on resuming takes fixes.
        homeController.pause();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        homeController.resume();
        // Resuming after the grant records a second start of PickParentLocation; the first is
        // drained so the second is the one built and created.
        shadowOf(home).getNextStartedService(); // the first resume's
        // Robolectric only records startService: the test runs the service as Android would.
        Intent started = shadowOf(home).getNextStartedService();
        ServiceController<PickParentLocation> gps = Robolectric.buildService(PickParentLocation.class, started).create();
        idle();

        // No fix yet: nothing is stored.
        home.findViewById(R.id.button).performClick();
        idle();
        // Before any fix the button stores nothing under the driver's route.
        assertNull(read("SCH1/Drivers/" + ravi + "/route"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.95);
        fix.setLongitude(77.58);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ((Spinner) home.findViewById(R.id.spinner)).setSelection(1);
        idle();
        home.findViewById(R.id.button).performClick();
        idle();
        // The fix 12.95, 77.58 and the chosen place become one stop under morningRoute, keyed by
        // the same value stored as its stuID and marked attend "Yes".
        Map<?, ?> stops = (Map<?, ?>) read("SCH1/Drivers/" + ravi + "/route/morningRoute");
        assertEquals(1, stops.size());
        Map.Entry<?, ?> stop = stops.entrySet().iterator().next();
        Map<?, ?> place = (Map<?, ?>) stop.getValue();
        assertEquals("Lake View", place.get("placeName"));
        assertEquals(12.95, place.get("placeLatitude"));
        assertEquals(77.58, place.get("placeLongitude"));
        assertEquals("Yes", place.get("attend"));
        assertEquals(stop.getKey(), place.get("stuID"));
        gps.destroy();
        // The screen's view rebuilt lists each stop once.
        Fragment addRoutes = screen();
        // Detach and attach rebuild the fragment's view; the spinner count of 2 matches the two
        // lines of routes.txt, so a rebuild must not append them a second time.
        home.getFragmentManager().beginTransaction().detach(addRoutes).commitNow();
        home.getFragmentManager().beginTransaction().attach(addRoutes).commitNow();
        assertEquals(2, ((Spinner) home.findViewById(R.id.spinner)).getCount());
    }

    @Test
    public void tripReportsListNewestFirstADownloadIsPlottedAndALongPressDeletes() throws Exception {
        String dinesh = driver("Dinesh", "North", 12.97, 77.59, "No");
        admin("Yes");
        // Names read ddMMyyyy_HHmmss; the entries are pushed oldest first, yet the list puts
        // 17122026 at the top and 15122026 at the bottom.
        File older = report(dinesh, "North", "15122026_080000", "12.90;77.50;20261215_080000\n");
        report(dinesh, "North", "16122026_080000",
                "12.91;77.51;20261216_080000\n12.93;77.53;20261216_080500\n12.95;77.55;20261216_081000\n");
        report(dinesh, "North", "17122026_080000", null);
        open(home, R.id.nav_bus_routes);
        choose(row(routes(), 0), R.id.reports_item);
        ListView reports = home.findViewById(R.id.listView);
        assertEquals(3, reports.getCount());
        assertEquals("17122026_080000", reports.getItemAtPosition(0));
        assertEquals("15122026_080000", reports.getItemAtPosition(2));

        // The newest report has no file, so opening it shows the failure toast and plots nothing.
        reports.performItemClick(null, 0, 0);
        idle();
        assertEquals("File Downloaded failed ", ShadowToast.getTextOfLatestToast());

        // The middle report's three "lat;lng;time" lines become three markers titled by their
        // times, and the camera centres on the second point, 12.93, 77.53.
        reports.performItemClick(null, 1, 1);
        idle();
        assertTrue(screen() instanceof PlotTripReportFragment);
        GoogleMap trip = map(R.id.tripMap);
        assertEquals(3, trip.getMarkers().size());
        assertEquals(new LatLng(12.95, 77.55), marker(trip, "20261216_081000").getPosition());
        assertEquals(12.93, trip.getCameraPosition().target.latitude, 1e-9);
        assertEquals(77.53, trip.getCameraPosition().target.longitude, 1e-9);

        open(home, R.id.nav_bus_routes);
        choose(row(routes(), 0), R.id.reports_item);
        reports = home.findViewById(R.id.listView);
        // A long press on the oldest report, once confirmed, deletes both its file and its
        // database entry, and the list drops to two.
        reports.getOnItemLongClickListener().onItemLongClick(reports, null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(older.exists());
        Map<?, ?> left = (Map<?, ?>) read("SCH1/Drivers/" + dinesh + "/reports");
        assertEquals(2, left.size());
        assertFalse(left.toString().contains("15122026_080000"));
        assertEquals(2, reports.getCount());

        // A driver whose user record is gone: his reports open, and All Buses draws his bus.
        open(home, R.id.nav_bus_routes);
        // With the driver's Users record removed, the reports list still reads the two entries and
        // All Buses still draws one marker.
        db().child("Users/" + dinesh).removeValue();
        choose(row(routes(), 0), R.id.reports_item);
        assertEquals(2, ((ListView) home.findViewById(R.id.listView)).getCount());
        open(home, R.id.nav_all_buses);
        assertEquals(1, map(R.id.busMap).getMarkers().size());
        // A report that comes after the admin has signed out reaches no list.
        homeController.pause().stop().destroy();
        report(dinesh, "North", "18122026_080000", null);
    }

    @Test
    public void tripReportsStayClosedUnlessTheSchoolSendsThem() throws Exception {
        driver("Dinesh", "North", 12.97, 77.59, "No");
        admin("No");
        open(home, R.id.nav_bus_routes);
        choose(row(routes(), 0), R.id.reports_item);
        // With sendTripReports "No" the reports item only shows a toast and Bus Routes stays on
        // screen.
        assertEquals("This feature is not enabled for your school", ShadowToast.getTextOfLatestToast());
        assertTrue(screen() instanceof BusRoutes);

        // The driver gone from the school's Drivers since the list was read: no screen, no dialog left up.
        db().child("SCH1/Drivers").removeValue();
        choose(row(routes(), 0), R.id.add_route);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(screen() instanceof BusRoutes);
    }

    @Test
    public void aSchoolWithNoBusesNorReportFlagOpensBusRoutesAndAllBuses() throws Exception {
        // No drivers and no trip-report flag: the title reads zero routes and All Buses leaves no
        // dialog up.
        admin(null);
        open(home, R.id.nav_bus_routes);
        assertEquals("Bus Routes(0)", home.getSupportActionBar().getTitle());
        open(home, R.id.nav_all_buses);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void allBusesShowEachBusATappedBusIsFollowedAndTheSeekBarSetsTheZoom() throws Exception {
        // Dinesh is on a trip ("Yes") and gets the my_bus_on icon; Ravi, with "No", gets
        // my_bus_off.
        String dinesh = driver("Dinesh", "North", 12.97, 77.59, "Yes");
        // A latitude stored as a whole number, and a driver with no position yet.
        driver("Ravi", "South", 13, 77.61, "No");
        // Kiran has no myLocation, so only two of the three drivers get a marker, titled
        // "route/name".
        db().child("SCH1/Drivers/" + driver("Kiran", "East", 12.9, 77.5, "No") + "/myLocation").removeValue();
        admin("Yes");
        // Bus Routes left before its list arrives.
        openBeforeReplies(home, R.id.nav_bus_routes);
        openBeforeReplies(home, R.id.nav_all_buses);
        GoogleMap map = map(R.id.busMap);
        assertEquals(2, map.getMarkers().size());
        Marker north = marker(map, "North/Dinesh");
        assertEquals(new LatLng(12.97, 77.59), north.getPosition());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.my_bus_on), north.getIcon());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.my_bus_off), marker(map, "South/Ravi").getIcon());

        // Tapping a bus follows it: after it moves, only its marker is left, at the new position,
        // and the camera targets it.
        map.clickMarker(north);
        idle();
        moveBus(dinesh, 13, 77.65);
        List<Marker> followed = map.getMarkers();
        assertEquals(1, followed.size());
        assertEquals(new LatLng(13, 77.65), followed.get(0).getPosition());
        assertEquals(new LatLng(13, 77.65), map.getCameraPosition().target);

        ((SeekBar) home.findViewById(R.id.seekBar)).setProgress(15);
        idle();
        assertEquals(15f, map.getCameraPosition().zoom, 0f);
        assertEquals("Progress: 15", ((TextView) home.findViewById(R.id.textView)).getText().toString());

        // A second tap on the followed bus replaces its tracker, so a map tap leaves every bus shown.
        map.clickMarker(map.getMarkers().get(0));
        idle();
        map.clickMap(new LatLng(0, 0));
        idle();
        moveBus(dinesh, 13.02, 77.66);
        assertEquals(2, map.getMarkers().size());
    }
}
