/*
 * Runs one HTTPS JSON request per getService call on a new thread and posts the outcome to the
 * main looper. The worker fills status and answer as it goes, so the catch block can report the
 * last known status code and raw body even when the body is not JSON. A 2xx JSON body reaches
 * onApiSuccessResult; anything else reaches onApiErrorResult.
 */
package sdk.zoop.one.offline_aadhaar.zoopController;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends a JSON request to the gateway off the main thread and hands the answer back on it.
 */
public class ApiResultController {
    private static final String LOG_TAG = "QT_SDK_LOGS: ";
    /**
     * Indexed by getService's method argument. An index outside 0..3 throws inside the try and is
     * reported as an error with status 0.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};

    /**
     * method counts GET, POST, PUT, DELETE from 0. A 2xx JSON answer goes to onApiSuccessResult,
     * the form with uid when uid is given; any other answer, or a failed connection, goes to
     * onApiErrorResult.
     */
    public void getService(Context context, ApiResultContainer container, int method, String url, JSONObject body, String uid) {
        // Built on the calling thread from the context's main looper, so every container callback
        // runs on the main thread.
        Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(() -> {
            // These start at 0 and null so the catch can tell a failure before any response from
            // one after it. A failure before any response reports status 0 and the exception
            // message.
            int status = 0;
            String answer = null;
            try {
                HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(60000);
                connection.setRequestMethod(METHODS[method]);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                // Codes of 400 and up carry their body on the error stream. Either stream may be
                // null, which yields an empty answer.
                InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                answer = input == null ? "" : readAll(input);
                // Parsing happens before the status split. So a non-JSON body throws and lands in
                // the catch. For example, an HTML page with 502, or an empty answer, becomes
                // {status_code: 502, sdk_response: <body>}.
                JSONObject result = new JSONObject(answer);
                if (status / 100 == 2) {
                    mainHandler.post(() -> {
                        if (uid != null) {
                            container.onApiSuccessResult(result, uid);
                        } else {
                            container.onApiSuccessResult(result);
                        }
                    });
                } else {
                    mainHandler.post(() -> container.onApiErrorResult(result));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "api request failed: " + e.getLocalizedMessage());
                JSONObject error = new JSONObject();
                try {
                    error.put("status_code", status);
                    // String.valueOf turns a null exception message into text so the put still
                    // stores a value.
                    error.put("sdk_response", answer != null ? answer : String.valueOf(e.getLocalizedMessage()));
                } catch (JSONException ignored) {
                }
                mainHandler.post(() -> container.onApiErrorResult(error));
            }
        }).start();
    }

    private static String readAll(InputStream input) throws java.io.IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[10240];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decodes only after all bytes are gathered, so a multi-byte UTF-8 character split
            // across two reads stays whole.
            return out.toString("UTF-8");
        }
    }
}
