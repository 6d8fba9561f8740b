/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the error type of
 * jobs, loadables and offline results. The public constructors are stand-in helpers for the other
 * stand-in classes; the app itself only reads the error.
 */
package com.esri.arcgisruntime;

public class ArcGISRuntimeException extends RuntimeException {

    private final String additionalMessage;

    public ArcGISRuntimeException(String message, String additionalMessage) {
        this(message, additionalMessage, null);
    }

    public ArcGISRuntimeException(String message, String additionalMessage, Throwable cause) {
        super(message, cause);
        this.additionalMessage = additionalMessage;
    }

    /** Further detail on the error; may be null. */
    public String getAdditionalMessage() {
        return additionalMessage;
    }
}
