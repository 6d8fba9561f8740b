/*
 * Shows one stored photo full-size with pinch-zoom and lets the user edit its comment. onCreate
 * reads the photo's identifying data and file path from the launching intent, builds the zoomable
 * image view, then calls setView to fill the caption. Tapping the caption opens a dialog; saving
 * writes the comment through CSelectedBaum, stores name and comment as the activity result, and
 * rebuilds the caption from the updated field.
 */
package com.evnoren.arbokatapp_for_arcgis.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.ArbokatCamera;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.Progress;
import com.evnoren.arbokatapp_for_arcgis.view.ArbokatEditText;
import com.evnoren.arbokatapp_for_arcgis.view.TouchImageView;

public class FotoActivity extends AppCompatActivity {

    /**
     * Filled once from the intent extras in onCreate; name and date are passed back to
     * CSelectedBaum.setFoto to identify the photo, and kommentar_string is replaced on each save.
     */
    private String name = "";
    private String date = "";
    private String date_string = "";
    private String kommentar_string = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foto);

        name = getIntent().getStringExtra("name");
        date = getIntent().getStringExtra("date");
        date_string = getIntent().getStringExtra("date_string");
        kommentar_string = getIntent().getStringExtra("kommentar");

        // The image is loaded through ArbokatCamera so it comes back already rotated upright
        // before it is displayed.
        Bitmap bmp = ArbokatCamera.getRotatedOriginalBitmap(getIntent().getStringExtra("path"));

        TouchImageView touchImageView = new TouchImageView(this);
        touchImageView.setImageBitmap(bmp);
        // Zero height with weight 1 makes the image take whatever vertical space the other views
        // leave; index 0 in the next lines puts it above them.
        touchImageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        LinearLayout linearLayout2 = findViewById(R.id.foto_layout2);
        linearLayout2.addView(touchImageView, 0);

        setView();
        Progress.hideDialog();
    }

    private void setView() {
        // A null comment shows as nothing after the separator, e.g. date_string "12.05." with no
        // comment gives "12.05. - ".
        String kommentar = date_string + " - " + (kommentar_string != null ? kommentar_string : "");
        TextView kommentarTextView = findViewById(R.id.foto_kommentar);
        kommentarTextView.setText(kommentar);
        kommentarTextView.setOnClickListener(view -> showFotoKommentarDialog());
    }

    private void showFotoKommentarDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Kommentar");

        ArbokatEditText fotoKommentarEditText = new ArbokatEditText(this);
        fotoKommentarEditText.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fotoKommentarEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        fotoKommentarEditText.setTypeface(null, Typeface.ITALIC);
        fotoKommentarEditText.setText(kommentar_string);
        // Caps the typed comment at 255 characters.
        fotoKommentarEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        builder.setView(fotoKommentarEditText);

        builder.setPositiveButton("Speichern", (dialogInterface, i) -> {
            kommentar_string = fotoKommentarEditText.getText().toString();
            // The new text is saved before the result intent is built, so the caller gets the same
            // value that was stored.
            CSelectedBaum.getInstance().setFoto(name, date, kommentar_string, true);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("name", name);
            returnIntent.putExtra("kommentar", kommentar_string);
            setResult(Activity.RESULT_OK,returnIntent);

            // Redraws the caption so the new comment appears at once; the result only reaches the
            // caller when this activity finishes.
            setView();
        });

        builder.setNegativeButton("Abbrechen", (dialogInterface, i) -> dialogInterface.cancel());
        // Not cancelable, so only Speichern or Abbrechen closes the dialog.
        builder.setCancelable(false);

        builder.show();
    }
}
