/*
 * Shows the school's name and code from SCHOOL_DATA at once, then reads the school's database node
 * once. It formats the node's counts and settings into three text views through resource strings
 * with placeholders. The two buttons hand navigation to AdminActivity, so the fragment works only
 * inside that activity.
 */
package com.pribelio.schoolbus.fragments.admin;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.admin.AdminActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Admin's first screen: the school's name and code, its memo and voice message counts and the
 * on/off settings, from the same school node AdminActivity copies into SCHOOL_DATA. Add User and
 * Add Class Teacher are reached from here.
 */
public class SchoolInfoFragment extends Fragment {

    /**
     * These are fields because the database callback fills them after onCreateView has returned.
     */
    private TextView txtMemoCount, txtVoiceCount, txtSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_school_info, container, false);

        SharedPreferences prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        // The same code keys the database node read below and fills the school_code placeholder.
        String schoolCode = prefs.getString("sCode", null);
        ((TextView) rootView.findViewById(R.id.txtSchoolName)).setText(prefs.getString("sName", null));
        ((TextView) rootView.findViewById(R.id.txtSchoolCode)).setText(getString(R.string.school_code, schoolCode));
        txtMemoCount = rootView.findViewById(R.id.txtMemoCount);
        txtVoiceCount = rootView.findViewById(R.id.txtVoiceCount);
        txtSettings = rootView.findViewById(R.id.txtSettings);

        rootView.findViewById(R.id.btnAddUser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AdminActivity) getActivity()).changeFragmentAddUser();
            }
        });
        rootView.findViewById(R.id.btnAddClassTeacher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AdminActivity) getActivity()).changeFragmentAddClassTeacher();
            }
        });

        // Read here rather than from SCHOOL_DATA: AdminActivity's copy lands after this screen
        // opens, and memos sent since are counted in the node only.
        FirebaseDatabase.getInstance().getReference().child(schoolCode).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The read may finish after the screen is gone. A detached fragment's getString
                // would throw, so the result is dropped.
                if (getActivity() == null)
                    return;
                // getValue gives what is stored: a Long for a whole number, or null for a missing
                // key, and the format fills it in. A count of 3 and a maximum of 100 give
                // memos_sent its 3 and 100.
                txtMemoCount.setText(getString(R.string.memos_sent, dataSnapshot.child("currentMemoCount").getValue(),
                        dataSnapshot.child("maxMemoMessages").getValue()));
                txtVoiceCount.setText(getString(R.string.voice_messages_sent, dataSnapshot.child("voiceMessageCount").getValue(),
                        dataSnapshot.child("voiceMessageMax").getValue()));
                // The six settings fill school_settings's placeholders in this order, so the
                // resource must name them in the same order.
                txtSettings.setText(getString(R.string.school_settings, dataSnapshot.child("sendSMS").getValue(),
                        dataSnapshot.child("sendMemoSMS").getValue(), dataSnapshot.child("sendVoiceSMS").getValue(),
                        dataSnapshot.child("enforceRouteName").getValue(), dataSnapshot.child("enableLangTranslation").getValue(),
                        dataSnapshot.child("sendTripReports").getValue()));
            }

            // On a cancelled read the three views keep whatever text they had.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        return rootView;
    }
}
