/*
 * Drives the fragment through every card step with the Screen helper. For each step it checks what
 * the card shows (instruction, hint, error, colour, length limit, visibility) and which scripts
 * the WebView receives. Input that fails a step's rule leaves both the step and the page
 * untouched; valid input fills a page field and moves on. Page messages, the OTP countdown and
 * load errors either restart the flow or end it with a 400 result and a specific code.
 */
package sdk.zoop.one.offline_aadhaar.zoopFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslError;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import sdk.zoop.one.offline_aadhaar.R;
import sdk.zoop.one.offline_aadhaar.Screen;

@RunWith(RobolectricTestRunner.class)
public class XmlAssistModeFragmentTest {
    @Test
    public void validateAadhaarAndVidNeedsTwelveOrSixteenDigitsAndTheCheckDigit() {
        // Twelve digits count as an Aadhaar number and sixteen as a VID; both need a valid final
        // check digit.
        assertTrue(XmlAssistModeFragment.validateAadhaarAndVid("234123412346"));
        assertTrue(XmlAssistModeFragment.validateAadhaarAndVid("2341234123412341"));
        // Differs from the first number only in its last digit, so only the check digit fails.
        assertFalse(XmlAssistModeFragment.validateAadhaarAndVid("234123412347"));
        assertFalse(XmlAssistModeFragment.validateAadhaarAndVid("23412341234"));
        // A letter gives false rather than an exception.
        assertFalse(XmlAssistModeFragment.validateAadhaarAndVid("23412341234a"));
    }

    @Test
    public void numberStepChecksAsYouTypeAndFillsThePage() {
        Screen screen = Screen.loaded("txn-uid", null);
        // With no number from the intent, the page's uid1 field is filled with an empty string
        // once the page loads.
        assertEquals("javascript:window(document.getElementById('uid1').value =\"\");", last(screen.loaded(R.id.wvUidaiOfflineKyc)));
        // Ten digits fit neither length yet, so the text stays black with no error while typing.
        screen.field().setText("2341234123");
        assertEquals(color(screen, R.color.zoopBlack), screen.field().getCurrentTextColor());
        assertNull(screen.field().getError());
        // Twelve digits with a wrong check digit turn red and are called an Aadhaar number;
        // sixteen such digits are called a VID.
        screen.field().setText("234123412347");
        assertEquals(color(screen, R.color.zoopRed), screen.field().getCurrentTextColor());
        assertEquals("Invalid Aadhaar Number", screen.field().getError().toString());
        screen.field().setText("2341234123412340");
        assertEquals("Invalid VID", screen.field().getError().toString());
        screen.field().setText("2341234123412341");
        assertEquals(color(screen, R.color.zoopGreen), screen.field().getCurrentTextColor());

        // Submitting uses a different message from the typing check. Neither an empty nor an
        // invalid entry moves the step on.
        screen.enter("");
        assertEquals("Invalid Aadhaar number", screen.field().getError().toString());
        screen.enter("234123412347");
        assertEquals("Invalid Aadhaar number", screen.field().getError().toString());
        assertEquals(screen.activity.getString(R.string.aadhar_number_enter_instruction), screen.text(R.id.tvInstructions));

        screen.enter("2341234123412341");
        List<String> page = screen.loaded(R.id.wvUidaiOfflineKyc);
        // For sixteen digits, the page is first switched to its Virtual ID option and then uid1 is
        // filled.
        assertTrue(page.get(page.size() - 2).contains("'Virtual ID'"));
        assertEquals("javascript:window(document.getElementById('uid1').value =\"2341234123412341\");", page.get(page.size() - 1));
        assertEquals(screen.activity.getString(R.string.enter_captcha_instruction), screen.text(R.id.tvInstructions));
        assertEquals(screen.activity.getString(R.string.security_code_hint), screen.field().getHint().toString());
        assertEquals(screen.activity.getString(R.string.captcha), last(screen.loaded(R.id.captchaImage)));
        assertEquals(5, maxLength(screen));
        // A second page load fills uid1 again with the entered number, so a reload keeps it.
        screen.pageFinished();
        assertEquals("javascript:window(document.getElementById('uid1').value =\"2341234123412341\");", last(screen.loaded(R.id.wvUidaiOfflineKyc)));
    }

