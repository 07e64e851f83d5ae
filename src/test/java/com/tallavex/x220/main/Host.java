package com.tallavex.x220.main;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import routeserver.RouteServer;

/** Does the host's part in the tests: the server replacement, the map file, waiting, typing. */
public final class Host {

    private static boolean serverStarted;

    public static void startServer() throws IOException {
        if (!serverStarted) {
            try {
                RouteServer.start(Paths.get("stubs/server/data"));
            } catch (BindException alreadyRunning) {
                // started by a test class of another sandbox: reached through its ports
            }
            serverStarted = true;
        }
    }

    /** A location fix, as a provider delivers it. */
    public static Location fix(String provider, double lat, double lng, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A camera app, so that the capture intent resolves; its result is given by the test. */
    public static void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Destroys the activity, as the host does once it has finished; returns the location listeners left. */
    public static List<LocationListener> listenersAfterDestroy(Activity activity) {
        ReflectionHelpers.callInstanceMethod(activity, "performDestroy");
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
    }

    public static void copyMapFile() throws IOException {
        Files.copy(Paths.get("src/main/map/mexico.map"),
                new File(Environment.getExternalStorageDirectory(), "mexico.map").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Runs the main looper until the condition holds, as the device would while tasks finish. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for an alert dialog other than the one given and returns its message. */
    public static String waitForDialog(AlertDialog previous) {
        waitUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest != previous && latest.isShowing() && !(latest instanceof ProgressDialog);
        });
        return dialogMessage();
    }

    /** Waits until a shown alert dialog has this message. */
    public static void waitForMessage(String message) {
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
                        && message.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString()))
                    return true;
            }
            return false;
        });
    }

    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills the registration form that Registration and SlaveRegister share. */
    public static void fillRegistration(Activity form, String name, String code, String password, String repeated) {
        type(form, R.id.txtUserName, name);
        type(form, R.id.txtUserCode, code);
        type(form, R.id.txtUserMail, code + "@example.com");
        type(form, R.id.txtPassword, password);
        type(form, R.id.txtRepeatPassword, repeated);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String string(Activity activity, int id) {
        return activity.getResources().getString(id);
    }
}
