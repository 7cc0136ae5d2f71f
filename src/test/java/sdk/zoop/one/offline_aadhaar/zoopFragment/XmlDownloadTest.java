/*
 * Runs the offline Aadhaar screen under Robolectric against local HTTPS servers that
 * StubServers.start opens, keeping the handle in server so that stopServers closes it after each
 * test, even one that fails. runFlow drives a Screen through the share-code step, the intercepted
 * form POST, the bridge callbacks and the page's download listener, then waits for the end. The
 * first two tests check the code and JSON that this flow yields. The error test calls downloadZip
 * and onXmlDownloadFinished directly, changing storage state and whether a server runs to reach
 * each error code.
 */
package sdk.zoop.one.offline_aadhaar.zoopFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import sdk.zoop.one.offline_aadhaar.Screen;
import standin.StubServers;

import static org.robolectric.Shadows.shadowOf;

// The stand-in servers use the JDK's TLS, whose set-up fails with Conscrypt installed ahead of it.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class XmlDownloadTest {
    /**
     * Set only by tests that need the servers; otherwise it stays null.
     */
    private HttpsServer server;

    @After
    public void stopServers() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** From the share-code step to the end: the page's form POST, its download, and the upload. */
    private static Screen runFlow(String transactionId) throws Exception {
        // Storage is mounted first; in the error test, downloadZip gives ZOOP_016 before this is
        // set and ZOOP_017 after.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Screen screen = Screen.atShareCode(transactionId);
        // A 4-digit share code and then a 6-digit OTP, the lengths that the resident site's form
        // check accepts.
        screen.enter("1234");
        screen.enter("123456");
        // The intercepted POST returns the zip response, whose Content-Disposition and MIME type
        // are passed to the download listener below.
        WebResourceResponse download = screen.client().shouldInterceptRequest(screen.page(), Screen.request("POST"));
        screen.bridge().processOTPHTML("123456");
        screen.bridge().processZipCodeHTML("1234");
        long start = System.nanoTime();
        shadowOf(screen.page()).getDownloadListener().onDownloadStart(Screen.PAGE, "Mozilla/5.0",
                download.getResponseHeaders().get("Content-Disposition"), download.getMimeType(), 0);
        // The page's download callback runs on the UI thread, which must not wait for the download.
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        screen.awaitEnd();
        return screen;
    }

    @Test
    public void theWholeFlowHandsTheGatewaysAnswerToTheCallingApp() throws Exception {
        server = StubServers.start(false);
        Screen screen = runFlow("txn-flow");
        // Saved files go under Downloads in a folder named after the transaction id.
        File folder = new File(screen.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "txn-flow");
        assertEquals(1, folder.listFiles().length);
        // Base64, as the gateway expects xml_file; no log line may contain the encoded file.
        String file = Base64.getEncoder().encodeToString(Files.readAllBytes(folder.listFiles()[0].toPath()));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(file)));
        assertEquals(200, screen.resultCode());
        JSONObject answer = new JSONObject(screen.result());
        // 5 is the gateway's status when face match is off.
        assertEquals(5, answer.getInt("transaction_status"));
        assertEquals("txn-flow", answer.getString("transaction_id"));
        // 17 digits because the resident site names the reference by the time as yyyyMMddHHmmssSSS
        // (4+2+2+2+2+2+3 = 17), and the gateway copies it from the XML.
        assertTrue(answer.getJSONObject("result").getString("reference_id").matches("\\d{17}"));
    }

    @Test
    public void faceMatchFromTheGatewayIsHandedOnAsTheNextStep() throws Exception {
        // With face match on, the gateway answers status 21 and face_match "Y", which the screen
        // passes on as next_step FACE_MATCH.
        server = StubServers.start(true);
        Screen screen = runFlow("txn-face");
        assertEquals(200, screen.resultCode());
        assertEquals("FACE_MATCH", screen.resultField("next_step"));
    }

    @Test
    public void downloadAndUploadErrorsEndTheScreen() throws Exception {
        // No server runs yet, and storage is not mounted.
        Screen screen = Screen.loaded("txn-errors", "234123412346");
        screen.fragment().downloadZip(Screen.PAGE, "Mozilla/5.0", "attachment; filename=kyc", "application/zip", "123456", "1234");
        assertEquals("ZOOP_016", screen.resultField("error_code"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Screen.loaded("txn-errors", "234123412346");
        screen.fragment().downloadZip(Screen.PAGE, "Mozilla/5.0", "attachment; filename=kyc", "application/zip", "123456", "1234");
        assertEquals("ZOOP_017", screen.resultField("error_code"));

        screen = Screen.loaded("txn-errors", "234123412346");
        screen.fragment().onXmlDownloadFinished("1234", "localhost");
        assertEquals("ZOOP_010", screen.resultField("error_code"));

        server = StubServers.start(false);
        screen = Screen.loaded("txn-errors", "234123412346");
        // The two-digit share code "12" fails the gateway's four-digit check, which answers 400
        // INVALID_SHARE_CODE.
        screen.fragment().downloadZip(Screen.PAGE, "Mozilla/5.0", "attachment; filename=kyc", "application/zip", "123456", "12");
        // This case reaches the server, so the test waits for the screen to end before reading the
        // result.
        screen.awaitEnd();
        assertEquals(400, screen.resultCode());
        assertEquals("INVALID_SHARE_CODE", screen.resultField("error_code"));

        screen = Screen.loaded("txn-errors", "234123412346");
        // An empty first argument gives ZOOP_009.
        screen.fragment().onXmlDownloadFinished("", "localhost");
        assertEquals("ZOOP_009", screen.resultField("error_code"));
    }
}
