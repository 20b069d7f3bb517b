/*
 * Lets an admin register class teachers one at a time, with the form prefilled from
 * semicolon-separated records in input.txt in the app's external files directory. On creation it
 * reads the admin's user quota from the realtime database asynchronously and loads the first
 * record into the form. Signup is refused until that read has produced the next count. A
 * successful signup creates the Firebase Auth account, writes the teacher under Users and under
 * the school's Teachers node, stores the new count, drops the record from input.txt and signs the
 * admin back in, which rereads the quota and loads the next record. Skipping a record appends it
 * to duplicates.txt instead.
 */
package com.pribelio.schoolbus.fragments.admin;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.LoginActivity;
import com.pribelio.schoolbus.activities.admin.AdminActivity;
import com.pribelio.schoolbus.models.User;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
This fragment is used to add a User, Teacher by the admin.
After Signup it updates the realtime database with the user details.
*/
public class AddClassTeacher extends Fragment {

    /**
     * Trimmed form values, copied here by checkFields only when every check passes, and read later
     * by registerUser's completion callback.
     */
    String name,className,tripAlert,routeName, address, phoneNumber, email, password, retypePassword, type;
    /**
     * School code and name of the signed-in admin, filled by the userCount listener and stamped on
     * each new teacher; static, so they are shared by every instance of this fragment.
     */
    private static String adminSchoolCode  = null, adminSchoolName = null;
    private EditText txtName, txtClassName,tripAlerts, txtAddress, txtPhoneNumber, txtEmail, txtPassword, txtRetypePassword;
    // Firebase variables
    private FirebaseAuth mfirebaseAuth;
    // ProgressDialog for signup
    private ProgressDialog progressDialog;
    private DatabaseReference sCodeRef;
    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef;
    private Button btnSignup,nextUser;
    private EditText txtEnRouteName = null;
    String DEBUG_TAG= "KT_HACKS";
    /**
     * In-memory copy of input.txt; index 0 is the record shown in the form, and removeLine
     * rewrites the file from this list.
     */
    final List<String> lines = new LinkedList<String>();
    View rootView;
    /**
     * Set by readFromFile, which runs in onCreateView before either button can be pressed, so
     * removeLine always gets the current input file.
     */
    File testFile;

