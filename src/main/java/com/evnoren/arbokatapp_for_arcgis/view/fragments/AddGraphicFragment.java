/*
 * Shows the panel for adding a tree or an area on the map and sends each choice to the host
 * activity through FragmentListenersMA. The "is_on_area" argument changes the second button from
 * starting an area drawing to opening the measure dialog for an area. Adding a tree or starting an
 * area is blocked once LocalDBHandler reports 20 stored trees; a notice is shown instead. When an
 * area is drawn, the panel moves from the choice view to the intro view and then to the editing
 * view. While in editing, the host turns the undo and save buttons on and off through setUndo and
 * setSaveable.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmenItem;

public class AddGraphicFragment extends Fragment {

    /**
     * Host activity, set in onAttach. Every button action in this panel goes through it.
     */
    private FragmentListenersMA mCallback;
    /**
     * True when the panel was opened on an existing area. It is read only from the arguments in
     * onCreate and stays false when no arguments are given.
     */
    private boolean is_on_area=false;

    private Button btn_undo;
    private Button btn_save_area;

    public AddGraphicFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host is cast to MainActivity. The listeners below also reach MainActivity's
            // graphicsOverlay through CContext, so this panel only works inside that activity.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            is_on_area = getArguments().getBoolean("is_on_area");
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_tree, mContainer, false);

        RelativeLayout layout_magnifier = view.findViewById(R.id.rel_layout_add_tree);
        LinearLayout layout_decide = view.findViewById(R.id.layout_decide);
        LinearLayout layout_area_editing = view.findViewById(R.id.layout_area_editing);
        LinearLayout layout_add_area = view.findViewById(R.id.layout_add_area);

        Button btn_add_tree = view.findViewById(R.id.btn_decide_add_tree);
        btn_add_tree.setOnClickListener(v -> {
            // The limit compares the stored count with 20. With 19 stored, addGraphic runs. With
            // 20, the pending graphic is removed from the overlay and the modal notice is shown.
            if(LocalDBHandler.getInstance().queryBaeumeCount()<20){
                mCallback.addGraphic();
            } else {
                ((MainActivity) CContext.getActivity()).graphicsOverlay.removeDisplayedGraphic();
                AlertDialog.Builder builder = new AlertDialog.Builder(CContext.getContext());
                builder.setTitle("Hinweis")
                        .setMessage("In der Demoversion können Sie maximal 20 Bäume / Gruppen verwalten.")
                        .setPositiveButton("OK", null)
                        .setCancelable(false).show();
            }
            ((MainActivity) CContext.getActivity()).graphicsOverlay.setGraphicBackground(null);
            mCallback.closeFragment();
        });

        Button btn_add_area = view.findViewById(R.id.btn_decide_add_area);
        // The label is set once at creation. It matches the branch the click listener takes,
        // because both read the same is_on_area flag.
        if(is_on_area){
            btn_add_area.setText(ResourceProvider.getString(R.string.button_add_measure));
        }
        btn_add_area.setOnClickListener(v -> {
            if(is_on_area){
                // On an area, the panel is closed before the measure fragment is prepared, so the
                // two panels are not shown together.
                mCallback.closeFragment();
                mCallback.prepareMassnahmeFragment(new MassnahmenItem(false,true,true,true),
                        true);
            } else {
                if (LocalDBHandler.getInstance().queryBaeumeCount() < 20) {
                    layout_decide.setVisibility(View.GONE);
                    layout_add_area.setVisibility(View.VISIBLE);
                    // Shrinks the container to its content and makes it non-clickable, so the map
                    // around the small area controls can take touches while the area is drawn.
                    layout_magnifier.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    layout_magnifier.setClickable(false);
                    // Puts the host into creating mode. The save button later calls
                    // setCreating(false, true) to end it.
                    mCallback.setCreating(true, false);
                } else {
                    ((MainActivity) CContext.getActivity()).graphicsOverlay.removeDisplayedGraphic();
                    AlertDialog.Builder builder = new AlertDialog.Builder(CContext.getContext());
                    builder.setTitle("Hinweis")
                            .setMessage("In der Demoversion können Sie maximal 20 Bäume / Gruppen verwalten.")
                            .setPositiveButton("OK", null)
                            .setCancelable(false).show();
                }
            }
        });

        Button btn_add_area_start = view.findViewById(R.id.btn_add_area_start);
        // Second step of the area flow: the intro layout gives way to the editing layout that
        // holds undo and save.
        btn_add_area_start.setOnClickListener(v -> {
            layout_add_area.setVisibility(View.GONE);
            layout_area_editing.setVisibility(View.VISIBLE);
        });

        btn_undo = view.findViewById(R.id.btn_undo);
        btn_undo.setOnClickListener(v -> mCallback.undo());

        btn_save_area = view.findViewById(R.id.btn_save_area);
        btn_save_area.setOnClickListener(v -> {
            // Ends creating mode with the second flag set, then closes the panel.
            mCallback.setCreating(false, true);
            mCallback.closeFragment();
        });
        // Save starts disabled. It stays that way until the host calls setSaveable(true).
        UIEvents.setButtonEnabled(btn_save_area, false);

        return view;
    }

    /**
     * Call only after onCreateView has run, because btn_save_area is assigned there.
     */
    public void setSaveable(boolean saveable){
        UIEvents.setButtonEnabled(btn_save_area, saveable);
    }

    /**
     * Call only after onCreateView has run, because btn_undo is assigned there.
     */
    public void setUndo(boolean undo){
        UIEvents.setButtonEnabled(btn_undo, undo);
    }
}
