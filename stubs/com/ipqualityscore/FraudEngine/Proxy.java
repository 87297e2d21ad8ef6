/* Stand-in for IPQualityScore's proxy detection (no served package): hands the server's answer,
 * or the failure, to the listener. */
package com.ipqualityscore.FraudEngine;

import com.ipqualityscore.FraudEngine.Interfaces.iOnProxyResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public final class Proxy {
    public static void a(iOnProxyResult listener) {
        listener.onFailure();
    }

    public static void a(iOnProxyResult listener, Call call, Response response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            listener.onResult(response.body().string());
        } else {
            listener.onFailure();
        }
    }
}
