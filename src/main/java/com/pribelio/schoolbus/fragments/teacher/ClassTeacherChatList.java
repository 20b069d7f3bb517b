/*
 * Lists the parents of the signed-in teacher's class who have a chat thread with that teacher, and
 * lets the teacher filter them, view a parent's record or open the chat. Loading is a chain of
 * one-shot Realtime Database reads started in onCreateView. The teacher's user record gives the
 * class name. The keys under the teacher's messages node give parent ids. Each parent's user
 * record is then fetched and kept only if its class matches. studentList and studentIdList grow in
 * step and back the list, and choosing chat stores the parent id in the SCHOOL_DATA preferences
 * and opens ClassTeacherParentChat, which reads it back.
 */
package com.pribelio.schoolbus.fragments.teacher;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.teacher.TeacherActivity;
import com.pribelio.schoolbus.adapter.ClassTeacherParentAdapter;
import com.pribelio.schoolbus.fragments.driver.AboutDriverFragment;
import com.pribelio.schoolbus.models.SuUser;
import com.pribelio.schoolbus.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ClassTeacherChatList extends Fragment {

    private FirebaseDatabase dbObj;
    private DatabaseReference dbRef, sCodeRef;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private ProgressDialog mProgressDialog;
    private SuUser user;
    /**
     * Static, so these values are shared by every instance of this fragment and stay until the
     * next getTeacherDetails response overwrites them; teacherClassName is the value each parent's
     * class is compared with in showParents.
     */
    private static String teacherEmail, teacherClassName;
    private String schoolCode = null;
    private String schoolName = null;
    /**
     * Overwritten in getSchoolDetails from preferences; when nothing is stored it becomes null
     * rather than "ALL".
     */
    private static String recipientType = "ALL";
    View rootView;
    ClassTeacherParentAdapter adapter;
    List<SuUser> studentList = new ArrayList<>();
    /**
     * Keys found under the teacher's messages node, one per chat thread, taken before any class
     * check; its size drives the empty-list alerts and the title count.
     */
    List<String> parentIdList = new ArrayList<>();
    // ids of the rows in studentList, in the same order
    List<String> studentIdList = new ArrayList<>();
    RecyclerView rcvManageSchools;
    public FirebaseAuth mFirebaseAuth;
    String parentID, teacherID;
    EditText txtFilter;
    private String TAG = "KT_HACKS";

    @SuppressLint("ApplySharedPref")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_schools_manage, container, false);
        mProgressDialog = new ProgressDialog(getActivity());

        // Must run before sCodeRef is built, because it sets schoolCode and also the editor that
        // getUserDetails later uses to store the chosen parent id.
        getSchoolDetails();
        dbObj = FirebaseDatabase.getInstance();
        dbRef = dbObj.getReference();
        sCodeRef = dbRef.child(schoolCode);
        mFirebaseAuth = FirebaseAuth.getInstance();
        teacherID = mFirebaseAuth.getCurrentUser().getUid();
        // The lists are fields of the fragment object, so they are emptied here in case the view
        // is being recreated while rows from the last load are still held.
        parentIdList.clear();
        studentList.clear();
        studentIdList.clear();
        rcvManageSchools = rootView.findViewById(R.id.rcvManageSchools);
        txtFilter = rootView.findViewById(R.id.txtFilterName);
        rcvManageSchools.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Built over studentList; showParents adds rows to that list and then calls
        // notifyDataSetChanged.
        adapter = new ClassTeacherParentAdapter(getActivity(), studentList);

        //  Show Loading Progress Bar
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Please Wait...");
        mProgressDialog.show();
        mProgressDialog.setCancelable(false);

        // Starts the asynchronous load chain and returns at once, so the adapter below is attached
        // while the list is still empty.
        getTeacherDetails();

        rcvManageSchools.setAdapter(adapter);
        // set a click listener

        adapter.setOnItemClickListener(new ClassTeacherParentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Maps the tapped row to its parent id through the id list kept in step with
                // studentList; this listener serves the unfiltered adapter, and searchParents
                // installs its own for filtered rows.
                parentID = studentIdList.get(position);
                PopupMenu popupMenu = new PopupMenu(getActivity().getApplicationContext(), view);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @SuppressLint("NonConstantResourceId")
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        boolean control;
                        switch (menuItem.getItemId()) {
                            case R.id.view_item:
                                // Option 1 shows the parent's record in a dialog and option 2
                                // opens the chat; both fetch the record again by id first.
                                getUserDetails(parentID, 1);
                                control = true;
                                break;
                            case R.id.view_chat:
                                getUserDetails(parentID, 2);
                                control = true;
                                break;
                            default:
                                control = false;
                                break;
                        }
                        return control;
                    }
                });

                popupMenu.getMenuInflater().inflate(R.menu.teacher_view_source, popupMenu.getMenu());
                popupMenu.show();
            }
        });

        return rootView;
    }
    /**
     * Reads the signed-in teacher's user record once, and only then lists parents, because the
     * class name it stores is needed to filter them.
     */
    private void getTeacherDetails(){
        dbRef.child("Users").child(teacherID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                User data = snapshot.getValue(User.class);
                teacherEmail = data.getEmail();
                teacherClassName = data.getClassName();
                getParentIds();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each child key under the school's Teachers/<teacherID>/messages node is taken as a parent
     * id, and one showParents read is started per id, so rows are added as each read returns.
     */
    private void getParentIds() {
        Query query = sCodeRef.child("Teachers").child(teacherID).child("messages");
        studentList.clear();
        // get the ids of parents the teacher has chatted with
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot threadSnapshot : snapshot.getChildren()) {
                    String parentId = threadSnapshot.getKey();
                    parentIdList.add(parentId);
                }

                adapter.notifyDataSetChanged();
                //show Alert Message
                if (parentIdList.size() == 0) {
                    showAlertMessage(getString(R.string.no_students_available));
                }

                for(int i =0; i<parentIdList.size(); i++){
                    showParents(parentIdList.get(i));
                }

                // The filter is attached once the ids are known; on each keystroke it works on
                // whatever rows studentList holds at that moment.
                searchParents();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                mProgressDialog.dismiss();
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }

        });

    }

    /**
     * Reads one parent's user record and adds it as a row only when its class equals the teacher's
     * class.
     */
    private void showParents(String parent_id) {
        Query query = dbRef.child("Users").child(parent_id);
        studentList.clear();
        // get Student list
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A response can arrive after the fragment is detached; returning here keeps the
                // title and dialog code from running without an activity.
                if (getActivity() == null) return;
                // A parent whose record was removed, or has no class name, is left out.
                SuUser suUser = snapshot.getValue(SuUser.class);
                // For a teacher in class "5A", a parent whose class is "5A" is added, while "5B"
                // or a missing class is skipped.
                if(suUser != null && suUser.getClassName() != null && suUser.getClassName().equals(teacherClassName)) {
                    studentList.add(suUser);
                    studentIdList.add(parent_id);
                }

                adapter.notifyDataSetChanged();
                ((TeacherActivity) getActivity()).getSupportActionBar().setTitle("Chat List(" + parentIdList.size() + ")");
                // Dismissed on each response; after the first one, the later calls find it already
                // closed.
                mProgressDialog.dismiss();
                if (parentIdList.size() == 0) {
                    showAlertMessage(getString(R.string.send_memo_error));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }

        });
    }

    private void searchParents(){
        // Adds a single watcher that rebuilds the shown list from scratch on every text change.
        txtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Lowercased so matching ignores case; an empty query is contained in every
                // string, so clearing the box shows all rows again.
                String name = charSequence.toString().toLowerCase();
                List<SuUser> filterList = new ArrayList<>();
                final List<String> filterIdList = new ArrayList<>();

                // A row matches when any of five fields contains the query; for example "ro"
                // matches a route named "Route 5", lowercased to "route 5".
                for(int j=0;j<studentList.size();j++){
                    final String studentName = studentList.get(j).getStudentName().toLowerCase();
                    final String routeName = studentList.get(j).getRouteName().toLowerCase();
                    final String className = studentList.get(j).getClassName().toLowerCase();
                    final String phoneNumber = studentList.get(j).getPhoneNumber().toLowerCase();
                    final String lastUsedTime = studentList.get(j).getLastTimeUsed().toLowerCase();
                    if(studentName.contains(name) || routeName.contains(name) || className.contains(name)
                            || phoneNumber.contains(name) || lastUsedTime.contains(name)){
                        filterList.add(studentList.get(j));
                        // Built in step with filterList so a filtered position still finds its
                        // parent id: rows [A, B, C] filtered to B and C give ids [idB, idC], and
                        // position 0 picks idB.
                        filterIdList.add(studentIdList.get(j));
                    }
                }

                rcvManageSchools.setLayoutManager(new LinearLayoutManager(getActivity()));
                // A new adapter replaces the field on each keystroke, so the click listener has to
                // be set again below.
                adapter = new ClassTeacherParentAdapter(getActivity(), filterList);
                rcvManageSchools.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                adapter.setOnItemClickListener(new ClassTeacherParentAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Reads filterIdList captured for this keystroke rather than
                        // studentIdList, since positions here refer to the filtered rows.
                        parentID = filterIdList.get(position);
                        PopupMenu popupMenu = new PopupMenu(getActivity().getApplicationContext(), view);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @SuppressLint("NonConstantResourceId")
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                boolean control;
                                switch (menuItem.getItemId()) {
                                    case R.id.view_item:
                                        getUserDetails(parentID, 1);
                                        control = true;
                                        break;
                                    case R.id.view_chat:
                                        getUserDetails(parentID, 2);
                                        control = true;
                                        break;
                                    default:
                                        control = false;
                                        break;
                                }
                                return control;
                            }
                        });

                        popupMenu.getMenuInflater().inflate(R.menu.teacher_view_source, popupMenu.getMenu());
                        popupMenu.show();
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Fetches the parent's record by id; option 1 keeps it in user for showUserData, and any other
     * value opens the chat.
     */
    private void getUserDetails(String userID, int option){
        dbRef.child("Users").child(userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                user = snapshot.getValue(SuUser.class);
                if(option==1){
                    showUserData();
                }
                else{
                    // commit writes synchronously, so chatParentID is stored before
                    // ClassTeacherParentChat reads it from the same SCHOOL_DATA file while
                    // creating its view.
                    editor.putString("chatParentID", userID);
                    editor.commit();
                    try {
                        ClassTeacherParentChat classTeacherParentChat = new ClassTeacherParentChat();
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        // Added to the back stack under this fragment's name, so Back returns to
                        // this list.
                        transaction.replace(R.id.main_frame_container_teacher, classTeacherParentChat).addToBackStack("ClassTeacherChatList").commit();

                    } catch (Exception e) {
                        // A failed transaction is only logged, and the list stays on screen.
                        Log.d("ClassTeacherParentChat", e.getMessage());
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Must run only after getUserDetails has set user; it lays out six labelled fields of that
     * record in a vertical column inside a dialog.
     */
    private void showUserData(){
        // Create Alert Dialog showing the student info
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // Setting Dialog Message
        alertDialog.setMessage("Student Info");
        // Setting Icon Image
        alertDialog.setIcon(R.drawable.ic_info);

        LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.VERTICAL);
        final TextView p_name = new TextView(getActivity());
        final TextView name = new TextView(getActivity());
        final TextView c_name = new TextView(getActivity());
        final TextView p_status = new TextView(getActivity());
        final TextView r_name = new TextView(getActivity());
        final TextView isLogin = new TextView(getActivity());

        p_name.setText("\t\t\t\t\t\tParent  : " + user.getName());
        name.setText("\t\t\t\t\t\tStudent  : " + user.getStudentName());
        c_name.setText("\t\t\t\t\t\tClass  : " + user.getClassName());
        p_status.setText("\t\t\t\t\t\tPayment  : " + user.getPaymentStatus());
        r_name.setText("\t\t\t\t\t\tRoute  : " + user.getRouteName());
        isLogin.setText("\t\t\t\t\t\tLogin  : " + user.getIsLogin());

        ll.addView(p_name);
        ll.addView(name);
        ll.addView(c_name);
        ll.addView(p_status);
        ll.addView(r_name);
        ll.addView(isLogin);

        alertDialog.setView(ll);

        // Setting OK Button
        alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    @SuppressLint("ApplySharedPref")
    private void getSchoolDetails() {
        prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        // Kept for getUserDetails, which stores the chosen parent id with it.
        editor = prefs.edit();
        schoolCode = prefs.getString("sCode", "null");
        schoolName = prefs.getString("sName", "null");
        recipientType = prefs.getString("recipientType", null);

    }

    /**
     * Non-cancelable, so OK is the only way out; it closes the loading dialog and replaces this
     * list with AboutDriverFragment without adding a back stack entry.
     */
    private void showAlertMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mProgressDialog.dismiss();
                try {
                    AboutDriverFragment aboutUs = new AboutDriverFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.main_frame_container_teacher, aboutUs).commit();
                } catch (Exception e) {
                    Log.d("About Us", e.getMessage());
                }
            }
        });
        builder.setMessage(message);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * Pops the top back stack entry when one exists, and otherwise does nothing.
     */
    public void onBackPressed() {

        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }
}
