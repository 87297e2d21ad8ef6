/*
 * Robolectric tests that drive the app's React modules and views as the application's own packages
 * build them, through a TestBridge that records emitted events. They cover the fraud check, the
 * badge notification, image size and EXIF rotation from files and URLs, the masked view's
 * clipping, and the HTTP callbacks. Each test makes its own bridge, and the one class-wide step
 * puts SoLoader into test mode first.
 */
package com.fenbezo.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.ipqualityscore.FraudEngine.Interfaces.iOnEmailResult;
import com.ipqualityscore.FraudEngine.Interfaces.iOnProxyResult;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.callback.EmailCallback;
import app.callback.ProxyCallback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReactModulesTest {
    @BeforeClass
    public static void noNativeLibraries() {
        // Runs once before any test, so that SoLoader does not try to load real native libraries
        // when React classes are set up.
        SoLoader.setInTestMode();
    }

    @Test
    public void fraudCheckSendsTheTrackerResultOnlyWithAnActivity() throws Exception {
        TestBridge bridge = new TestBridge();
        IpqModule ipq = bridge.module("IpqModule");
        ipq.performFraudCheck();
        // No activity has resumed on this context yet, so the check must record no ipqResult
        // event.
        assertNull(bridge.event("ipqResult"));

        // setup() takes the activity through create, start and resume, and resume() then makes it
        // the React context's current activity.
        bridge.resume(Robolectric.buildActivity(Activity.class).setup().get());
        ipq.performFraudCheck();
        // The event's data field holds the tracker's raw JSON as text. Its package is the test
        // application's, since the activity runs inside it.
        JSONObject raw = new JSONObject(bridge.event("ipqResult").getString("data"));
        assertEquals("com.fenbezo.tap", raw.getString("package"));
        assertTrue(raw.getBoolean("key_set"));
    }

    @Test
    public void badgeCountPostsAndClearsTheNotificationWhenPermitted() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        RNBadgeModule badge = new TestBridge().module("RNBadge");
        badge.setBadgeCount(3.0);
        // Without POST_NOTIFICATIONS granted, a count of 3 must post nothing.
        assertEquals(0, shadowOf(manager).size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        badge.setBadgeCount(3.0);
        // The only posted notification sits at index 0. A count of 3 gives the text "3 New games"
        // and the number 3.
        Notification n = shadowOf(manager).getNotification(0);
        assertEquals("NEW GAMES", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 New games", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.number);
        assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
        // Tapping the notification must open MainActivity, read from the intent saved in its
        // PendingIntent.
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A count of zero must remove the notification again.
        badge.setBadgeCount(0);
        assertEquals(0, shadowOf(manager).size());
    }

    /** A 40x20 JPEG whose EXIF orientation says to turn it 90 degrees. */
    private static byte[] rotatedJpeg() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] plain = jpeg.toByteArray();
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The EXIF segment is spliced in right after the first two bytes, the JPEG start-of-image
        // marker, ahead of the encoder's own segments.
        out.write(plain, 0, 2);
        out.write(exif, 0, exif.length);
        out.write(plain, 2, plain.length - 2);
        return out.toByteArray();
    }

    private static void assertSize(Promise promise) {
        ArgumentCaptor<Object> result = ArgumentCaptor.forClass(Object.class);
        // Fails unless resolve was called exactly once, and the value must be a JavaOnlyMap to
        // pass the cast.
        verify(promise).resolve(result.capture());
        JavaOnlyMap size = (JavaOnlyMap) result.getValue();
        assertEquals(40, size.getInt("width"));
        assertEquals(20, size.getInt("height"));
        // The stored 40 by 20 come back unswapped, while the EXIF orientation is reported as a
        // rotation of 90.
        assertEquals(90, size.getInt("rotation"));
    }

    @Test
    public void imageSizeReadsFilesAndUrlsAndRejectsMissingImages() throws IOException {
        RNImageSizeModule module = new TestBridge().module("RNImageSize");
        File file = File.createTempFile("image", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(rotatedJpeg());
        }
        Promise fromFile = mock(Promise.class);
        // assertSize checks at once, without waiting, so getSize must settle the promise before it
        // returns.
        module.getSize("file://" + file.getAbsolutePath(), fromFile);
        assertSize(fromFile);

        try (MockWebServer server = new MockWebServer()) {
            // Two copies are queued, so up to two requests to the URL each get the image.
            for (int i = 0; i < 2; i++) server.enqueue(new MockResponse().setBody(new Buffer().write(rotatedJpeg())));
            server.start();
            Promise fromUrl = mock(Promise.class);
            module.getSize(server.url("/image.jpg").toString(), fromUrl);
            assertSize(fromUrl);
        }

        Promise missing = mock(Promise.class);
        module.getSize("file:///no/such/image.jpg", missing);
        // A missing file must end in a rejection with a Throwable and no resolution.
        verify(missing).reject(any(Throwable.class));
        verify(missing, never()).resolve(any());
    }

    @Test
    public void maskedViewShowsChildrenOnlyThroughTheMask() {
        TestBridge bridge = new TestBridge();
        ViewManager manager = null;
        // The manager is the first one from the RNCMaskedViewPackage the application registers.
        // Without that package it stays null and createView throws.
        for (ReactPackage p : ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getPackages()) {
            if (p instanceof RNCMaskedViewPackage) manager = p.createViewManagers(bridge.context).get(0);
        }
        // Software rendering in the initial props must give a software layer, and updateProperties
        // then switches the same view to hardware.
        RNCMaskedView view = (RNCMaskedView) manager.createView(1, new ThemedReactContext(bridge.context, bridge.context),
            new ReactStylesDiffMap(JavaOnlyMap.of("androidRenderingMode", "software")), null, null);
        assertEquals(View.LAYER_TYPE_SOFTWARE, view.getLayerType());
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("androidRenderingMode", "hardware")));
        assertEquals(View.LAYER_TYPE_HARDWARE, view.getLayerType());

        View mask = new View(bridge.context);
        mask.setBackgroundColor(Color.BLACK);
        View content = new View(bridge.context);
        content.setBackgroundColor(Color.RED);
        view.addView(mask);
        view.addView(content);
        // No layout pass runs here, so the views are placed by hand: the black mask covers x 0 to
        // 10, and the red content covers all 20 by 10.
        view.layout(0, 0, 20, 10);
        mask.layout(0, 0, 10, 10);
        content.layout(0, 0, 20, 10);
        Bitmap drawn = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // Inside the mask, at (5,5), the content's red shows. At (15,5), outside the mask, the
        // pixel stays transparent even though the content covers it.
        assertEquals(Color.RED, drawn.getPixel(5, 5));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(15, 5));
    }

    @Test
    public void callbacksHandTheResponseOrTheFailureToTheirListeners() throws IOException {
        OkHttpClient client = new OkHttpClient();
        iOnEmailResult email = mock(iOnEmailResult.class);
        iOnProxyResult proxy = mock(iOnProxyResult.class);
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"valid\":true}"));
            server.start();
            client.newCall(new Request.Builder().url(server.url("/email")).build()).enqueue(new EmailCallback(email));
            // The callback runs on OkHttp's dispatcher thread, hence the timeout. The body text
            // must reach onResult unchanged.
            verify(email, timeout(5000)).onResult("{\"valid\":true}");
        }
        // The request to port 1 on loopback is expected to fail to connect, which must reach
        // onFailure and never onResult.
        client.newCall(new Request.Builder().url("http://127.0.0.1:1/proxy").build()).enqueue(new ProxyCallback(proxy));
        verify(proxy, timeout(5000)).onFailure();
        verify(proxy, never()).onResult(anyString());
    }
}
