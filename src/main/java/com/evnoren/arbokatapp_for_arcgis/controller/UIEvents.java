package com.evnoren.arbokatapp_for_arcgis.controller;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;

import java.util.ArrayList;
import java.util.List;

/**
 * Globale statische Methoden zum Ändern von Elementen des User Interface, die in mehreren Klassen verwendet werden
 */
public class UIEvents {

    private static String BLOCKCARACTER = "\"\\";

    /**
     * Macht ein UI Element (View) gleich visible oder gone
     *
     * @param view      View element
     * @param isVisible gibt an ob View sichtbar gemacht werden soll
     */
    public static void setViewVisible(View view, boolean isVisible) {
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Enabled buttons use the primary color and disabled ones are gray. Clickable and enabled are
     * kept in step.
     */
    public static void setButtonEnabled(View button, boolean enabled) {
        if (enabled) {
            setBackgroundColor(button, R.color.colorPrimary);
            button.setClickable(true);
            button.setEnabled(true);
        } else {
            setBackgroundColor(button, R.color.gray);
            button.setClickable(false);
            button.setEnabled(false);
        }
    }

    public static void setDeleteButtonEnabled(View button, boolean enabled) {
        if (enabled) {
            setBackgroundColor(button, R.color.red);
            button.setClickable(true);
            button.setEnabled(true);
        } else {
            setBackgroundColor(button, R.color.gray);
            button.setClickable(false);
            button.setEnabled(false);
        }
    }

    /**
     * Empty error text puts the error marker on the TextView and null removes it. Views that are
     * not TextViews are left unchanged.
     */
    public static void setRequiredView(View view, boolean required) {
        if (view instanceof TextView) {
            if (required) {
                ((TextView) view).setError("");
            } else {
                ((TextView) view).setError(null);
            }
        }
    }

    /**
     * Only fields that ControlFelder reports as required are touched. For other fields the marker
     * is neither set nor cleared, so a marker set earlier stays.
     */
    public static void setRequiredViewByFieldName(View view, FieldNames fieldName, boolean required) {
        boolean check = ControlFelder.getInstance().isRequiredField(fieldName);
        if (check && view instanceof TextView) {
            if (required) {
                ((TextView) view).setError("");
            } else {
                ((TextView) view).setError(null);
            }
        }
    }


    /**
     * Schließt den Tastatur für die View
     *
     * @param view Der View dessen Tastatur geschlossen werden soll
     */
    public static void closeKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) CContext.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // Focus is requested first because clearFocus only acts on a focused view, so the
                // view reliably loses focus afterwards.
                view.requestFocus();
                view.clearFocus();
            }
        }
    }

    /**
     * Setzt die Hintegrundfarbe für einen View
     *
     * @param view    Der View für den die Hintergrundfarbe gesetzt werden soll
     * @param colorID Die Farb-Ressource
     */
    public static void setBackgroundColor(View view, int colorID) {
        if (view != null) {
            view.setBackgroundColor(ResourceProvider.getColor(colorID));
        }
    }

    /**
     * The view's background must be a GradientDrawable, or the cast throws ClassCastException.
     * Unlike setBackgroundColor, this takes a color value, not a color resource ID.
     */
    public static void setBackgroundColorDot(View view, int color) {
        GradientDrawable drawable = (GradientDrawable) view.getBackground();
        drawable.setColor(color);
    }

    /**
     * Setzt die Textfarbe für einen View
     *
     * @param view    Der View für den die Textfarbe gesetzt werden soll
     * @param colorID Die Farb-Ressource
     */
    public static void setTextColor(TextView view, int colorID) {
        if (view != null) {
            view.setTextColor(ResourceProvider.getColor(colorID));
        }
    }

    public static void setBackgroundDrawable(View element, int id) {
        if (element != null) {
            element.setBackground(ResourceProvider.getDrawable(id));
        }
    }

    /**
     * A null length gives an empty array, which removes any earlier filters when passed to
     * setFilters. A length of 50 gives one LengthFilter limiting input to 50 characters.
     */
    public static InputFilter[] getInputFilter(Integer length) {
        List<InputFilter> filters = new ArrayList<>();
        if (length != null) {
            filters.add(new InputFilter.LengthFilter(length));
        }
        return filters.toArray(new InputFilter[filters.size()]);
    }

    public static void setOnKeyListener(View et) {
        // Enter closes the keyboard and consumes the event, so it inserts no line break. Key
        // action is not checked, so this runs on both press and release. Other keys are passed on.
        et.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                closeKeyboard(v);
                return true;
            }
            return false;
        });
    }

}
