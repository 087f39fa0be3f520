/*
 * Checks that launching MainActivity loads the bundled start page into the Cordova web view, that
 * Cordova creates Main at start and hands it the activity, and that Main refuses an action it does
 * not know.
 */
package me.belrilio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AppHarness app;

    @After
    public void closeDatabases() throws Exception {
        // Closes any database the harness opened.
        app.close();
    }

    @Test
    public void startLoadsTheLaunchPageAndCreatesMain() throws Exception {
        app = new AppHarness();

        assertEquals("file:///android_asset/www/index.html",
                shadowOf(AppHarness.findWebView(app.activity.getWindow().getDecorView())).getLastLoadedUrl());
        assertTrue(app.plugin("Main") instanceof Main);
        // initialize stored the activity that Cordova was started in.
        assertSame(app.activity, Main.MainActivity);
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        app = new AppHarness();

        // execute returns false, which Cordova reports to the page as an invalid action.
        assertFalse(app.exec("Main", "noSuchAction").handled);
    }
}
