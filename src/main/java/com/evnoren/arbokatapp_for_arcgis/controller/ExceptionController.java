/*
 * Routes exceptions through one place: logException prints the stack trace, and both showException
 * variants also pass a message to NotifyUser. The custom-message variant appends " Fehlermeldung:
 * " and the exception message only when that message is not null.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

public class ExceptionController {

    public static void showException(Exception e){
        logException(e);
        informUser(e.getMessage());
    }

    public static void showException(Exception e, String customMsg){
        logException(e);

        String msg;
        if(e.getMessage()!=null){
            msg = customMsg + " Fehlermeldung: " + e.getMessage();
        }else{
            msg = customMsg;
        }
        informUser(msg);
    }

    public static void logException(Exception e){
        e.printStackTrace();

        e.getMessage();
    }

    public static void logMessage(String msg){
    }

    private static void informUser(String msg){
        NotifyUser.setMessage(msg);
    }


}