    public AddClassTeacher() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_add_class_teacher, container, false);
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        String schoolName = sharedPreferences.getString("sName", null);
        getActivity().setTitle("Admin: " + schoolName);
        mfirebaseAuth = FirebaseAuth.getInstance();
        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        sCodeRef = dbRef.child(schoolName);
        progressDialog = new ProgressDialog(getActivity());
        btnSignup = rootView.findViewById(R.id.btnDone);
        nextUser  = rootView.findViewById(R.id.nextUser);
        txtName = rootView.findViewById(R.id.txtName);
        tripAlerts = rootView.findViewById(R.id.tripAlerts);
        txtAddress = rootView.findViewById(R.id.txtAddress);
        txtPhoneNumber = rootView.findViewById(R.id.txtPhone);
        txtEmail = rootView.findViewById(R.id.txtEmail);
        txtPassword = rootView.findViewById(R.id.txtPassword);
        txtRetypePassword = rootView.findViewById(R.id.txtRetypePassword);

        // Getting  the Route Name
        txtEnRouteName= rootView.findViewById(R.id.txtRouteName);
        txtClassName= rootView.findViewById(R.id.txtClassName);
        String title="Add Class Teacher";
        ((AdminActivity)getActivity()).getSupportActionBar().setTitle(title);
        txtEnRouteName.setHint("Bus Route Name");
        // Verify if the User have Authorization to add more user (Teacher/Users)
        if (userCount() == -1) {
            // Print not authorized to add user
            errorMessage();
        }

        // Mode 0 shows the class name and trip alert fields with teacher hints.
        enableEdit(0);

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // newUserCount is null while the quota read is pending, after a registration until
                // the admin is signed back in and the count is read again, and when userCount gave
                // up early; errMsg then explains which case applies.
                if (exceededUsrLimit == -1 || newUserCount == null) {
                    errorMessage();
                } else if (checkFields()) {
                    registerUser();
                }
            }
        });

        nextUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextUserConfirmation();
            }
        });
        // Loads the first pending record, or clears the form if input.txt is empty or new.
        readFromFile();

        return rootView;
    }

    private void nextUserConfirmation() {
        Log.i(DEBUG_TAG,"nextUserConfirmation: alertmessage");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancelling the dialog leaves the current record in place; only OK skips it.
        builder.setMessage(getString(R.string.next_user_alert)).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                try {
                    // Order matters: duplicates copies lines.get(0) before removeLine deletes it,
                    // and readFromFile then shows what is now the first record. Reversing the
                    // first two calls would log the next record instead of the skipped one.
                    duplicates();
                    removeLine(testFile, 0);
                    readFromFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void duplicates() {

        try {

            // Opened in append mode, so every skipped record accumulates in duplicates.txt; with
            // an empty list the file is opened but nothing is written.
            String path = getActivity().getExternalFilesDir(null).getPath()+ File.separator + ( "duplicates.txt" );
            FileWriter writer = new FileWriter(path,true);
            if(lines.size() != 0) {
                writer.write(lines.get(0) + "\n");
            }
            writer.close();
        } catch (IOException e) {
            System.err.println ( "IOException: " + e.getMessage()  );
        }

    }

    private void readFromFile() {
        // Create file from given path
        try {

            // createNewFile makes a first run work: the new empty file yields no lines, so the
            // form is cleared instead of an exception being thrown.
            testFile  = new File(getActivity().getExternalFilesDir(null).getPath() + File.separator + ("input.txt"));
            if (!testFile.exists()) {
                testFile.createNewFile();
            }
            // Cleared before reading, otherwise a reload would append the file's lines after the
            // ones already held.
            lines.clear();
            Scanner scanner = new Scanner(new FileInputStream(testFile), "UTF-8");

            while (scanner.hasNextLine()) {
                lines.add(scanner.nextLine());
            }
            scanner.close();
            if(!(lines.size() == 0)) {
                String str = lines.get(0);
                splitLineEditText(str);
            } else {
                resetEditTextFields();
            }
        }
        catch (IOException e) {
            Log.e(DEBUG_TAG, "readFromFile: Unable to create file ");
            resetEditTextFields();
        }
    }

    /**
     * The -1 limit keeps trailing empty strings, so the padded string always splits into at least
     * eight elements: an empty line gives eight empty fields, "a;b;c" gives ten, and a full
     * eight-field line gives fifteen with the extras ignored. Field 1 is not shown in the form.
     */
    private void splitLineEditText(String str) {

        // Padded, so a line with fewer than eight fields leaves the rest empty
        String [] strArray = (str + ";;;;;;;").split(";", -1);

        txtName.setText(strArray[0]);
        txtClassName.setText(strArray[2]);
        tripAlerts.setText(strArray[3]);
        txtEnRouteName.setText(strArray[4]);
        txtAddress.setText(strArray[5]);
        txtPhoneNumber.setText(strArray[6]);
        txtEmail.setText(strArray[6] + strArray[7]);
        // No default password: the admin sets one for each account
        txtPassword.setText("");
        txtRetypePassword.setText("");
    }
    /**
     * Remove a line from a file
     */
    public void removeLine(File fileName, int lineNumberToRemove) throws IOException
    {
        // Only index 0 is ever passed in, so a non-empty list guarantees the index exists.
        if(!(lines.size() == 0)) {
            Log.i(DEBUG_TAG, "Deleting: " + lines.get(lineNumberToRemove));
            // Removing a line from ArrayList
            lines.remove(lineNumberToRemove);
            // Write new List to the File
            BufferedWriter writer = new BufferedWriter(new FileWriter(fileName,false));

            for (String line : lines) {
                writer.write(line + "\n");
            }
            writer.flush();
            writer.close();
        }
        else
            Toast.makeText(getActivity(),"No Users Left!!",Toast.LENGTH_SHORT).show();

    }

    /**
     * Text shown by errorMessage; each step that can fail sets it before the dialog appears.
     */
    private static String errMsg = null;
    /**
     * -1 once a quota read found the limit reached, 0 otherwise; the signup button checks it.
     */
    private int exceededUsrLimit = 0;
    // The admin's user count after the next registration, written when it succeeds; null until read
    private String newUserCount = null;
    /**
     * Points at the admin's currentUserCount node; set by the quota read and written by
     * registerUser with newUserCount.
     */
    private DatabaseReference userCountRef;
    /**
     * Returns -1 at once when no user is signed in or the admin password is unavailable, because
     * re_login could not restore the admin after a signup. Otherwise it starts an asynchronous
     * read of the database root and returns before the read completes.
     */
    private int userCount(){

        final FirebaseUser users = FirebaseAuth.getInstance().getCurrentUser();
        final String userId;
        // Check if the User is Null, or the password to sign the Admin back in is gone (app restarted)
        if (users != null && LoginActivity.adminPasswd != null) {
            userId = users.getUid();
        } else {
            Log.i(DEBUG_TAG, "UserID is null");
            errMsg = "You need to sign out and re-login";
            return -1;
        }
        // Stays as the message if the admin presses signup before the read arrives, since
        // newUserCount is still null then.
        errMsg = "Reading your user count..Please try again";
        // AddListenerForSingleValueEvent : Add a listener for a single change in the data at this location. This listener will be triggered once with the value of the data at the location.
        dbRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (getActivity() == null) return; // the Admin has left the screen
                // Reading currentUserCount from realtime database
                int curUCount = Integer.parseInt((String) dataSnapshot.child("Users").child(userId).child("currentUserCount").getValue());
                // Reading maxUserCount from realtime database
                int maxUCount = Integer.parseInt((String) dataSnapshot.child("Users").child(userId).child("maxUserCount").getValue());
                // Both counts are stored as strings and parsed as ints; with 5 stored in both, the
                // limit branch below is taken.
                Log.i(DEBUG_TAG, "userCount: "+curUCount + " maxUserCount: " + maxUCount);;
                // Comparing current userCount and maxUserCount
                if (curUCount >= maxUCount) {

                    // exceededUsrLimit: -1 => limit exceeded
                    exceededUsrLimit = -1;
                    // The count arrives after userCount has returned, so the limit is shown here.
                    errMsg = "Exceeded your limit!!\n\nContact your Developer";
                    errorMessage();
                    Log.i(DEBUG_TAG, "exceededUsrLimit:");
                } else {
                    // Incrementing User Count, written when a teacher is registered
                    // exceededUsrLimit: 0 => valid count in range
                    exceededUsrLimit = 0;
                    // Example: currentUserCount 4 and maxUserCount 5 gives "5", written only after
                    // a registration succeeds.
                    String newCount = String.valueOf(curUCount + 1);
                    Log.i(DEBUG_TAG, "usrCount: " + newCount);
                    userCountRef = FirebaseDatabase.getInstance().getReference().child("Users").child(userId).child("currentUserCount");
                    Log.i("KT_HACKS", "userCount: "+curUCount + " maxUserCount: " + maxUCount);;

                    // These copies are used by registerUser when writing the teacher and the
                    // school's Teachers node.
                    adminSchoolCode = dataSnapshot.child("Users").child(userId).child("schoolCode").getValue().toString();
                    adminSchoolName = dataSnapshot.child("Users").child(userId).child("schoolName").getValue().toString();
                    Log.i(DEBUG_TAG, "adminSchoolCode: " + adminSchoolCode + " adminSchoolName: "+adminSchoolName);
                    // Assigned last, so once the signup guard sees it non-null, userCountRef and
                    // the school values are already set.
                    newUserCount = newCount;
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Only records the message; no dialog is shown here, and newUserCount stays null,
                // so the next signup press displays it.
                errMsg = error.getMessage();
            }
        });

        // The listener above fires later on the main thread, so this sees only the flag left by an
        // earlier read, e.g. when re_login calls userCount again.
        if (exceededUsrLimit == -1) {
            errMsg = "Exceeded your limit!!\n\nContact your Developer";
            Log.i(DEBUG_TAG, "exceededUsrLimit: return");
            return -1;
        }
        return 0;
    }

    private void errorMessage() {
        Log.i(DEBUG_TAG, "errorMessage: alertmessage");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the admin must acknowledge the message with OK, which only dismisses
        // it.
        builder.setMessage(errMsg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Creating the teacher's account signs that account in with Firebase Auth, so this signs the
     * admin back in with the email saved in ADMIN_DATA and the password kept in LoginActivity.
     */
    private void re_login() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ADMIN_DATA", Context.MODE_PRIVATE);

        String valEmail = sharedPreferences.getString("adminEmail", null);
        String valPassword = LoginActivity.adminPasswd;
        mfirebaseAuth.signInWithEmailAndPassword(valEmail, valPassword).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (!task.isSuccessful()) {
                    Log.i(DEBUG_TAG,"RELOGIN FAILED");
                    errMsg = "You need to sign out and re-login";
                    errorMessage();
                } else {
                    Log.i(DEBUG_TAG,"RELOGIN SUCCESS");
                    // Rereads the quota so newUserCount is set again for the next signup, then
                    // loads the new first record.
                    userCount();
                    readFromFile();
                }
            }
        });
    }

    /**
     * Mode 1 hides the class and trip alert fields and sets TYPE_NULL so they take no input, using
     * driver and bus hints; any other mode restores the teacher form.
     */
    public void enableEdit(int mode){
        if (mode==1) {

            txtClassName.setVisibility(View.GONE);
            txtClassName.setInputType(InputType.TYPE_NULL);
            tripAlerts.setVisibility(View.GONE);
            tripAlerts.setInputType(InputType.TYPE_NULL);
            txtPhoneNumber.setHint("Bus Attender Phone Number");
            txtName.setHint("Driver Name");
            txtAddress.setHint("Bus Registration Number");
        }else {
            txtClassName.setInputType(InputType.TYPE_CLASS_TEXT);
            txtClassName.setVisibility(View.VISIBLE);
            txtClassName.setHint("Class Name");

            tripAlerts.setInputType(InputType.TYPE_CLASS_TEXT);
            tripAlerts.setVisibility(View.VISIBLE);
            tripAlerts.setHint("Trip Alerts: Yes/No");

            txtName.setHint("Teacher Name");
            txtPhoneNumber.setHint("Phone Number");
            txtAddress.setHint("Address");
        }
    }

    /**
     * Clears every input, including the route name, so a previous record's values cannot carry
     * over.
     */
    private void resetEditTextFields() {
        txtName.getText().clear();
        txtEnRouteName.getText().clear();
        txtAddress.getText().clear();
        txtPhoneNumber.getText().clear();
        txtEmail.getText().clear();
        txtPassword.getText().clear();
        txtRetypePassword.getText().clear();
        txtClassName.getText().clear();
        tripAlerts.getText().clear();
    }
    /**
     * Checks run in order and the first failure shows its toast and returns false. Emptiness
     * checks trim, but the password and phone length checks do not: "abc12" fails at under six
     * characters, and the phone must be exactly ten characters long.
     */
    private boolean checkFields() {
        // Check username, phonenumber, email, password, passworddonfirmation
        if (txtName.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Teacher Name", Toast.LENGTH_LONG).show();
            return false;
        } else if (txtEnRouteName.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Route Name", Toast.LENGTH_LONG).show();
            return false;
        } else if (txtClassName.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Class Name", Toast.LENGTH_LONG).show();
            return false;
        } else if (tripAlerts.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Trip Alerts: Yes/No", Toast.LENGTH_LONG).show();
            return false;
        } else if (txtAddress.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Address", Toast.LENGTH_LONG).show();
            return false;
        } else if (txtPhoneNumber.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Phone Number", Toast.LENGTH_LONG).show();
            return false;
        } else if (txtEmail.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), "Enter Email", Toast.LENGTH_LONG).show();
            return false;
        } else if (txtPassword.getText().toString().length() == 0) {
            Toast.makeText(getActivity(), "Enter Password", Toast.LENGTH_LONG).show();
            return false;
        } else if (txtPassword.getText().toString().length() < 6) {
            Toast.makeText(getActivity(), "Use at least 6 characters for Password", Toast.LENGTH_LONG).show();
            return false;
        } else if( txtPhoneNumber.getText().toString().length() != 10) {
            Toast.makeText(getActivity(), "Phone Number Not Valid", Toast.LENGTH_LONG).show();
            return false;
        }else if (txtRetypePassword.getText().toString().length() == 0) {
            Toast.makeText(getActivity(), "Re-Enter Password", Toast.LENGTH_LONG).show();
            return false;
        } else if (validateEmail(txtEmail.getText().toString().trim())) {
            if (txtPassword.getText().toString().equals(txtRetypePassword.getText().toString())) {
                name = txtName.getText().toString().trim();
                className = txtClassName.getText().toString().trim();
                tripAlert = tripAlerts.getText().toString().trim();
                routeName = txtEnRouteName.getText().toString().trim();
                address = txtAddress.getText().toString().trim();
                phoneNumber = txtPhoneNumber.getText().toString().trim();
                email = txtEmail.getText().toString().trim();
                password = txtPassword.getText().toString().trim();
                retypePassword = txtRetypePassword.getText().toString().trim();
                return true;
            } else {
                Toast.makeText(getActivity(), "Enter Same Password", Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            Toast.makeText(getActivity(), "Enter Valid Email", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);


    /*
     * Validate E-mail wit regex
     *
     * @param name: Pass the string through this function to validate the email
     */
    public boolean validateEmail(String name) {
        // find() with the ^ and $ anchors only succeeds when the whole string matches.
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(name);
        return matcher.find();
    }

    // Default location stored for a newly registered teacher
    public static double DEFAULT_LAT=13.3392,DEFAULT_LONG=77.1140;
    /**
     * Callers reach this only after checkFields passed and a quota read set newUserCount,
     * userCountRef and the school values.
     */
    private void registerUser() {
        // Progress Dialog with message
        progressDialog.setMessage("Registering User...");
        // Show ProgressDialog
        progressDialog.show();
        // Firebase Signup process
        // If the user credential is correct else will display "could not register.. Please try again" message
        mfirebaseAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    //Success Response after Registering User
                    String child = task.getResult().getUser().getUid();
                    User user = new User();
                    user.setName(name);
                    user.setClassName(className);
                    user.setTripAlerts(tripAlert);
                    // Payment, login state, last use and device are fixed initial values for every
                    // new teacher.
                    user.setPaymentStatus("Paid");
                    user.setParentLatitude(Double.toString(DEFAULT_LAT));
                    user.setParentLongitude(Double.toString(DEFAULT_LONG));
                    user.setRouteName(routeName);
                    user.setAddress(address);
                    user.setPhoneNumber(phoneNumber);
                    user.setEmail(email);
                    user.setType("Teacher");
                    user.setSchoolCode(adminSchoolCode);
                    user.setSchoolName(adminSchoolName);
                    user.setIsLogin("No");
                    user.setLastTimeUsed("None");
                    user.setDeviceID("None");
                    // Getting FirebaseDatabase Reference
                    DatabaseReference dbRef = FirebaseDatabase.getInstance().getReference();
                    // Setting the Database Reference as User  and adding User details as child
                    dbRef.child("Users").child(child).setValue(user);
                    // Each write targets a separate child under the school code's Teachers node,
                    // so any other children there are left as they are.
                    dbRef.child(adminSchoolCode).child("Teachers").child(child).child("email").setValue(email);
                    dbRef.child(adminSchoolCode).child("Teachers").child(child).child("schoolCode").setValue(adminSchoolCode);
                    dbRef.child(adminSchoolCode).child("Teachers").child(child).child("schoolName").setValue(adminSchoolName);
                    // Stores the count prepared by userCount, e.g. "5" after reading 4.
                    userCountRef.setValue(newUserCount);
                    newUserCount = null; // read again after the Admin is signed back in
                    // Display message for successfully registered User
                    Toast.makeText(getActivity(), "Successfully Registered", Toast.LENGTH_LONG).show();
                    //Dismiss progressdialog after completing the Admin Addition
                    progressDialog.dismiss();
                    // The form is cleared here; the next record appears only after re_login
                    // succeeds and calls readFromFile.
                    resetEditTextFields();
                    try {
                        // Removes the registered record without copying it to duplicates.txt.
                        removeLine(testFile,0);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    re_login();
                } else {
                    // If something went wrong in Registering User
                    Toast.makeText(getActivity(), "Could not register..Please try again", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                }
            }
        });
    }
}
