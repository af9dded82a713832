package com.belrenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowAlertDialog;

import com.belrenia.core.model.Incidences;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Types;
import com.google.gson.JsonArray;

import java.util.function.BooleanSupplier;

import reports.ReportsServer;

/**
 * Test helper: the reports server replacement, started once for the run, and a wait that lets
 * the main looper run while Ion talks to it.
 */
public abstract class Robo {

    protected static ReportsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = ReportsServer.start("stubs/server/reports.json");
        }
    }

    /** Each test starts as a new process of the app would, with nothing loaded */
    @Before
    public void forgetLoaded() {
        Types.getInstance().setTypes(new JsonArray());
        Incidences.getInstance().setIncidences(new JsonArray());
        Preferences.getInstance().setDefaults(null);
    }

    protected static void stopServer() {
        server.stop();
        server = null;
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog other than the previous one and the progress dialogs, and returns it */
    protected static AlertDialog waitForDialog(AlertDialog previous) throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != previous
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
