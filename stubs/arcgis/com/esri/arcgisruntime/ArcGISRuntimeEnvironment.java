/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the runtime
 * environment. There is no licensing here: setLicense accepts any string and does nothing.
 */
package com.esri.arcgisruntime;

public final class ArcGISRuntimeEnvironment {

    private ArcGISRuntimeEnvironment() {
    }

    /** Does nothing; no key is checked, stored or created. */
    public static void setLicense(String licenseString) {
    }
}
