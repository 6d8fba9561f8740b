/*
 * Launches LoginActivity under Robolectric with the server running, waits for the sign-in prompt,
 * prints the visible texts of the screen and the prompt, and saves a composed picture of both; it
 * asserts nothing. The screen is drawn first and dimmed, and the prompt is then drawn centred on
 * top, because the dialog has its own window that drawing the activity's decor does not include.
 */
package com.evnoren.arbokatapp_for_arcgis;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evnoren.arbokatapp_for_arcgis.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the launcher does, under Robolectric, with the data server running:
 * LoginActivity opens and shows the sign-in prompt. Prints the texts on the screen and writes
 * target/login-screen.png. Not a test (the name does not end in Test); run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends ArbokatTestSupport {

    @Test
    public void start() throws Exception {
        LoginActivity login = startLogin();
        // The prompt appears asynchronously, so the dialog is awaited before its window is read;
        // settle then lets its layout and texts finish.
        waitFor("the sign-in prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        settle();
        View screen = login.getWindow().getDecorView();
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        StringBuilder texts = new StringBuilder("Login screen:\n");
        collectTexts(screen, texts);
        texts.append("Sign-in prompt:\n");
        collectTexts(prompt, texts);
        System.out.println(texts);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // A black fill with alpha 120 of 255 dims the screen below the prompt.
        canvas.drawColor(Color.argb(120, 0, 0, 0));
        // The shift centres the prompt. With the qualifiers 360dp at xhdpi the screen is 720 px
        // wide, so a 600 px wide prompt starts at x = 60.
        canvas.translate((screen.getWidth() - prompt.getWidth()) / 2f, (screen.getHeight() - prompt.getHeight()) / 2f);
        prompt.draw(canvas);
        // The path is relative to the working directory the test runs in.
        File file = new File("target/login-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Views that are not shown, and everything below them, are skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText is listed by its hint in brackets, so empty fields still appear in
            // the printout; a text that is still empty after this is left out.
            if (text.length() == 0 && view instanceof EditText) text = "[" + ((EditText) view).getHint() + "]";
            if (text.length() > 0) texts.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
