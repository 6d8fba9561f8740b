/*
 * Shows the action panel for a selected tree or area graphic and routes the chosen action to
 * MainActivity. onCreate reads an isMassnahme flag from the arguments. onCreateView then picks one
 * of four modes: measure, single tree, a selected single-tree graphic for editors, or area. It
 * shows only the buttons that mode allows and binds them to callbacks on the host or on
 * MainActivity's graphicsOverlay. The public methods let the host switch panels and enable the
 * save and delete-corner buttons during polygon editing; they rely on views found in onCreateView.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.CheckUserPermission;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.item.MassnahmenItem;

public class EditOrDeleteGraphicFragment extends Fragment {


    private FragmentListenersMA mCallback;
    private boolean isMassnahme;
    /**
     * Kept as fields because the public methods below and the edit-area click change them after
     * onCreateView has returned.
     */
    private LinearLayout layout_moving_instructions, layout_delete,layout_add, layout_save_edited_polygon;
    private RelativeLayout layout_fragment;
    /**
     * btn_save_edited_polygon is looked up only in the area branch for editors, while
     * btn_delete_corner is always looked up; setSpeichernEnabled therefore depends on that mode.
     */
    private Button btn_save_edited_polygon, btn_delete_corner;

    public EditOrDeleteGraphicFragment() {

    }

    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is to MainActivity, so only that activity can host this fragment; other
            // contexts end in the rethrown ClassCastException.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key reads as false, so without the flag the fragment falls through to the
            // tree and area modes.
            isMassnahme = getArguments().getBoolean("isMassnahme");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_or_delete_tree, container, false);

        //button
        Button btn_tree_cut = view.findViewById(R.id.btn_tree_cut);
        Button btn_okay = view.findViewById(R.id.btn_okay);
        Button btn_add_measure = view.findViewById(R.id.btn_add_measure);

        // layout
        layout_fragment = view.findViewById(R.id.layout_fragment);
        layout_moving_instructions = view.findViewById(R.id.layout_moving_instructions);
        layout_delete = view.findViewById(R.id.layout_delete);
        layout_add = view.findViewById(R.id.layout_add);
        layout_save_edited_polygon = view.findViewById(R.id.layout_save_edited_polygon);
        btn_delete_corner = view.findViewById(R.id.btn_delete_corner);


        //modus = Massnahme
        if (isMassnahme) {
            btn_tree_cut.setVisibility(View.GONE);
            btn_okay.setVisibility(View.VISIBLE);
            btn_okay.setText(ResourceProvider.getString(R.string.popup_move_tree_button_title));
            btn_okay.setOnClickListener((v) -> {
                mCallback.oAS_MoveOrDeleteTreeFragment(FieldNames.okay);
            });
            btn_add_measure.setVisibility(View.GONE);
        } else {

            // Look for modus = Einzelbaum
            if (CSelectedBaum.getInstance().isEinzelbaum()) {

                if (CSelectedBaum.getInstance().canDeleteTree()) {
                    btn_tree_cut.setText(ResourceProvider.getString(R.string.popup_delete_tree_button_title));
                } else {
                    btn_tree_cut.setText(ResourceProvider.getString(R.string.popup_cut_tree_button_title));
                }
                //look for editor
                if (CheckUserPermission.isEditor()) {
                    btn_okay.setText(ResourceProvider.getString(R.string.popup_move_tree_button_title));
                    btn_okay.setOnClickListener((v) -> {
                        mCallback.oAS_MoveOrDeleteTreeFragment(FieldNames.okay);
                    });
                    btn_okay.setVisibility(View.VISIBLE);
                }

                btn_add_measure.setVisibility(View.GONE);
            } else if (((MainActivity) CContext.getContext()).graphicsOverlay.isSelectedGraphicEinzelbaum() && CheckUserPermission.isEditor()) {
                btn_tree_cut.setVisibility(View.GONE);
                btn_add_measure.setVisibility(View.GONE);
                btn_okay.setText(ResourceProvider.getString(R.string.button_add_tree));
                btn_okay.setOnClickListener((v) -> {
                    mCallback.addGraphic();
                });
                btn_okay.setVisibility(View.VISIBLE);
            } else {
                // Area mode: the label again switches between delete and cut depending on
                // canDeleteTree.
                if (CSelectedBaum.getInstance().canDeleteTree()) {
                    btn_tree_cut.setText(ResourceProvider.getString(R.string.popup_delete_area_button_title));
                } else {
                    btn_tree_cut.setText(ResourceProvider.getString(R.string.popup_cut_area_button_title));
                }

                // if user has edit permission able to edit graphic.
                if (CheckUserPermission.isEditor()) {
                    Button btn_area_edit = view.findViewById(R.id.btn_area_edit);
                    btn_area_edit.setVisibility(View.VISIBLE);
                    // Entering edit mode reselects the graphic, swaps the add and delete panels
                    // for the save panel, and stops the fragment layout from taking clicks. It
                    // then calls setEditing(true, false); the save click below later calls
                    // setEditing(false, true).
                    btn_area_edit.setOnClickListener((v) -> {
                        ((MainActivity) CContext.getContext()).graphicsOverlay
                                .selectGraphic(CSelectedBaum.getInstance().getGraphic());
                        layout_add.setVisibility(View.GONE);
                        layout_delete.setVisibility(View.GONE);
                        layout_save_edited_polygon.setVisibility(View.VISIBLE);
                        layout_fragment.setClickable(false);
                        mCallback.setEditing(true, false);
                    });
                    btn_okay.setText(ResourceProvider.getString(R.string.button_add_tree));
                    btn_okay.setOnClickListener((v) -> {
                        mCallback.addGraphic();
                    });
                    btn_okay.setVisibility(View.VISIBLE);

                    btn_save_edited_polygon = view.findViewById(R.id.btn_save_edited_polygon);
                    btn_save_edited_polygon.setOnClickListener((v) -> {
                        ((MainActivity) CContext.getContext()).graphicsOverlay
                                .selectGraphic(CSelectedBaum.getInstance().getGraphic());
                        mCallback.setEditing(false, true);
                    });

                    // The delete-corner click only forwards to the host; the button's enabled
                    // state is set through setDeleteCornerEnabled.
                    btn_delete_corner.setOnClickListener((v) -> {
                        mCallback.deleteCorner();
                    });
                }

                // Adding a measure is offered to all users in area mode. It highlights the area
                // graphic through setGraphicBackground and opens the measure fragment with a new
                // MassnahmenItem.
                btn_add_measure.setOnClickListener((v) -> {
                    ((MainActivity) CContext.getContext()).graphicsOverlay
                            .setGraphicBackground(CSelectedBaum.getInstance().getGraphic());

                    mCallback.prepareMassnahmeFragment(new MassnahmenItem(false, true, true, true), true);

                });
            }

        }


        // Bound in every mode, although the button is hidden in measure mode and in the add-tree
        // branch. The click selects the graphic first and then sends FieldNames.delete.
        btn_tree_cut.setOnClickListener((v) -> {
            ((MainActivity) CContext.getContext()).graphicsOverlay
                    .selectGraphic(CSelectedBaum.getInstance().getGraphic());
            mCallback.oAS_MoveOrDeleteTreeFragment(FieldNames.delete);
        });

        return view;
    }

    /**
     * Must run after onCreateView, since the layouts are found there. It replaces the delete panel
     * with the moving instructions and stops the fragment layout from taking clicks.
     */
    public void showMovingInstructions() {
        layout_moving_instructions.setVisibility(View.VISIBLE);
        layout_delete.setVisibility(View.GONE);
        layout_fragment.setClickable(false);
    }

    /**
     * Assumes the area branch for editors has run, because only there is btn_save_edited_polygon
     * assigned.
     */
    public void setSpeichernEnabled() {
        UIEvents.setButtonEnabled(btn_save_edited_polygon, true);
    }

    /**
     * b goes to UIEvents.setDeleteButtonEnabled for the delete-corner button, which is looked up
     * in every mode.
     */
    public void setDeleteCornerEnabled(boolean b) {
        UIEvents.setDeleteButtonEnabled(btn_delete_corner, b);
    }
}
