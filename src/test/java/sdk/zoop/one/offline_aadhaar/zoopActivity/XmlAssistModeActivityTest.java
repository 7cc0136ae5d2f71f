/*
 * Checks how the activity starts. Cookies are cleared and the site is loaded first, and the first
 * step depends on whether a number came with the intent. Attaching fails when the fragment's host
 * does not take its callbacks.
 */
package sdk.zoop.one.offline_aadhaar.zoopActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdk.zoop.one.offline_aadhaar.R;
import sdk.zoop.one.offline_aadhaar.Screen;
import sdk.zoop.one.offline_aadhaar.zoopFragment.XmlAssistModeFragment;

@RunWith(RobolectricTestRunner.class)
public class XmlAssistModeActivityTest {
    @Test
    public void startsOnTheNumberStepWithoutOldCookies() {
        // Planted before launch so the test can see onCreate clear it.
        CookieManager.getInstance().setCookie(Screen.PAGE, "session=old");
        Screen screen = Screen.start("txn-start", null);
        assertEquals(Screen.PAGE, screen.loaded(R.id.wvUidaiOfflineKyc).get(0));
        assertNull(CookieManager.getInstance().getCookie(Screen.PAGE));

        screen.pageFinished();
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.assistiveCardView).getVisibility());
        assertEquals(screen.activity.getString(R.string.aadhar_number_enter_instruction), screen.text(R.id.tvInstructions));
        assertEquals(screen.activity.getString(R.string.uid_hint), screen.field().getHint().toString());
    }

    @Test
    public void startsOnTheCaptchaStepWithANumber() {
        // A valid number in the intent goes straight to the captcha step once the page has loaded.
        Screen screen = Screen.loaded("txn-start", "999941057058");
        assertEquals(screen.activity.getString(R.string.enter_captcha_instruction), screen.text(R.id.tvInstructions));
        assertEquals(screen.activity.getString(R.string.security_code_hint), screen.field().getHint().toString());
        // The captcha image view loads the captcha string resource as its address.
        assertEquals(screen.activity.getString(R.string.captcha), screen.loaded(R.id.captchaImage).get(0));
    }

    @Test
    public void aHostWithoutDownloadXmlListenerFailsOnAttach() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity lacks DownloadXmlListener. commitNow attaches synchronously, so the
        // failure surfaces inside assertThrows.
        XmlAssistModeFragment fragment = XmlAssistModeFragment.newInstance("txn", "localhost", null, null, null, false);
        assertThrows(RuntimeException.class,
                () -> host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow());
    }
}
