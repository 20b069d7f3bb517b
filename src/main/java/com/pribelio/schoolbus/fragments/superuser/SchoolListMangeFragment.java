/*
 * Shows every record under Users whose type is Admin, one row each, and narrows the rows as the
 * filter box changes. onCreateView first sets an adapter over the empty schoolList, then starts
 * one read that fills schoolList and tells the adapter to redraw. Each change of the filter text
 * builds a new list from schoolList and replaces the adapter with one over it. schoolList
 * therefore stays the full set, while the adapter field shows the current subset.
 */
package com.pribelio.schoolbus.fragments.superuser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pribelio.schoolbus.R;
import com.pribelio.schoolbus.activities.superuser.SelectDriversParentsList;
import com.pribelio.schoolbus.adapter.AllSchoolsAdapter;
import com.pribelio.schoolbus.models.SuUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The "School List" tab of SchoolList: one row per admin record. Tapping a school stores it in
 * SUPER_USER_DATA and opens SelectDriversParentsList.
 */
public class SchoolListMangeFragment extends Fragment {
    AllSchoolsAdapter adapter;
    /**
     * Owned by the fragment, so it survives a new view; showSchools clears it before each read so
     * rows are not doubled.
     */
    List<SuUser> schoolList = new ArrayList<>();
    RecyclerView rcvManageSchools;
    EditText txtFilter;
    private DatabaseReference dbRef;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_schools_manage, container, false);
        dbRef = FirebaseDatabase.getInstance().getReference();
        rcvManageSchools = (RecyclerView) rootView.findViewById(R.id.rcvManageSchools);
        txtFilter = (EditText) rootView.findViewById(R.id.txtFilterName);
        rcvManageSchools.setLayoutManager(new LinearLayoutManager(getActivity()));
        setSchoolAdapter(schoolList);
        showSchools();
        searchSchools();
        return rootView;
    }

    /**
     * A new adapter over the given list, whose rows open the school they show.
     */
    private void setSchoolAdapter(final List<SuUser> schools) {
        adapter = new AllSchoolsAdapter(getActivity(), schools);
        rcvManageSchools.setAdapter(adapter);
        adapter.setOnItemClickListener(new AllSchoolsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // schools is the list this adapter was built over, so position counts within the
                // filtered list shown: with two matches, tapping the second row reads
                // schools.get(1) of that list, not of schoolList.
                SuUser school = schools.get(position);
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("SUPER_USER_DATA", Context.MODE_PRIVATE).edit();
                editor.putString("sCode", school.getSchoolCode());
                editor.putString("sName", school.getSchoolName());
                // commit() writes at once, so SelectDriversParentsList finds the new sCode and
                // sName when it starts.
                editor.commit();
                startActivity(new Intent(getActivity(), SelectDriversParentsList.class));
            }
        });
    }

    private void searchSchools() {
        txtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence filterText, int start, int before, int count) {
                // Case-insensitive substring match over school name, code and admin email.
                String filterPattern = filterText.toString().toLowerCase();
                List<SuUser> filteredSchools = new ArrayList<>();
                for (SuUser school : schoolList) {
                    // Each admin record needs a school name, code and email here, since each is
                    // lower-cased.
                    if (school.getSchoolName().toLowerCase().contains(filterPattern)
                            || school.getSchoolCode().toLowerCase().contains(filterPattern)
                            || school.getEmail().toLowerCase().contains(filterPattern)) {
                        filteredSchools.add(school);
                    }
                }
                setSchoolAdapter(filteredSchools);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void showSchools() {
        schoolList.clear();
        // One read, not a live listener: schools added later appear only when the view is made
        // again.
        dbRef.child("Users").orderByChild("type").equalTo("Admin").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    schoolList.add(ds.getValue(SuUser.class));
                }
                // Acts on the adapter current when the data arrives, over the list it was built
                // with.
                adapter.notifyDataSetChanged();
            }

            // On a cancelled read the list stays empty.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
