/*
 * Holds the current user's role in static flags and gates the UI by it. getUserPermissionFromDB
 * sets the flags from the permission code stored for a user name. The other methods disable views
 * or withhold click listeners for care and reader users. Until that call runs the flags mean
 * editor, and an empty name leaves them unchanged.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.text.TextUtils;
import android.view.View;

import com.evnoren.arbokatapp_for_arcgis.model.tables.ControlTables;

public class CheckUserPermission {

    private static boolean ISREADER = false;
    private static boolean ISPFLEGEUSER = false;
    private static boolean ISDEMOUSER = false;


    /**
     * Returning null lets the result go straight to setOnClickListener, leaving care and reader
     * users without a handler; addOnClickListenerNotReader blocks readers only.
     */
    public static View.OnClickListener addOnClickListener (View.OnClickListener listener) {
        if (ISPFLEGEUSER || ISREADER)
            return null;
        else
            return listener;
    }

    public static View.OnClickListener addOnClickListenerNotReader (View.OnClickListener listener) {

            return (ISREADER ? null : listener);
    }

    public static void checkView(View view) {
        if (ISPFLEGEUSER || ISREADER) {
            view.setEnabled(false);
            view.setClickable(false);
        }
    }

    public static boolean isEditor(){
        return !ISPFLEGEUSER && !ISREADER;
    }

    public static boolean isEditorOrPflegeUser(){
        return isEditor() || isPflegeUser();
    }

    public static boolean isPflegeUser(){
        return ISPFLEGEUSER;
    }

    public static boolean isReader(){
        return ISREADER;
    }
    public static boolean isDemoUser() {return ISDEMOUSER;}
    public static void setDemoUser(boolean value) {ISDEMOUSER = value;}






    /**
     * Code "15" marks a care user, "3" a reader, and any other code an editor; the demo flag is
     * set only by setDemoUser.
     */
    public static void getUserPermissionFromDB (String username) {
        if (!TextUtils.isEmpty(username)) {
            String berechtigung = ControlTables.getInstance().getBerechtigung(username);
            switch (berechtigung) {
                case "15": {
                    ISPFLEGEUSER = true;
                    ISREADER = false;
                    break;
                }
                case "3": {
                    ISREADER = true;
                    ISPFLEGEUSER = false;
                    break;
                }
                default: {
                    ISPFLEGEUSER = false;
                    ISREADER = false;
                }
            }
        }
    }



}
