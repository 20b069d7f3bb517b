/*
 * Signs a user in with Firebase Authentication, then reads that user's record under Users/<uid>
 * once and picks the home screen from its type. The sign-in button starts the flow. signIn checks
 * the two fields and starts the auth call. On success, openHome loads the record and writes the
 * school code and name to SCHOOL_DATA. For admins and super users it also keeps the email in
 * ADMIN_DATA and the password in adminPasswd. It then flags the record as logged in and replaces
 * this screen with the home. A failed sign-in, a cancelled read or a record with no known type
 * keeps the user here with a toast.
 */
package com.pribelio.schoolbus.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.admin.AdminActivity;
import com.pribelio.schoolbus.activities.driver.DriverActivity;
import com.pribelio.schoolbus.activities.parent.ParentActivity;
import com.pribelio.schoolbus.activities.superuser.SuperUserActivity;
import com.pribelio.schoolbus.activities.teacher.TeacherActivity;
import com.pribelio.schoolbus.models.SuUser;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's start: signs in with email and password, reads the user's Users record and opens the
 * home screen of the record's type.
 */
public class LoginActivity extends AppCompatActivity {

    private static String TAG = "KT_HACKS";
    /** The signed-in admin's or super user's password, kept in memory for the session only. */
    public static String adminPasswd;
    public FirebaseAuth mFirebaseAuth;
    private DatabaseReference dbRef;
    private EditText txtEmail;
    private EditText txtPassword;
    private Button btnSignIn;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The legacy client that DriverGPS uses builds no reference before this call.
        Firebase.setAndroidContext(getApplicationContext());
        setContentView(R.layout.activity_login);

        mFirebaseAuth = FirebaseAuth.getInstance();
        dbRef = FirebaseDatabase.getInstance().getReference();
        // One dialog is reused for every attempt. signIn shows it, and each outcome dismisses it:
        // the auth failure branch or either callback of openHome.
        progressDialog = new ProgressDialog(this);

        txtEmail = (EditText) findViewById(R.id.email);
        txtPassword = (EditText) findViewById(R.id.password);
        btnSignIn = (Button) findViewById(R.id.email_sign_in_button);

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    private void signIn() {
        // Only the email is trimmed, so spaces around a password are sent as typed. An email of
        // only spaces becomes empty here and is rejected below.
        final String email = txtEmail.getText().toString().trim();
        final String password = txtPassword.getText().toString();
        if (email.length() == 0) {
            Toast.makeText(this, "Enter Email", Toast.LENGTH_LONG).show();
            return;
        } else if (password.length() == 0) {
            Toast.makeText(this, "Enter Password", Toast.LENGTH_LONG).show();
            return;
        }
        // The dialog stays up across both asynchronous steps, the auth call and the Users read.
        progressDialog.setMessage("Signing In...");
        progressDialog.show();
        // The listener is scoped to this activity, so it is not called once the activity has
        // stopped.
        mFirebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // The typed password is carried on only so openHome can keep it in
                            // memory for admin and super user sessions.
                            openHome(task.getResult().getUser().getUid(), email, password);
                        } else {
                            progressDialog.dismiss();
                            Log.i(TAG, "LoginActivity sign in failed");
                            Toast.makeText(LoginActivity.this, "Sign in failed: check Email and Password", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Stores the school of the user's record, marks the user as logged in and opens the home of
     * the record's type.
     */
    private void openHome(final String userId, final String email, final String password) {
        dbRef.child("Users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                progressDialog.dismiss();
                // A missing record gives null here. A null record, a null type or a type outside
                // the list below all leave home null.
                SuUser user = dataSnapshot.getValue(SuUser.class);
                Class<?> home = null;
                // Matching is exact and case-sensitive: "Tracker" opens ParentActivity like
                // "Parent" does, while "admin" matches nothing.
                if (user != null && user.getType() != null) {
                    String type = user.getType();
                    if (type.equals("SuperUser")) {
                        home = SuperUserActivity.class;
                    } else if (type.equals("Admin")) {
                        home = AdminActivity.class;
                    } else if (type.equals("Teacher")) {
                        home = TeacherActivity.class;
                    } else if (type.equals("Driver")) {
                        home = DriverActivity.class;
                    } else if (type.equals("Parent") || type.equals("Tracker")) {
                        home = ParentActivity.class;
                    }
                }
                // With no home, the auth session is ended so the user is not left signed in
                // without a screen. The dialog was already dismissed above.
                if (home == null) {
                    Log.i(TAG, "LoginActivity no home for user " + userId);
                    mFirebaseAuth.signOut();
                    Toast.makeText(LoginActivity.this, "No account found for this user", Toast.LENGTH_LONG).show();
                    return;
                }

                // commit writes synchronously, so the home started below reads this school in its
                // onCreate. A null code or name removes that key instead of storing it.
                SharedPreferences.Editor editor = getSharedPreferences("SCHOOL_DATA", MODE_PRIVATE).edit();
                editor.putString("sCode", user.getSchoolCode());
                editor.putString("sName", user.getSchoolName());
                editor.commit();
                // AddUserFragment, AddClassTeacher and AddSchool sign the creator back in with
                // these after creating an account; the password is not stored.
                if (home == AdminActivity.class || home == SuperUserActivity.class) {
                    SharedPreferences.Editor adminEditor = getSharedPreferences("ADMIN_DATA", MODE_PRIVATE).edit();
                    adminEditor.putString("adminEmail", email);
                    // Clears any adminPasswd entry already in ADMIN_DATA.
                    adminEditor.remove("adminPasswd");
                    adminEditor.commit();
                    adminPasswd = password;
                }
                // Both writes are fired without waiting, and the home opens whatever their
                // outcome.
                dbRef.child("Users").child(userId).child("isLogin").setValue("Yes");
                // The stamp is year, month and day, an underscore, then 24-hour time with seconds,
                // in the device's default time zone.
                dbRef.child("Users").child(userId).child("lastTimeUsed")
                        .setValue(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));

                startActivity(new Intent(LoginActivity.this, home));
                // Finishing removes the login screen from the back stack, so Back from the home
                // does not return here.
                finish();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Only the dialog and a toast: the Firebase session from the successful sign-in is
                // left as it is.
                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, "Sign in failed", Toast.LENGTH_LONG).show();
            }
        });
    }
}
