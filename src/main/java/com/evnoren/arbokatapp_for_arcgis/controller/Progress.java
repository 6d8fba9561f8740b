/*
 * Keeps one static progress dialog that the whole app shares, and posts every change to the
 * current activity's UI thread. showDialog replaces any dialog that is showing; the other methods
 * do nothing while no dialog exists.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import com.evnoren.arbokatapp_for_arcgis.view.MyProgressDialog;

public class Progress {

    /**
     * Shared by all callers; only showDialog replaces it, and the field keeps its last dialog
     * after dismissal.
     */
    private static MyProgressDialog PROGRESS_BAR;

    public static void showDialog(MyProgressDialog.Style style, String title, String message){

        CContext.getActivity().runOnUiThread(() -> {
            // Closes the old dialog before replacing it, so two dialogs are never left stacked.
            if(PROGRESS_BAR != null && PROGRESS_BAR.isShowing())
                PROGRESS_BAR.dismiss();

            PROGRESS_BAR = new MyProgressDialog(CContext.getActivity(), style);
            PROGRESS_BAR.setTitle(title);
            PROGRESS_BAR.setMessage(message);
            // Neither back nor outside touches close it, only hideDialog.
            PROGRESS_BAR.setCanceledOnTouchOutside(false);
            PROGRESS_BAR.setCancelable(false);
            PROGRESS_BAR.show();
        });
    }

    public static void hideDialog(){

        // Checked again inside the runnable because the field is read a second time when the
        // posted code runs.
        if(PROGRESS_BAR != null)
        {
            CContext.getActivity().runOnUiThread(() -> {
                try
                {
                    if(PROGRESS_BAR != null)
                        PROGRESS_BAR.dismiss();
                } catch (Exception e){
                    // A failed dismissal is only logged and not passed on.
                    ExceptionController.logException(e);
                }
            });
        }
    }

    public static void setProgress(int value){
        if(PROGRESS_BAR != null)
            CContext.getActivity().runOnUiThread(() -> PROGRESS_BAR.setProgress(value));
    }

    public static void setMax(int max){
        if(PROGRESS_BAR != null)
            CContext.getActivity().runOnUiThread(() -> PROGRESS_BAR.setMax(max));
    }

    public static void setIndeterminate(boolean bool){
        if(PROGRESS_BAR != null)
            CContext.getActivity().runOnUiThread(() -> PROGRESS_BAR.setIndeterminate(bool));
    }

    public static void showProgressNumber(boolean bool){
        if(PROGRESS_BAR != null)
            CContext.getActivity().runOnUiThread(() -> PROGRESS_BAR.showProgressNumber(bool));
    }

    public static void updateMessage(String message){
        if(PROGRESS_BAR != null)
            CContext.getActivity().runOnUiThread(() -> PROGRESS_BAR.setMessage(message));
    }
}
