/*
 * Robolectric tests for the account screens: advanced settings, master registration feeding Login,
 * demo registration in Welcome, and the two-step terms acceptance. Each test builds real
 * activities with Robolectric, drives them with the static Host helpers, then checks dialog texts,
 * finishing state, activity results and started intents. startServer runs before every test.
 */
package com.tallavex.x220.main;

import static com.tallavex.x220.main.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * JUnit runs this before each test method, so every test starts after its own startServer
     * call.
     */
    @Before
    public void server() throws Exception {
        startServer();
    }

    // The preference screen holds the keys that the code reads
    @Test
    @SuppressWarnings("deprecation")
    public void advancedSettingsShowTheServerPreferences() {
        // setup() takes the activity through create, start and resume, so the preference screen is
        // loaded before findPreference, a deprecated call that the suppression covers.
        PreferenceActivity settings = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        assertNotNull(settings.findPreference("prefServiceServerHost"));
        assertNotNull(settings.findPreference("prefServiceServerPort"));
        assertNotNull(settings.findPreference("prefConsoleServerPort"));
        assertNotNull(settings.findPreference("prefLoginServiceURL"));
    }

    // A master user registers; Login gets its code and password and can log in with them
    @Test
    public void registrationReturnsTheNewUserToLogin() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Intent request = new Intent(login, Registration.class);
        // Starting the request from Login makes it Login's pending request, so the same intent can
        // later be handed back with the result. nextStarted(login) supplies the intent
        // Registration is built with.
        login.startActivityForResult(request, Login.REGISTRATION_REQUEST);
        Registration screen = Robolectric.buildActivity(Registration.class, nextStarted(login)).setup().get();
        // The two passwords differ, so the first click must stop at the mismatch dialog. The
        // password contains '+' and '&', and the later assertions check that it reaches Login
        // unchanged.
        fillRegistration(screen, "Rosa Diaz", "rosa", "clave+1&2", "clave124");
        click(screen, R.id.btnRegister);
        assertEquals(string(screen, R.string.userPasswordRepeatedIsntEqualToPassword), dialogMessage());

        type(screen, R.id.txtRepeatPassword, "clave+1&2");
        click(screen, R.id.btnRegister);
        assertTrue(screen.isFinishing());
        // Robolectric does not route results between activities, so Registration's result code and
        // intent are delivered to Login by hand for the original request.
        shadowOf(login).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("rosa", ((EditText) login.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals("clave+1&2", ((EditText) login.findViewById(R.id.txtPassword)).getText().toString());

        click(login, R.id.btnLogin);
        // Logging in with the just-registered code and password is expected to end in the
        // NonValidCredentials dialog. waitForDialog is used here rather than dialogMessage.
        assertEquals(string(login, R.string.NonValidCredentials), waitForDialog(null));

        // This second screen is built without Login's intent. Registering the same user again must
        // show a message starting with "Error (1001)", and the screen must stay open.
        Registration twice = Robolectric.buildActivity(Registration.class).setup().get();
        fillRegistration(twice, "Rosa Diaz", "rosa", "clave+1&2", "clave+1&2");
        click(twice, R.id.btnRegister);
        assertTrue(dialogMessage().startsWith("Error (1001)"));
        assertFalse(twice.isFinishing());
    }

    @Test
    public void registrationNeedsItsFields() {
        Registration screen = Robolectric.buildActivity(Registration.class).setup().get();
        type(screen, R.id.txtUserName, "Rosa");
        click(screen, R.id.btnRegister);
        // Only the user name was typed, so one dialog must list the mail and password messages
        // together but not the name message.
        String message = dialogMessage();
        assertTrue(message.contains(string(screen, R.string.userMailIsObligatory)));
        assertTrue(message.contains(string(screen, R.string.userPasswordIsObligatory)));
        assertFalse(message.contains(string(screen, R.string.userNameIsObligatory)));
    }

    // Demo registration, then the same name again is refused (1002); skip goes to Login
    @Test
    public void welcomeRegistersDemoUsersOnce() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        type(welcome, R.id.txtUserName, "Luis");
        type(welcome, R.id.txtSurName, "Mora");
        type(welcome, R.id.txtEmail, "luis@example.com");
        click(welcome, R.id.btnLogin);
        assertEquals(string(welcome, R.string.demoRegMessage), waitForDialog(null));
        // Kept and passed to waitForDialog below as the dialog already seen.
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Login.class.getName(), nextStarted(welcome).getComponent().getClassName());

        Welcome again = Robolectric.buildActivity(Welcome.class).setup().get();
        type(again, R.id.txtUserName, "Luis");
        type(again, R.id.txtSurName, "Mora");
        // Only the email differs from the first registration, yet the request must still be
        // refused with userNameOrEmailExist.
        type(again, R.id.txtEmail, "otro@example.com");
        click(again, R.id.btnLogin);
        assertEquals(string(again, R.string.userNameOrEmailExist), waitForDialog(done));

        // Skip still leads to Login after the refused registration.
        click(again, R.id.btnSkip);
        assertEquals(Login.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    // Terms text, then acceptance leads to Welcome
    @Test
    public void termsMustBeAcceptedBeforeWelcome() {
        TermsAndCond1of2 terms = Robolectric.buildActivity(TermsAndCond1of2.class).setup().get();
        click(terms, R.id.btnTermsAndCond);
        Intent text = nextStarted(terms);
        TermsAndCond2of2 second = Robolectric.buildActivity(TermsAndCond2of2.class, text).setup().get();
        click(second, R.id.btnContinue);
        // Continue on the terms text closes that screen.
        assertTrue(second.isFinishing());

        click(terms, R.id.btnTrial);
        // While the acceptance box is unchecked, trial shows the AcceptTCDlg message and starts no
        // activity.
        assertEquals(string(terms, R.string.AcceptTCDlg), dialogMessage());
        assertNull(nextStarted(terms));

        ((CheckBox) terms.findViewById(R.id.cbAcceptTC)).setChecked(true);
        // After the box is checked, the same button starts Welcome and closes the terms screen.
        click(terms, R.id.btnTrial);
        assertEquals(Welcome.class.getName(), nextStarted(terms).getComponent().getClassName());
        assertTrue(terms.isFinishing());
    }
}
