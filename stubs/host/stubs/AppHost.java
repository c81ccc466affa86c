// The app's host here: starts the stand-in API server on 127.0.0.1, runs MainActivity under Robolectric (where a
// device would run it) and leaves a PNG of the screen it shows. Run by the README's start command.
package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ru.quarono.app.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class, qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** Draws the activity's window into a PNG. */
    public static void capture(Activity activity, File out) throws IOException {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStub.install();
        ApiServer server = ApiServer.start(Integer.getInteger("quarono.port", 8080));
        System.setProperty("quarono.api.base", server.url());
        System.out.println("stand-in API server: " + server.url());
        try {
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Past the splash, with the server's answers in.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Services.runPending();
                Thread.sleep(50);
            }
            File png = new File(System.getProperty("quarono.screen", "target/screen.png"));
            capture(activity, png);
            System.out.println("screen: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
