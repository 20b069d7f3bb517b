/*
 * Robolectric tests of the super user's screens: adding a school through the home's form,
 * rejecting faulty forms, listing and filtering schools, and listing, viewing and deleting a
 * school's drivers or parents. fillForm types values into the FORM fields and submits; next()
 * follows each activity that a screen starts, so a test can walk from the home to the school list
 * and then to a school's page; text() gathers the strings of a dialog for matching. browse() runs
 * the same driver and parent walk for both tests.
 */
package com.pribelio.schoolbus.superuser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.pribelio.schoolbus.AppTest;
import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.superuser.SchoolList;
import com.pribelio.schoolbus.activities.superuser.SelectDriversParentsList;
import com.pribelio.schoolbus.activities.superuser.ShowDriverList;
import com.pribelio.schoolbus.activities.superuser.ShowParentList;
import com.pribelio.schoolbus.activities.superuser.SuperUserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SuperUserTest extends AppTest {
    /**
     * The order is school code, school name, admin name, email, phone, password and max user
     * count; fillForm's values follow it, and an eighth value, such as an expected toast, is never
     * typed because the loop stops at FORM.length.
     */
    private static final int[] FORM = {R.id.txtSchoolCode, R.id.txtSchoolName, R.id.txtName, R.id.txtEmail,
            R.id.txtPhone, R.id.txtPassword, R.id.txtMaxUserCount};

    private static void fillForm(Activity home, String... values) {
        for (int i = 0; i < FORM.length; i++) {
            ((EditText) home.findViewById(FORM[i])).setText(values[i]);
        }
        home.findViewById(R.id.btnAddSchool).performClick();
        idle();
    }

    /** Opens the activity that the given one started last, set up and resumed. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // The started intent must name the expected class before that activity is built from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** All text that a view shows, its children's included. */
    private static String text(View view) {
        // Each TextView's text is followed by a newline, and a ViewGroup adds its children's text
        // depth-first.
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    @Test
    public void addsASchoolWithItsAdminAndSettings() throws Exception {
        SuperUserActivity home = signIn(SU_EMAIL, SU_PASSWORD);
        fillForm(home, "GHS", "Green High", "Asha", "asha@ghs.test", "9876543210", "secret1", "25");
        assertEquals("School Added", ShadowToast.getTextOfLatestToast());
        // Adding the school leaves the super user signed in; the test then signs in as the new
        // admin to find that admin's uid.
        assertEquals(SU_EMAIL, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        FirebaseAuth.getInstance().signInWithEmailAndPassword("asha@ghs.test", "secret1");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> admin = (Map<?, ?>) read("Users/" + uid);
        // The counts are stored as strings, "0" and "25", unlike the school's counters.
        String[][] fields = {{"type", "Admin"}, {"schoolCode", "GHS"}, {"schoolName", "Green High"}, {"name", "Asha"},
                {"phoneNumber", "9876543210"}, {"isLogin", "No"}, {"lastTimeUsed", "None"},
                {"currentUserCount", "0"}, {"maxUserCount", "25"}};
        for (String[] field : fields) {
            assertEquals(field[0], field[1], admin.get(field[0]));
        }
        Map<?, ?> settings = (Map<?, ?>) read("GHS");
        for (String key : new String[]{"sendSMS", "textLocalAPIKey", "memoSenderName", "sendMemoSMS",
                "enforceRouteName", "enableLangTranslation", "sendVoiceSMS", "sendTripReports"}) {
            assertTrue(key, settings.get(key) instanceof String);
        }
        assertEquals("Yes", settings.get("sendTripReports"));
        // Whole numbers come back from the database as Long, hence 0L and 49L.
        assertEquals(0L, settings.get("currentMemoCount"));
        assertEquals(0L, settings.get("voiceMessageCount"));
        assertTrue(settings.get("maxMemoMessages") instanceof Long && settings.get("voiceMessageMax") instanceof Long);
        assertEquals(49L, settings.get("app_version"));
    }

    @Test
    public void aFaultyFormAddsNothing() throws Exception {
        SuperUserActivity home = signIn(SU_EMAIL, SU_PASSWORD);
        // The first four rows fail the form's checks; the last uses the super user's own email,
        // which already has an account, so adding the school fails.
        String[][] forms = {
                {"", "Green High", "Asha", "asha@ghs.test", "9876543210", "secret1", "25", "Enter School Code"},
                {"GHS", "Green High", "Asha", "asha@ghs.test", "98765", "secret1", "25", "Phone Number Not Valid"},
                {"GHS", "Green High", "Asha", "asha@ghs", "9876543210", "secret1", "25", "Enter Valid Email"},
                {"GHS", "Green High", "Asha", "asha@ghs.test", "9876543210", "secret1", "", "Enter Max User Count"},
                {"GHS", "Green High", "Asha", SU_EMAIL, "9876543210", "secret1", "25", "Could not add school..Please try again"}};
        for (String[] form : forms) {
            fillForm(home, form);
            assertEquals(form[7], ShadowToast.getTextOfLatestToast());
            // After each failed form there is no GHS node, and Users holds one record.
            assertNull(read("GHS"));
            assertEquals(1, ((Map<?, ?>) read("Users")).size());
        }
        assertEquals(SU_EMAIL, FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void listsFiltersAndOpensSchools() throws Exception {
        addUser("asha@one.test", "secret1", "Admin", "ONE", "name", "Asha");
        // Only Bala's record has the fields that the school page shows; Asha's school is there
        // just to be filtered out.
        addUser("bala@two.test", "secret1", "Admin", "TWO", "name", "Bala", "phoneNumber", "9876543210",
                "isLogin", "No", "currentUserCount", "3", "maxUserCount", "25", "lastTimeUsed", "None");
        SuperUserActivity home = signIn(SU_EMAIL, SU_PASSWORD);
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_schools));
        idle();
        // Opening the school list finishes the home.
        assertTrue(home.isFinishing());
        SchoolList schools = next(home, SchoolList.class);
        RecyclerView list = schools.findViewById(R.id.rcvManageSchools);
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) schools.findViewById(R.id.txtFilterName)).setText("two");
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        SelectDriversParentsList school = next(schools, SelectDriversParentsList.class);
        // The school page's title is the school name, and its six fields show the admin's name,
        // email, login flag, user count, maximum and phone, in that order.
        assertEquals("TWO School", school.getTitle().toString());
        int[] views = {R.id.textView26, R.id.textView28, R.id.textView30, R.id.textView32, R.id.textView34, R.id.textView36};
        String[] shown = {"Bala", "bala@two.test", "No", "3", "25", "9876543210"};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], ((TextView) school.findViewById(views[i])).getText().toString());
        }
        // Back from the list starts the super user's home again.
        schools.onBackPressed();
        next(schools, SuperUserActivity.class);
    }

    /**
     * Sets up school ONE with two users of the type (Ravi and Mohan), both registered with one user
     * of the other kind under its link, then opens the list behind the button as the super user
     * does: lists, filters to Ravi, views and deletes him, and checks that he is gone everywhere.
     * Ravi's email also has an entry with no Users record, and Mohan none under the node: viewing
     * Ravi still works, and deleting Mohan does not block the screen.
     */
    private static void browse(String type, String node, String other, String otherNode, String link,
                               int button, Class<? extends Activity> listClass, String title, String detail) {
        String[] uids = new String[2];
        String[] names = {"Ravi", "Mohan"};
        // One user of the other kind links both Ravi and Mohan under its link path, so a deletion
        // can be checked to drop only Ravi's link.
        String partner = addUser("pat@one.test", "secret1", other, "ONE");
        for (int i = 0; i < 2; i++) {
            String email = names[i].toLowerCase() + "@one.test";
            uids[i] = addUser(email, "secret1", type, "ONE", "name", names[i], "address", "Main Road " + i,
                    "phoneNumber", "98765432" + i + i, "lastTimeUsed", "None", "routeName", "R" + i,
                    "className", "5A", "studentName", "Kid " + names[i], "isLogin", "No");
            db().child("ONE/" + node + "/" + uids[i] + "/email").setValue(email);
            db().child("ONE/" + otherNode + "/" + partner + "/" + link + "/" + uids[i]).setValue("Yes");
        }
        // Mohan now has a Users record but no entry under the node, and the "old" entry carries
        // Ravi's email with no Users record.
        db().child("ONE/" + node + "/" + uids[1]).removeValue();
        db().child("ONE/" + node + "/old/email").setValue("ravi@one.test");
        // The school page reads which school to show from SUPER_USER_DATA.
        prefs("SUPER_USER_DATA").edit().putString("sCode", "ONE").putString("sName", "ONE School").commit();
        SelectDriversParentsList school = Robolectric.setupActivity(SelectDriversParentsList.class);
        idle();
        school.findViewById(button).performClick();
        Activity users = next(school, listClass);
        assertEquals(title + "(2)", users.getTitle().toString());
        RecyclerView list = users.findViewById(R.id.rcvManageSchools);
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) users.findViewById(R.id.txtFilterName)).setText("rav");
        assertEquals(1, list.getAdapter().getItemCount());
        choose(row(list, 0), R.id.view_item);
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(detail));
        choose(row(list, 0), R.id.delete_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting Ravi removes his node entry, his Users record and his link, and keeps Mohan's
        // link.
        assertNull(read("ONE/" + node + "/" + uids[0]));
        assertNull(read("Users/" + uids[0]));
        assertNull(read("ONE/" + otherNode + "/" + partner + "/" + link + "/" + uids[0]));
        assertNotNull(read("ONE/" + otherNode + "/" + partner + "/" + link + "/" + uids[1]));
        // The toast and the reopened list come only after the main looper's clock advances, so it
        // is moved on two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Deleted User!!!", ShadowToast.getTextOfLatestToast());
        Activity rest = next(users, listClass);
        assertEquals(title + "(1)", rest.getTitle().toString());
        choose(row((RecyclerView) rest.findViewById(R.id.rcvManageSchools), 0), R.id.delete_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting Mohan, who has no entry under the node, must still leave no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void listsFiltersViewsAndDeletesDrivers() {
        // Parents hold their drivers under driver/regDrivers, and the details dialog shows "Driver
        // : Ravi".
        browse("Driver", "Drivers", "Parent", "Parents", "driver/regDrivers", R.id.btDriver, ShowDriverList.class,
                "Driver List", "Driver  : Ravi");
    }

    @Test
    public void listsFiltersViewsAndDeletesParents() {
        // Drivers hold their parents under parent/regParents, and the details dialog names the
        // student, "Kid Ravi".
        browse("Parent", "Parents", "Driver", "Drivers", "parent/regParents", R.id.btParent, ShowParentList.class,
                "Parent List", "Student  : Kid Ravi");
    }
}
