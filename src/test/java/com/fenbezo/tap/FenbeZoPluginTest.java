/*
 * Tests the FenbeZo React Native plugin module against Robolectric shadows of the package manager,
 * usage stats, settings and services. `setUp` gives each test a fresh bridge whose resumed
 * activity hosts the module, with usage access denied until a test allows it. Most features need
 * `init` first, which resolves true and then emits `onDeviceDataReady` asynchronously. Events the
 * module sends land in `bridge.events` as name and map pairs, which `eventFor` filters by package.
 * Tracking tests bind the module to an `OverlayService` created by `serviceToBind`, play a 30 ms
 * session through usage events, and end it by resuming the host app.
 */
package com.fenbezo.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.soloader.SoLoader;
import com.fenbezo.tap.tapchampsplugin.OverlayService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FenbeZoPluginTest {
    private Application app;
    /**
     * Records every event the module emits; tests clear `events` before an action so a later wait
     * only sees what that action sent.
     */
    private TestBridge bridge;
    private Activity activity;
    private ReactNativeFenbeZoPluginModule module;

    @BeforeClass
    public static void noNativeLibraries() {
        SoLoader.setInTestMode();
    }

    @Before
    public void setUp() {
        // Runs before the module is built because the module keeps its data in encrypted
        // preferences whose master key needs an Android keystore, and Robolectric has no
        // AndroidKeyStore provider of its own.
        TestBridge.installKeyStore();
        app = RuntimeEnvironment.getApplication();
        bridge = new TestBridge();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming the activity on the bridge gives the module a current activity to start
        // settings screens for result from.
        module = bridge.resume(activity).module("ReactNativeFenbeZoPlugin");
        // Usage access starts denied in every test; tests that need it switch to MODE_ALLOWED
        // explicitly.
        TestBridge.setUsageAccess(AppOpsManager.MODE_IGNORED);
    }

    /**
     * Waits until the promise has any recorded invocation, then verifies `resolve`; a `reject`
     * makes the verify fail at once instead of timing out.
     */
    private static Object resolved(Promise promise) {
        ArgumentCaptor<Object> result = ArgumentCaptor.forClass(Object.class);
        TestBridge.await(() -> !org.mockito.Mockito.mockingDetails(promise).getInvocations().isEmpty());
        verify(promise).resolve(result.capture());
        return result.getValue();
    }

    /**
     * Runs `init` with the app's own package name and returns the first `onDeviceDataReady`
     * payload. The event follows the resolve asynchronously, hence the separate wait.
     */
    private JavaOnlyMap init() {
        Promise promise = mock(Promise.class);
        module.init("com.fenbezo.tap", promise);
        assertTrue(((JavaOnlyMap) resolved(promise)).getBoolean("result"));
        TestBridge.await(() -> bridge.event("onDeviceDataReady") != null);
        return bridge.event("onDeviceDataReady");
    }

    /**
     * A launcher activity for the package is what makes the package manager treat the game as
     * installed and launchable.
     */
    private void installGame(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Reads a private field by reflection; `getDeclaredField` looks only at the owner's own class,
     * so a field inherited from a superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void queriesAnswerFalseBeforeInitAndFromTheSystemAfter() {
        Promise usage = mock(Promise.class);
        Promise overlay = mock(Promise.class);
        Promise installed = mock(Promise.class);
        module.hasUsageAccessPermissionPromise(usage);
        module.hasOverlayDrawPermissionPromise(overlay);
        installGame("com.game.one");
        // Before init every query answers false, even for an installed game, so the permission
        // answers here do not come from the system.
        module.isInstalledAppPromise("com.game.one", installed);
        verify(usage).resolve(false);
        verify(overlay).resolve(false);
        verify(installed).resolve(false);
        assertEquals(12.0, module.multiply(3, 4), 0);

        init();
        TestBridge.setUsageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        // Clearing the recorded calls lets the verifies below match only the answers given after
        // init, instead of seeing the earlier false ones too.
        for (Promise p : new Promise[] {usage, overlay, installed}) org.mockito.Mockito.clearInvocations(p);
        module.hasUsageAccessPermissionPromise(usage);
        module.hasOverlayDrawPermissionPromise(overlay);
        module.isInstalledAppPromise("com.game.one", installed);
        verify(usage).resolve(true);
        verify(overlay).resolve(true);
        verify(installed).resolve(true);

        Promise batch = mock(Promise.class);
        // The batch answer is one map keyed by package name, with false for a package that has no
        // launcher activity.
        module.areInstalledAppsPromise(JavaOnlyArray.of("com.game.one", "com.none"), batch);
        JavaOnlyMap answer = (JavaOnlyMap) resolved(batch);
        assertTrue(answer.getBoolean("com.game.one"));
        assertFalse(answer.getBoolean("com.none"));
    }

    @Test
    public void initSendsTheDeviceData() {
        // A low-RAM device is reported as the string "1" in `lowram`.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        TestBridge.setUsageAccess(AppOpsManager.MODE_ALLOWED);
        long day = 24 * 60 * 60 * 1000L, now = System.currentTimeMillis();
        for (int i = 1; i <= 2; i++) { // one game in two daily buckets: 60 s and 90 s
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.game.one")
                    .setFirstTimeStamp(now - (i + 1) * day).setLastTimeStamp(now - i * day).setTotalTimeInForeground(30_000L * (i + 1)).build());
        }
        JavaOnlyMap device = init();
        assertEquals("com.fenbezo.tap", device.getString("pn"));
        assertEquals("1", device.getString("lowram"));
        assertEquals("4470082", device.getString("app_version"));
        // `apps` stays null because prominent disclosure has not been agreed to yet.
        assertNull(device.getString("apps"));
        // Both buckets are summed per package in seconds: 60 000 ms plus 90 000 ms gives 150 000
        // ms, sent as "com.game.one:150".
        assertEquals("com.game.one:150", device.getString("usage"));
        assertEquals("21", device.getString("usage7"));
    }

    @Test
    public void prominentDisclosureIsStoredAndOpensTheInstalledApps() throws Exception {
        init();
        // Disclosure reads "0" until set.
        assertEquals("0", module.getProminentDisclosure());
        bridge.events.clear();
        // Setting "1" both persists and makes the module send fresh device data, which is why the
        // event list was cleared first.
        module.setProminentDisclosure("1");
        assertEquals("1", module.getProminentDisclosure());
        TestBridge.await(() -> bridge.event("onDeviceDataReady") != null);
        // From Android R on, the list is not collected: "" tells consent apart from none (null).
        assertEquals("", bridge.event("onDeviceDataReady").getString("apps"));

        // A value other than "1", such as "yes", reads back as "0".
        module.setProminentDisclosure("yes");
        assertEquals("0", module.getProminentDisclosure());
        module.setProminentDisclosureAgreedLocation("onboarding");
        // Opens the module's store directly; the file name and both encryption schemes must match
        // the module's own or the stored values cannot be decrypted.
        SharedPreferences prefs = EncryptedSharedPreferences.create(app, "fenbezo_plugin_data.txt",
            new MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        assertEquals("onboarding", prefs.getString("prominent_disclosure_new_location", null));

        bridge.events.clear();
        // An explicit refresh sends `onDeviceDataReady` again; the wait fails if it does not.
        module.refreshDeviceData();
        TestBridge.await(() -> bridge.event("onDeviceDataReady") != null);
    }

    @Test
    public void openAndTrackTracksTheGameUntilTheAppResumes() throws Exception {
        init();
        installGame("com.game.one");
        // Keeps `unbindService` from also calling `onServiceDisconnected`, so the module's bound
        // state is not reset by the shadow.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        // Registered before `openAndTrack` so the module's bindService gets this instance's
        // binder.
        ServiceController<OverlayService> controller = serviceToBind();
        OverlayService service = controller.get();

        // A package with no launcher activity starts no service, and a null promise is accepted.
        module.openAndTrack("com.none", "None", "", "jwt", "player", "0", "int", "first", 2.0, "extra", null);
        assertNull(shadowOf(app).getNextStartedService());
        Promise opened = mock(Promise.class);
        module.openAndTrack("com.game.one", "Game One", "", "jwt", "player", "0", "int", "first", 2.0, "extra", opened);
        assertEquals(true, resolved(opened));
        // A second call while the first session is live starts no service and launches no second
        // game activity.
        module.openAndTrack("com.game.one", "Game One", "", "jwt", "player", "0", "int", "first", 2.0, "extra", null);
        // Service intents come out in order: the start carrying the tracking extras first, then
        // the bind.
        Intent started = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService().getExtras()); // the bind; the second call started nothing
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("com.game.one", started.getStringExtra("packageName"));
        assertEquals("int", started.getStringExtra("integrity"));
        // The double 2.0 arrives as the int extra 2.
        assertEquals(2, started.getIntExtra("firstGamesCompletedCount", 0));
        // Only one game launch is recorded across the two successful calls.
        assertEquals("com.game.one", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertNull(shadowOf(app).getNextStartedActivity());

        playFor30msAndReturn(controller, started);
        JavaOnlyMap finished = eventFor("onTrackingFinished", "com.game.one");
        assertEquals("com.game.one", finished.getString("packagename"));
        // Foreground time is paused minus resumed: (start + 40) − (start + 10) = 30 ms.
        assertEquals(30, finished.getInt("timems"));
        assertNotNull(finished.getString("uuid"));
        // The hash is Base64 of SHA-256 over timestamp, time in ms and salt joined with no
        // separators, formatted with Locale.US so the digits stay ASCII. A timestamp of 1700000000
        // hashes "170000000030" followed by the salt.
        String signed = String.format(Locale.US, "%d%d%s", finished.getInt("timestamp"), 30, "HASH_SALT_PLACEHOLDER");
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
            .digest(signed.getBytes(StandardCharsets.UTF_8))), finished.getString("hash"));
        // The last result is kept as the time in ms as a string until reset empties it.
        assertEquals("30", module.getTrackResult().getString("result"));
        module.resetTrackResult();
        assertEquals("", module.getTrackResult().getString("result"));

        // Once stopped, the service is left: the next game starts a new one and binds to it.
        module.stopTrackService();
        TestBridge.await(() -> shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // Clearing the running-service list after destroying the first service makes the next
        // `openAndTrack` start and bind a new one instead of messaging the dead one.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        installGame("com.game.two");
        ServiceController<OverlayService> controller2 = serviceToBind();
        OverlayService service2 = controller2.get();
        module.openAndTrack("com.game.two", "Game Two", "", "jwt", "player", "0", "int", "first", 2.0, "extra", null);
        Intent started2 = shadowOf(app).getNextStartedService();
        assertNotNull(shadowOf(app).getNextStartedService()); // the bind
        playFor30msAndReturn(controller2, started2);

        // The service runs now: the next game goes to it as message 4.
        module.openAndTrack("com.game.one", "Game One", "", "jwt-2", "player", "0", "int", "first", 3.0, "extra", null);
        // The new token reaching the running service shows the session went over the binder rather
        // than a new start.
        TestBridge.await(() -> "jwt-2".equals(service2.getMJwtToken()));
        assertNull(shadowOf(app).getNextStartedService());
        module.stopTrackService();
        TestBridge.await(() -> shadowOf(service2).isStoppedBySelf());
    }

    /** A created service whose binder the next bindService hands over, as Android would. */
    private ServiceController<OverlayService> serviceToBind() {
        ServiceController<OverlayService> controller = Robolectric.buildService(OverlayService.class).create();
        // Robolectric hands this binder to any bindService call for the OverlayService component,
        // so the module talks to this exact instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, OverlayService.class), controller.get().onBind(new Intent()));
        return controller;
    }

    private void playFor30msAndReturn(ServiceController<OverlayService> controller, Intent started) {
        // Delivers the module's own start intent, so the service tracks with the extras the module
        // chose.
        controller.withIntent(started).startCommand(0, 1);
        // Listing the service as running is what later makes the module message it instead of
        // starting a new one.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, OverlayService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
            .setServices(Collections.singletonList(running));
        String game = started.getStringExtra("packageName");
        long start = started.getLongExtra("trackingStartedAt", 0);
        // Waits until the clock is past start + 50 so both event timestamps below lie in the past,
        // inside any window that ends now.
        TestBridge.await(() -> System.currentTimeMillis() > start + 50);
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(game).setClass("Main")
            .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).setTimeStamp(start + 10).build());
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(game).setClass("Main")
            .setEventType(UsageEvents.Event.ACTIVITY_PAUSED).setTimeStamp(start + 40).build());

        // Resuming the host app ends tracking, and the service then reports `onTrackingFinished`
        // for the game.
        bridge.context.onHostResume(activity);
        TestBridge.await(() -> eventFor("onTrackingFinished", game) != null);
    }

    /**
     * Returns the first event with that name whose payload's `packagename` matches, or null. It
     * locks `bridge.events` because the module adds events from other threads while tests read
     * them.
     */
    private JavaOnlyMap eventFor(String name, String packageName) {
        synchronized (bridge.events) {
            for (Object[] e : bridge.events) {
                if (e[0].equals(name) && packageName.equals(((JavaOnlyMap) e[1]).getString("packagename"))) return (JavaOnlyMap) e[1];
            }
        }
        return null;
    }

    /**
     * Follows the module's `tchPlugin` to its `mInstall` and takes that object's current
     * `webView`; the fields are read fresh on each call, so the client returned belongs to the
     * latest install.
     */
    private WebViewClient clientOfLastWebView() throws ReflectiveOperationException {
        WebView webView = (WebView) field(field(field(module, "tchPlugin"), "mInstall"), "webView");
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void installFollowsTheLinkToTheStoreAndReportsTheInstaller() throws Exception {
        init();
        installGame("com.game.one");
        module.install("com.game.one", "https://tracker.example/one");
        TestBridge.await(() -> true);
        // An installed game does not go through the link, so no WebView is created.
        assertNull(field(field(field(module, "tchPlugin"), "mInstall"), "webView"));

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int[] sessions = new int[2];
        String[] games = {"com.game.two", "com.game.three"};
        for (int i = 0; i < 2; i++) {
            module.install(games[i], "https://tracker.example/" + i);
            TestBridge.await(() -> true);
            WebViewClient client = clientOfLastWebView();
            WebResourceRequest redirect = mock(WebResourceRequest.class);
            when(redirect.getUrl()).thenReturn(Uri.parse("https://tracker.example/r?x=1"));
            // The tracker redirect is remembered and later reported URL-encoded as `redirectPath`.
            client.shouldOverrideUrlLoading(null, redirect);
            String store = "https://play.google.com/store/apps/details?id=" + games[i];
            // Reaching the store details page counts as link success and opens the store for that
            // game.
            client.onPageStarted(null, store, null);
            client.onPageFinished(null, store);
            // A session named after the game, with progress 0.5, is what the module treats as that
            // install starting: `onInstallStart`, then `onInstallProgress`.
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(games[i]);
            sessions[i] = installer.createSession(params);
            shadowOf(installer).setSessionProgress(sessions[i], 0.5f);
            String game = games[i];
            TestBridge.await(() -> eventFor("onInstallLinkSuccess", game) != null);
            assertEquals(URLEncoder.encode("https://tracker.example/r?x=1", "utf-8"),
                eventFor("onInstallLinkSuccess", game).getString("redirectPath"));
            TestBridge.await(() -> eventFor("onInstallStart", game) != null);
        }
        TestBridge.await(() -> eventFor("onInstallProgress", games[1]) != null);
        // The latest progress event is game three's, and 0.5 is reported as the percentage 50.
        assertEquals(50, bridge.event("onInstallProgress").getInt("progress"));
        List<Uri> opened = new ArrayList<>();
        // Drains every activity started on the application to check that the store page for the
        // second game was opened.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            opened.add(i.getData());
        }
        assertTrue(opened.contains(Uri.parse("https://play.google.com/store/apps/details?id=com.game.three")));
        // After both sessions end, game two ends up installed and game three does not, so one ends
        // as success and the other as cancelled.
        installer.abandonSession(sessions[0]);
        installer.abandonSession(sessions[1]);
        installGame("com.game.two");
        TestBridge.await(() -> bridge.event("onInstallSuccess") != null && bridge.event("onInstallCancelled") != null);
        assertEquals("com.game.two", bridge.event("onInstallSuccess").getString("packagename"));
        assertEquals("com.game.three", bridge.event("onInstallCancelled").getString("packagename"));
    }

    @Test
    public void usageAccessRequestReportsCancelAndGrant() {
        init();
        module.requestUsageAccess();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.intent.getAction());
        // Usage access settings use request code 125, and results with that code come back to the
        // module.
        assertEquals(125, settings.requestCode);
        bridge.context.onActivityResult(activity, 125, Activity.RESULT_CANCELED, null);
        // Without the permission, a cancelled result reports an error.
        assertNotNull(bridge.event("onUsageStatsPermissionError"));

        bridge.events.clear();
        TestBridge.setUsageAccess(AppOpsManager.MODE_ALLOWED);
        bridge.context.onActivityResult(activity, 125, Activity.RESULT_CANCELED, null); // settings never answer OK
        assertNull(bridge.event("onUsageStatsPermissionError"));
        // Success is judged from the permission state alone, which is why a RESULT_CANCELED still
        // counts.
        TestBridge.await(() -> bridge.event("onUsageStatsPermissionSuccess") != null);
        // Overlay permission is still missing, so its screen follows.
        TestBridge.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
            && shadowOf(activity).peekNextStartedActivityForResult().requestCode == 126);
    }

    @Test
    public void overlayRequestReportsCancelAndGrantAndTheOtherScreensOpen() {
        init();
        TestBridge.setUsageAccess(AppOpsManager.MODE_ALLOWED);
        module.requestOverlayDrawPermission();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // The overlay screen is opened for the app's own package.
        assertEquals(Uri.parse("package:com.fenbezo.tap"), settings.intent.getData());
        assertEquals(126, settings.requestCode);
        bridge.context.onActivityResult(activity, 126, Activity.RESULT_CANCELED, null);
        assertNotNull(bridge.event("onDrawOverPermissionError"));
        bridge.events.clear();
        ShadowSettings.setCanDrawOverlays(true);
        bridge.context.onActivityResult(activity, 126, Activity.RESULT_CANCELED, null);
        // With overlays allowed, the same cancelled result no longer reports an error.
        assertNull(bridge.event("onDrawOverPermissionError"));
        TestBridge.await(() -> bridge.event("onDrawOverPermissionSuccess") != null);

        // Discards one pending plain start, so the checks below see only activities started by the
        // calls that follow.
        shadowOf(activity).getNextStartedActivity();
        module.manageOverlayDrawPermission();
        assertEquals(126, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        module.requestGaidPermission();
        // The advertising ID settings screen is started from the application, not for a result.
        assertEquals("com.google.android.gms.settings.ADS_PRIVACY", shadowOf(app).getNextStartedActivity().getAction());
    }
}
