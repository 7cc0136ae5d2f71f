/*
 * Prepares the upload of a downloaded file. It finds the file under the transaction's download
 * directory, reads it whole into base64, and wraps it with the share code, email and phone in a
 * JSON body. Failures are logged and turned into null or an empty string rather than thrown.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ZoopValidationUtils {
    private static final String LOG_TAG = "QT_SDK_LOGS: ";

    /**
     * The file that the download wrote into <external Downloads>/<transaction id>/, or null when
     * there is none.
     */
    public static File getXmlfile(Context context, String transactionId) {
        File[] files = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), transactionId).listFiles();
        // listFiles returns null when the directory is missing and gives no set order. With
        // several files, any one of them may come back.
        return files == null || files.length == 0 ? null : files[0];
    }

    public static String encodeFileToBase64Binary(File file) {
        try {
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                input.readFully(bytes);
            }
            // Base64.DEFAULT breaks the output into lines, so the string carries newlines.
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (IOException e) {
            Log.e(LOG_TAG, "reading xml file failed: " + e.getLocalizedMessage());
            // An unreadable file and an empty file both give an empty string.
            return "";
        }
    }

    /**
     * The upload's body: the zip as base64, the share code that opens it, and the registered
     * email and phone.
     */
    public static JSONObject reqJson(String base64File, String shareCode, String email, String mobile) {
        JSONObject json = new JSONObject();
        try {
            json.put("xml_file", base64File);
            json.put("share_code", shareCode);
            // With org.json, a null email or phone removes the key instead of storing null, so the
            // body then lacks that field.
            json.put("email", email);
            json.put("phone", mobile);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
        }
        return json;
    }
}
