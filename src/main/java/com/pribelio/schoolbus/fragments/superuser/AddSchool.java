/*
 * Validates the form, copies its trimmed values into the fields, then creates a sign-in account
 * from the email and password. Only when that succeeds does the callback write the admin's record
 * under Users/<uid> and merge the starting settings into the node named by the school code. It
 * then clears the form and signs the super user back in. checkFields must return true before
 * registerSchool runs, since registerSchool and its callback read only the fields checkFields
 * fills. re_login needs LoginActivity.adminPasswd, which is why the form will not go on when it is
 * null.
 */
package com.pribelio.schoolbus.fragments.superuser;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.LoginActivity;
import com.pribelio.schoolbus.models.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/*
This fragment is used to add a School and its Admin by the super user.
After Signup it updates the realtime database with the admin's record and the school's settings.
*/
public class AddSchool extends Fragment {

    /**
     * Set together only by a successful checkFields and read later by the creation callback;
     * clearing the boxes afterwards leaves them holding the last school's values.
     */
    String schoolCode, schoolName, name, phoneNumber, email, password, maxUserCount;
    private EditText txtSchoolCode, txtSchoolName, txtName, txtPhoneNumber, txtEmail, txtPassword, txtMaxUserCount;
    private Button btnAddSchool;

    private FirebaseAuth mfirebaseAuth;
    private ProgressDialog progressDialog;
    String DEBUG_TAG = "KT_HACKS";

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_school, container, false);

        mfirebaseAuth = FirebaseAuth.getInstance();
        progressDialog = new ProgressDialog(getActivity());

        txtSchoolCode = (EditText) rootView.findViewById(R.id.txtSchoolCode);
        txtSchoolName = (EditText) rootView.findViewById(R.id.txtSchoolName);
        txtName = (EditText) rootView.findViewById(R.id.txtName);
        txtPhoneNumber = (EditText) rootView.findViewById(R.id.txtPhone);
        txtEmail = (EditText) rootView.findViewById(R.id.txtEmail);
        txtPassword = (EditText) rootView.findViewById(R.id.txtPassword);
        txtMaxUserCount = (EditText) rootView.findViewById(R.id.txtMaxUserCount);
        btnAddSchool = (Button) rootView.findViewById(R.id.btnAddSchool);

        btnAddSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkFields()) {
                    registerSchool();
                }
            }
        });
        return rootView;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, whose toast names it and makes
     * the method return false; only when every check passes are the fields filled and true
     * returned.
     */
    private boolean checkFields() {
        if (txtSchoolCode.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter School Code", Toast.LENGTH_LONG).show();
        } else if (txtSchoolName.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter School Name", Toast.LENGTH_LONG).show();
        } else if (txtName.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Name", Toast.LENGTH_LONG).show();
        } else if (txtPhoneNumber.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Phone Number", Toast.LENGTH_LONG).show();
        } else if (txtEmail.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Email", Toast.LENGTH_LONG).show();
        } else if (txtPassword.getText().toString().length() == 0) {
            Toast.makeText(getActivity(), "Enter Password", Toast.LENGTH_LONG).show();
        } else if (txtPassword.getText().toString().length() < 6) {
            Toast.makeText(getActivity(), "Use at least 6 characters for Password", Toast.LENGTH_LONG).show();
        } else if (txtPhoneNumber.getText().toString().length() != 10) {
            Toast.makeText(getActivity(), "Phone Number Not Valid", Toast.LENGTH_LONG).show();
        } else if (!VALID_EMAIL_ADDRESS_REGEX.matcher(txtEmail.getText().toString().trim()).find()) {
            Toast.makeText(getActivity(), "Enter Valid Email", Toast.LENGTH_LONG).show();
        } else if (!txtMaxUserCount.getText().toString().trim().matches("[0-9]+")) {
            Toast.makeText(getActivity(), "Enter Max User Count", Toast.LENGTH_LONG).show();
        } else if (LoginActivity.adminPasswd == null) {
            Toast.makeText(getActivity(), "You need to sign out and re-login", Toast.LENGTH_LONG).show();
        } else {
            schoolCode = txtSchoolCode.getText().toString().trim();
            schoolName = txtSchoolName.getText().toString().trim();
            name = txtName.getText().toString().trim();
            phoneNumber = txtPhoneNumber.getText().toString().trim();
            email = txtEmail.getText().toString().trim();
            password = txtPassword.getText().toString().trim();
            maxUserCount = txtMaxUserCount.getText().toString().trim();
            return true;
        }
        return false;
    }

    private void registerSchool() {
        progressDialog.setMessage("Adding School...");
        // The dialog stays up until the create call completes.
        progressDialog.show();
        // Firebase Authentication turns away, for example, an email already in use; that arrives
        // below as an unsuccessful task.
        mfirebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Dismissed first so it closes on failure as well as on success.
                        progressDialog.dismiss();
                        if (!task.isSuccessful()) {
                            Toast.makeText(getActivity(), "Could not add school..Please try again", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The new account's id becomes the key of the admin's record, tying the
                        // login to it.
                        String user_id = task.getResult().getUser().getUid();
                        DatabaseReference dr = FirebaseDatabase.getInstance().getReference();

                        // The admin's record, read by AddUserFragment, AddClassTeacher and
                        // SelectDriversParentsList.
                        User user = new User();
                        user.setName(name);
                        user.setEmail(email);
                        user.setPhoneNumber(phoneNumber);
                        user.setType("Admin");
                        user.setSchoolCode(schoolCode);
                        user.setSchoolName(schoolName);
                        user.setIsLogin("No");
                        user.setLastTimeUsed("None");
                        user.setDeviceID("None");
                        user.setCurrentUserCount("0");
                        user.setMaxUserCount(maxUserCount);
                        // setValue replaces anything already stored at this id; the write is not
                        // awaited, so the toast below does not depend on it.
                        dr.child("Users").child(user_id).setValue(user);

                        // The school's settings, read by AdminActivity, BusRoutes and the parent
                        // screens. The counts stay whole numbers.
                        Map<String, Object> settings = new HashMap<>();
                        settings.put("sendSMS", "No");
                        settings.put("textLocalAPIKey", "None");
                        settings.put("memoSenderName", schoolName);
                        settings.put("sendMemoSMS", "Yes");
                        settings.put("enforceRouteName", "No");
                        settings.put("enableLangTranslation", "No");
                        settings.put("sendVoiceSMS", "Yes");
                        settings.put("sendTripReports", "Yes");
                        settings.put("currentMemoCount", 0);
                        settings.put("maxMemoMessages", 100);
                        settings.put("voiceMessageCount", 0);
                        settings.put("voiceMessageMax", 100);
                        settings.put("app_version", 49);
                        // updateChildren writes only the listed keys, so other data already under
                        // a node with this school code stays, while these keys take the starting
                        // values.
                        dr.child(schoolCode).updateChildren(settings);

                        Toast.makeText(getActivity(), "School Added", Toast.LENGTH_LONG).show();
                        resetEditTextFields();
                        // Creating a user signs it in, so sign the super user back in
                        re_login();
                    }
                });
    }

    /**
     * Signs in again with the email saved in ADMIN_DATA and the password kept in LoginActivity.
     * The outcome is only logged, so a failed sign-in leaves the new admin's session active with
     * no message to the user.
     */
    private void re_login() {
        SharedPreferences prefs = getActivity().getSharedPreferences("ADMIN_DATA", Context.MODE_PRIVATE);
        String suEmail = prefs.getString("adminEmail", null);
        String suPasswd = LoginActivity.adminPasswd;
        mfirebaseAuth.signInWithEmailAndPassword(suEmail, suPasswd)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            Log.i(DEBUG_TAG, "RELOGIN FAILED");
                        } else {
                            Log.i(DEBUG_TAG, "RELOGIN SUCCESS");
                        }
                    }
                });
    }

    /**
     * Empties all seven boxes so the next school starts from a blank form.
     */
    private void resetEditTextFields() {
        txtSchoolCode.getText().clear();
        txtSchoolName.getText().clear();
        txtName.getText().clear();
        txtPhoneNumber.getText().clear();
        txtEmail.getText().clear();
        txtPassword.getText().clear();
        txtMaxUserCount.getText().clear();
    }
}
