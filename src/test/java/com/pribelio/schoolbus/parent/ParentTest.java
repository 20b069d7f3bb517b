/*
 * Exercises what a parent does after signing in, in school SC1 with one driver on Route 7 and one
 * parent in class 5A whose stop is at 13.0, 77.0. Setup writes the school flags, both accounts and
 * a bus position. Helpers move the bus, push memos, store a bus pick straight into shared
 * preferences, click the latest alert's buttons, fetch the map and lay out list rows so they can
 * be read. The tests cover picking a bus, the marker, distance and trip status, alerts spoken and
 * notified by ParentAlertZoneService, memos, voice messages, events and bug reports. moveBus and
 * button() call idle(), so listeners and dialogs have run before the next assertion.
 */
package com.pribelio.schoolbus.parent;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.pribelio.schoolbus.AppTest;
import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.parent.ManageDriversActivity;
import com.pribelio.schoolbus.activities.parent.ParentActivity;
import com.pribelio.schoolbus.services.ParentAlertZoneService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a parent does, from the home that signing in opens. */
public class ParentTest extends AppTest {

    /**
     * Ids that addUser returns for the driver and the parent, used in the SC1/Drivers, SC1/Parents
     * and Users paths.
     */
    private String driver, parent;

    @Before
    public void school() {
        // Both "Yes" flags keep memos and voice messages open; memosDisabled sets sendMemoSMS to
        // "No" to close them.
        db().child("SC1").setValue(map("sendMemoSMS", "Yes", "sendVoiceSMS", "Yes", "app_version", 10L));
        driver = addUser("d@x.com", "pw", "Driver", "SC1", "name", "Ravi", "routeName", "Route 7", "lastTimeUsed", "today");
        // The driver record holds the email that registration copies into the parent's regDrivers.
        // Its updateLocation of "No" makes the trip status start as Ended.
        db().child("SC1/Drivers/" + driver).setValue(map("email", "d@x.com", "updateLocation", "No"));
        // 0.01 degrees north of the parent's stop, about 1.11 km.
        moveBus(13.01);
        // Memo types are matched against the phone number and the class name. The stop coordinates
        // are where distances and the alert zone are measured from.
        parent = addUser("p@x.com", "pw", "Parent", "SC1", "name", "Asha", "routeName", "Route 7", "className", "5A",
                "phoneNumber", "98450", "parentLatitude", "13.0", "parentLongitude", "77.0");
    }

    @Test
    public void noBusPicked_myBusAsksAndThePickIsStoredAndRegistered() throws Exception {
        ParentActivity home = signIn("p@x.com", "pw");
        // With no bus picked, signing in shows a dialog whose positive button starts the driver
        // picker.
        button(DialogInterface.BUTTON_POSITIVE);
        Intent select = shadowOf(home).getNextStartedActivity();
        ManageDriversActivity picker = Robolectric.buildActivity(ManageDriversActivity.class, select).setup().get();
        idle();
        // The first row is the only driver, shown by its route name.
        View row = rows(picker.findViewById(R.id.rcvManageSchools)).get(0);
        assertEquals("Route 7", ((TextView) row.findViewById(R.id.txtRouteName)).getText().toString());
        // The tap stores the pick in PARENT_SHARED_PREF and registers the pair both ways in the
        // database. Each side is keyed by the other's id and holds the other's email.
        row.performClick();
        idle();

        SharedPreferences pick = prefs("PARENT_SHARED_PREF");
        assertEquals(driver, pick.getString("driverID", null));
        assertEquals("Ravi", pick.getString("driverName", null));
        assertEquals("d@x.com", read("SC1/Parents/" + parent + "/driver/regDrivers/" + driver));
        assertEquals("p@x.com", read("SC1/Drivers/" + driver + "/parent/regParents/" + parent));

        // The picker then opens ParentActivity again. With updateLocation "No", it shows Ended and
        // one marker for the bus.
        Intent back = shadowOf(picker).getNextStartedActivity();
        ParentActivity myBus = Robolectric.buildActivity(ParentActivity.class, back).setup().get();
        idle();
        assertEquals("Ended", text(myBus, R.id.txtTripStatus));
        assertEquals(1, map(myBus).getMarkers().size());
    }

