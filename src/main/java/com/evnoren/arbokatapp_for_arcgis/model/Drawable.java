/*
 * Holds one photo: its bitmap, name, path, comment, two capture-date strings and a fromMobile
 * flag. Only the comment can change after construction. getDatum_aufnahme_String turns the capture
 * date into a dd.MM.yyyy string and prefers the EXIF date when one is present.
 */
package com.evnoren.arbokatapp_for_arcgis.model;

import android.graphics.Bitmap;

import com.evnoren.arbokatapp_for_arcgis.controller.CUtil;
import com.evnoren.arbokatapp_for_arcgis.controller.ExceptionController;

import java.util.Calendar;

public class Drawable {
    private Bitmap image;
    private String foto_name;
    private String kommentar;
    private String foto_path;
    private String datum_aufnahme;
    private String exif_datum_aufnahme;
    private boolean fromMobile;

    public Drawable(Bitmap image, String foto_name, String foto_path, String kommentar, String datum_aufnahme, String exif_datum_aufnahme, boolean fromMobile) {
        this.image = image;
        this.foto_name = foto_name;
        this.foto_path = foto_path;
        this.kommentar = kommentar;
        this.datum_aufnahme = datum_aufnahme;
        this.exif_datum_aufnahme = exif_datum_aufnahme;
        this.fromMobile = fromMobile;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getFoto_name() {
        return foto_name;
    }

    public String getFoto_path() {
        return foto_path;
    }

    public String getKommentar() {
        return kommentar;
    }

    public String getDatum_aufnahme() {
        return datum_aufnahme;
    }

    public String getDatum_aufnahme_String() {
        /*
        * Json-Objekt: 04.03.2020 10:34:00
        * Exif-Objekt: 2017:01:15 17:08:31 -> muss umgewandelt werden zu 15.01.2017 17:08:31
        *
        * */

        Calendar calendar = Calendar.getInstance();

        // Without an EXIF date, the stored date is converted by CUtil.getDateFromString, and an
        // empty stored date yields an empty result.
        if(exif_datum_aufnahme == null) {
            if(!datum_aufnahme.isEmpty()) {
                return CProperties.DATETIMEFORMAT_DATE.format(CUtil.getDateFromString(datum_aufnahme));
            }else{
                return "";
            }
        }else{
            // Parsing uses the dd.MM.yyyy HH:mm:ss pattern, so a value ending in 17:08:31 comes
            // back as just its day.month.year part. DateFormat.format accepts the millisecond
            // Long.
            try {
                calendar.setTime(CProperties.DATETIMEFORMAT_DATE_TIME.parse(exif_datum_aufnahme));
                return CProperties.DATETIMEFORMAT_DATE.format(calendar.getTimeInMillis());

            } catch (Exception e) {
                ExceptionController.logException(e);
            }
        }

        // Reached only when parsing threw: the exception has been logged and the EXIF string is
        // returned unchanged.
        return exif_datum_aufnahme;
    }

    public boolean isFromMobile(){ return fromMobile;}

    public void setKommentar(String kommentar) {
        this.kommentar = kommentar;
    }
}
