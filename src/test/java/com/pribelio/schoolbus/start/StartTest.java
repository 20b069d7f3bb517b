/*
 * Robolectric tests of the app's start: the launcher's sign-in form, signing in for each user
 * type, failed sign-ins, signing out from each home, and the About screen. Users come from
 * AppTest's addUser and sign-ins from its login and signIn helpers, and the checks cover the
 * database's isLogin flag, the SCHOOL_DATA and ADMIN_DATA preferences, and the activity that is
 * started next. addSchool writes the settings that a school's home reads, for the sign-out test.
 */
package com.pribelio.schoolbus.start;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.pribelio.schoolbus.AppTest;
import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.LoginActivity;
import com.pribelio.schoolbus.activities.admin.AdminActivity;
import com.pribelio.schoolbus.activities.driver.DriverActivity;
import com.pribelio.schoolbus.activities.parent.ParentActivity;
import com.pribelio.schoolbus.activities.superuser.SuperUserActivity;
import com.pribelio.schoolbus.activities.teacher.TeacherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    /** The settings a school's homes read, as AddSchool writes them. */
    private static void addSchool(String code) {
        // Every string setting, sendTripReports included, is "No", the counters are 0 and
        // app_version is 49; setValue replaces the whole school node.
        Map<String, Object> settings = new HashMap<>();
        for (String key : new String[]{"sendSMS", "textLocalAPIKey", "memoSenderName", "sendMemoSMS",
                "enforceRouteName", "enableLangTranslation", "sendVoiceSMS", "sendTripReports"}) {
            settings.put(key, "No");
        }
        for (String key : new String[]{"currentMemoCount", "maxMemoMessages", "voiceMessageCount", "voiceMessageMax"}) {
            settings.put(key, 0);
        }
        settings.put("app_version", 49);
        db().child(code).setValue(settings);
    }

    @Test
    public void appStartsAtTheSignInForm() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The package's launch intent must name LoginActivity, so the app opens at the sign-in
        // form.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity start = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(start.findViewById(R.id.email).isShown());
        assertTrue(start.findViewById(R.id.password).isShown());
        assertEquals("Sign in", ((TextView) start.findViewById(R.id.email_sign_in_button)).getText().toString());
    }

    @Test
    public void superUserSignsInToTheirHome() throws Exception {
        // The super user's sign-in sets isLogin to "Yes" and stores the school code "SU".
        Activity home = signIn(SU_EMAIL, SU_PASSWORD);
        assertEquals(SuperUserActivity.class, home.getClass());
        assertEquals("Super User", ((TextView) home.findViewById(R.id.textSuperUserName)).getText().toString());
        assertEquals("Yes", read("Users/SuperUser0001/isLogin"));
        assertEquals("SU", prefs("SCHOOL_DATA").getString("sCode", null));
    }

    @Test
    public void eachTypeOpensItsHomeWithItsSchool() {
        // Tracker shares ParentActivity with Parent; each type gets its own school, "ONE" followed
        // by the type, which is stored with the name "<code> School".
        Object[][] homes = {{"Admin", AdminActivity.class}, {"Teacher", TeacherActivity.class},
                {"Driver", DriverActivity.class}, {"Parent", ParentActivity.class}, {"Tracker", ParentActivity.class}};
        for (Object[] home : homes) {
            String type = (String) home[0], email = type.toLowerCase() + "@one.test";
            String uid = addUser(email, "secret1", type, "ONE" + type);
            // ADMIN_DATA is cleared on each pass, so the email stored by the Admin pass cannot
            // satisfy the null check of a later type.
            prefs("ADMIN_DATA").edit().clear().commit();
            LoginActivity login = login(email, "secret1");
            assertEquals(type, ((Class<?>) home[1]).getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            assertTrue(login.isFinishing());
            assertEquals("ONE" + type, prefs("SCHOOL_DATA").getString("sCode", null));
            assertEquals("ONE" + type + " School", prefs("SCHOOL_DATA").getString("sName", null));
            // Only an admin's email is kept, and no type's password is stored.
            assertEquals(type.equals("Admin") ? email : null, prefs("ADMIN_DATA").getString("adminEmail", null));
            assertNull(prefs("ADMIN_DATA").getString("adminPasswd", null));
            assertEquals("Yes", read("Users/" + uid + "/isLogin"));
            // Signing out ends each pass, so the next login starts with no current user.
            FirebaseAuth.getInstance().signOut();
        }
    }

    @Test
    public void emptyFieldOrWrongPasswordStaysOnSignIn() {
        // Each row holds the email, the password and the expected toast; none of them starts an
        // activity or leaves a user signed in.
        String[][] tries = {{"", SU_PASSWORD, "Enter Email"}, {SU_EMAIL, "", "Enter Password"},
                {SU_EMAIL, "wrong1", "Sign in failed: check Email and Password"}};
        for (String[] attempt : tries) {
            LoginActivity login = login(attempt[0], attempt[1]);
            assertEquals(attempt[2], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
        }
        // The failed attempts leave the super user's isLogin at "No".
        assertEquals("No", read("Users/SuperUser0001/isLogin"));
    }

    @Test
    public void signOutFromEachHomeReturnsToSignIn() throws Exception {
        // The admin and teacher homes read school ONE's settings, so the school is written before
        // they sign in.
        addSchool("ONE");
        String admin = addUser("admin@one.test", "secret1", "Admin", "ONE", "name", "Asha");
        String teacher = addUser("teacher@one.test", "secret1", "Teacher", "ONE", "name", "Tara");
        String[][] users = {{SU_EMAIL, SU_PASSWORD, "SuperUser0001"}, {"admin@one.test", "secret1", admin},
                {"teacher@one.test", "secret1", teacher}};
        for (String[] user : users) {
            AppCompatActivity home = signIn(user[0], user[1]);
            NavigationView nav = home.findViewById(R.id.nav_view);
            ((NavigationView.OnNavigationItemSelectedListener) home).onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals("No", read("Users/" + user[2] + "/isLogin"));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            assertTrue(home.isFinishing());
        }
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() throws Exception {
        SuperUserActivity home = signIn(SU_EMAIL, SU_PASSWORD);
        NavigationView nav = home.findViewById(R.id.nav_view);
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_app_info));
        idle();
        assertEquals("About Us", home.getSupportActionBar().getTitle());
        // The About screen shows the version as "Version 49".
        assertEquals("Version 49", ((TextView) home.findViewById(R.id.textAppVersion)).getText().toString());
        assertTrue(home.findViewById(R.id.textAppVersion).isShown());
    }
}
