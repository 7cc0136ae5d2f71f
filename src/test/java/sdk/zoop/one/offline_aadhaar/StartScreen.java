/*
 * Builds the launch intent from system properties and reuses Screen to start the activity and
 * finish the page load. It then reads the visible step back and draws the decor view into an ARGB
 * bitmap for the PNG.
 */
package sdk.zoop.one.offline_aadhaar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the SDK screen under Robolectric as a calling app would, with the extras given as -D
 * properties, lets the page finish loading, prints the step on screen and writes a PNG of it
 * (-Dpng, target/screen.png by default). The test run leaves it out; README.md says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent();
        for (String key : new String[] {"zoop_transaction_id", "zoop_env", "zoop_registered_email", "zoop_registered_phone", "zoop_uid_number"}) {
            // An unset property puts a null extra, which reads the same as leaving the extra out.
            intent.putExtra(key, System.getProperty(key));
        }
        // Boolean.getBoolean is true only when the property's text is "true", ignoring case.
        intent.putExtra("zoop_share_code_prefill", Boolean.getBoolean("zoop_share_code_prefill"));
        Screen screen = Screen.start(intent);
        screen.pageFinished();
        System.out.println("Instruction: " + screen.text(R.id.tvInstructions));
        System.out.println("Hint: " + screen.field().getHint());

        View decor = screen.activity.getWindow().getDecorView();
        // Needs a laid-out decor view; a zero width or height makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        String png = System.getProperty("png", "target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored. The path is taken relative to the
            // working directory.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }
}
