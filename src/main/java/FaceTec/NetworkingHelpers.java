package FaceTec;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The one HTTP client for the liveness calls to the app's server.
 */
public class NetworkingHelpers {
    private static OkHttpClient apiClient;

    public static synchronized OkHttpClient getApiClient() {
        if (apiClient == null) {
            apiClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        }
        return apiClient;
    }
}