    @Test
    public void captchaStepNeedsFiveCharactersAndAsksForTheOtp() {
        Screen screen = Screen.loaded("txn-captcha", "234123412346");
        int loadedBefore = screen.loaded(R.id.wvUidaiOfflineKyc).size();
        // Four characters are refused before anything reaches the page, as the unchanged load
        // count shows.
        screen.enter("ab12");
        assertEquals("Invalid Captcha", screen.field().getError().toString());
        assertEquals(loadedBefore, screen.loaded(R.id.wvUidaiOfflineKyc).size());

        screen.enter("ab12C");
        List<String> page = screen.loaded(R.id.wvUidaiOfflineKyc);
        assertEquals("javascript:window(document.getElementById('security_code').value =\"ab12C\");", page.get(page.size() - 2));
        // After filling security_code, the fragment runs the script kept in the
        // share_code_btn_click string and shows the loader while the page works.
        assertEquals(screen.activity.getString(R.string.share_code_btn_click), last(page));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.llWebViewLoader).getVisibility());
    }

    @Test
    public void thePagesMessagesMoveOnRestartOrEndTheScreen() throws Exception {
        Screen screen = Screen.atShareCode("txn-messages");
        assertEquals("05:00", screen.text(R.id.tvTimer));
        assertEquals(screen.activity.getString(R.string.share_code_hint), screen.field().getHint().toString());

        screen = Screen.loaded("txn-messages", "234123412346");
        screen.enter("ab12C");
        XmlAssistModeFragment first = screen.fragment();
        // The invalid-captcha message restarts through the activity with a new fragment instead of
        // ending the screen.
        screen.bridge().handleUidaiWebError(screen.activity.getString(R.string.invalid_captcha_error));
        Screen.idle();
        assertFalse(screen.activity.isFinishing());
        assertNotSame(first, screen.fragment());
        screen.pageFinished();
        // The new fragment got the number back through onDownloadError and fills uid1 with it
        // after the load.
        assertEquals("javascript:window(document.getElementById('uid1').value =234123412346);", last(screen.loaded(R.id.wvUidaiOfflineKyc)));
        assertEquals(screen.activity.getString(R.string.enter_captcha_instruction), screen.text(R.id.tvInstructions));
        assertEquals(View.VISIBLE, screen.field().getVisibility());

        // Each message ends the screen with 400 and its code, and two messages share ZOOP_020. The
        // 0 entry stands for text the fragment does not recognise, which gets ZOOP_023.
        int[] messages = {R.string.technical_issue_error, R.string.mobile_number_not_linked_error, R.string.invalid_uid_error, 0};
        String[] codes = {"ZOOP_022", "ZOOP_020", "ZOOP_020", "ZOOP_023"};
        for (int i = 0; i < messages.length; i++) {
            screen = Screen.loaded("txn-messages", "234123412346");
            // No idle is needed: these messages end the screen during the bridge call itself.
            screen.bridge().handleUidaiWebError(messages[i] == 0 ? "Something else" : screen.activity.getString(messages[i]));
            assertTrue(screen.activity.isFinishing());
            assertEquals(400, screen.resultCode());
            assertEquals(codes[i], screen.resultField("error_code"));
        }
    }

    @Test
    public void shareCodeStepNeedsFourDigits() {
        Screen screen = Screen.atShareCode("txn-share");
        screen.enter("123");
        assertEquals("Invalid 4 digit share code", screen.field().getError().toString());

        screen.enter("1234");
        // Four digits go into the page's zipcode field. The card moves to the OTP step, with the
        // button reading Submit and a six-character limit.
        assertEquals("javascript:window(document.getElementsByName('zipcode')[0].value =\"1234\");", last(screen.loaded(R.id.wvUidaiOfflineKyc)));
        assertEquals(screen.activity.getString(R.string.otp_hint), screen.field().getHint().toString());
        assertEquals(screen.activity.getString(R.string.enter_otp_code_instruction), screen.text(R.id.tvInstructions));
        assertEquals("Submit", screen.text(R.id.ivSubmitData));
        assertEquals(6, maxLength(screen));
    }

    @Test
    public void otpStepNeedsSixDigitsAndSubmitsThePage() {
        Screen screen = Screen.atShareCode("txn-otp");
        screen.enter("1234");
        screen.enter("12345");
        assertEquals("Invalid otp", screen.field().getError().toString());

        // The leading zero survives because the OTP is passed on as text.
        screen.enter("012345");
        List<String> page = screen.loaded(R.id.wvUidaiOfflineKyc);
        assertEquals("javascript:window(document.getElementsByName('totp')[0].value =\"012345\");", page.get(page.size() - 2));
        // After filling totp, the script in the ripple_button_click string submits the page behind
        // the overlay progress bar.
        assertEquals(screen.activity.getString(R.string.ripple_button_click), last(page));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.overlayProgressBar).getVisibility());
    }

    @Test
    public void aPrefilledShareCodeStepComesBackWhenThePageSendsTheOtpAgain() {
        Screen screen = Screen.atShareCode(Screen.intent("txn-prefill", "234123412346").putExtra("zoop_share_code_prefill", true));
        screen.enter("1234");
        // Three minutes into the first countdown, the page reports the OTP as sent again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        screen.bridge().handleUidaiWebError(screen.activity.getString(R.string.otp_sent_to_mobile_message));
        Screen.idle();
        assertEquals(screen.activity.getString(R.string.share_code_hint), screen.field().getHint().toString());
        // The new step's countdown starts from 5 minutes; the first one no longer ends the step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(View.VISIBLE, screen.field().getVisibility());
        // Six minutes in all is past the first countdown's five, yet the field stays visible. The
        // second countdown reads 05:00 − 03:00 = 02:00.
        assertEquals("02:00", screen.text(R.id.tvTimer));
    }

    @Test
    public void otpTimeRunningOutOffersRetryAndCancel() throws Exception {
        Screen screen = Screen.atShareCode("txn-timer");
        // Five minutes end the countdown: the field hides, the retry-and-cancel row shows, and the
        // timer text is reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(View.GONE, screen.field().getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.llTimerFinish).getVisibility());
        assertEquals(screen.activity.getString(R.string.zoop_init_timer), screen.text(R.id.tvTimer));

        // Retry ends the screen with 400 and ZOOP_026.
        screen.activity.findViewById(R.id.tvRetry).performClick();
        assertEquals(400, screen.resultCode());
        assertEquals("ZOOP_026", screen.resultField("error_code"));
        // A later Cancel sets a new result, and the shadow reports the last one set.
        screen.activity.findViewById(R.id.tvCancel).performClick();
        assertEquals("ZOOP_024", screen.resultField("error_code"));
    }

    @Test
    public void loadErrorsEndTheScreenOrShowTheErrorPage() throws Exception {
        Screen screen = Screen.start("txn-error", null);
        WebResourceError hostLookup = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a part of the page rather than the main frame is ignored.
        screen.client().onReceivedError(screen.page(), Screen.request("GET", false), hostLookup);
        assertFalse(screen.activity.isFinishing());
        screen.client().onReceivedError(screen.page(), Screen.request("GET"), hostLookup);
        assertEquals(400, screen.resultCode());
        // The same error on the main frame ends the screen and reports ZOOP_025 under
        // internal_status.
        assertEquals("ZOOP_025", screen.resultField("internal_status"));

        screen = Screen.start("txn-error", null);
        // The older four-argument callback shows the bundled error page and reports the WebView
        // error code itself as error_code.
        screen.client().onReceivedError(screen.page(), WebViewClient.ERROR_CONNECT, "connection refused", Screen.PAGE);
        assertEquals("file:///android_asset/error.html", last(screen.loaded(R.id.wvUidaiOfflineKyc)));
        assertEquals(400, screen.resultCode());
        assertEquals(String.valueOf(WebViewClient.ERROR_CONNECT), screen.resultField("error_code"));

        SslErrorHandler handler = new SslErrorHandler();
        screen.client().onReceivedSslError(screen.page(), handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, Screen.PAGE));
        // An SSL error cancels the load through the handler.
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    private static int color(Screen screen, int colorId) {
        return screen.activity.getResources().getColor(colorId);
    }

    private static int maxLength(Screen screen) {
        // Assumes the length limit is the field's first input filter; any other first filter fails
        // the cast.
        return ((InputFilter.LengthFilter) screen.field().getFilters()[0]).getMax();
    }

    private static String last(List<String> urls) {
        return urls.get(urls.size() - 1);
    }
}
