/*
 * The Robolectric driver the tests share. It launches XmlAssistModeActivity with an intent and
 * reaches through the WebView's shadow for the fragment's WebViewClient and its JavaScript bridge.
 * It plays the page by calling those directly. Each step ends with idle() so that work posted to
 * the main looper has run. The getters then read views, the log of loaded URLs, and the activity's
 * result.
 */
package sdk.zoop.one.offline_aadhaar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sdk.zoop.one.offline_aadhaar.zoopActivity.XmlAssistModeActivity;
import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlAssistModeFragment;

/** Starts the screen as a calling app does and plays the page's and the user's parts. */
public class Screen {
    public static final String PAGE = "https://resident.uidai.gov.in/offline-kyc";
    public final XmlAssistModeActivity activity;

    private Screen(Intent intent) {
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // and the WebView exists when this returns.
        activity = Robolectric.buildActivity(XmlAssistModeActivity.class, intent).setup().get();
    }

    /** Starts the screen with the calling app's extras. */
    public static Screen start(Intent intent) {
        return new Screen(intent);
    }

    public static Intent intent(String transactionId, String uid) {
        // The share-code prefill flag is left out here, so it reads as false.
        return new Intent().putExtra("zoop_transaction_id", transactionId).putExtra("zoop_env", "localhost")
                .putExtra("zoop_registered_email", "user@example.com").putExtra("zoop_registered_phone", "9999999999")
                .putExtra("zoop_uid_number", uid);
    }

    public static Screen start(String transactionId, String uid) {
        return start(intent(transactionId, uid));
    }

    /** The page finished loading, as the WebView reports it. */
    public static Screen loaded(String transactionId, String uid) {
        Screen screen = start(transactionId, uid);
        screen.pageFinished();
        return screen;
    }

    /** On the share-code step: number given, captcha sent, the page saying that the OTP was sent. */
    public static Screen atShareCode(String transactionId) {
        // XmlAssistModeFragmentTest shows this number passing the check, so the page starts on the
        // captcha step.
        return atShareCode(intent(transactionId, "234123412346"));
    }

    public static Screen atShareCode(Intent intent) {
        Screen screen = start(intent);
        screen.pageFinished();
        screen.enter("ab12C");
        // Plays the page posting the captcha form, before the site's reply arrives through the
        // bridge as the OTP-sent message.
        screen.client().shouldInterceptRequest(screen.page(), request("POST"));
        screen.bridge().handleUidaiWebError(screen.activity.getString(R.string.otp_sent_to_mobile_message));
        // Runs what the bridge posted, so the share-code step and its five-minute countdown are in
        // place on return.
        idle();
        return screen;
    }

    /** A request that the page makes to the site. */
    public static WebResourceRequest request(String method) {
        return request(method, true);
    }

    /** A request for the page itself, or for one of its parts such as an image. */
    public static WebResourceRequest request(String method, boolean mainFrame) {
        // Every request carries the fixed page address and a user gesture. Only the method and the
        // main-frame flag vary; the flag decides whether a load error counts for the whole page.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PAGE); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    public static void idle() {
        // Runs only what is already due on the paused main looper. Delayed tasks such as the
        // countdown wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public XmlAssistModeFragment fragment() {
        return (XmlAssistModeFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    public WebView page() {
        return activity.findViewById(R.id.wvUidaiOfflineKyc);
    }

    public WebViewClient client() {
        return shadowOf(page()).getWebViewClient();
    }

    public XmlAssistModeFragment.WebAppInterface bridge() {
        // The object the fragment registered under the name Android; calling it stands in for the
        // page's script.
        return (XmlAssistModeFragment.WebAppInterface) shadowOf(page()).getJavascriptInterface("Android");
    }

    public void pageFinished() {
        client().onPageFinished(page(), PAGE);
        idle();
    }

    /** Every address and script loaded into the WebView with this id, oldest first. */
    public List<String> loaded(int webViewId) {
        // Works only while RecordingWebView is the shadow for WebView; otherwise the cast fails.
        return ((RecordingWebView) Shadow.extract(activity.findViewById(webViewId))).urls;
    }

    public EditText field() {
        return activity.findViewById(R.id.etInputData);
    }

    public String text(int textViewId) {
        return ((TextView) activity.findViewById(textViewId)).getText().toString();
    }

    public void enter(String text) {
        field().setText(text);
        activity.findViewById(R.id.ivSubmitData).performClick();
        // Idles after the click so the step change and any script loads are visible to the next
        // assertion.
        idle();
    }

    public int resultCode() {
        return shadowOf(activity).getResultCode();
    }

    public String result() {
        return shadowOf(activity).getResultIntent().getStringExtra("ZOOP_RESULT");
    }

    public String resultField(String name) throws JSONException {
        // getString throws JSONException when the named field is absent from the ZOOP_RESULT
        // object.
        return new JSONObject(result()).getString(name);
    }

    /** Runs what other threads post to the main thread until the screen ends. */
    public void awaitEnd() throws InterruptedException {
        // Polls up to 400 times at 50 ms each, about 20 s in all. It idles between naps so that
        // callbacks which ApiResultController posts from its thread get run, and stops early once
        // the activity is finishing.
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Keeps every loadUrl, where ShadowWebView keeps the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Records each URL before delegating, so the stock shadow still reports the last URL.
            urls.add(url);
            super.loadUrl(url);
        }
    }
}
