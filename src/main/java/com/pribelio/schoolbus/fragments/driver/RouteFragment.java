/*
 * Reads the sCode school code and the signed-in user's id, then makes one read of
 * <sCode>/Drivers/<uid>/route/morningRoute. Each child's placeName becomes a row of a plain text
 * list. The ListView gets a fresh ArrayAdapter over stopNames only once that read returns, so the
 * list is empty until then.
 */
package com.pribelio.schoolbus.fragments.driver;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pribelio.schoolbus.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * The stops of the signed-in driver's morning route by name, in the order AddBusRoutes added
 * them.
 */
public class RouteFragment extends Fragment {

    private String schoolCode = null;
    /**
     * Kept on the fragment, so it outlives one view; each read clears it before filling it, which
     * keeps a rebuilt view from showing doubled stops.
     */
    final ArrayList<String> stopNames = new ArrayList<>();
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_route, container, false);
        listView = (ListView) rootView.findViewById(R.id.listView);

        SharedPreferences prefs = getActivity().getSharedPreferences("SCHOOL_DATA", Context.MODE_PRIVATE);
        schoolCode = prefs.getString("sCode", null);
        // Needs a signed-in user; the id picks this driver's node under the school.
        String driverID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        FirebaseDatabase.getInstance().getReference().child(schoolCode).child("Drivers").child(driverID)
                .child("route").child("morningRoute").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                stopNames.clear();
                for (DataSnapshot stopSnapshot : dataSnapshot.getChildren()) {
                    // Each stop's name sits in its own placeName child, and stops are taken in the
                    // order the snapshot lists them.
                    String placeName = (String) stopSnapshot.child("placeName").getValue();
                    // A stop stored without a name is left out: the list cannot show a null.
                    if (placeName != null) stopNames.add(placeName);
                }
                listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, stopNames));
            }

            // A cancelled read never sets an adapter, so the list stays empty.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return rootView;
    }
}
