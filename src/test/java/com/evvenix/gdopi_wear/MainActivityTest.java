/*
 * Runs MainActivity against MockWebServer. pointAtServer stores the server address, and start
 * stores an optional token, queues replies and builds the activity. The tests then drive it with
 * fixes, clock passes and touches, and check texts, requests and started activities. Replies must
 * be queued in the order the app asks for them. request and await run the main looper while they
 * wait, because the app's network results reach the screen through it.
 */
package com.evvenix.gdopi_wear;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** What the watch does, each through MainActivity, with MockWebServer in the gate server's place. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Far and near are as seen from the fix at 51.0,0.0 that the tests hand to the activity.
    private static final String GATES = "["
            + "{\"name\":\"Far\",\"gate1\":\"Front\",\"gate2\":\"Back\",\"latitude\":52.0,\"longitude\":0.0,\"wear_visible\":true},"
            + "{\"name\":\"Hidden\",\"gate1\":\"Yard\",\"gate2\":\"\",\"latitude\":51.0,\"longitude\":0.001,\"wear_visible\":false},"
            + "{\"name\":\"Near\",\"gate3\":\"Lane\",\"latitude\":51.1,\"longitude\":0.0,\"wear_visible\":true}]";

    /**
     * Each test gets its own instance, and so its own server, which is shut down afterwards.
     */
    private final MockWebServer server = new MockWebServer();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    /**
     * The number of requests that request has returned so far; it waits for one more than that.
     */
    private int taken;

    @Before
    public void pointAtServer() throws Exception {
        server.start();
        // Stored without the trailing slash that url adds.
        prefs.edit().putString("server", server.url("").toString().replaceAll("/$", "")).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private MainActivity start(String token, String... replies) {
        // A null token writes none.
        if (token != null) prefs.edit().putString("token", token).commit();
        // Queued before setup, because the activity may call the server while it starts.
        reply(replies);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        return activity;
    }

    /** Queues the server's answers, in order: a body, or "HTTP <status>". */
    private void reply(String... replies) {
        for (String reply : replies) {
            // HTTP 500 becomes status 500 with an empty body; anything else is sent as a body with
            // status 200.
            server.enqueue(reply.startsWith("HTTP ")
                    ? new MockResponse().setResponseCode(Integer.parseInt(reply.substring(5)))
                    : new MockResponse().setBody(reply));
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s of real time; idle runs only tasks already due,
        // without moving the clock.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void pass(long millis) {
        // Moves the looper clock and runs the timers due in that span, with no real wait for the
        // network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Calls the activity's listener directly, bypassing the location client.
        activity.onLocationChanged(location);
    }

    /** Robolectric has no Play services: a mock stands in the activity's location client. */
    private GoogleApiClient mockClient() throws Exception {
        GoogleApiClient client = mock(GoogleApiClient.class);
        // Other calls on the mock do nothing and return defaults.
        when(client.isConnected()).thenReturn(true);
        when(client.getLooper()).thenReturn(Looper.getMainLooper());
        // Set after setup, so only later calls on the activity reach the mock.
        Field field = MainActivity.class.getDeclaredField("googleApiClient");
        field.setAccessible(true);
        field.set(activity, client);
        return client;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The server's next request, waited for while the app's main looper runs. */
    private RecordedRequest request() throws InterruptedException {
        // Waiting here rather than in takeRequest keeps the main looper running on this thread.
        await(() -> server.getRequestCount() > taken);
        taken++;
        return server.takeRequest();
    }

    @Test
    public void startAsksForLocationAndWaitsForServer() throws Exception {
        start("token", GATES);
        // The start requests coarse location first.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Waiting for server...", text(R.id.text1));

        // A granted fine location request is logged under the tag TCT.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowLog.getLogsForTag("TCT").stream().anyMatch(log -> log.msg.equals("Permission has been granted")));

        // Updates requested before the grant failed: the client connects anew to request them.
        GoogleApiClient client = mockClient();
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        verify(client).reconnect();
    }

    @Test
    public void leavingDisconnectsAndReturningConnectsLocationClient() throws Exception {
        start("token", GATES);
        GoogleApiClient client = mockClient();
        screen.pause();
        verify(client).disconnect();
        screen.resume();
        verify(client).connect();
    }

    @Test
    public void grantedLocationIsNotAskedFor() {
        // Granted before start, so no request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        start("token", GATES);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pairingStoresTokenAndFetchesGates() throws Exception {
        start(null);
        // The button shows the six-digit code after its prefix.
        String code = text(R.id.button).replace("Pairing code: ", "");
        assertTrue(code.matches("\\d{6}"));
        // MockWebServer holds a request until a response is queued, so replies queued after start
        // still answer the pairing call.
        reply("new-token", GATES);

        RecordedRequest pairing = request();
        assertEquals("/paircommand", pairing.getPath());
        assertEquals("pcode=" + code, pairing.getBody().readUtf8());
        RecordedRequest gates = request();
        assertEquals("/getpis", gates.getPath());
        // The pairing reply's body is stored and becomes the bearer token for later calls.
        assertEquals("Bearer new-token", gates.getHeader("Authorization"));
        assertEquals("new-token", prefs.getString("token", ""));
    }

    @Test
    public void failedPairingRetriesWithNewCodeOnTap() throws Exception {
        // The 500 fails the first pairing; the other replies serve the retry.
        start(null, "HTTP 500", "new-token", GATES);
        String first = request().getBody().readUtf8();
        await(() -> text(R.id.button).equals("Pairing failed. Press to retry..."));

        activity.findViewById(R.id.button).performClick();
        String code = text(R.id.button).replace("Pairing code: ", "");
        assertEquals("pcode=" + code, request().getBody().readUtf8());
        assertNotEquals(first, "pcode=" + code);
    }

    @Test
    public void refusedTokenStartsPairingAgain() throws Exception {
        start("old-token", "HTTP 401");
        assertEquals("Bearer old-token", request().getHeader("Authorization"));
        assertEquals("/paircommand", request().getPath());
        // A 401 on the gate list leads to a new pairing code on the button.
        assertTrue(text(R.id.button).matches("(?i)pairing code: \\d{6}"));
    }

    @Test
    public void gatesThenFixShowNearestVisibleGate() throws Exception {
        start("token", GATES);
        await(() -> activity.haslogged);
        // Before any fix, the first entry is shown.
        assertEquals("Far Front", text(R.id.button));
        String[] entries = new String[activity.count];
        for (int i = 0; i < activity.count; i++) entries[i] = activity.mLocks[i].name;
        // One entry per non-empty gate, hidden devices included, with Settings last: Hidden's
        // empty gate2 and Far's absent gate3 and gate4 give no entry.
        assertArrayEquals(new String[]{"Far Front", "Far Back", "Hidden Yard", "Near Lane", "Settings"}, entries);
        pass(2000);
        // Two seconds with no fix bring up the GPS wait.
        assertEquals("Waiting for GPS...", text(R.id.text1));

        // Hidden stands nearest to the fix, but is not wear_visible.
        fix(51.0, 0.0);
        pass(2000);
        assertEquals(View.GONE, activity.findViewById(R.id.text1).getVisibility());
        // Near at 51.1 lies about 11 km away and Far about 111 km, a degree of latitude being
        // about 111 km.
        assertEquals("Near Lane", text(R.id.button));
        Watch.touch(activity.findViewById(R.id.button), -120);
        // A swipe up steps from Near Lane to the next entry, Settings.
        assertEquals("Settings", text(R.id.button));
        pass(3000);
        // The only request is the gate list: without auto mode, a fix opens nothing.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void swipesStepAndWrapAndTapActsOnShownEntry() throws Exception {
        start("token", "[{\"name\":\"A\",\"gate1\":\"1\"},{\"name\":\"B\",\"gate1\":\"1\"}]");
        await(() -> activity.haslogged);
        Button button = activity.findViewById(R.id.button);
        String[] shown = new String[4];
        // Three swipes up, then one down: A 1 to B 1, then Settings, round to A 1, and back round
        // to Settings.
        for (int i = 0; i < 4; i++) {
            Watch.touch(button, i < 3 ? -120 : 120);
            shown[i] = button.getText().toString();
        }
        assertArrayEquals(new String[]{"B 1", "Settings", "A 1", "Settings"}, shown);

        Watch.touch(button, 0);
        // A touch's click is posted to the looper, so 100 ms pass before the check, unlike the
        // direct performClick further down.
        pass(100);
        assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOpensGateAndClosesApp() throws Exception {
        start("token", GATES, "ok");
        await(() -> activity.haslogged);
        // From here the app's System.exit throws SecurityException; finally removes the trap.
        Watch.trapExit();
        try {
            activity.findViewById(R.id.button).performClick();
            assertEquals("Opening Far Front", text(R.id.button));
            assertEquals("/getpis", server.takeRequest().getPath());
            RecordedRequest open = server.takeRequest();
            assertEquals("/generatecommand", open.getPath());
            assertEquals("Bearer token", open.getHeader("Authorization"));
            // Far Front is Far's gate 1.
            assertEquals("pi=Far&gate=1", open.getBody().readUtf8());
            // await keeps the looper running until the exit; it is thrown inside a looper task and
            // propagates out of idle with status 1.
            assertEquals("exit 1", assertThrows(SecurityException.class, () -> await(() -> false)).getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void autoModeOpensNearestVisibleGate() throws Exception {
        prefs.edit().putBoolean("automode", true).commit();
        // The third reply answers the open call.
        start("token", GATES, "HTTP 500");
        await(() -> activity.haslogged);
        fix(51.0, 0.0);
        pass(4000);
        request();
        // The first request is the gate list; the second opens Near's only gate, 3.
        assertEquals("pi=Near&gate=3", request().getBody().readUtf8());
    }

    @Test
    public void settingsSwitchTurnsOnAutoModeForNextStart() {
        PreferenceActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        ListView list = settings.getListView();
        // Position 0 is the auto mode switch; clicking it toggles the switch and stores the value.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        assertTrue(prefs.getBoolean("automode", false));
        assertTrue(start("token", GATES).automode);
    }

    @Test
    public void emptyGateListLeavesSettings() throws Exception {
        start("token", "[]");
        await(() -> activity.haslogged);
        // An empty list leaves only Settings.
        assertEquals("Settings", text(R.id.button));
        activity.findViewById(R.id.button).performClick();
        assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
