package prinerel.sdk.aasads.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One GET to the ad server. A load request goes to the load path with the given query; any other
 * request goes to its own URL. The answer is the parsed JSONObject for a load and the body text
 * for a track request, or null when the request failed.
 */
public class AASAPIRequest implements Callable<Object> {
    private static final String LOAD_PATH = "/adx/ad.ashx";
    private static final int TIMEOUT_MS = 10000;

    private final RequestName mRequestName;
    private final String mUrl;
    private final String mParams;

    public enum RequestName {
        AAS_LOAD_REQUEST,
        AAS_TRACK_REQUEST
    }

    public AASAPIRequest(RequestName requestName, String url, String params) {
        mRequestName = requestName;
        mUrl = url;
        mParams = params;
    }

    /**
     * The ad server's address, set by the system property "aas.server".
     */
    public static String serverUrl() {
        return System.getProperty("aas.server", "http://go.adserver.example");
    }

    /**
     * A GET connection to the URL with the SDK's timeouts.
     */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    @Override
    public Object call() {
        String url = (mUrl != null ? mUrl : serverUrl() + LOAD_PATH) + (mParams != null ? mParams : "");
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w("AASLOG", mRequestName + " answered " + connection.getResponseCode());
                return null;
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                AASUtil.copy(in, out);
                body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
            return mRequestName == RequestName.AAS_LOAD_REQUEST ? new JSONObject(body) : body;
        } catch (Exception e) {
            Log.w("AASLOG", mRequestName + " failed : " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Runs work off the main thread and hands its result to the callback on the main thread.
     */
    public static class TaskRunner {
        private static final ExecutorService executor = Executors.newCachedThreadPool();
        private final Handler handler = new Handler(Looper.getMainLooper());

        public interface Callback<R> {
            void onComplete(R result);
        }

        public <R> void executeAsync(Callable<R> callable, Callback<R> callback) {
            executor.execute(() -> {
                R result;
                try {
                    result = callable.call();
                } catch (Exception e) {
                    Log.w("AASLOG", "task failed : " + e);
                    result = null;
                }
                final R finalResult = result;
                handler.post(() -> callback.onComplete(finalResult));
            });
        }
    }
}
