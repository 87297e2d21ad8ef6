/* Stand-in for the FaceTec SDK's liveness session screen (no served package; no camera here). It
 * takes the session token, hands the processor a face scan made from the token and the time, and
 * finishes with RESULT_OK once the processor proceeds, RESULT_CANCELED once it cancels. */
package com.facetec.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FaceTecSessionActivity extends Activity {
    public static final int REQUEST_CODE = 1001;
    private static FaceTecFaceScanProcessor pendingProcessor;

    public static void createAndLaunchSession(Context context, FaceTecFaceScanProcessor processor,
            String sessionToken) {
        pendingProcessor = processor;
        Intent intent = new Intent(context, FaceTecSessionActivity.class).putExtra("sessionToken", sessionToken);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FaceTecFaceScanProcessor processor = pendingProcessor;
        pendingProcessor = null;
        if (processor == null) {
            finishWith(RESULT_CANCELED);
            return;
        }
        String scan = getIntent().getStringExtra("sessionToken") + ":" + System.currentTimeMillis();
        FaceTecSessionResult result = new FaceTecSessionResult(UUID.randomUUID().toString(),
            Base64.encodeToString(scan.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        processor.processSessionWhileFaceTecSDKWaits(result, new FaceTecFaceScanResultCallback() {
            @Override
            public void proceedToNextStep(String scanResultBlob) {
                finishWith(RESULT_OK);
            }

            @Override
            public void cancel() {
                finishWith(RESULT_CANCELED);
            }
        });
    }

    private void finishWith(int resultCode) {
        runOnUiThread(() -> {
            setResult(resultCode);
            finish();
        });
    }
}
