/*
 * Builds one of three information screens, chosen by the "type" argument: "impressum", "ueber" or
 * "hilfe". For "impressum" and "hilfe", the fragment counts short and long taps on the popup
 * layout. When one exact combination is reached, it calls the host's oAS_InformationFragment,
 * passing true for "impressum" and false for "hilfe". The host must implement FragmentListenersMA.
 * The type argument must be set, because a switch on a null String throws NullPointerException.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;

public class InformationFragment extends Fragment {
    /**
     * Read from the "type" argument in onCreate and used only to pick the layout. It stays null
     * when the fragment has no arguments.
     */
    private String type;

    /**
     * Both counters live on the fragment instance, not the view, so they keep counting across taps
     * and reset only when a tap combination matches.
     */
    private int shortClickCounter = 0;
    private int longClickCounter = 0;

    private FragmentListenersMA mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails unless the host activity implements FragmentListenersMA. The failure
            // is rethrown with a message naming the context.
            mCallback = (FragmentListenersMA) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getString("type");
        }
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The impressum layout is inflated first as the default. "ueber" and "hilfe" replace it,
        // and any other type returns it without a header text or listeners.
        View rootView = inflater.inflate(R.layout.fragment_impressum, container, false);

        switch (type) {
            case "impressum":
                LinearLayout linearLayout = rootView.findViewById(R.id.popup_information_layout);

                linearLayout.setOnClickListener(view -> shortClickCounter++);

                linearLayout.setOnLongClickListener(view -> {
                    longClickCounter++;

                    // Fires only when exactly 12 short clicks have been counted at the moment of
                    // the second long press. Once either counter passes its target, this branch
                    // cannot match again for this fragment instance.
                    if (shortClickCounter == 12 && longClickCounter == 2) {
                        longClickCounter = 0;
                        shortClickCounter = 0;

                        mCallback.oAS_InformationFragment(true);
                    }

                    // Returning false leaves the long press unconsumed, so Android also delivers a
                    // click when the finger lifts, which increments shortClickCounter as well.
                    return false;
                });

                // Turns off the click sound, so the counted taps give no audible feedback.
                linearLayout.setSoundEffectsEnabled(false);

                TextView main_title_txt = rootView.findViewById(R.id.header_txt);
                main_title_txt.setText(ResourceProvider.getString(R.string.menu_icon_impressum));
                break;

            case "ueber":
                // The about screen has no tap counting and only sets its header.
                rootView = inflater.inflate(R.layout.fragment_about, container, false);

                TextView main_title_txt2 = rootView.findViewById(R.id.header_txt);
                main_title_txt2.setText(ResourceProvider.getString(R.string.menu_icon_about));
                break;

            case "hilfe":
                rootView = inflater.inflate(R.layout.fragment_help, container, false);

                TextView help_title = rootView.findViewById(R.id.header_txt);

                LinearLayout layout = rootView.findViewById(R.id.popup_information_layout);
                layout.setOnClickListener(view -> shortClickCounter++);

                layout.setOnLongClickListener(view -> {
                    longClickCounter++;

                    // Uses different targets from the impressum screen: 11 short clicks and a
                    // second long press, and it passes false to the callback.
                    if (shortClickCounter == 11 && longClickCounter == 2) {
                        longClickCounter = 0;
                        shortClickCounter = 0;

                        mCallback.oAS_InformationFragment(false);
                    }
                    return false;
                });

                layout.setSoundEffectsEnabled(false);

                help_title.setText(ResourceProvider.getString(R.string.menu_icon_help));
                break;
        }

        return rootView;
    }
}
