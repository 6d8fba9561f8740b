/*
 * Measures wall-clock milliseconds from the shared static start() time to each stop() call and
 * logs them.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

public class TimeSetter {

    private static long start;

    public static void start(){
        start = System.currentTimeMillis();
    }

    public static void stop(String status){
        long stop = System.currentTimeMillis();
        ExceptionController.logMessage(status + " time is " + String.valueOf(stop - start) + " miliseconds");
    }
}
