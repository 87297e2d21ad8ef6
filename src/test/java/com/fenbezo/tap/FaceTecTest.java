/*
 * Drives the FaceTec React Native module under Robolectric and checks what each call resolves its
 * promise with. The initialize test calls the module directly and reads `success` and `errorStr`
 * from the resolved map, plus one SDK customization flag the module sets. The liveness tests serve
 * the session-token and scan responses from a MockWebServer, in that order. They also run the
 * FaceTec session activity the module starts and hand its result code back through the bridge
 * context's `onActivityResult`. The promise only resolves after that, with `result` set to
 * "success" or "error".
 */
package com.fenbezo.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.soloader.SoLoader;
import com.facetec.sdk.FaceTecSDK;
import com.facetec.sdk.FaceTecSessionActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class FaceTecTest {
    /**
     * First queued response of the liveness flow: the session token sits under
     * `data.sessionToken`, inside a top-level `status` of "ok".
     */
    private static final String TOKEN_BODY = "{\"status\":\"ok\",\"data\":{\"sessionToken\":\"tok-1\"}}";

    @BeforeClass
    public static void noNativeLibraries() {
        // Keeps SoLoader from loading native libraries, which a Robolectric JVM cannot run; once
        // per class is enough because the flag is static.
        SoLoader.setInTestMode();
    }

    /**
     * Captures the single argument given to `promise.resolve`, waiting up to 5000 ms because the
     * module may resolve from another thread. Calling it again on the same mock passes at once,
     * since the invocation is already recorded. A `reject`, or no call at all, fails the verify
     * after the timeout.
     */
    private static JavaOnlyMap resolved(Promise promise) {
        ArgumentCaptor<Object> result = ArgumentCaptor.forClass(Object.class);
        verify(promise, timeout(5000)).resolve(result.capture());
        return (JavaOnlyMap) result.getValue();
    }

    @Test
    public void initializeResolvesTheOutcomeAndSetsTheCustomization() {
        RNFaceTecSDKModule module = new TestBridge().module("RNFaceTecSDK");
        Promise ok = mock(Promise.class);
        module.initialize("device-key", "public-key", "production-key", ok); // JS passes the spec order
        assertTrue(resolved(ok).getBoolean("success"));
        assertNull(resolved(ok).getString("errorStr"));
        // The branding image being off shows that initialize applied the module's customization,
        // not just the SDK defaults.
        assertFalse(FaceTecSDK.getCustomization().overlayCustomization.showBrandingImage);

        Promise failed = mock(Promise.class);
        // An empty device key makes initialize resolve (not reject) with success false and the
        // SDK's status name as `errorStr`.
        module.initialize("", "public-key", "production-key", failed);
        assertFalse(resolved(failed).getBoolean("success"));
        assertEquals("INVALID_DEVICE_KEY_IDENTIFIER", resolved(failed).getString("errorStr"));
    }

    @Test
    public void livenessResolvesWhatTheServerSaidOfTheScan() throws Exception {
        // Each verdict gets a fresh bridge, activity and server, so the true run leaves no queued
        // response or pending session behind for the false run.
        for (boolean passed : new boolean[] {true, false}) {
            TestBridge bridge = new TestBridge();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            RNFaceTecSDKModule module = bridge.resume(activity).module("RNFaceTecSDK");
            try (MockWebServer server = new MockWebServer()) {
                server.enqueue(new MockResponse().setBody(TOKEN_BODY));
                server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"data\":{\"success\":" + passed + "}}"));
                server.start();
                String api = server.url("").toString().replaceAll("/$", "");
                Promise promise = mock(Promise.class);
                module.startLiveness(api, "device-key", "jwt", promise);

                // `takeRequest` blocks until the module sends its first call, so the checks below
                // run only after the token was asked for.
                RecordedRequest tokenRequest = server.takeRequest();
                assertEquals("/apim/biometrics/session-token", tokenRequest.getPath());
                assertEquals("Bearer jwt", tokenRequest.getHeader("Authorization"));
                ShadowActivity shadow = shadowOf(activity);
                // The session activity is started from the host activity only after the token
                // response arrives, so the test waits for it rather than peeking once.
                TestBridge.await(() -> shadow.peekNextStartedActivityForResult() != null);
                ShadowActivity.IntentForResult session = shadow.getNextStartedActivityForResult();
                assertEquals(FaceTecSessionActivity.REQUEST_CODE, session.requestCode);
                // Building the session activity from the captured intent is what runs the SDK
                // session and makes it post the face scan to the second queued response.
                Activity sessionActivity = Robolectric.buildActivity(FaceTecSessionActivity.class, session.intent).setup().get();

                // The second response's `data.success` decides how the session activity finishes:
                // true gives RESULT_OK, false gives RESULT_CANCELED.
                RecordedRequest scanRequest = server.takeRequest();
                assertEquals("/apim/biometrics/liveness", scanRequest.getPath());
                assertEquals("device-key", scanRequest.getHeader("X-Device-Key"));
                assertTrue(scanRequest.getBody().readUtf8().contains("faceScan"));
                TestBridge.await(sessionActivity::isFinishing);
                int resultCode = shadowOf(sessionActivity).getResultCode();
                assertEquals(passed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, resultCode);

                // Passing the session's result code to the bridge context is what makes the module
                // resolve; RESULT_OK maps to "success", anything else here to "error".
                bridge.context.onActivityResult(activity, session.requestCode, resultCode, new Intent());
                assertEquals(passed ? "success" : "error", resolved(promise).getString("result"));
            }
        }
    }

    @Test
    public void livenessResolvesErrorWithoutASessionToken() throws Exception {
        RNFaceTecSDKModule module = new TestBridge().module("RNFaceTecSDK");
        try (MockWebServer server = new MockWebServer()) {
            // Three failure sources, one per call: a body without `sessionToken`, an HTML body
            // that is not JSON, and loopback port 1, where the connection is refused. The first
            // two calls use up the two queued responses in that order. Each must still resolve
            // with result "error" rather than reject.
            server.enqueue(new MockResponse().setBody("{\"status\":\"ok\",\"data\":{}}"));
            server.enqueue(new MockResponse().setBody("<html>busy</html>"));
            server.start();
            String api = server.url("").toString().replaceAll("/$", "");
            for (String endpoint : new String[] {api, api, "http://127.0.0.1:1"}) {
                Promise promise = mock(Promise.class);
                module.startLiveness(endpoint, "device-key", "jwt", promise);
                assertEquals("error", resolved(promise).getString("result"));
            }
        }
    }
}
