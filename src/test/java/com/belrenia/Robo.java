package com.belrenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.belrenia.core.model.Incidences;
import com.belrenia.core.model.Preferences;
import com.belrenia.core.model.Server;
import com.belrenia.core.model.Types;
import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import reports.ReportsServer;

/**
 * Test helper: the reports server replacement, started once for the run, and a wait that lets
 * the main looper run while Ion talks to it.
 */
public abstract class Robo {

    protected static ReportsServer server;
    private static HttpServer sGateway;
    private static CountDownLatch sGatewayOpen;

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

    /** Puts a gateway in the server's place: it holds each request until the latch opens, then answers with its error page */
    protected static void gatewayErrorPage(CountDownLatch open) throws Exception {
        if (server != null) {
            stopServer();
        }
        sGatewayOpen = open;
        URI url = URI.create(Server.BASE_URL);
        sGateway = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        sGateway.createContext("/", exchange -> {
            try {
                open.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        sGateway.start();
    }

    /** Takes the gateway away and starts the server again */
    @After
    public void restoreServer() throws Exception {
        if (sGateway != null) {
            sGatewayOpen.countDown();
            sGateway.stop(0);
            sGateway = null;
        }
        startServer();
    }

    /** Waits until the server's answer is broadcast as the action, as a screen that listens to it would get it */
    protected static void waitForBroadcast(String action, Runnable step) throws InterruptedException {
        boolean[] sent = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter(action));
        step.run();
        waitFor(() -> sent[0]);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }

    /** The messages of the dialogs shown so far */
    protected static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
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
