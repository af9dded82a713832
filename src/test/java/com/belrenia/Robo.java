package com.belrenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;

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
}
