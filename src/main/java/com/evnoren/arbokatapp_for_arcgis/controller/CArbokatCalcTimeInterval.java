/*
 * Works out labels and dates for control intervals of four kinds: month, quarter, half-year and
 * season. The kind comes from the cadastre settings in init. set labels the period of a given
 * date, and setNext moves one period forward from a given date. Both write their result into the
 * shared text and date fields, which the getters and getArrayOfDates read. getArrayOfDates starts
 * at the current time and keeps calling setNext on the date stored by the previous step. Because
 * there is one shared instance, the stored text and date are whatever the most recent call
 * produced.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlKatastereinstellungen;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Diese Klasse wird verwendet, um Kontrollintervalle zu berechnen
 *
 */
public class CArbokatCalcTimeInterval {

    private static CArbokatCalcTimeInterval instance = null;
    /**
     * Stays Quartal, as set by the constructor, until init reads the setting.
     */
    private EnumTimeIntervall currentIntervallType;
    /**
     * Holds the result of the last set or setNext call; null until one of them has run.
     */
    private String kontrollIntervallText = null;
    private Date kontrollIntervallDate = null;
    /**
     * Both formatters use the default locale, so the month name from formatter_MMMM follows the
     * device language.
     */
    private DateFormat formatter_MM = new SimpleDateFormat("MM", Locale.getDefault());
    private DateFormat formatter_MMMM = new SimpleDateFormat("MMMM", Locale.getDefault());
    /**
     * formatter_yy and formatter_yy2 give two-digit years; each branch that uses one sets its
     * calendar first.
     */
    private DateFormat formatter_yy = new SimpleDateFormat("yy", Locale.getDefault());
    private DateFormat formatter_yy2 = new SimpleDateFormat("yy", Locale.getDefault());

    private CArbokatCalcTimeInterval() {
        currentIntervallType = EnumTimeIntervall.Quartal;
    }

    public static CArbokatCalcTimeInterval getInstance() {
        if (instance == null) {
            instance = new CArbokatCalcTimeInterval();
        }
        return instance;
    }

    public void init() {
        // Maps 0 to Monat, 2 to Halbjahr and 3 to Jahreszeit; 1 and any other value fall back to
        // Quartal.
        int kontrolleTyp = ControlKatastereinstellungen.getInstance().getnKontrolle_Typ();
        if (kontrolleTyp == 0) {
            currentIntervallType = EnumTimeIntervall.Monat;
        } else if (kontrolleTyp == 2) {
            currentIntervallType = EnumTimeIntervall.Halbjahr;
        } else if (kontrolleTyp == 3) {
            currentIntervallType = EnumTimeIntervall.Jahreszeit;
        } else {
            currentIntervallType = EnumTimeIntervall.Quartal;
        }
    }

    public String getKontrollIntervallText() {
        return kontrollIntervallText;
    }

    public Date getKontrollIntervallDate() {
        return kontrollIntervallDate;
    }

    /**
     * Keys are the period labels, so the TreeMap sorts by label text and a repeated label replaces
     * the earlier entry. The value is the date string of that step. For example, count 12 with
     * Quartal becomes 3, giving the current quarter plus four following ones (5 entries). With
     * Monat, 12 stays 12, giving 1 + 13 = 14 entries. With Halbjahr, 12 becomes 2, giving 4
     * entries.
     */
    public TreeMap<String, String> getArrayOfDates(int count) {
        TreeMap<String, String> returnarray = new TreeMap<>();
        Calendar i_KalIndex = Calendar.getInstance();
        Calendar endcalendar = Calendar.getInstance();
        set(i_KalIndex.getTime());
        if (currentIntervallType == EnumTimeIntervall.Quartal || currentIntervallType == EnumTimeIntervall.Jahreszeit) {
            count = count / 4;
        } else if (currentIntervallType == EnumTimeIntervall.Halbjahr) {
            count = count / 6;
        }
        returnarray.put(kontrollIntervallText, CUtil.getDateString(i_KalIndex.getTime()));
        for (int i = 0; i <= count; i++) {
            // Each pass advances from the date stored by the previous pass, not from today.
            setNext(kontrollIntervallDate);
            endcalendar.setTime(kontrollIntervallDate);
            returnarray.put(kontrollIntervallText, CUtil.getDateString(endcalendar.getTime()));
        }
        return returnarray;
    }

    public void set(Date Datum) {
        if (currentIntervallType == EnumTimeIntervall.Halbjahr) {
            setHalbjahr(Datum);
        } else if (currentIntervallType == EnumTimeIntervall.Jahreszeit) {
            setJahreszeit(Datum);
        } else if (currentIntervallType == EnumTimeIntervall.Monat) {
            setMonth(Datum);
        } else if (currentIntervallType == EnumTimeIntervall.Quartal) {
            setQuarter(Datum);
        }
    }

