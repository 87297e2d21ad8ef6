/*
 * Bridges a fraud-check call from JavaScript to the IPQualityScore mobile tracker and sends the
 * raw result back as a device event. JavaScript calls performFraudCheck, which configures the
 * shared tracker instance and starts the check. The callback later emits an "ipqResult" event
 * whose "data" field holds the raw result string, so JS must subscribe to that event name to
 * receive it.
 */
package com.fenbezo.tap;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ipqualityscore.FraudEngine.IPQualityScore;
import com.ipqualityscore.FraudEngine.Interfaces.OnMobileTrackerResult;
import com.ipqualityscore.FraudEngine.MobileTracker;
import com.ipqualityscore.FraudEngine.Results.MobileTrackerResult;
import com.ipqualityscore.FraudEngine.Utilities.IPQualityScoreException;

public class IpqModule extends ReactContextBaseJavaModule {

    IpqModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "IpqModule";
    }

    @ReactMethod
    public void performFraudCheck() {
        IPQualityScore ipq = IPQualityScore.getInstance();
        try {
            // The app key is read from a string resource. A configuration failure throws
            // IPQualityScoreException, which the catch below only prints, so JS then receives no
            // event.
            ipq.setAppKey(this.getReactApplicationContext().getString(R.string.ipquality_key));
            ipq.setActivity(this.getCurrentActivity());
            final ReactContext ctx = this.getReactApplicationContext();
            if (ctx == null) return;
            MobileTracker.performFraudCheck(new OnMobileTrackerResult() {
                @Override
                public void onResult(MobileTrackerResult result) {
                    WritableMap event = Arguments.createMap();
                    event.putString("data", result.getRaw());
                    try {
                        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("ipqResult", event);
                    } catch (Exception err) {
                        // Any failure to emit is logged and dropped, so JS gets no result, and the
                        // tracker callback itself does not throw.
                        Log.e("ReactNative", "Caught Exception: " + err.getMessage());
                    }
                }
            });
        } catch (IPQualityScoreException e) {
            e.printStackTrace();
        }
    }
}
