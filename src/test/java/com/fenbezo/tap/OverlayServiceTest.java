/*
 * Runs `OverlayService` against a local Socket.IO server playing the game server: it records the
 * `session` and `userFraud` payloads, answers `session` with a `sneaker` message and acknowledges
 * `autoClickerList` with two package names. One test starts the service with tracking extras and
 * checks, in order: the foreground notification, the server message showing and then hiding in the
 * overlay, and the auto-clicker report. It then checks the missing-permission toast and the
 * not-tracking notice once usage access is allowed. Message 7 over the service's binder stops it
 * and releases its socket and views. `received` is written on server threads and read by the test,
 * hence the concurrent map.
 */
package com.fenbezo.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.facebook.soloader.SoLoader;
import com.fenbezo.tap.tapchampsplugin.OverlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private SocketIOServer server;
    private final Map<String, Map<?, ?>> received = new ConcurrentHashMap<>();

    @BeforeClass
    public static void noNativeLibraries() {
        SoLoader.setInTestMode();
    }

    @Before
    public void startGameServer() throws Exception {
        TestBridge.installKeyStore();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        // Port 0 makes the OS pick a free port; the socket is closed again so the Socket.IO server
        // can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            config.setPort(free.getLocalPort());
        }
        server = new SocketIOServer(config);
        server.addEventListener("session", Map.class, (client, data, ack) -> {
            received.put("session", data);
            // Replies at once with a title and a message; the test looks for the message text in
            // the overlay.
            client.sendEvent("sneaker", "Bonus", "Double points now");
        });
        server.addEventListener("autoClickerList", Map.class,
            (client, data, ack) -> ack.sendAckData((Object) Arrays.asList("com.clicker", "com.other.clicker")));
        server.addEventListener("userFraud", Map.class, (client, data, ack) -> received.put("userFraud", data));
        server.start();
    }

    @After
    public void stopGameServer() {
        server.stop();
    }

    /**
     * Searches the view tree depth first for a TextView whose text equals the given text exactly.
     * A null view, or a view that is neither a TextView nor a ViewGroup, gives false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) return text.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void serviceTracksWithTheGameServerUntilStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Overlays are allowed so the service can add its views, while usage access stays denied
        // so the missing-permission toast appears first.
        ShadowSettings.setCanDrawOverlays(true);
        TestBridge.setUsageAccess(AppOpsManager.MODE_IGNORED);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.clicker", "com.clicker.Main"));
        Intent start = new Intent(app, OverlayService.class)
            .putExtra("packageName", "com.game.one").putExtra("gameName", "Game One")
            .putExtra("apiEndpoint", "http://127.0.0.1:" + server.getConfiguration().getPort())
            .putExtra("jwtToken", "jwt").putExtra("uuid", "uuid-1").putExtra("integrity", "int")
            .putExtra("trackingStartedAt", System.currentTimeMillis());
        // `create` then `startCommand` with flags 0 and start ID 1 delivers the tracking extras as
        // Android would.
        ServiceController<OverlayService> controller = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        OverlayService service = controller.get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.foreground_notification_title), foreground.extras.getString(Notification.EXTRA_TITLE));

        // The session goes to the server, whose message shows in the overlay until dismissed.
        TestBridge.await(() -> received.containsKey("session") && shows(service.getMInfo(), "Double points now"));
        // The session payload carries the integrity extra from the start intent.
        assertEquals("int", received.get("session").get("integrity"));
        assertEquals(View.VISIBLE, service.getMInfo().getVisibility());
        TestBridge.await(() -> !shows(service.getMInfo(), "Double points now"));
        // Once the message is dismissed, the info view is hidden as well, not just emptied.
        assertEquals(View.GONE, service.getMInfo().getVisibility());

        // After ten seconds: the auto-clicker check, and the notice that usage access is missing.
        TestBridge.await(() -> received.containsKey("userFraud"));
        // The fraud report names the acknowledged package that is installed.
        assertEquals("com.clicker", received.get("userFraud").get("value"));
        TestBridge.await(() -> app.getString(R.string.missing_permissions).equals(ShadowToast.getTextOfLatestToast()));

        // With usage access, a game that is not in the foreground is told so.
        TestBridge.setUsageAccess(AppOpsManager.MODE_ALLOWED);
        TestBridge.await(() -> service.getMOverlay() == null);
        // With no usage events for the game, the game is not in the foreground, and the notice
        // names it by its `gameName` extra.
        TestBridge.await(() -> shows(service.getMInfo(), app.getString(R.string.not_tracking_message, "Game One")));

        // Message 7 sent through a Messenger on the service's binder makes it stop itself, leave
        // the foreground and drop its socket and info view.
        new Messenger(service.onBind(start)).send(Message.obtain(null, 7));
        TestBridge.await(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(service.getMIOSocket());
        assertNull(service.getMInfo());
    }
}
