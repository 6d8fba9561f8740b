/*
 * Stand-in for the ArcGIS Runtime SDK for Android 100.x (com.esri.arcgisruntime): the built-in
 * sign-in prompt. handleChallenge (on a background thread) shows a small dialog on the activity,
 * built in code: a user name field, a password field, OK and Cancel. It blocks until the user
 * answers. OK gives CONTINUE_WITH_CREDENTIAL with a UserCredential of the entered user name (the
 * password is not checked: this stands in for a sign-in service); Cancel, back or dismissing gives
 * CANCEL. Called on the main thread it cannot wait and answers CANCEL at once.
 */
package com.esri.arcgisruntime.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.esri.arcgisruntime.concurrent.StandInMainThread;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The real handler also answers OAuth and certificate challenges; this stub only ever asks for a
 * user name and password.
 */
public class DefaultAuthenticationChallengeHandler implements AuthenticationChallengeHandler {

    private static final String TAG = "AuthChallengeHandler";

    private final Activity activity;

    public DefaultAuthenticationChallengeHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public AuthenticationChallengeResponse handleChallenge(AuthenticationChallenge challenge) {
        AuthenticationChallengeResponse cancel = new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CANCEL, null);
        if (activity == null || activity.isFinishing())
            return cancel;
        if (StandInMainThread.isMainThread()) {
            Log.w(TAG, "handleChallenge called on the main thread; cannot wait for the user, cancelled");
            return cancel;
        }
        final CountDownLatch answered = new CountDownLatch(1);
        final AtomicReference<AuthenticationChallengeResponse> response = new AtomicReference<>();
        activity.runOnUiThread(() -> showDialog(challenge, response, answered));
        try {
            answered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return cancel;
        }
        AuthenticationChallengeResponse result = response.get();
        return result != null ? result : cancel;
    }

    private void showDialog(AuthenticationChallenge challenge, AtomicReference<AuthenticationChallengeResponse> response,
                            CountDownLatch answered) {
        try {
            float density = activity.getResources().getDisplayMetrics().density;
            int padding = Math.round(20 * density);

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding / 2, padding, 0);

            final EditText username = new EditText(activity);
            username.setHint("User name");
            username.setSingleLine(true);
            username.setInputType(InputType.TYPE_CLASS_TEXT);
            layout.addView(username, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            final EditText password = new EditText(activity);
            password.setHint("Password");
            password.setSingleLine(true);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(password, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            String host = challenge != null ? challenge.getAuthenticatingHost() : null;
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(host != null ? "Sign in to " + host : "Sign in")
                    .setView(layout)
                    .setPositiveButton("OK", (d, which) -> answer(response, answered,
                            new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CONTINUE_WITH_CREDENTIAL,
                                    new UserCredential(username.getText().toString(), password.getText().toString()))))
                    .setNegativeButton("Cancel", (d, which) -> answer(response, answered,
                            new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CANCEL, null)))
                    .setOnCancelListener(d -> answer(response, answered,
                            new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CANCEL, null)))
                    .setOnDismissListener(d -> answer(response, answered,
                            new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CANCEL, null)))
                    .create();
            dialog.show();
        } catch (RuntimeException e) {
            Log.w(TAG, "sign-in dialog could not be shown", e);
            answer(response, answered, new AuthenticationChallengeResponse(AuthenticationChallengeResponse.Action.CANCEL, null));
        }
    }

    /** Only the first answer counts (the dismiss after OK or Cancel is ignored). */
    private static void answer(AtomicReference<AuthenticationChallengeResponse> response, CountDownLatch answered,
                               AuthenticationChallengeResponse value) {
        if (response.compareAndSet(null, value))
            answered.countDown();
    }
}
