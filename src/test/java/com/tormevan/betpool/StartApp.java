/*
 * Runs headless on the test thread. The data are prepared and the first account signed in before
 * SplashActivity is built. From then on, a fixed loop of real sleeps and fake-clock idles is all
 * that moves the app, opening each activity the current one asks for.
 */
package com.tormevan.betpool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.tormevan.betpool.stub.Start;
import com.tormevan.betpool.ui.activity.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Starts the app as a user would (not part of the test run; its name matches no test pattern):
 * loads the start data, signs in its first account, launches SplashActivity, follows the screens
 * it opens, then prints the last screen's text and saves it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Start.prepare("stubs/start-data.json");
        // The account comes from the file named by the betpool.data system property. If that
        // property is missing, Paths.get throws NullPointerException.
        JSONObject account = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("betpool.data")))))
                .getJSONArray("accounts").getJSONObject(0);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(account.getString("email"), account.getString("password"));

        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Sixty rounds of 50 ms real sleep and 200 ms looper idle give about 3 s of wall time and
        // 12 s of fake time. The real sleep gives work on other threads time to post back before
        // the looper is idled.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // At most one started activity is followed per round, and each one set up replaces
            // activity. The screen printed is therefore the last one opened within the 60 rounds.
            if (next != null)
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }

        View decor = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        collectText(decor, text);
        System.out.print(text);
        // The decor must already be laid out, because a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the view tree depth first in child order and skips any view that is not shown, along
     * with its children. Each non-empty TextView text, including buttons and edit fields as
     * TextView subclasses, is appended on its own line.
     */
    private static void collectText(View view, StringBuilder text) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), text);
    }
}
