/*
 * Shows the offline-Aadhaar fragment full-screen and answers its DownloadXmlListener callbacks.
 * onCreate clears cookies, then builds the fragment from the launch intent's extras. A wrong
 * captcha builds a fresh fragment with the number handed back. Every other outcome goes through
 * the current fragment's qtSendResponseToUser: 400 for a failed download, 200 when face match
 * comes next.
 */
package sdk.zoop.one.offline_aadhaar.zoopActivity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlAssistModeFragment;

/**
 * The SDK's offline-Aadhaar screen. A calling app starts it for a result with the extras
 * zoop_transaction_id, zoop_env, zoop_registered_email, zoop_registered_phone, zoop_uid_number
 * and zoop_share_code_prefill, and gets back ZOOP_RESULT and zoop_request_type.
 */
public class XmlAssistModeActivity extends FragmentActivity implements XmlAssistModeFragment.DownloadXmlListener {
    /**
     * Reassigned on each showXmlAssistMode call, so the callbacks always reach the newest
     * fragment.
     */
    private XmlAssistModeFragment xmlAssistModeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the first page load so that no earlier cookie reaches the site; the activity
        // test checks that a planted cookie is gone.
        XmlAssistModeFragment.clearCookies(this);
        showXmlAssistMode(getIntent().getStringExtra("zoop_uid_number"));
    }

    private void showXmlAssistMode(String uid) {
        Intent intent = getIntent();
        xmlAssistModeFragment = XmlAssistModeFragment.newInstance(intent.getStringExtra("zoop_transaction_id"),
                intent.getStringExtra("zoop_env"), intent.getStringExtra("zoop_registered_email"),
                intent.getStringExtra("zoop_registered_phone"), uid,
                intent.getBooleanExtra("zoop_share_code_prefill", false));
        // Uses the framework fragment manager. replace drops any earlier fragment in the content
        // view, and commit takes effect later on the main looper.
        getFragmentManager().beginTransaction().replace(android.R.id.content, xmlAssistModeFragment).commit();
    }

    @Override
    public void onDownloadError(String error) {
        xmlAssistModeFragment.qtSendResponseToUser(error, 400);
    }

    /** A wrong captcha: the page starts again at the captcha step with the number filled in. */
    @Override
    public void onDownloadError(String error, String guid) {
        showXmlAssistMode(guid);
    }

    /** Face match is not part of this screen: the calling app is told that it comes next. */
    @Override
    public void openFmFragment() {
        xmlAssistModeFragment.qtSendResponseToUser("{\"next_step\":\"FACE_MATCH\",\"sdk_response\":\"Offline Aadhaar verified; face match is next.\"}", 200);
    }
}
