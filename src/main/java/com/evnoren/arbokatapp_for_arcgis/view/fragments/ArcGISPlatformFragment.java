/*
 * Inflates the static fragment_arcgisplatform layout, with no arguments, callbacks or state of its
 * own.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;

public class ArcGISPlatformFragment extends Fragment {

    public ArcGISPlatformFragment(){}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_arcgisplatform, null);
    }

}
