/*
 * Lets an admin create driver and parent accounts, with the form prefilled from the first line of
 * input.txt in the app's external files directory. Each line is split on semicolons into the form
 * fields. userCount reads the admin's record in the background and fills newUserCount,
 * userCountRef and the static school code and name. The Register button works only once
 * newUserCount is set. A successful registration then creates the Firebase Auth account, writes
 * the user record and a per-school Drivers or Parents entry, and stores the new count. It then
 * drops the used line from the file and signs the admin back in, which reads the count again and
 * loads the next line.
 */
package com.pribelio.schoolbus.fragments.admin;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.LoginActivity;
import com.pribelio.schoolbus.activities.admin.AdminActivity;
import com.pribelio.schoolbus.models.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Holds the form state between the asynchronous Firebase callbacks, so the fields below are shared
 * across onCreateView, userCount, registerUser and re_login.
 */
public class AddUserFragment extends Fragment {

    /**
     * Kept so checkFields can look up the checked radio button by id after inflation.
     */
    View rootView;
    private EditText txtName;
    private EditText txtEnRouteName = null;
    private EditText txtAddress;
    private EditText txtPhoneNumber;
    private EditText txtEmail;
    private EditText txtPassword;
    private EditText txtRetypePassword;
    private EditText txtStudentName;
    private EditText txtClassName;
    private EditText tripAlerts;

    private Button btnSignup;
    private Button nextUser;

    private RadioButton radioButton;
    private RadioGroup radioGroup;
    /**
     * Set only by a successful checkFields and read later by the registerUser completion callback,
     * so they hold the values of the last valid submit.
     */
    String name, routeName, address, phoneNumber, email, password, retypePassword, type;
    String studentName, className, tripAlert;

    private FirebaseAuth mfirebaseAuth;
    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;
    private DatabaseReference sCodeRef;

    private ProgressDialog progressDialog;
    /**
     * Set by the radio listener; checkFields requires, and registerUser writes, the student, class
     * and trip alert fields only when this is 0.
     */
    private int driverOrParent = 0; // Child = 0, Parent = 1
    /**
     * A value of -1 makes the Register button show errMsg instead of registering; it is set by
     * userCount's return value or by the limit branch of its callback.
     */
    private int mUserCount;
    /**
     * Set to -1 by the callback when the count has reached the maximum, and to 0 otherwise;
     * userCount checks it synchronously, so it sees the result of an earlier callback.
     */
    private int exceededUsrLimit = 0;
    // The admin's user count after the next registration, written when it succeeds; null until read
    private String newUserCount = null;
    /**
     * Points at Users/<adminUid>/currentUserCount; registerUser writes newUserCount here after
     * each successful registration.
     */
    private DatabaseReference userCountRef;
    /**
     * Static message that errorMessage shows; each path in userCount and re_login overwrites it
     * with the current reason Register is refused.
     */
    private static String errMsg = null;
    String DEBUG_TAG = "KT_HACKS";
    /**
     * Filled from the admin's Users record; registerUser uses the code as the root key of the
     * Drivers and Parents entries.
     */
    private static String adminSchoolCode = null;
    private static String adminSchoolName = null;

