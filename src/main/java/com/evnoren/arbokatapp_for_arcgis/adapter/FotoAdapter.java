package com.evnoren.arbokatapp_for_arcgis.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.model.Drawable;

import java.util.List;

/**
 * Shows one photo row per model Drawable: the image, the capture date as text, and the comment.
 */
public class FotoAdapter extends ArrayAdapter<Drawable> {

    public FotoAdapter(Context context, List<Drawable> drawable) {
        super(context, R.layout.item_foto_layout, drawable);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A recycled row is reused as it is, and is only inflated when none is passed in.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_foto_layout, parent, false);
        }
        // Get the data item for this position
        Drawable drawable = getItem(position);
        // For a null item the row's views are not touched.
        if(drawable != null) {
            // Lookup view for data population
            ImageView image = convertView.findViewById(R.id.image);
            TextView date = convertView.findViewById(R.id.text_foto_date);
            TextView comment = convertView.findViewById(R.id.text_foto_comment);

            // Populate the data into the template view using the data object
            image.setImageBitmap(drawable.getImage());
            date.setText(drawable.getDatum_aufnahme_String());
            comment.setText(drawable.getKommentar());
        }

        return convertView;
    }
}
