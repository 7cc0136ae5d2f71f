/*
 * A single static helper that builds a file Uri straight from the file's path, without opening the
 * file.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class ZoopCameraUtils {
    /**
     * The file's address for granting access to it; a plain file URI, as no FileProvider is
     * bundled.
     */
    public static Uri getOutputMediaFileUri(Context context, File file) {
        return Uri.fromFile(file);
    }
}
