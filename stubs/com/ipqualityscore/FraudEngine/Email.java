/* Stand-in for IPQualityScore's email validation (no served package): hands the server's answer,
 * or the failure, to the listener. */
package com.ipqualityscore.FraudEngine;

import com.ipqualityscore.FraudEngine.Interfaces.iOnEmailResult;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public final class Email {
    public static void a(iOnEmailResult listener) {
        listener.onFailure();
    }

    public static void a(iOnEmailResult listener, Call call, Response response) throws IOException {
        if (response.isSuccessful() && response.body() != null) {
            listener.onResult(response.body().string());
        } else {
            listener.onFailure();
        }
    }
}
