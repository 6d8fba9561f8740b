/*
 * Edits four tree measurements in number pickers: height, crown diameter, trunk diameter and
 * circumference. The values come in as the "values" int array and go back to the host in the same
 * order through oAS_BaumwerteFragment. Each picker reports both scroll changes and typed text to
 * onValueChanged. That method updates the "required" marking of the field's title. For diameter
 * and circumference, it also recomputes the other value with CUtil, so the two pickers stay
 * linked. Any exception while the view is built is logged, and the view is still returned.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;

public class AuswahlBaumwerteFragment extends Fragment {

    private FragmentListenersMA mCallback;
    /**
     * Index 0 is height, 1 crown diameter, 2 diameter and 3 circumference. The same order is used
     * when saving.
     */
    private int[] values;

    public AuswahlBaumwerteFragment() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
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
            // Stays null when no arguments are given. The first access in onCreateView then
            // throws, which the catch logs.
            values = getArguments().getIntArray("values");
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.auswahl_baumwerte,mContainer,false);
        try{
            TextView txt_header = view.findViewById(R.id.header_txt);
            txt_header.setText(ResourceProvider.getString(R.string.title_baumwerte));

            TextView title_hoehe = view.findViewById(R.id.title_hoehe);
            TextView title_kronen_dm = view.findViewById(R.id.title_kronen_dm);
            TextView title_durchmesser = view.findViewById(R.id.title_durchmesser);
            TextView title_umfang = view.findViewById(R.id.title_umfang);

            NumberPicker picker_hoehe = view.findViewById(R.id.numberpicker_hoehe);
            NumberPicker picker_kd = view.findViewById(R.id.numberpicker_kd);
            NumberPicker picker_durchmesser = view.findViewById(R.id.numberpicker_durchmesser);
            NumberPicker picker_umfang = view.findViewById(R.id.numberpicker_umfang);
            Button btn_save = view.findViewById(R.id.button_speichern);

            // Titles use the alias configured for each field, not a fixed label.
            title_hoehe.setText(ControlFelder.getInstance().getAlias(FieldNames.hoehe));
            title_kronen_dm.setText(ControlFelder.getInstance().getAlias(FieldNames.kronen_dm));
            title_durchmesser.setText(ControlFelder.getInstance().getAlias(FieldNames.durchmesser));
            title_umfang.setText(ControlFelder.getInstance().getAlias(FieldNames.umfang));

            // The required marking is only set at start for values that are zero or negative (for
            // example -1). A positive value leaves the title as the layout defines it.
            if (values[0] <= 0) {
                UIEvents.setRequiredView(title_hoehe, ControlFelder.getInstance().isRequiredField(FieldNames.hoehe));
            }
            if (values[1] <= 0) {
                UIEvents.setRequiredView(title_kronen_dm, ControlFelder.getInstance().isRequiredField(FieldNames.kronen_dm));
            }
            if (values[2] <= 0) {
                UIEvents.setRequiredView(title_durchmesser, ControlFelder.getInstance().isRequiredField(FieldNames.durchmesser));
            }
            if (values[3] <= 0) {
                UIEvents.setRequiredView(title_umfang, ControlFelder.getInstance().isRequiredField(FieldNames.umfang));
            }

            // Each picker is bounded from 0 to its CProperties maximum. A stored -1 is shown as 0
            // by getValueForPicker.
            picker_hoehe.setMinValue(0);
            picker_hoehe.setMaxValue(CProperties.MAX_HOEHE);
            picker_hoehe.setValue(getValueForPicker(values[0]));

            picker_kd.setMinValue(0);
            picker_kd.setMaxValue(CProperties.MAX_KRONENDURCHMESSER);
            picker_kd.setValue(getValueForPicker(values[1]));

            picker_durchmesser.setMinValue(0);
            picker_durchmesser.setMaxValue(CProperties.MAX_DURCHMESSER);
            picker_durchmesser.setValue(getValueForPicker(values[2]));

            picker_umfang.setMinValue(0);
            picker_umfang.setMaxValue(CProperties.MAX_UMFANG);
            picker_umfang.setValue(getValueForPicker(values[3]));

            // Height has no linked field, so the same title is passed as both the current and the
            // other view.
            picker_hoehe.setOnValueChangedListener((picker, oldVal, newVal) ->
                    onValueChanged(FieldNames.hoehe, picker_hoehe, title_hoehe, title_hoehe,
                            oldVal, newVal));
            // Looks up the picker's built-in text field by its platform id, so typed digits can be
            // observed as well as scrolling.
            EditText input_height = picker_hoehe.findViewById(Resources.getSystem()
                    .getIdentifier("numberpicker_input", "id", "android"));

            input_height.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String maybe_new_value = s.toString();
                    // Clearing the field gives an empty string. That is skipped so parseInt is
                    // only called on something typed.
                    if (!maybe_new_value.isEmpty()) {
                        int new_val = Integer.parseInt(maybe_new_value);
                        picker_hoehe.setValue(new_val);
                        // The same value is passed as old and new, so only the required marking is
                        // updated.
                        onValueChanged(FieldNames.hoehe, picker_hoehe, title_hoehe, title_hoehe,
                                new_val, new_val);
                    }
                }
            });

            picker_kd.setOnValueChangedListener((picker, oldVal, newVal) ->
                    onValueChanged(FieldNames.kronen_dm, picker_kd, title_kronen_dm, title_kronen_dm
                            , oldVal, newVal));
            EditText input_kd = picker_kd.findViewById(Resources.getSystem()
                    .getIdentifier("numberpicker_input", "id", "android"));
            input_kd.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String maybe_new_value = s.toString();
                    if (!maybe_new_value.isEmpty()) {
                        int new_val = Integer.parseInt(maybe_new_value);
                        picker_kd.setValue(new_val);
                        onValueChanged(FieldNames.kronen_dm, picker_kd, title_kronen_dm,
                                title_kronen_dm, new_val, new_val);
                    }
                }
            });

            // Diameter drives circumference: the circumference picker and title are passed as the
            // "other" field.
            picker_durchmesser.setOnValueChangedListener((picker, oldVal, newVal) ->
                    onValueChanged(FieldNames.durchmesser, picker_umfang, title_durchmesser,
                            title_umfang, oldVal, newVal));
            EditText input_durchmesser = picker_durchmesser.findViewById(Resources.getSystem()
                    .getIdentifier("numberpicker_input", "id", "android"));
            input_durchmesser.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String maybe_new_value = s.toString();
                    if (!maybe_new_value.isEmpty()) {
                        // The old value is read before setValue, so onValueChanged sees a real
                        // change and recomputes the circumference.
                        int old_val = picker_durchmesser.getValue();
                        int new_val = Integer.parseInt(maybe_new_value);
                        picker_durchmesser.setValue(new_val);
                        onValueChanged(FieldNames.durchmesser, picker_umfang, title_durchmesser,
                                title_umfang, old_val, new_val);
                    }
                }
            });

            // Circumference drives diameter in the opposite direction, with the diameter picker
            // and title as the "other" field.
            picker_umfang.setOnValueChangedListener((picker, oldVal, newVal) ->
                    onValueChanged(FieldNames.umfang, picker_durchmesser, title_umfang,
                            title_durchmesser, oldVal, newVal));
            EditText input_umfang = picker_umfang.findViewById(Resources.getSystem()
                    .getIdentifier("numberpicker_input", "id", "android"));
            input_umfang.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String maybe_new_value = s.toString();
                    if (!maybe_new_value.isEmpty()) {
                        // As with diameter, the old value is taken first so a typed change updates
                        // the linked diameter picker.
                        int old_val = picker_umfang.getValue();
                        int new_val = Integer.parseInt(maybe_new_value);
                        picker_umfang.setValue(new_val);
                        onValueChanged(FieldNames.umfang, picker_durchmesser, title_umfang,
                                title_durchmesser, old_val, new_val);
                    }
                }
            });

            // Reads the current picker values, including any set by the diameter and circumference
            // link, and sends them in the incoming order.
            btn_save.setOnClickListener(v -> {
                int hoehe = picker_hoehe.getValue();
                int kd = picker_kd.getValue();
                int durchmesser = picker_durchmesser.getValue();
                int umfang = picker_umfang.getValue();

                int[] values = {hoehe, kd, durchmesser, umfang};
                mCallback.oAS_BaumwerteFragment(values);
            });

        } catch (Exception e) {
            ExceptionController.logException(e);
        }

        return view;
    }

    /**
     * Marks the current title as required when the new value is 0 and the field is configured as
     * required. For diameter or circumference, when the value actually changed, the other picker
     * gets the value from CUtil.calculateUmfang or calculateDurchmesser, and its title is marked
     * by the same rule.
     */
    private void onValueChanged(FieldNames fieldNames, NumberPicker np_other, View view_current, View view_other,
                                int oldVal, int newVal) {
        switch (fieldNames) {
            case hoehe:
                UIEvents.setRequiredView(view_current, newVal == 0 && ControlFelder.getInstance().
                        isRequiredField(FieldNames.hoehe));
                break;
            case kronen_dm:
                UIEvents.setRequiredView(view_current, newVal == 0 && ControlFelder.getInstance().
                        isRequiredField(FieldNames.kronen_dm));
                break;
            case durchmesser:
                UIEvents.setRequiredView(view_current,
                        newVal == 0 && ControlFelder.getInstance().isRequiredField(FieldNames.durchmesser));
                // The oldVal != newVal guard skips the recalculation for calls that pass an equal
                // old and new value.
                if (oldVal != newVal) {
                    int umfang = CUtil.calculateUmfang(newVal);
                    np_other.setValue(umfang);
                    UIEvents.setRequiredView(view_other, umfang == 0 && ControlFelder.getInstance().
                            isRequiredField(FieldNames.umfang));
                }
                break;
            case umfang:
                UIEvents.setRequiredView(view_current, newVal == 0 &&
                        ControlFelder.getInstance().isRequiredField(FieldNames.umfang));
                if (oldVal != newVal) {
                    int durchmesser = CUtil.calculateDurchmesser(newVal);
                    np_other.setValue(durchmesser);
                    UIEvents.setRequiredView(view_other, durchmesser == 0 && ControlFelder.getInstance().
                            isRequiredField(FieldNames.durchmesser));
                }
                break;
        }
    }

    /**
     * Maps the "no value" marker -1 to 0, the lowest picker value. For example, -1 becomes 0 and
     * 12 stays 12.
     */
    private int getValueForPicker(int value) {
        return value == -1 ? 0 : value;
    }

}
