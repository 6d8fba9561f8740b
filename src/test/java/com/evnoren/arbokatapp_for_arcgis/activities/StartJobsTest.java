package com.evnoren.arbokatapp_for_arcgis.activities;

import android.view.View;

import com.evnoren.arbokatapp_for_arcgis.ArbokatTestSupport;
import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.controller.LocalDBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends ArbokatTestSupport {

    @Test
    public void signInDownloadAndConsentShowTheTrees() {
        MainActivity main = startWithDemoData();
        assertTrue(LocalDBHandler.getInstance().checkIfDatabaseExist());
        assertEquals(15, main.graphicsOverlay.getBaumIndexItemList().size());
    }

    @Test
    public void cancelledSignInBringsTheLoginButtonBack() {
        LoginActivity login = startLogin();
        answerSignIn("", true);
        waitFor("the login button", () -> login.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
    }
}
