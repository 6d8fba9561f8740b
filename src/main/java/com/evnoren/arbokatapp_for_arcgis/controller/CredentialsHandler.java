/*
 * Fetches a token by running TokenHandler on the thread-pool executor and then blocking on get(),
 * so the calling thread waits for the task to finish. Any failure, including interruption or an
 * exception inside the task, is logged and makes getToken return null.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.os.AsyncTask;

import com.evnoren.arbokatapp_for_arcgis.controller.network.TokenHandler;
import com.evnoren.arbokatapp_for_arcgis.model.CredentialParameters;
import com.evnoren.arbokatapp_for_arcgis.model.TokenObject;

class CredentialsHandler {
    private CredentialParameters parameters;

    CredentialsHandler(CredentialParameters parameters) {
        this.parameters = parameters;
    }

    TokenObject getToken() {
        TokenObject tokenObject = null;

        try {

            tokenObject = new TokenHandler().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.parameters).get();

        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return tokenObject;
    }
}
