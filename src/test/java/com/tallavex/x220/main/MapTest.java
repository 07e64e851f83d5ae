package com.tallavex.x220.main;

import static com.tallavex.x220.main.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    @Before
    public void setUp() throws Exception {
        startServer();
        copyMapFile();
    }

    static Intent loginIntent() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.txtUserName, "vendedor1");
        type(login, R.id.txtPassword, "ruta2026");
        click(login, R.id.btnLogin);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return nextStarted(login);
    }

    // Job 10: first start of the day synchronises the route into the local database
    @Test
    public void firstStartSynchronisesTheDayRoute() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class, loginIntent()).setup().get();
        assertEquals(string(map, R.string.optimizationSynchSuccess), waitForDialog(null));
        DBCommands db = new DBCommands(map);
        assertEquals(3, db.getNumAssigned());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> db.getStoredNonVisitedCustList().size() == 3);
        waitUntil(() -> db.GetSugRoutePoints().size() == 5);
    }
}
