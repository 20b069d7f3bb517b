/*
 * Drives the driver side of the app through Robolectric: a driver in school SCH1 signs in to
 * DriverActivity, and the tests exercise its route list, Start Trip and Stop Trip. Start Trip asks
 * for fine location, sets updateLocation to "Yes" and starts DriverGPS. The tests build that
 * service by hand from the recorded start intent and feed it simulated GPS fixes. Each test then
 * reads back what DriverGPS published to the database, wrote to its trip file, uploaded on Stop
 * Trip, or showed as a speed toast. The driver id set during setup is kept in a field and used to
 * build every database path.
 */
package com.pribelio.schoolbus.driver;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.google.firebase.storage.FirebaseStorage;
import com.pribelio.schoolbus.AppTest;
import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.driver.DriverActivity;
import com.pribelio.schoolbus.services.DriverGPS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DriverTest extends AppTest {

    /**
     * Application used to grant permissions, to read which services were started or stopped, and
     * to find the external files directory that holds the trip file.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Id that addUser returns for the driver; every SCH1/Drivers path is built from it.
     */
    private String driver;

    /**
     * Creates the driver on route Route7 and sets updateLocation to "No", so a test can see Start
     * Trip turn it to "Yes". Then signs in to the driver home.
     */
    private DriverActivity driverHome() throws Exception {
        driver = addUser("ravi@bus.in", "ravi123", "Driver", "SCH1", "name", "Ravi", "routeName", "Route7");
        db().child("SCH1/Drivers/" + driver + "/updateLocation").setValue("No");
        return signIn("ravi@bus.in", "ravi123");
    }

    /**
     * Builds a GPS-provider fix for the given point, stamped with the current wall-clock time.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Start Trip, with the permission granted, and the DriverGPS that it starts, running. */
    private ServiceController<DriverGPS> startTrip(DriverActivity home) {
        // Granting the permission first lets Start Trip start the service at once instead of
        // asking for it, which it otherwise does.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_start_trip));
        // Robolectric only records startService, so the service is built from the intent the
        // activity sent, and create() runs its onCreate.
        ServiceController<DriverGPS> gps = Robolectric.buildService(DriverGPS.class, shadowOf(app).getNextStartedService()).create();
        idle();
        return gps;
    }

    @Test
    public void homeShowsTheRouteStops() throws Exception {
        driver = addUser("ravi@bus.in", "ravi123", "Driver", "SCH1", "name", "Ravi", "routeName", "Route7");
        String route = "SCH1/Drivers/" + driver + "/route/morningRoute";
        db().child(route).push().child("placeName").setValue("Main Gate");
        db().child(route).push().child("placeName").setValue("Temple Road");
        db().child(route).push().child("placeLatitude").setValue(12.9); // stored with no stop name
        DriverActivity home = signIn("ravi@bus.in", "ravi123");

        ListView stops = home.findViewById(R.id.listView);
        // The entry without a placeName is left out, so two of the three pushed entries appear, in
        // push order.
        assertEquals(2, stops.getAdapter().getCount());
        assertEquals("Main Gate", stops.getAdapter().getItem(0));
        assertEquals("Temple Road", stops.getAdapter().getItem(1));
    }

    @Test
    public void startTripAsksForLocationThenPublishesMovesOf20mAndWritesTheTripFile() throws Exception {
        DriverActivity home = driverHome();
        // Without the permission, Start Trip only requests it: no service starts and
        // updateLocation stays "No".
        home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_start_trip));
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("No", read("SCH1/Drivers/" + driver + "/updateLocation"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Feeding back a grant completes Start Trip: updateLocation becomes "Yes" and DriverGPS is
        // started.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Yes", read("SCH1/Drivers/" + driver + "/updateLocation"));
        ServiceController<DriverGPS> gps = Robolectric.buildService(DriverGPS.class, shadowOf(app).getNextStartedService()).create();
        idle();

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The first fix is published, and lastLocUpdate is stamped as eight digits, an underscore
        // and six digits.
        shadowOf(locationManager).simulateLocation(fix(12.9716, 77.5946));
        idle();
        Map<?, ?> published = (Map<?, ?>) read("SCH1/Drivers/" + driver + "/myLocation/location");
        assertEquals(12.9716, published.get("driverLatitude"));
        assertEquals(77.5946, published.get("driverLongitude"));
        assertTrue(((String) read("SCH1/Drivers/" + driver + "/lastLocUpdate")).matches("\\d{8}_\\d{6}"));

        shadowOf(locationManager).simulateLocation(fix(12.9717, 77.5946)); // about 11 m on
        idle();
        // 0.0001 degrees of latitude is about 11 m, under the 20 m step, so the published latitude
        // stays 12.9716.
        assertEquals(12.9716, read("SCH1/Drivers/" + driver + "/myLocation/location/driverLatitude"));
        shadowOf(locationManager).simulateLocation(fix(12.9736, 77.5946)); // about 220 m on
        idle();
        // 0.002 degrees is about 220 m, so this fix replaces the published position.
        assertEquals(12.9736, read("SCH1/Drivers/" + driver + "/myLocation/location/driverLatitude"));

        // Destroying the service runs onDestroy. The file then holds only the two published fixes,
        // one line each, as latitude;longitude;timestamp.
        gps.destroy();
        List<String> lines = Files.readAllLines(new File(app.getExternalFilesDir(null), DriverGPS.fileName + ".txt").toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).matches("12\\.9736;77\\.5946;\\d{8}_\\d{6}"));
    }

    @Test
    public void aTripSouthOfTheEquatorIsPublishedAndWritten() throws Exception {
        // A negative latitude checks that the sign survives both into the database and into the
        // first line of the trip file.
        ServiceController<DriverGPS> gps = startTrip(driverHome());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(-33.8688, 151.2093));
        idle();
        assertEquals(-33.8688, read("SCH1/Drivers/" + driver + "/myLocation/location/driverLatitude"));
        gps.destroy();
        assertTrue(Files.readAllLines(new File(app.getExternalFilesDir(null), DriverGPS.fileName + ".txt").toPath())
                .get(0).startsWith("-33.8688;151.2093;"));
    }

    @Test
    public void stopTripUploadsEveryLineEvenBeforeTheServiceEndsAndOnlyOnce() throws Exception {
        DriverActivity home = driverHome();
        ServiceController<DriverGPS> gps = startTrip(home);
        String trip = DriverGPS.fileName;
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(13.0827, 80.2707));
        idle();
        shadowOf(locationManager).simulateLocation(fix(13.0850, 80.2707)); // about 250 m on
        idle();

        // The upload runs before DriverGPS.onDestroy, as it may on a phone.
        home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_stop_trip));
        // Stop Trip asks to stop DriverGPS, but the service object lives on until destroy(). The
        // idle() between them lets the upload finish before onDestroy runs.
        assertEquals(DriverGPS.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        idle();
        gps.destroy();

        assertEquals("No", read("SCH1/Drivers/" + driver + "/updateLocation"));
        Map<?, ?> reports = (Map<?, ?>) read("SCH1/Drivers/" + driver + "/reports");
        // Exactly one report entry shows that onDestroy did not upload the trip a second time. Its
        // name is the trip file's name.
        assertEquals(1, reports.size());
        assertEquals(trip, ((Map<?, ?>) reports.values().iterator().next()).get("name"));
        File download = new File(app.getCacheDir(), "download.txt");
        FirebaseStorage.getInstance().getReference().child("trip_reports/SCH1/Route7/" + trip + ".txt").getFile(download);
        idle();
        List<String> lines = Files.readAllLines(download.toPath());
        assertEquals(2, lines.size());
        // The second fix, 13.0850, is written as 13.085.
        assertTrue(lines.get(1).startsWith("13.085;80.2707;"));

        // A second Stop Trip, with no trip running, uploads nothing.
        home.onNavigationItemSelected(new RoboMenuItem(R.id.nav_stop_trip));
        idle();
        assertEquals(1, ((Map<?, ?>) read("SCH1/Drivers/" + driver + "/reports")).size());
    }

    @Test
    @Config(instrumentedPackages = "com.pribelio.schoolbus.services") // DriverGPS reads the test's clock
    public void theSpeedShownBetweenFixesCountsTheFractionOfASecond() throws Exception {
        startTrip(driverHome());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix(12.9716, 77.5946));
        idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        shadowOf(locationManager).simulateLocation(fix(12.971826, 77.5946)); // 25 m on, 2.5 s later
        idle();
        // About 25 m in 2.5 s is 10 m/s, or 36 km/h, shown with two decimals. Counting only whole
        // seconds would give 25 / 2 = 12.5 m/s, or 45 km/h.
        assertEquals("Speed: 36.00 KMPH", ShadowToast.getTextOfLatestToast());
    }
}
