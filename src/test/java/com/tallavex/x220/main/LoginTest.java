/*
 * Drives the Login screen under Robolectric against the route server that Host starts. The tests
 * type into its fields and click its buttons, then check the activity it starts and that
 * activity's extras, the dialogs it shows and the default shared preferences it writes. Each test
 * builds a fresh Login, and choices saved by a remembered login show up on the next Login built in
 * the same test. Server answers are awaited through Host.waitUntil, which keeps idling the main
 * looper until the condition holds.
 */
package com.tallavex.x220.main;

import static com.tallavex.x220.main.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void server() throws Exception {
        // Starts the route server once per sandbox and does nothing on later calls, so what the
        // server stores, such as passwords, carries over from one test to the next.
        startServer();
    }

    private Login login() {
        // setup() takes the activity through create, start and resume, so its views and any
        // remembered values are in place before anything is typed.
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    // A field user logs in; the map opens with the login data; remember me and slave mode stay
    @Test
    public void fieldUserLoginOpensMapAndRemembersChoices() {
        Login login = login();
        type(login, R.id.txtUserName, "vendedor1");
        type(login, R.id.txtPassword, "ruta2026");
        ((CheckBox) login.findViewById(R.id.rememberMe)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.rembSlave)).setChecked(true);
        click(login, R.id.btnLogin);
        // The map is started only after the server answers, so the looper runs until an activity
        // start is queued; peek leaves that start for nextStarted to take.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent map = nextStarted(login);
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("101", map.getStringExtra("userID"));
        assertEquals("TK101", map.getStringExtra("token"));
        assertEquals("1", map.getStringExtra("cediID"));
        // The default of true means this passes only when the extra is present and false.
        assertFalse(map.getBooleanExtra("isMasterUser", true));

        // A second Login built in the same test reads the preferences the first one saved, so the
        // remembered name, password and slave mode box appear already filled in.
        Login again = login();
        assertEquals("vendedor1", ((EditText) again.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals("ruta2026", ((EditText) again.findViewById(R.id.txtPassword)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.rembSlave)).isChecked());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsGiveErrorDialogs() {
        Login login = login();
        type(login, R.id.txtUserName, "vendedor1");
        type(login, R.id.txtPassword, "otra");
        click(login, R.id.btnLogin);
        // Passing null lets any showing alert dialog that is not a progress dialog end the wait.
        assertEquals(string(login, R.string.userNameOrPasswordIncorrect), waitForDialog(null));
        assertNull(nextStarted(login));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // A name made of a single space is still rejected with the obligatory-name text, which is
        // looked for inside a longer message.
        type(login, R.id.txtUserName, " ");
        // The dialog from the first attempt is kept so that the wait below returns only for a
        // newer one.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        click(login, R.id.btnLogin);
        String message = waitForDialog(first);
        assertTrue(message.contains(string(login, R.string.userNameIsObligatory)));
        // The failed logins leave remember me unset in the preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).getBoolean("rememberme", false));
    }

    @Test
    public void masterUserDoesNotOpenTheMap() {
        Login login = login();
        type(login, R.id.txtUserName, "admin");
        type(login, R.id.txtPassword, "admin2026");
        click(login, R.id.btnLogin);
        // This login is refused with a credentials message instead of opening the map.
        assertEquals(string(login, R.string.NonValidCredentials), waitForDialog(null));
        assertNull(nextStarted(login));
        // Nothing of the refused login's password is saved.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(login).contains("password"));
    }

    @Test
    public void buyOpensTheShop() {
        Login login = login();
        // nextStarted is read straight after the click, so the view intent is started while the
        // click is handled.
        click(login, R.id.btnBuy);
        Intent shop = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http", shop.getData().getScheme());
    }

    // Reset password, back on Login with the user filled in and a notice
    @Test
    public void resetPasswordReturnsToLoginWithTheUser() {
        Login login = login();
        click(login, R.id.btnPassReset);
        Intent reset = nextStarted(login);
        assertEquals(ResetPassword.class.getName(), reset.getComponent().getClassName());

        // The reset screen is built from the very intent Login started.
        ResetPassword screen = Robolectric.buildActivity(ResetPassword.class, reset).setup().get();
        type(screen, R.id.txtUserName_rstPwd, "");
        type(screen, R.id.txtUserMail_rstPwd, "juan@example.com");
        click(screen, R.id.btnOk);
        // The empty-name check runs during the click, so its dialog is already showing without a
        // wait.
        assertTrue(dialogMessage().contains(string(screen, R.string.userNameIsObligatory)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        type(screen, R.id.txtUserName_rstPwd, "vendedor1");
        type(screen, R.id.txtUserMail_rstPwd, "juan@example.com");
        click(screen, R.id.btnOk);
        // A valid request ends with the screen finishing itself with RESULT_OK.
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // receiveResult matches the reset intent to its request and hands the screen's result
        // intent to Login, which fills in the user name from it and shows the received notice.
        shadowOf(login).receiveResult(reset, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("vendedor1", ((EditText) login.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals(string(login, R.string.PassResetReqReceived), dialogMessage());
    }

    @Test
    public void backKeyAsksToExit() {
        Login login = login();
        // Back does not close Login at once but asks first with an exit dialog.
        login.onBackPressed();
        assertEquals(string(login, R.string.exitWindowMessage), dialogMessage());
    }
}
