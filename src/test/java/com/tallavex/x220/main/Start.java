/*
 * Reaches the first screens the way a device start would and dumps each one twice, as an indented
 * tree of the visible views with their texts and hints on standard output and as a PNG drawn from
 * the decor view. The launcher class is not named in code but read from the package manager, so
 * the manifest decides what runs. The login step runs only when the user property is set and the
 * screen after the splash is a Login.
 */
package com.tallavex.x220.main;

import static com.tallavex.x220.main.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program as its host would: the server replacement, the map file in external storage,
 * then the manifest's launcher. Prints the screen after the splash and saves it as a PNG under
 * target/. With -Duser=.. -Dpassword=.. it also logs in and saves the map screen.
 * Run: mvn test -Dtest=Start [-Duser=vendedor1 -Dpassword=ruta2026]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        startServer();
        copyMapFile();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tallavex.x220.main");
        // The class is loaded by the name the launch intent resolves to and built with that
        // intent, so it gets the same extras.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Three seconds of main-looper time let the splash's delayed start fire; the recorded
        // intent is then built into an activity by hand.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        show(screen, "login");
        String user = System.getProperty("user");
        if (user != null && screen instanceof Login) {
            type(screen, R.id.txtUserName, user);
            type(screen, R.id.txtPassword, System.getProperty("password"));
            click(screen, R.id.btnLogin);
            // peekNextStartedActivity leaves the intent in place, so nextStarted on the next line
            // still finds it.
            waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
            MapActivity map = Robolectric.buildActivity(MapActivity.class, nextStarted(screen)).setup().get();
            System.out.println("Dialog: " + waitForDialog(null));
            clickDialog(android.content.DialogInterface.BUTTON_POSITIVE);
            // After the map's dialog is answered positively, the test waits until the database
            // returns at least one suggested route point.
            waitUntil(() -> new DBCommands(map).GetSugRoutePoints().size() > 0);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(1000); // the map's layers are drawn by mapsforge's own thread
            show(map, "map");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        print(root, "  ");
        // The bitmap uses the decor view's laid-out width and height, and the PNG goes to target/
        // relative to the working directory.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/" + name + ".png");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Any TextView, including subclasses such as EditText and Button, prints its text in
        // quotes and its hint when one is set.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                + (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "") : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
