/*
 * Builds the form for recording a Kontrolle of the tree held by CSelectedBaum. The form has rating
 * radio buttons generated from CodeTables, a number picker for the next-control interval, and a
 * comment field whose title is flagged while the field is required and empty. onCreateView
 * computes a default next-control text and date from the tree's interval and fills the picker from
 * a map of label to date string. The save button writes rating, comment, today's date and the
 * chosen next-control date and text through setKontrolleInDB, then notifies the host with
 * showCodeValues. Save stays disabled while no rating is selected.
 */
package com.evnoren.arbokatapp_for_arcgis.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.controller.CArbokatCalcTimeInterval;
import com.evnoren.arbokatapp_for_arcgis.controller.CContext;
import com.evnoren.arbokatapp_for_arcgis.controller.CSelectedBaum;
import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;
import com.evnoren.arbokatapp_for_arcgis.controller.ResourceProvider;
import com.evnoren.arbokatapp_for_arcgis.controller.UIEvents;
import com.evnoren.arbokatapp_for_arcgis.listener.FragmentListenersMA;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.FieldNames;
import com.evnoren.arbokatapp_for_arcgis.model.tables.CodeTables;
import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlFelder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class KontrolleFragment extends Fragment {

    private CSelectedBaum cSelectedBaum = null;

    private FragmentListenersMA mCallback;
    private Button button_Speichern;

    private TextView title_kommentar;

    /**
     * The selected rating text. An empty value disables the save button through checkKontrolle.
     */
    private String kontrolleV = "";
    /**
     * Default next-control date and text, computed in onCreateView. new_nKontrolleText is set only
     * when the user moves the picker.
     */
    private String nKontrolleDatum;
    private String nKontrolleText;
    private String new_nKontrolleText;
    private String[] dates_StringArray;
    /**
     * Maps each picker label to its date string. The TreeMap keeps its keys in ascending String
     * order, and dates_StringArray holds them in that order.
     */
    private TreeMap<String, String> dates_Map;

    /**
     * The tree's interval in months, then raised by 36 to set the range of dates offered in the
     * picker.
     */
    private int monate = 0;

    /**
     * Configured default rating. When present, it overrides any other preselection.
     */
    private String defaultValue_Kontrolle = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is to MainActivity, not just the interface, so any other host fails here
            // even if it implements FragmentListenersMA.
            mCallback = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListenersMA");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cSelectedBaum = CSelectedBaum.getInstance();

        // Null when no default is configured for bew_kontrolle.
        Object oKontrolle = ControlFelder.getInstance().getdefaultValue(FieldNames.bew_kontrolle, null);

        if (oKontrolle != null) {
            defaultValue_Kontrolle = oKontrolle.toString();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_kontrolle, null);

        TextView main_title_txt = rootView.findViewById(R.id.header_txt);
        main_title_txt.setText(ResourceProvider.getString(R.string.title_kontrolle_verkehrssicherheit));

        // All setup runs in one try block. Any exception is logged, and the partially built view
        // is still returned.
        try {
            Calendar c = Calendar.getInstance();

            // Formats today's date for the date_bearbeiter line. c is the same Calendar that is
            // later moved forward by the tree's interval.
            SimpleDateFormat df =
                    new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            df.setCalendar(c);

            button_Speichern = rootView.findViewById(R.id.button_speichern_verkehrssicher);

            TextView title_bewertung_kontrolle = rootView.findViewById(R.id.title_bewertung_kontrolle);
            TextView title_nkontrolle_text = rootView.findViewById(R.id.title_nkontrolle_text);

            title_kommentar = rootView.findViewById(R.id.title_kommentar);

            RadioGroup radio_group_kontrolle = rootView.findViewById(R.id.radio_group_bewertung_kontrolle);

            NumberPicker nkontrolle_text = rootView.findViewById(R.id.numberpicker_nkontrolle_text);

            TextView kontrolle_kommentar = rootView.findViewById(R.id.kontrolle_kommentar);
            TextView date_bearbeiter = rootView.findViewById(R.id.date_bearbeiter);

            title_bewertung_kontrolle.setText(
                ControlFelder.getInstance().getAlias(FieldNames.bew_kontrolle));

            title_nkontrolle_text.setText(ControlFelder.getInstance().getAlias(FieldNames.nKT));

            button_Speichern.setOnClickListener(view -> {

                // A picker choice takes priority: its date is looked up in dates_Map, so only the
                // label is stored on scroll.
                if (new_nKontrolleText != null) {
                    nKontrolleDatum = dates_Map.get(new_nKontrolleText);
                    nKontrolleText = new_nKontrolleText;
                } else {
                    // With no picker choice and an empty default text, the interval text is
                    // recomputed from now, and nKontrolleDatum keeps its earlier value.
                    if (nKontrolleText.isEmpty()) {
                        final Calendar calendar = Calendar.getInstance();
                        CArbokatCalcTimeInterval.getInstance().set(calendar.getTime());

                        nKontrolleText = CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText();

                    } else {
                        nKontrolleDatum = dates_Map.get(nKontrolleText);
                    }
                }

                final Calendar calendar = Calendar.getInstance();

                // Saves the selected rating, the trimmed comment, today's date string, and the
                // next-control date and text.
                cSelectedBaum.setKontrolleInDB(kontrolleV,
                        kontrolle_kommentar.getText().toString().trim(),
                        CUtil.getDateString(calendar.getTime()),
                        nKontrolleDatum,
                        nKontrolleText);

                // Notifies the host only after the save call.
                mCallback.showCodeValues(FieldNames.speichern, "");
            });

            // Marks the comment title required while the field is required and still empty.
            // afterTextChanged below re-evaluates this on every edit.
            UIEvents.setRequiredView(title_kommentar,
                ControlFelder.getInstance().isRequiredField(FieldNames.kommentar_vs) && kontrolle_kommentar.getText().toString().isEmpty());

            kontrolle_kommentar.setFilters(UIEvents.getInputFilter(255));

            // Enter closes the keyboard and is consumed, so no line break reaches the single-line
            // comment.
            kontrolle_kommentar.setOnKeyListener((view, keyCode, keyEvent) -> {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    UIEvents.closeKeyboard(kontrolle_kommentar);

                    return true;
                }
                return false;
            });

            // Any editor action, such as the keyboard's done key, also just closes the keyboard.
            kontrolle_kommentar.setOnEditorActionListener((textView, actionId, event) -> {
                UIEvents.closeKeyboard(kontrolle_kommentar);

                return true;
            });

            kontrolle_kommentar.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    UIEvents.setRequiredView(title_kommentar,
                        ControlFelder.getInstance().isRequiredField(FieldNames.kommentar_vs)
                            && kontrolle_kommentar.getText().toString().isEmpty());
                }
            });

            // Must run before c.add below, which moves c forward by the interval and would change
            // the date shown.
            date_bearbeiter.setText(df.format(c.getTime()) + ", " + CProperties.BEARBEITER);

            // A configured default always wins. Otherwise the first KVS code is used, but only if
            // nothing is selected yet.
            if (defaultValue_Kontrolle == null) {
                if (kontrolleV.isEmpty()) {
                    kontrolleV = CodeTables.getInstance().getFirstKVS();
                }
            } else {
                kontrolleV = defaultValue_Kontrolle;
            }

            List<String> strings_kontrolle = CodeTables.getInstance().getAllStringValues(FieldNames.bew_kontrolle);

            if (strings_kontrolle != null) {

                final RadioButton[] radioButtons_kontrolle = new RadioButton[strings_kontrolle.size()];
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);

                for (int i = 0; i < radioButtons_kontrolle.length; i++) {
                    radioButtons_kontrolle[i] = new RadioButton(CContext.getContext());
                    radioButtons_kontrolle[i].setLayoutParams(params);
                    radioButtons_kontrolle[i].setText(strings_kontrolle.get(i));
                    // Each button's id equals its array index, so the checked id at the listener
                    // below indexes straight back into radioButtons_kontrolle.
                    radioButtons_kontrolle[i].setId(i);

                    // Pre-checks the button whose text equals kontrolleV. If none matches, no
                    // button is checked, but kontrolleV still enables saving.
                    if (strings_kontrolle.get(i).equals(kontrolleV)) {
                        radioButtons_kontrolle[i].setChecked(true);
                    }

                    radio_group_kontrolle.addView(radioButtons_kontrolle[i]);
                }

                radio_group_kontrolle.setOnCheckedChangeListener((group, checkedId) -> {

                    final RadioButton choiceButton = radioButtons_kontrolle[group.getCheckedRadioButtonId()];
                    kontrolleV = choiceButton.getText().toString();

                    checkKontrolle();
                });
            }

            // On first build, the default date is now plus the tree's interval. For example, a
            // 12-month interval gives a date one year ahead, and monate becomes 12 + 36 = 48 for
            // the picker range.
            if (new_nKontrolleText == null) {
                monate = cSelectedBaum.getKontrollintervall_Monate();

                c.add(Calendar.MONTH, monate);
                CArbokatCalcTimeInterval.getInstance().set(c.getTime());

                nKontrolleText = CArbokatCalcTimeInterval.getInstance().getKontrollIntervallText();
                nKontrolleDatum = CUtil.getDateString(CArbokatCalcTimeInterval.getInstance().getKontrollIntervallDate());

                monate = monate + 3 * 12;
            }

            nkontrolle_text.setMinValue(0);

            // The picker shows the map's keys in ascending String order, with indices 0 to
            // length-1.
            dates_Map = CArbokatCalcTimeInterval.getInstance().getArrayOfDates(monate);
            List<String> key_List = getKeys(dates_Map);
            dates_StringArray = key_List.toArray(new String[0]);
            
            nkontrolle_text.setMaxValue(dates_StringArray.length - 1);
            nkontrolle_text.setDisplayedValues(dates_StringArray);

            // Preselects the default text when it is among the offered labels.
            if (key_List.contains(nKontrolleText)) {
                nkontrolle_text.setValue(key_List.indexOf(nKontrolleText));
            }

            // Blocks focus on the picker's inner text field, so values change only by scrolling
            // and no keyboard opens.
            nkontrolle_text.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            nkontrolle_text.clearFocus();

            // Records only the label; the matching date is looked up in dates_Map when saving.
            nkontrolle_text.setOnValueChangedListener((picker, oldVal, newVal) -> new_nKontrolleText = dates_StringArray[newVal]);

            nkontrolle_text.setWrapSelectorWheel(false);

            // Sets the initial save button state from the preselected rating.
            checkKontrolle();

        } catch (Exception e) {
            ExceptionController.logException(e);
        }

        return rootView;
    }

    /**
     * Enables saving only when a rating text is present; null or empty disables it.
     */
    private void checkKontrolle()
    {
        boolean enabled = true;

        if (TextUtils.isEmpty(kontrolleV)) {
            enabled = false;
        }

        UIEvents.setButtonEnabled(button_Speichern, enabled);

    }

    /**
     * Copies the keys in the map's iteration order, which for dates_Map is ascending String order.
     */
    private List<String> getKeys(Map<String, String> map){
        return new ArrayList<>(map.keySet());
    }
}