    /**
     * Default coordinates: stored as strings on each new mode-0 user and as numbers under each new
     * driver's myLocation/location.
     */
    public static double DEFAULT_LAT = 13.3392;
    public static double DEFAULT_LONG = 77.1140;
    /**
     * Set by readFromFile to input.txt; removeLine rewrites this file from lines.
     */
    File testFile;
    /**
     * In-memory copy of input.txt; entry 0 is the line currently shown in the form and the one
     * that removeLine and duplicates act on.
     */
    final List<String> lines = new LinkedList<String>();

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_signup, container, false);
        // The school name read here is used both in the screen title and as the child key of
        // sCodeRef.
        SharedPreferences prefs = getActivity().getSharedPreferences("SCHOOL_DATA", getActivity().MODE_PRIVATE);
        String schoolName = prefs.getString("sName", null);
        getActivity().setTitle("Admin: " + schoolName);

        mfirebaseAuth = FirebaseAuth.getInstance();
        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        sCodeRef = dbRef.child(schoolName);

        progressDialog = new ProgressDialog(getActivity());
        // Ids
        btnSignup = (Button) rootView.findViewById(R.id.btnDone);
        nextUser = (Button) rootView.findViewById(R.id.nextUser);

        txtName = (EditText) rootView.findViewById(R.id.txtName);
        tripAlerts = (EditText)rootView.findViewById(R.id.tripAlerts);
        txtAddress = (EditText) rootView.findViewById(R.id.txtAddress);
        txtPhoneNumber = (EditText) rootView.findViewById(R.id.txtPhone);
        txtEmail = (EditText) rootView.findViewById(R.id.txtEmail);
        txtPassword = (EditText) rootView.findViewById(R.id.txtPassword);
        txtRetypePassword = (EditText) rootView.findViewById(R.id.txtRetypePassword);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
        txtEnRouteName = (EditText)rootView.findViewById(R.id.txtRouteName);
        txtStudentName = (EditText) rootView.findViewById(R.id.txtStudentName);
        txtClassName = (EditText) rootView.findViewById(R.id.txtClassName);

        ((AdminActivity) getActivity()).getSupportActionBar().setTitle("Add User");
        txtEnRouteName.setHint("Bus Route Name");

        // A new fragment starts with driverOrParent at 0, so the form opens in the mode-0 layout
        // that matches the default radio choice.
        if(driverOrParent == 0) // Default option
            enableEdit(0);

        // Starts the background read of the admin's counts; the immediate result is -1 only when
        // no one is signed in, when the admin password is missing, or when an earlier read hit the
        // limit.
        mUserCount = userCount();

        // Listener
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Switches the form layout and the mode together, so checkFields and registerUser
                // always agree with what the user sees.
                switch (checkedId) {
                    case R.id.radioButtonChild:
                        enableEdit(0);
                        driverOrParent = 0;
                        break;
                    case R.id.radioButtonParent:
                        enableEdit(1);
                        driverOrParent = 1;
                        break;
                }
            }
        });


        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkFields()) {
                    // newUserCount stays null until userCount's callback succeeds and again after
                    // each registration, so a tap too early shows errMsg, which tells the user to
                    // retry, sign in again or that the limit is reached.
                    if (mUserCount == -1 || newUserCount == null)
                        errorMessage();
                    else {

                        Log.i("KT_HACKS", " email: " + email);
                        registerUser();
                    }
                }
            }
        });

        nextUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping a line goes through a confirmation dialog, so no row is dropped by a
                // single tap.
                nextUserConfirmation();
            }
        });

        // Loads the first pending line into the form, or clears the form when the file is empty.
        readFromFile();
        return rootView;

    }

    private void nextUserConfirmation() {

        Log.i(DEBUG_TAG, "nextUserConfirmation: alertmessage");
        // On OK, the order matters: duplicates copies lines.get(0) before removeLine drops it, and
        // readFromFile then shows the new first line. An IOException from removeLine is only
        // printed, and it skips the reload.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.next_user_alert))
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            duplicates();
                            removeLine(testFile,0);
                            readFromFile();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void duplicates() {
        try {
            // The skipped line goes to duplicates.txt next to input.txt; opening in append mode
            // keeps earlier skipped lines.
            String filename = getActivity().getExternalFilesDir(null).getPath() + File.separator + "duplicates.txt";

            FileWriter write = new FileWriter(filename, true);

            // On an empty list nothing is written, but the file is still created or opened and
            // closed.
            if (lines.size() != 0) {
                write.write(lines.get(0) + "\n");

            }

            write.close();

        } catch (IOException e) {
            System.err.println("IOException: " + e.getMessage());
        }
    }


    private void readFromFile() {
        try {
            // Creating an empty file first lets the Scanner below open it without failing on first
            // use.
            String fileName = getActivity().getExternalFilesDir(null).getPath() + File.separator + "input.txt";
            testFile = new File(fileName);

            if(!testFile.exists()){
                testFile.createNewFile();
            }


            // Cleared before reading so repeated calls, from the skip dialog and after re-login,
            // reload the file instead of adding to old entries.
            lines.clear();


            Scanner scan = new Scanner(new FileInputStream(testFile), "UTF-8");

            String line;
            while (scan.hasNextLine()) {
                line = scan.nextLine();
                lines.add(line);

            }
            scan.close();

            // Shows the first line only; the rest wait until earlier lines are registered or
            // skipped.
            if(lines.size() != 0)
                splitLineEditText(lines.get(0));
            else
                resetEditTextFields();

        }catch(IOException e){
            // If the file cannot be created or opened, the form is cleared so no stale line stays
            // on screen.
            Log.e(DEBUG_TAG, "readFromFile: Unable to create file ");
            resetEditTextFields();
        }

    }

    private void splitLineEditText(String allNames) {

        // Padded, so a line with fewer than eight fields leaves the rest empty
        String[] names = (allNames + ";;;;;;;").split(";", -1);
        txtName.setText(names[0]);
        txtStudentName.setText(names[1]);
        txtClassName.setText(names[2]);
        tripAlerts.setText(names[3]);
        txtEnRouteName.setText(names[4]);
        txtAddress.setText(names[5]);
        txtPhoneNumber.setText(names[6]);
        txtEmail.setText(names[6] + names[7]);
        // No default password: the admin sets one for each account
        txtPassword.setText("");
        txtRetypePassword.setText("");
    }
    /**
     * Removes entry lineNumber from the list and rewrites the whole file from what is left;
     * lineNumber must be a valid index whenever the list is not empty.
     */
    public void removeLine(File file, int lineNumber) throws IOException {

        if(lines.size()!=0) {
            // This is invalidated next time we call readFromFile()
            Log.i(DEBUG_TAG, "Deleting: " + lines.get(lineNumber));
            lines.remove(lineNumber);

            // Opened without append, so the file is truncated and holds exactly the remaining
            // lines.
            BufferedWriter out = new BufferedWriter(new FileWriter(file, /*append*/ false));
            for (String ln : lines) {

                out.write(ln + "\n");

            }
            out.flush();
            out.close();
        }else
            Toast.makeText(getActivity(), "No Users Left!!", Toast.LENGTH_SHORT).show();
    }


    /**
     * Routine to fetch the value of user count for specific Admin.
     * adminSchoolCode and adminSchoolName are set from the Admin's record.
     * @return this will help to decide if we should allow Admin to register or not
     */
    private int userCount() {
        /**
         * Use Firebase to assign new filds in dB and count No. of users & stop Addition of new users if max is reached
         */
        final String userId;
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // re_login needs LoginActivity.adminPasswd to sign the admin back in after each
        // registration, so a missing password is treated the same as no signed-in user.
        if (firebaseAuth.getCurrentUser() == null || LoginActivity.adminPasswd == null) {
            Log.i(DEBUG_TAG, "UserID is null");
            errMsg = "You need to sign out and re-login";
            return -1;
        } else {
            userId = firebaseAuth.getCurrentUser().getUid();
            // Preset so that a Register tap before the callback arrives explains that the count is
            // still being read.
            errMsg = "Reading your user count..Please try again";
            // Reads the whole database root once; the callback runs later, after this method has
            // already returned.
            dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Both counts are stored as strings under Users/<adminUid> and parsed here.
                    int usrCount = Integer.parseInt((String) dataSnapshot.child("Users").child(userId).child("currentUserCount").getValue());
                    int maxUserCount = Integer.parseInt((String) dataSnapshot.child("Users").child(userId).child("maxUserCount").getValue());

                    Log.i(DEBUG_TAG, "userCount: " + usrCount + " maxUserCount: " + maxUserCount);

                    // For example, with current 5 and max 5 the limit branch runs; with current 4
                    // and max 5 newUserCount becomes "5".
                    if (usrCount >= maxUserCount) {
                        exceededUsrLimit = -1;
                        // The count arrives after userCount has returned, so Register is refused here.
                        errMsg = "Exceeded your limit!!" + "\n\n" + "Contact your Developer";
                        mUserCount = -1;
                        Log.i(DEBUG_TAG, "exceededUsrLimit:");

                    } else {
                        exceededUsrLimit = 0;
                        usrCount++;
                        String usrCountString = String.valueOf(usrCount); // Incremented, sent back when a user is registered
                        Log.i(DEBUG_TAG, "usrCount: " + usrCountString);
                        userCountRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("currentUserCount");
                        adminSchoolCode = dataSnapshot.child("Users").child(userId).child("schoolCode").getValue().toString();
                        adminSchoolName = dataSnapshot.child("Users").child(userId).child("schoolName").getValue().toString();
                        Log.i(DEBUG_TAG, "adminSchoolCode: " + adminSchoolCode + " adminSchoolName: " + adminSchoolName);
                        // Assigned last because the Register button checks it: by the time it is
                        // non-null, the count reference and the school code and name are already
                        // set.
                        newUserCount = usrCountString;
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    errMsg = databaseError.getMessage();
                }
            });

            // Runs right after the listener is added, so it sees exceededUsrLimit from an earlier
            // callback on this fragment, such as the read before a re-login.
            if (exceededUsrLimit == -1) {
                errMsg = "Exceeded your limit!!" + "\n\n" + "Contact your Developer";
                Log.i(DEBUG_TAG, "exceededUsrLimit: return");
                return -1;
            }

        }
        return 0;
    }

    private void errorMessage() {

        Log.i(DEBUG_TAG, "errorMessage: alertmessage");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the user has to press OK to dismiss the message.
        builder.setMessage(errMsg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        final AlertDialog alert= builder.create();
        alert.show();
    }
    private void re_login() {

        // Signs the admin in again using the email saved in ADMIN_DATA and the password held in
        // LoginActivity.
        SharedPreferences prefs = getActivity().getSharedPreferences("ADMIN_DATA", getActivity().MODE_PRIVATE);
        final String adminEmail = prefs.getString("adminEmail", null);
        final String adminPasswd = LoginActivity.adminPasswd;
        mfirebaseAuth.signInWithEmailAndPassword(adminEmail, adminPasswd)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // On failure, errMsg is shown and newUserCount stays null, so Register
                        // stays blocked until the user signs in again.
                        if (!task.isSuccessful()) {
                            Log.i(DEBUG_TAG, "RELOGIN FAILED");
                            errMsg = "You need to sign out and re-login";
                            errorMessage();
                        }else {
                            Log.i(DEBUG_TAG,"RELOGIN SUCCESS");
                            // The count has to be read again because registerUser cleared
                            // newUserCount.
                            mUserCount = userCount();
                            // Loads the next pending line, which removeLine made the first one.
                            readFromFile();
                        }
                    }
                });

    }

    //Disable trip Alerts option if user selects Parent option on Radio Button
    public void enableEdit(int mode){

        // TYPE_NULL along with GONE keeps the hidden student fields from taking input while mode 1
        // is active.
        if(mode == 1){ // Parent

            txtStudentName.setVisibility(View.GONE);
            txtStudentName.setInputType(InputType.TYPE_NULL);
            txtClassName.setVisibility(View.GONE);
            txtClassName.setInputType(InputType.TYPE_NULL);
            tripAlerts.setVisibility(View.GONE);
            tripAlerts.setInputType(InputType.TYPE_NULL);

            txtPhoneNumber.setHint("Bus Attender Phone Number");
            txtName.setHint("Driver Name");
            txtAddress.setHint("Bus Registration Number");
        }
        else{ // Child
            // Any mode other than 1 restores the mode-0 fields and hints.
            txtStudentName.setInputType(InputType.TYPE_CLASS_TEXT);
            txtStudentName.setVisibility(View.VISIBLE);
            txtStudentName.setHint("Student Name");

            txtClassName.setInputType(InputType.TYPE_CLASS_TEXT);
            txtClassName.setVisibility(View.VISIBLE);
            txtClassName.setHint("Class Name");

            tripAlerts.setInputType(InputType.TYPE_CLASS_TEXT);
            tripAlerts.setVisibility(View.VISIBLE);
            tripAlerts.setHint("Trip Alerts: Yes/No");

            txtName.setHint("Parent Name");
            txtPhoneNumber.setHint("Phone Number");
            txtAddress.setHint("Address");
        }

    }

    /**
     * Clears all ten inputs, including the route field, which enableEdit does not touch.
     */
    private void resetEditTextFields() {
        txtName.getText().clear();
        txtEnRouteName.getText().clear();
        txtAddress.getText().clear();
        txtPhoneNumber.getText().clear();
        txtEmail.getText().clear();
        txtPassword.getText().clear();
        txtRetypePassword.getText().clear();
        txtStudentName.getText().clear();
        txtClassName.getText().clear();
        tripAlerts.getText().clear();
    }

    private boolean checkFields() {
        // Checks run in a fixed order and only the first failure is toasted; the student, class
        // and trip alert checks apply in mode 0 only.
        boolean validate = false;
        if (txtName.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Name", Toast.LENGTH_LONG).show();
            return validate;//false
        } else if (txtEnRouteName.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Route Name", Toast.LENGTH_LONG).show();
            return validate;//false
        } else if (driverOrParent == 0 && txtStudentName.getText().toString().trim().length() == 0){
            Toast.makeText(getActivity(), "Enter Student Name", Toast.LENGTH_LONG).show();
            return  validate;
        }
        else if (driverOrParent == 0 && txtClassName.getText().toString().trim().length() == 0){
            Toast.makeText(getActivity(), "Enter Class Name", Toast.LENGTH_LONG).show();
            return  validate;
        }
        else if (driverOrParent == 0 && tripAlerts.getText().toString().trim().length() == 0){
            Toast.makeText(getActivity(), "Enter Trip Alerts: Yes/No", Toast.LENGTH_LONG).show();
            return  validate;
        }
        else if (txtAddress.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Address", Toast.LENGTH_LONG).show();
            return validate;
        } else if (txtPhoneNumber.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Phone Number", Toast.LENGTH_LONG).show();
            return validate;
        } else if (txtEmail.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Email", Toast.LENGTH_LONG).show();
            return validate;
        }else if(txtPassword.getText().toString().length() == 0){
            Toast.makeText(getActivity(), "Enter Password", Toast.LENGTH_LONG).show();
            return validate;
        }else if(txtPassword.getText().toString().length() < 6){
            Toast.makeText(getActivity(), "Use at least 6 characters for Password", Toast.LENGTH_LONG).show();
            return validate;
        }else if (txtPhoneNumber.getText().toString().length() != 10) {
            Toast.makeText(getActivity(), "Phone Number Not Valid", Toast.LENGTH_LONG).show();
            return validate;
        }else if(txtRetypePassword.getText().toString().length() == 0){
            Toast.makeText(getActivity(), "Re-Enter Password", Toast.LENGTH_LONG).show();
            return validate;
        }else if(validateEmail(txtEmail.getText().toString().trim()) == false){
            Toast.makeText(getActivity(), "Enter Valid Email", Toast.LENGTH_LONG).show();
        }else if(!txtPassword.getText().toString().equals(txtRetypePassword.getText().toString())){
            Toast.makeText(getActivity(), "Enter Same Password", Toast.LENGTH_LONG).show();
            return validate;
        }else{

            name = txtName.getText().toString().trim();

            // In mode 1 the student fields keep their values from an earlier submit, but
            // registerUser reads them only in mode 0.
            if(driverOrParent == 0) {
                studentName = txtStudentName.getText().toString().trim();
                className = txtClassName.getText().toString().trim();
                tripAlert = tripAlerts.getText().toString().trim();
            }
            routeName = txtEnRouteName.getText().toString().trim();

            address = txtAddress.getText().toString().trim();
            phoneNumber = txtPhoneNumber.getText().toString().trim();
            email = txtEmail.getText().toString().trim();
            password = txtPassword.getText().toString().trim();
            retypePassword = txtRetypePassword.getText().toString().trim();

            // type is the checked button's label; registerUser sends only the label "Driver" to
            // the Drivers branch.
            int selectedId = radioGroup.getCheckedRadioButtonId();
            radioButton = (RadioButton) rootView.findViewById(selectedId);
            type = radioButton.getText().toString().trim();
            validate = true;
            return validate;
        }
        return validate;
    }

    public boolean validateEmail(String myEmail){
        // Because the pattern is anchored at both ends, find() here accepts only a string that
        // matches as a whole.
        return VALID_EMAIL_ADDRESS_REGEX.matcher(myEmail).find();
    }

    private void registerUser() {
        // Creating the account signs the new user in to FirebaseAuth, which is why re_login
        // follows on success.
        progressDialog.setMessage("Registering User...");
        progressDialog.show();
        mfirebaseAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            String user_id = task.getResult().getUser().getUid();

                            ////if the newUser is registerd successfuly then take the user details...
                            User user = new User();
                            user.setName(name);
                            // Only mode 0 gets the student details, a payment status of "Paid" and
                            // the default coordinates.
                            if(driverOrParent == 0) {
                                Log.i(DEBUG_TAG, "adding student info");
                                user.setStudentName(studentName);
                                user.setClassName(className);
                                user.setTripAlerts(tripAlert);
                                user.setPaymentStatus("Paid");
                                user.setParentLatitude(Double.toString(DEFAULT_LAT));
                                user.setParentLongitude(Double.toString(DEFAULT_LONG));

                            }
                            user.setRouteName(routeName);
                            user.setAddress(address);
                            user.setPhoneNumber(phoneNumber);
                            user.setEmail(email);
                            user.setType(type);
                            user.setSchoolCode(adminSchoolCode); // Add school code
                            user.setSchoolName(adminSchoolName);
                            user.setIsLogin("No");
                            user.setLastTimeUsed("None");
                            user.setDeviceID("None");
                            ///to add register user to database...
                            FirebaseDatabase dbUser = FirebaseDatabase.getInstance();
                            DatabaseReference dr = dbUser.getReference();

                            // The full User record goes under Users/<newUid>, the same node where
                            // userCount reads the admin's own record.
                            dr.child("Users").child(user_id).setValue(user);
                            if(type.equals("Driver")){
                                // The timestamp uses the pattern yyyyMMdd_HHmmss in the device's
                                // default time zone.
                                String currentTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                // Each new driver entry starts with accessKey "0", updateLocation
                                // "No" and the default coordinates.
                                dr.child(adminSchoolCode).child("Drivers").child(user_id).child("email").setValue(email);
                                dr.child(adminSchoolCode).child("Drivers").child(user_id).child("accessKey").setValue("0");
                                dr.child(adminSchoolCode).child("Drivers").child(user_id).child("updateLocation").setValue("No");
                                dr.child(adminSchoolCode).child("Drivers").child(user_id).child("lastLocUpdate").setValue(currentTime);
                                dr.child(adminSchoolCode).child("Drivers").child(user_id).child("schoolCode").setValue(adminSchoolCode);
                                dr.child(adminSchoolCode).child("Drivers").child(user_id).child("schoolName").setValue(adminSchoolName);
                                dr.child(adminSchoolCode).child("Drivers").child(user_id).child("myLocation").child("location").child("driverLatitude").setValue(DEFAULT_LAT);
                                dr.child(adminSchoolCode).child("Drivers").child(user_id).child("myLocation").child("location").child("driverLongitude").setValue(DEFAULT_LONG);
                            }else{
                                // Every type other than "Driver" gets a Parents entry with just
                                // email and school details.
                                dr.child(adminSchoolCode).child("Parents").child(user_id).child("email").setValue(email);
                                dr.child(adminSchoolCode).child("Parents").child(user_id).child("schoolCode").setValue(adminSchoolCode);
                                dr.child(adminSchoolCode).child("Parents").child(user_id).child("schoolName").setValue(adminSchoolName);
                            }
                            // Stores the count that userCount worked out earlier; no new read is
                            // done here.
                            userCountRef.setValue(newUserCount);
                            newUserCount = null; // read again after the Admin is signed back in

                            Toast.makeText(getActivity(), "Successfully Registered", Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                            // The form is cleared first, then the used line is removed; re_login
                            // later loads the next line into the form.
                            resetEditTextFields();
                            try {
                                removeLine(testFile,0);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Creating a user signs it in, so sign the Admin back in
                            re_login();


                        } else {
                            // On failure the fields and newUserCount stay as they are, so the user
                            // can tap Register again.
                            Toast.makeText(getActivity(), "Could not register..Please try again", Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        }
                    }
                });
    }
}
