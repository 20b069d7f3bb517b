package com.pribelio.schoolbus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.pribelio.schoolbus.activities.LoginActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: fresh stand-ins from the seed for each test, and the app's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The super user that the seed holds. */
    protected static final String SU_EMAIL = "superuser@schoolbus.test", SU_PASSWORD = "super123";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void freshStandIns() throws Exception {
        for (Class<?> standIn : new Class<?>[]{FirebaseDatabase.class, FirebaseAuth.class, FirebaseStorage.class}) {
            Field instance = standIn.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
    }

    /** Runs what is posted to the main looper: the stand-ins' callbacks among it. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** Creates an account and its Users record, as the app's own screens do; returns its uid. */
    protected static String addUser(String email, String password, String type, String schoolCode, String... fields) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, password);
        idle();
        String uid = auth.getCurrentUser().getUid();
        Map<String, Object> record = new HashMap<>();
        record.put("email", email);
        record.put("type", type);
        record.put("schoolCode", schoolCode);
        record.put("schoolName", schoolCode + " School");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            record.put(fields[i], fields[i + 1]);
        }
        db().child("Users").child(uid).setValue(record);
        auth.signOut();
        idle();
        return uid;
    }

    /** A value of the database as the app's listeners get it: null where nothing is stored. */
    protected static Object read(String path) {
        final Object[] value = new Object[1];
        db().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    /** Signs in on the app's start screen; returns the home it opens, set up and resumed. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T signIn(String email, String password) throws Exception {
        Intent home = shadowOf(login(email, password)).getNextStartedActivity();
        Class<T> homeClass = (Class<T>) Class.forName(home.getComponent().getClassName());
        T activity = Robolectric.buildActivity(homeClass, home).setup().get();
        idle();
        return activity;
    }

    /** Fills the sign-in form of the app's start screen and presses the button. */
    protected static LoginActivity login(String email, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        idle();
        return login;
    }

    /** The app's shared preferences of that name. */
    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Picks an item of the home's navigation drawer. */
    protected static void open(NavigationView.OnNavigationItemSelectedListener home, int navItem) {
        home.onNavigationItemSelected(new RoboMenuItem(navItem));
        idle();
    }

    /** Picks an item of the home's navigation drawer and shows its screen, before the database replies. */
    protected static <T extends Activity & NavigationView.OnNavigationItemSelectedListener> void openBeforeReplies(T home, int navItem) {
        home.onNavigationItemSelected(new RoboMenuItem(navItem));
        home.getFragmentManager().executePendingTransactions();
    }

    /** Lays out the list and returns the row at the position. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row and picks an item of the menu it opens. */
    protected static void choose(View row, int menuItem) {
        row.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(menuItem));
        idle();
    }

    /** Whether the view, or a view within it, shows the text. */
    protected static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Whether the dialog shown last is up and shows the text. */
    protected static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }
}
