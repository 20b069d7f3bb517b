package com.pribelio.schoolbus.fragments.admin;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.models.SuUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;

/**
 * Admin screen that picks whose parents ParentList shows: "ALL" or one class of the school's
 * parents. The choice is stored as recipientType in SCHOOL_DATA, where ParentList reads it.
 */
public class SelectParentsByClass extends Fragment {

    private Spinner spinner;
    private SharedPreferences prefs;
    private String schoolCode = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_memo_recipient, container, false);

        spinner = v.findViewById(R.id.spinner);
        Button button = v.findViewById(R.id.button);
        TextView title = v.findViewById(R.id.textSpinnerTitle);

        prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        schoolCode = prefs.getString("sCode", null);
        title.setText(R.string.select_parent_class);

        ArrayAdapter<String> classes = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        classes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(classes);
        loadClasses(schoolCode, classes, null);

        button.setText(R.string.show_parents);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit, not apply: ParentList reads the value as soon as it is created.
                prefs.edit().putString("recipientType", (String) spinner.getSelectedItem()).commit();
                try {
                    ParentList parentList = new ParentList();
                    getFragmentManager().beginTransaction().replace(R.id.main_frame_container_admin, parentList).commit();
                } catch (Exception e) {
                    Log.d("Parent List", e.getMessage());
                }
            }
        });
        return v;
    }

    /**
     * Fills classes with "ALL" and then each class of the school's parents and trackers once.
     * parentClasses, when given, gets the class of every such parent, so that the parents a memo
     * reaches can be counted. One read; the adapter refreshes itself as entries are added.
     */
    static void loadClasses(String schoolCode, final ArrayAdapter<String> classes, final List<String> parentClasses) {
        classes.clear();
        classes.add("ALL");
        FirebaseDatabase.getInstance().getReference().child("Users").orderByChild("schoolCode").equalTo(schoolCode)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                            SuUser user = dsp.getValue(SuUser.class);
                            if (user.getType().equals("Parent") || user.getType().equals("Tracker")) {
                                if (classes.getPosition(user.getClassName()) < 0)
                                    classes.add(user.getClassName());
                                if (parentClasses != null)
                                    parentClasses.add(user.getClassName());
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }
}
