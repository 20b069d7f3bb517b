package com.pribelio.schoolbus.fragments.superuser;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribelio.schoolbus.activities.superuser.SchoolList;

/**
 * The "Schools" item of SuperUserActivity: opens the SchoolList screen. SchoolList starts
 * SuperUserActivity anew on Up and Back, so the current one is finished here.
 */
public class SchoolListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startActivity(new Intent(getActivity(), SchoolList.class));
        getActivity().finish();
        return null;
    }
}
