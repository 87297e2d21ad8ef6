package FaceTec;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.facetec.sdk.FaceTecFaceScanProcessor;
import com.facetec.sdk.FaceTecFaceScanResultCallback;
import com.facetec.sdk.FaceTecSDK;
import com.facetec.sdk.FaceTecSessionActivity;
import com.facetec.sdk.FaceTecSessionResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Launches a liveness session for the session token and sends its face scan to the app's server
 * (POST apiEndpoint + "/apim/biometrics/liveness"). A body {"status":"ok","data":{"success":true}}
 * passes the scan: the session proceeds and isSuccess turns true; any other answer cancels it.
 */
public class FaceTecProcessor extends Processor implements FaceTecFaceScanProcessor {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final String apiEndpoint;
    private final String deviceKeyIdentifier;
    private final String jwtToken;
    private volatile boolean success = false;

    public FaceTecProcessor(String apiEndpoint, String sessionToken, String deviceKeyIdentifier,
            String jwtToken, Context context, Promise promise) {
        this.apiEndpoint = apiEndpoint;
        this.deviceKeyIdentifier = deviceKeyIdentifier;
        this.jwtToken = jwtToken;
        if (context == null) {
            // No activity to show the session in.
            WritableMap result = Arguments.createMap();
            result.putString("result", "error");
            promise.resolve(result);
            return;
        }
        FaceTecSessionActivity.createAndLaunchSession(context, this, sessionToken);
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void processSessionWhileFaceTecSDKWaits(FaceTecSessionResult sessionResult,
            final FaceTecFaceScanResultCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("faceScan", sessionResult.getFaceScanBase64());
            params.put("sessionId", sessionResult.getSessionId());
        } catch (JSONException e) {
            callback.cancel();
            return;
        }
        String userAgent = FaceTecSDK.createFaceTecAPIUserAgentString(sessionResult.getSessionId());
        Request request = new Request.Builder()
            .url(apiEndpoint + "/apim/biometrics/liveness")
            .header("X-Device-Key", deviceKeyIdentifier)
            .header("Authorization", "Bearer " + jwtToken)
            .header("User-Agent", userAgent)
            .header("X-User-Agent", userAgent)
            .post(RequestBody.create(JSON, params.toString()))
            .build();

        NetworkingHelpers.getApiClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("Fenbezo-face", "Exception raised while attempting HTTPS call.");
                callback.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                response.close();
                try {
                    JSONObject json = new JSONObject(body);
                    JSONObject data = json.optJSONObject("data");
                    if ("ok".equals(json.optString("status")) && data != null && data.optBoolean("success")) {
                        success = true;
                        callback.proceedToNextStep(data.optString("scanResultBlob"));
                        return;
                    }
                } catch (JSONException e) {
                    Log.d("Fenbezo-face", "Exception raised while parsing JSON result.");
                }
                callback.cancel();
            }
        });
    }
}
