/*
 * Shows the selected tree's photos in a list and passes user actions to the hosting activity. The
 * photo list is the same object as the activity's fotoItems, so addFoto and deleteFoto change the
 * activity's data directly and then notify the adapter. Taking, showing, deleting and messaging
 * happen elsewhere: each is sent to oAS_RegisterFotos with an action name from FieldNames and,
 * where relevant, the tapped Drawable. addFoto reads the current photo path and date from
 * ArbokatCamera's static fields, so the camera must set them before addFoto is called.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.adapter.FotoAdapter;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatCamera;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.CheckUserPermission;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.Drawable;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;

import java.io.File;
import java.util.ArrayList;

public class RegisterFotoFragment extends Fragment {
    /**
     * Set in onAttach; every click action goes through it.
     */
    private FragmentListenersMA mCallback;
    private FotoAdapter fotoAdapter;
    /**
     * Same list object as MainActivity.fotoItems, fetched in onCreateView; null until then.
     */
    private ArrayList<Drawable> fotoItems;

    public static RegisterFotoFragment newInstance() {
        return new RegisterFotoFragment();
    }

    public RegisterFotoFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // This assignment compiles only because MainActivity is a FragmentListenersMA. A host
            // of any other type fails the cast, and the exception is rethrown with a clearer
            // message.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentListenersMA");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_fotos, null);
        fotoItems = ((MainActivity) CContext.getContext()).fotoItems;

        Button button_new_foto = view.findViewById(R.id.take_picture_button);
        // Users who fail the editor-or-Pflege check get no reaction to the tap.
        button_new_foto.setOnClickListener(v -> {
            if (CheckUserPermission.isEditorOrPflegeUser()) {
                mCallback.oAS_RegisterFotos(FieldNames.take_picture, null);
            }
        });

        fotoAdapter = new FotoAdapter(getContext(), fotoItems);

        ListView listView = view.findViewById(R.id.listview_foto);
        listView.setAdapter(fotoAdapter);

        listView.setOnItemClickListener((parent, view1, position, id) -> {

            Drawable myDrawable = fotoItems.get(position);
            mCallback.oAS_RegisterFotos(FieldNames.show_picture, myDrawable);
        });

        // Long click deletes photos taken on the device, other photos only show a message
        if (CheckUserPermission.isEditor()) {
            // Returning true consumes the long press, so the normal item click does not also fire.
            listView.setOnItemLongClickListener((parent, view12, position, id) -> {
                Drawable myDrawable = fotoItems.get(position);
                if (myDrawable.isFromMobile()) {
                    mCallback.oAS_RegisterFotos(FieldNames.delete, myDrawable);
                } else {
                    mCallback.oAS_RegisterFotos(FieldNames.message, myDrawable);
                }
                return true;
            });
        }

        return view;
    }


    public void addFoto(File photoFile, String title, String bearbeiter) {
        // The bitmap comes from the static current photo path, not from photoFile; photoFile only
        // supplies the file name that is stored on the tree.
        Bitmap bitmap = ArbokatCamera.getRotatedResizedBitmap(ArbokatCamera.mCurrentPhotoPath);
        ArbokatCamera.galleryAddPic();
        String foto_name = photoFile.getName();

        // Inserted at index 0 so the newest photo heads the list; the same camera date is passed
        // for both date arguments.
        fotoItems.add(0, new Drawable(bitmap, title, ArbokatCamera.mCurrentPhotoPath, bearbeiter, ArbokatCamera.date, ArbokatCamera.date, true));
        fotoAdapter.notifyDataSetChanged();

        CSelectedBaum.getInstance().setFoto(foto_name, ArbokatCamera.date, bearbeiter, false);

    }

    public void deleteFoto(Drawable drawable) {
        fotoItems.remove(drawable);
        fotoAdapter.notifyDataSetChanged();
    }

    public void refreshGrid() {
        // Re-reads the activity's list reference. The adapter is only notified if onCreateView has
        // already created it.
        fotoItems = ((MainActivity) CContext.getContext()).fotoItems;
        if (fotoAdapter != null) {
            fotoAdapter.notifyDataSetChanged();
        }
    }
}
