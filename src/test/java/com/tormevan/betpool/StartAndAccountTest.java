/*
 * Robolectric tests of the first screens. The splash, sign-in and sign-up activities are started
 * through the AppTestCase helpers and fed typed text and clicks. Each test then checks the next
 * activity the screen asks to start, the dialog message it shows, or what it writes to the test
 * database. Steps that wait on a timer advance the main looper's clock instead of sleeping, so the
 * tests run in fake time.
 */
package com.tormevan.betpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.tormevan.betpool.ui.activity.LoginActivity;
import com.tormevan.betpool.ui.activity.MainActivity;
import com.tormevan.betpool.ui.activity.SignUpActivity;
import com.tormevan.betpool.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

public class StartAndAccountTest extends AppTestCase {

    @Test
    public void splashSignedOutOpensLoginAfterItsDelay() {
        start(SplashActivity.class);
        // Four seconds of fake time is enough for the signed-out splash to fire its delayed launch
        // of the login screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // Leaving the splash during its delay opens no login afterwards
    @Test
    public void splashLeftDuringItsDelayOpensNoLogin() {
        // The clock moves only after destroy, so any launch still queued on the main looper would
        // show up in nextStarted below.
        Robolectric.buildActivity(SplashActivity.class).create().start().resume().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(nextStarted());
    }

    @Test
    public void splashSignedInLoadsThenOpensMain() {
        // Signing in before the splash is created sends it down the signed-in path. The Ben
        // username asserted below comes from the record it loads for this account.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ben@test.io", "pw-ben");
        start(SplashActivity.class);
        // Only one second is idled here, so this path must reach MainActivity within one second of
        // fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Ben", com.tormevan.betpool.model.BetpoolDataModel.getInstance().user.username);
    }

    @Test
    public void splashShowsItsDialogWhenALoadFails() {
        // Refusing reads of the season path makes the signed-in splash's load fail. The dialog is
        // checked straight after start, with no clock advanced, and no next activity may follow.
        db.denyRead("season");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ben@test.io", "pw-ben");
        SplashActivity splash = start(SplashActivity.class);
        assertEquals(splash.getString(R.string.splash_load_data_failed), dialogMessage());
        assertNull(nextStarted());
    }

    @Test
    public void signInLoadsAndOpensMain() {
        LoginActivity login = start(LoginActivity.class);
        type(login.getWindow().getDecorView(), R.id.email, "anna@test.io");
        type(login.getWindow().getDecorView(), R.id.password, "pw-anna");
        click(login, R.id.sign_in_button);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = start(LoginActivity.class);
        // Both fields are empty at this first click, so the empty-input message must appear before
        // any sign-in attempt.
        click(login, R.id.sign_in_button);
        assertEquals(login.getString(R.string.login_empty_input), dialogMessage());
        type(login.getWindow().getDecorView(), R.id.email, "anna@test.io");
        type(login.getWindow().getDecorView(), R.id.password, "wrong");
        click(login, R.id.sign_in_button);
        // Only the prefix is compared, so whatever follows the login_failed text in the dialog is
        // not pinned by this test.
        assertTrue(dialogMessage().startsWith(login.getString(R.string.login_failed)));
        assertNull(nextStarted());
    }

    @Test
    public void signInWithoutUserRecordGoesOnToSignUp() {
        LoginActivity login = start(LoginActivity.class);
        type(login.getWindow().getDecorView(), R.id.email, "eve@test.io");
        type(login.getWindow().getDecorView(), R.id.password, "pw-eve");
        click(login, R.id.sign_in_button);
        // eve has a sign-in account but no user record, so login hands both typed values on to
        // sign-up as extras.
        Intent next = nextStarted();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("eve@test.io", next.getStringExtra(SignUpActivity.EXTRA_EMAIL));
        assertEquals("pw-eve", next.getStringExtra(SignUpActivity.EXTRA_PASSWORD));
    }

    @Test
    public void signUpCreatesAccountAndRecordThenOpensMain() {
        SignUpActivity signUp = start(SignUpActivity.class);
        type(signUp.getWindow().getDecorView(), R.id.username, "Dora");
        type(signUp.getWindow().getDecorView(), R.id.email, "dora@test.io");
        type(signUp.getWindow().getDecorView(), R.id.password, "secret");
        click(signUp, R.id.sign_up_button);
        // The uid is that of the account sign-up just created and signed in, and the record is
        // read under user/<uid>.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Dora", ((Map<?, ?>) db.readValue("user/" + uid)).get("username"));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void signUpRefusesEmptyFieldAndTakenEmail() {
        SignUpActivity signUp = start(SignUpActivity.class);
        type(signUp.getWindow().getDecorView(), R.id.username, "Dora");
        type(signUp.getWindow().getDecorView(), R.id.email, "anna@test.io");
        // The password is still empty at this click, so the first refusal is for the empty field.
        // The email typed here already belongs to an account, which the second click then runs
        // into.
        click(signUp, R.id.sign_up_button);
        assertEquals(signUp.getString(R.string.login_email_password_error), dialogMessage());
        type(signUp.getWindow().getDecorView(), R.id.password, "secret");
        click(signUp, R.id.sign_up_button);
        // Every shown dialog is cast to AlertDialog. ProgressDialog extends AlertDialog, so the
        // cast also holds for progress dialogs.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> shadowOf((AlertDialog) d).getMessage().toString().contains("already signed up")));
        // The taken email shows its error once, after the empty field's.
        assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count());
        // Neither refusal leaves anyone signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }
}
