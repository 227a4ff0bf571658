package com.tormevan.betpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.loopj.android.http.AsyncHttpRequest;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.tormevan.betpool.model.BetpoolChatModel;
import com.tormevan.betpool.model.BetpoolDataLoader;
import com.tormevan.betpool.model.BetpoolDataModel;
import com.tormevan.betpool.model.FirebaseDatabaseListener;
import com.tormevan.betpool.model.TormevanNotificationModel;
import com.tormevan.betpool.stub.CloudFunctions;
import com.tormevan.betpool.stub.Start;
import com.tormevan.betpool.ui.activity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the app's tests: each test starts from src/test/resources/world.json (accounts anna,
 * ben, carla, eve with password "pw-" + uid; "@H" times are now + H hours), signed out, with the
 * cloud-functions replacement running.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected FirebaseDatabase db;

    @Before
    public void startWorld() throws Exception {
        Start.prepare("src/test/resources/world.json");
        db = FirebaseDatabase.getInstance();
        db.reset();
        FirebaseAuth.getInstance().reset();
        BetpoolDataModel.sInstance = null;
        BetpoolDataLoader.sInstance = null;
        BetpoolChatModel.clearInstance();
        Field notifications = TormevanNotificationModel.class.getDeclaredField("sInstance");
        notifications.setAccessible(true);
        notifications.set(null, null);
    }

    /** Lets this test's loopback answers arrive here, then closes every window it opened, so no late answer,
     * countdown tick or layout of its screens runs in the next test. */
    @After
    public void closeScreens() throws InterruptedException {
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().equals(AsyncHttpRequest.class.getName())));
        WindowManagerGlobal.getInstance().closeAll(null, null, null);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: loopback answers come on other threads first. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until the screen's latest load is answered (its progress dialog is gone). */
    protected static void settle() throws InterruptedException {
        idle();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Signs a world account in and loads the data as the app's load chain does. */
    protected static BetpoolDataModel signIn(String uid) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(uid + "@test.io", "pw-" + uid);
        BetpoolDataModel model = BetpoolDataModel.getInstance(uid);
        BetpoolDataLoader.getInstance().loadData(new LoadListener());
        idle();
        return model;
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        T a = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return a;
    }

    protected static <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    /** Opens MainActivity and swaps the fragment in, as the bottom bars do. */
    protected static MainActivity show(Fragment fragment) {
        MainActivity main = start(MainActivity.class);
        main.replaceFragment(fragment, "");
        idle();
        return main;
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Gives a member devices to push to, before sign-in. */
    protected void device(String uid, String... tokens) {
        for (String t : tokens)
            db.writeValue("deviceToken/" + uid + "/tokenList/" + t, Map.of("id", "id-" + t, "token", t));
        db.writeValue("deviceToken/" + uid + "/uid", uid);
    }

    /** The data of the last push the push endpoint received for this device token, or null. */
    protected static JSONObject pushTo(String token) {
        JSONObject found = null;
        for (JSONObject push : CloudFunctions.getReceivedPushes())
            if (token.equals(push.optString("to")))
                found = push.optJSONObject("data");
        return found;
    }

    /** Picks a small picture from the gallery and runs it through the cropper, as the app receives both results.
     * FileProvider keeps the folders of the first test that used it, so they are found again. */
    protected static void pickPhoto(MainActivity main, int id) throws Exception {
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        click(main, id);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        File png = new File(main.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        Intent crop = nextStarted();
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
    }

    /** Collects the outcome of a model call. */
    protected static class Result implements FirebaseDatabaseListener {
        public boolean success;
        public boolean failed;
        public DatabaseError error;

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onFailure(DatabaseError error) {
            failed = true;
            this.error = error;
        }
    }

    private static class LoadListener implements BetpoolDataLoader.BetpoolDataLoaderListener {
        public void onUserLoaded() {}
        public void onTeamLoaded() {}
        public void onSeasonLoaded() {}
        public void onMatchLoaded() {}
        public void onClubLoaded() {}
        public void onLeagueLoaded() {}
        public void onPoolLoaded() {}
        public void onFetchUserFailed() {}
        public void onLoadFailed() {}
    }
}