    public void setNext(Date Datum) {
        if (currentIntervallType == EnumTimeIntervall.Halbjahr) {
            setNextHalbjahr(Datum);
        } else if (currentIntervallType == EnumTimeIntervall.Jahreszeit) {
            setNextJahreszeit(Datum);
        } else if (currentIntervallType == EnumTimeIntervall.Monat) {
            setNextMonth(Datum);
        } else if (currentIntervallType == EnumTimeIntervall.Quartal) {
            setNextQuarter(Datum);
        }
    }

    /**
     * The date is kept unchanged; only the label is derived.
     */
    private void setQuarter(Date KontrollIntervall) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(KontrollIntervall);
        kontrollIntervallDate = KontrollIntervall;
        // The quarter comes from the zero-based month: May (MONTH 4) gives 4/3+1 = 2, so the label
        // is "2024 Q2".
        kontrollIntervallText = calendar.get(Calendar.YEAR) + " Q" + (calendar.get(Calendar.MONTH) / 3 + 1);
    }

    private void setNextQuarter(Date KontrollIntervall) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(KontrollIntervall);
        // Calendar.add clamps the day of month, so 31 January plus three months becomes 30 April,
        // and that shorter day carries into later steps. The quarter number is not affected.
        calendar.add(Calendar.MONTH, 3);
        kontrollIntervallDate = calendar.getTime();
        kontrollIntervallText = calendar.get(Calendar.YEAR) + " Q" + (calendar.get(Calendar.MONTH) / 3 + 1);
    }

    private void setMonth(Date KontrollIntervall) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(KontrollIntervall);
        formatter_MM.setCalendar(calendar);
        formatter_MMMM.setCalendar(calendar);
        kontrollIntervallDate = KontrollIntervall;
        try {
            // Produces labels such as "2024/05 May" with an English locale; the two-digit month
            // keeps the labels in calendar order when sorted.
            kontrollIntervallText = calendar.get(Calendar.YEAR) + "/" + formatter_MM.format(calendar.getTime()) + " " + formatter_MMMM.format(calendar.getTime());
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    private void setNextMonth(Date KontrollIntervall) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(KontrollIntervall);
        calendar.add(Calendar.MONTH, 1);
        formatter_MM.setCalendar(calendar);
        formatter_MMMM.setCalendar(calendar);
        kontrollIntervallDate = calendar.getTime();
        try {
            kontrollIntervallText = calendar.get(Calendar.YEAR) + "/" + formatter_MM.format(calendar.getTime()) + " " + formatter_MMMM.format(calendar.getTime());
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
    }

    private void setHalbjahr(Date KontrollIntervall) {
        kontrollIntervallDate = KontrollIntervall;
        Calendar calendar2First = Calendar.getInstance();
        calendar2First.setTime(KontrollIntervall);
        Calendar calendar2last = Calendar.getInstance();
        calendar2last.setTime(KontrollIntervall);
        int month = calendar2First.get(Calendar.MONTH) + 1;
        // April to September is the summer half ("SH"). October to March is the winter half
        // ("WH"), labelled with its starting year and the two-digit following year.
        if (month >= 4 && month <= 9) {
            kontrollIntervallText = calendar2First.get(Calendar.YEAR) + " SH";
        } else if (month >= 10) {
            // November 2023 gives "2023/24 WH".
            calendar2last.add(Calendar.YEAR, 1);
            formatter_yy2.setCalendar(calendar2last);
            try {
                kontrollIntervallText = calendar2First.get(Calendar.YEAR) + "/" + formatter_yy2.format(calendar2last.getTime()) + " WH";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        } else {
            // January to March belongs to the winter half that started in the previous year:
            // February 2024 gives "2023/24 WH".
            calendar2last.add(Calendar.YEAR, -1);
            formatter_yy2.setCalendar(calendar2last);
            try {
                kontrollIntervallText = calendar2last.get(Calendar.YEAR) + "/" + formatter_yy2.format(calendar2First.getTime()) + " WH";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        }
    }

    private void setNextHalbjahr(Date KontrollIntervall) {
        Calendar calendar1First = Calendar.getInstance();
        calendar1First.setTime(KontrollIntervall);
        // The new period is the given date plus six months. The year parts of the winter labels
        // are then taken from the given date, which lies six months earlier.
        calendar1First.add(Calendar.MONTH, 6);
        Calendar calendar2last = Calendar.getInstance();
        calendar2last.setTime(KontrollIntervall);
        formatter_yy.setCalendar(calendar1First);
        kontrollIntervallDate = calendar1First.getTime();
        int month = calendar1First.get(Calendar.MONTH) + 1;
        if (month >= 4 && month <= 9) {
            kontrollIntervallText = calendar1First.get(Calendar.YEAR) + " SH";
        } else if (month >= 10) {
            // For example, May 2023 moves to November 2023, and May 2024 supplies "24", giving
            // "2023/24 WH".
            calendar2last.add(Calendar.YEAR, 1);
            formatter_yy2.setCalendar(calendar2last);
            try {
                kontrollIntervallText = calendar1First.get(Calendar.YEAR) + "/" + formatter_yy2.format(calendar2last.getTime()) + " WH";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        } else {
            try {
                // Here the given date is in July to September of the previous year. August 2023
                // moves to February 2024, and the label is "2023/24 WH".
                kontrollIntervallText = calendar2last.get(Calendar.YEAR) + "/" + formatter_yy.format(calendar1First.getTime()) + " WH";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        }
    }

    private void setJahreszeit(Date KontrollIntervall) {
        Calendar calendar1First = Calendar.getInstance();
        calendar1First.setTime(KontrollIntervall);
        Calendar calendar2last = Calendar.getInstance();
        calendar2last.setTime(KontrollIntervall);
        formatter_yy.setCalendar(calendar1First);
        kontrollIntervallDate = KontrollIntervall;
        int month = calendar1First.get(Calendar.MONTH) + 1;
        // December opens a winter that runs into the next year, so December 2023 gives "2023/24
        // 1-Winter".
        if (month == 12) {
            calendar2last.add(Calendar.YEAR, 1);
            formatter_yy2.setCalendar(calendar2last);
            try {
                kontrollIntervallText = calendar1First.get(Calendar.YEAR) + "/" + formatter_yy2.format(calendar2last.getTime()) + " 1-Winter";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        } else if (month >= 1 && month <= 2) {
            calendar2last.add(Calendar.YEAR, -1);
            try {
                kontrollIntervallText = calendar2last.get(Calendar.YEAR) + "/" + formatter_yy.format(calendar1First.getTime()) + " 1-Winter";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        } else if (month >= 3 && month <= 5) {
            // The number prefixes order the seasons within a year. Since a space sorts before "/",
            // the TreeMap orders "2023 4-Herbst", then "2023/24 1-Winter", then "2024 2-Frühling".
            kontrollIntervallText = calendar1First.get(Calendar.YEAR) + " 2-Frühling";
        } else if (month >= 6 && month <= 8) {
            kontrollIntervallText = calendar1First.get(Calendar.YEAR) + " 3-Sommer";
        } else {
            kontrollIntervallText = calendar1First.get(Calendar.YEAR) + " 4-Herbst";
        }
    }

    private void setNextJahreszeit(Date KontrollIntervall) {
        Calendar calendar1First = Calendar.getInstance();
        calendar1First.setTime(KontrollIntervall);
        // The next season is the given date plus three months, with its label built from that
        // shifted month.
        calendar1First.add(Calendar.MONTH, 3);
        Calendar calendar2last = Calendar.getInstance();
        calendar2last.setTime(KontrollIntervall);
        formatter_yy.setCalendar(calendar1First);
        kontrollIntervallDate = calendar1First.getTime();
        int month = calendar1First.get(Calendar.MONTH) + 1;
        if (month == 12) {
            // This branch is reached only from September, so September 2023 becomes December 2023
            // and is labelled "2023/24 1-Winter".
            calendar2last.add(Calendar.YEAR, 1);
            formatter_yy2.setCalendar(calendar2last);
            try {
                kontrollIntervallText = calendar1First.get(Calendar.YEAR) + "/" + formatter_yy2.format(calendar2last.getTime()) + " 1-Winter";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        } else if (month >= 1 && month <= 2) {
            try {
                // This branch is reached only from October or November, whose year starts the
                // winter: November 2023 becomes February 2024, giving "2023/24 1-Winter".
                kontrollIntervallText = calendar2last.get(Calendar.YEAR) + "/" + formatter_yy.format(calendar1First.getTime()) + " 1-Winter";
            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        } else if (month >= 3 && month <= 5) {
            kontrollIntervallText = calendar1First.get(Calendar.YEAR) + " 2-Frühling";
        } else if (month >= 6 && month <= 8) {
            kontrollIntervallText = calendar1First.get(Calendar.YEAR) + " 3-Sommer";
        } else {
            kontrollIntervallText = calendar1First.get(Calendar.YEAR) + " 4-Herbst";
        }
    }

    /**
     * set and setNext dispatch on these four values.
     */
    private enum EnumTimeIntervall {
        Monat,
        Quartal,
        Halbjahr,
        Jahreszeit
    }

}