    @Test
    public void noRouteNameAndNoBusPicked_myBusAsksForOne() throws Exception {
        db().child("Users/" + parent + "/routeName").removeValue();
        signIn("p@x.com", "pw");
        // With neither a route name nor a pick, the dialog asks for a route.
        assertEquals("Please Select a Route", ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void invalidRoute_opensTextMessagesInsteadOfThePicker_whereATapShowsKannadaByDefault() throws Exception {
        db().child("Users/" + parent + "/routeName").setValue("INVALID");
        memo("For all", "ALL", null);
        ParentActivity home = signIn("p@x.com", "pw");
        assertEquals("Text Messages", home.getSupportActionBar().getTitle().toString());
        rows(home.findViewById(R.id.memo_list)).get(0).performClick();
        idle();
        // With no language chosen, the tap shows the msgKannada text.
        assertEquals("Kannada: For all", ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void busPositionShowsAsMarkerWithDistance_andStatusFollowsTheTrip() throws Exception {
        pickBus();
        db().child("SC1/Drivers/" + driver + "/updateLocation").setValue("Yes");
        ParentActivity home = signIn("p@x.com", "pw");
        // updateLocation "Yes" shows Started. The bus is 0.01 degrees of latitude away, about 1.11
        // km, shown with two decimals.
        assertEquals("Started", text(home, R.id.txtTripStatus));
        assertEquals("Bus is 1.11KM away from you", text(home, R.id.text_distance));

        // The marker follows the bus to 13.02, about 2.21 km from the stop, and carries the route
        // in its title.
        moveBus(13.02);
        Marker bus = map(home).getMarkers().get(0);
        assertEquals(13.02, bus.getPosition().latitude, 1e-9);
        assertEquals("Route: Route 7", bus.getTitle());
        assertEquals("Bus is 2.21KM away from you", text(home, R.id.text_distance));

        // Setting updateLocation back to "No" turns the status to Ended while the screen is open.
        db().child("SC1/Drivers/" + driver + "/updateLocation").setValue("No");
        idle();
        assertEquals("Ended", text(home, R.id.txtTripStatus));
    }

    @Test
    public void withAlertsOn_aBusWithin500mOfTheStopIsSpokenAndNotifiedWhileATripRuns() throws Exception {
        pickBus();
        ParentActivity home = signIn("p@x.com", "pw");
        // Turning alerts on saves BusAlerts true in SCHOOL_DATA and starts ParentAlertZoneService,
        // which is then built from its recorded intent.
        open(home, R.id.nav_bus_alerts);
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs("SCHOOL_DATA").getBoolean("BusAlerts", false));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Bus Alerts On twice: two start commands.
        ServiceController<ParentAlertZoneService> service =
                Robolectric.buildService(ParentAlertZoneService.class, started).create().startCommand(0, 1).startCommand(0, 2);
        idle();
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        moveBus(13.002);                 // about 220 m, but no trip runs
        db().child("SC1/Drivers/" + driver + "/updateLocation").setValue("Yes");
        idle();
        moveBus(13.006);                 // about 660 m
        // Neither the 220 m position outside a trip nor the 660 m one during it produces speech or
        // notification 0.
        assertNull(shadowOf(speech).getLastSpokenText());
        assertNull(shadowOf(notifications).getNotification(0));

        moveBus(13.004);                 // about 440 m
        // Inside 500 m during a trip, the sentence is both spoken and posted as notification 0.
        assertEquals("The school bus is near your stop.", shadowOf(speech).getLastSpokenText());
        assertEquals("The school bus is near your stop.",
                shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString());

        // Turning alerts off stops the service and saves BusAlerts false.
        open(home, R.id.nav_bus_alerts);
        button(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ParentAlertZoneService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs("SCHOOL_DATA").getBoolean("BusAlerts", true));
        service.destroy();
        notifications.cancelAll();
        moveBus(13.003);
        // After destroy, moving the bus to about 330 m from the stop posts nothing, so the
        // destroyed service no longer reacts to moves.
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void alertServiceRestartedInANewProcess_duringATripWithNoPositionYet_alertsOnceTheBusSendsOne() throws Exception {
        pickBus();
        // The trip runs but the bus has no position yet, so the first alert has to come from a
        // later write.
        db().child("SC1/Drivers/" + driver + "/myLocation").removeValue();
        db().child("SC1/Drivers/" + driver + "/updateLocation").setValue("Yes");
        signIn("p@x.com", "pw");
        ParentActivity.selectedDriverID = null;     // what a new process holds
        // Started with no intent and with the static pick cleared, the service still finds the
        // picked bus. The first position, about 440 m away, is then spoken.
        Robolectric.buildService(ParentAlertZoneService.class).create().startCommand(0, 1);
        idle();
        moveBus(13.004);
        assertEquals("The school bus is near your stop.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void alertsOnBeforeABusIsPicked_asksForOneAndStartsNothing() throws Exception {
        ParentActivity home = signIn("p@x.com", "pw");
        open(home, R.id.nav_bus_alerts);
        button(DialogInterface.BUTTON_POSITIVE);
        // Without a pick, turning alerts on shows a toast, starts no service and leaves BusAlerts
        // unsaved.
        assertEquals("Please Select a Route", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(prefs("SCHOOL_DATA").contains("BusAlerts"));
    }

    @Test
    public void memosForTheParent_newestFirst_tapTranslatesAndReads_attachmentDownloads() throws Exception {
        // ALL reaches every parent, 5A matches the parent's class and 98450 the phone number, so
        // 6B is the one memo not listed.
        memo("For all", "ALL", null);
        memo("For 5A", "5A", null);
        memo("For 6B", "6B", null);
        memo("For Asha", "98450", "timetable.txt");
        File stored = new File(storage.getRoot(), "attachments/SC1/timetable.txt");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), "Mon: Maths".getBytes());
        ParentActivity home = signIn("p@x.com", "pw");
        open(home, R.id.nav_memo_reads);
        // Confirming the memo-reads dialog is what makes a later tap read the memo aloud.
        button(DialogInterface.BUTTON_POSITIVE);
        open(home, R.id.nav_language);
        alert().getListView().performItemClick(null, 1, 1);      // Telugu
        open(home, R.id.nav_memo_list);

        List<View> rows = rows(home.findViewById(R.id.memo_list));
        // The list is newest first: the phone memo, pushed last, is on top, and the memo for all
        // parents is at the bottom.
        assertEquals(3, rows.size());
        assertEquals("For Asha", ((TextView) rows.get(0).findViewById(R.id.memo_message_text)).getText().toString());
        assertEquals("For all", ((TextView) rows.get(2).findViewById(R.id.memo_message_text)).getText().toString());
        // The 5A memo has no attachment, so its attachment view is gone.
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.attachment1).getVisibility());

        rows.get(1).performClick();
        idle();
        // The dialog shows the Telugu translation, while speech reads the original msg.
        assertEquals("Telugu: For 5A", ((TextView) alert().findViewById(android.R.id.message)).getText().toString());
        assertEquals("For 5A", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

        // Tapping the attachment and confirming copies it into a folder under the public Downloads
        // directory.
        rows.get(0).findViewById(R.id.attachment1).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BusGuru/timetable.txt");
        assertEquals("Mon: Maths", new String(Files.readAllBytes(downloaded.toPath())));
    }

    @Test
    public void memosDisabled_sendsTheParentBackToMyBus() throws Exception {
        db().child("SC1/sendMemoSMS").setValue("No");
        ParentActivity home = signIn("p@x.com", "pw");
        open(home, R.id.nav_memo_list);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("My Bus", home.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void voiceMessagesForTheParentPlay() throws Exception {
        db().child("SC1/voiceMessage").push().setValue(map("file1_name", "16122026_1.amr", "file1", "u1", "type", "ALL", "sendCount", 3L, "time", "t1"));
        db().child("SC1/voiceMessage").push().setValue(map("file1_name", "17122026_2.amr", "file1", "u2", "type", "6B", "sendCount", 1L, "time", "t2"));
        File stored = new File(storage.getRoot(), "voiceMessage/SC1/16122026_1.amr");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), new byte[]{1, 2, 3});
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BusGuru/16122026_1.amr");
        // The shadow MediaPlayer needs registered media info, here 1000 ms long, for the path it
        // plays, which is where the download writes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps each player's shadow, so the latest one's state can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ParentActivity home = signIn("p@x.com", "pw");
        open(home, R.id.nav_voice_list);

        List<View> rows = rows(home.findViewById(R.id.memo_list));
        assertEquals(1, rows.size());
        // Only the ALL message is listed. Its row shows the file name's first eight digits as a
        // date: 16122026 becomes 16/12/2026.
        assertEquals("16/12/2026", ((TextView) rows.get(0).findViewById(R.id.memo_message_text)).getText().toString());
        rows.get(0).performClick();
        idle();
        // The tap downloads the file into Downloads, and the newest player reaches STARTED.
        assertTrue(local.exists());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    @Test
    public void eventsShowNewestFirst() throws Exception {
        db().child("SC1/posts").push().setValue(map("postTitle", "Sports Day", "postDescription", "On the field", "time", "t1"));
        db().child("SC1/posts").push().setValue(map("postTitle", "Annual Day", "postDescription", "In the hall", "time", "t2"));
        ParentActivity home = signIn("p@x.com", "pw");
        open(home, R.id.nav_posts_list);
        List<View> rows = rows(home.findViewById(R.id.memo_list));
        // Annual Day was pushed second, so it is listed first.
        assertEquals("Annual Day", ((TextView) rows.get(0).findViewById(R.id.post_title)).getText().toString());
        assertEquals("Sports Day", ((TextView) rows.get(1).findViewById(R.id.post_title)).getText().toString());
    }

    @Test
    public void reportBugStartsTheEmailWithTheParentsDetails_butNotForAnEmptyMessage() throws Exception {
        // This admin's email is what the report puts in CC.
        addUser("a@x.com", "pw", "Admin", "SC1");
        ParentActivity home = signIn("p@x.com", "pw");
        open(home, R.id.nav_report_bug);
        EditText message = home.findViewById(R.id.emailMessage);
        message.setText("   ");
        // A message of only spaces counts as empty: a toast appears and no activity starts.
        home.findViewById(R.id.button).performClick();
        assertEquals("Message cannot be empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        message.setText("The map stays blank");
        home.findViewById(R.id.button).performClick();
        // The started activity is a chooser that wraps the send intent in EXTRA_INTENT.
        Intent email = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"a@x.com"}, email.getStringArrayExtra(Intent.EXTRA_CC));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body lists the parent's name, email and phone, each on its own line, and ends with
        // the message.
        assertTrue(body, body.contains("Name: Asha\nEmail: p@x.com\nPhone No: 98450"));
        assertTrue(body, body.endsWith("The map stays blank"));
    }

    @Test
    public void reportBugOpensAfterTheParentsRecordIsDeleted() throws Exception {
        ParentActivity home = signIn("p@x.com", "pw");
        // Removing the parent's Users record after sign-in still lets the report build and start
        // its email.
        db().child("Users/" + parent).removeValue();
        open(home, R.id.nav_report_bug);
        ((EditText) home.findViewById(R.id.emailMessage)).setText("Hi");
        home.findViewById(R.id.button).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(home).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
    }

    /**
     * Writes the keys the picker stores. commit() makes them visible before the next sign-in reads
     * them.
     */
    private void pickBus() {
        prefs("PARENT_SHARED_PREF").edit().putString("driverEmail", "d@x.com").putString("driverID", driver)
                .putString("driverName", "Ravi").putString("driverRoute", "Route 7").commit();
    }

    /**
     * Replaces the bus position, keeping longitude at 77.0, the stop's own, so distances run
     * north-south: each 0.001 degree is about 111 m.
     */
    private void moveBus(double latitude) {
        db().child("SC1/Drivers/" + driver + "/myLocation/location").setValue(map("driverLatitude", latitude, "driverLongitude", 77.0));
        idle();
    }

    /**
     * Each translation is the msg prefixed with its language's name, so a test can tell which one
     * is shown. file1 and file1_name are set only when a file is given.
     */
    private void memo(String msg, String type, String file) {
        Map<String, Object> memo = map("msg", msg, "type", type, "time", "t", "sendCount", 1L, "hasAttachment", file == null ? "No" : "Yes",
                "msgKannada", "Kannada: " + msg, "msgTelugu", "Telugu: " + msg, "msgTamil", "Tamil: " + msg, "msgHindi", "Hindi: " + msg);
        if (file != null) {
            memo.put("file1", "url");
            memo.put("file1_name", file);
        }
        db().child("SC1/memos").push().setValue(memo);
    }

    /**
     * Reads the arguments as key, value pairs. Keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Clicks a button of the latest showing alert, then idles so its action runs.
     */
    private static void button(int which) {
        alert().getButton(which).performClick();
        idle();
    }

    /** The alert shown last: progress dialogs may have been shown after it. */
    private static AlertDialog alert() {
        // Scans newest first and skips dialogs no longer showing; at least one AlertDialog must be
        // showing.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
    }

    private static String text(ParentActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * The bus map is a child of the fragment in the main container. The callback hands over the
     * map once idle() runs; otherwise null is returned.
     */
    private static GoogleMap map(ParentActivity home) {
        final GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) home.getFragmentManager().findFragmentById(R.id.main_frame_container_parent)
                .getChildFragmentManager().findFragmentById(R.id.busMap)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        return map[0];
    }

    /**
     * Measuring and laying out at 480 by 2000 px makes the RecyclerView create its rows. Only rows
     * that fit in that height are returned, top row first.
     */
    private static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }
}
