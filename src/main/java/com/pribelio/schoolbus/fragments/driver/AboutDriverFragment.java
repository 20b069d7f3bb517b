package com.pribelio.schoolbus.fragments.driver;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribelio.schoolbus.R;

/**
 * The About Us screen every home shows: the app's name and version.
 */
public class AboutDriverFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_driver, container, false);
    }
}
