package wang.switchy.hin2n.stubs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command's body (stubs/start.sh): a fresh install of the app is started on the
 * Robolectric host from its launcher activity, with the servers already running. The host plays
 * only the system's part; each screen's texts are printed and its picture written to
 * target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File dir = new File(System.getProperty("hin2n.screenshot.dir", "target/screenshots"));
        SystemHost host = new SystemHost();
        host.launch();
        Activity shown = null;
        String text = "";
        int screen = 0;
        long seconds = Long.getLong("hin2n.run.seconds", 10);
        for (int step = 0; step < seconds * 2 && host.top() != null; step++) {
            host.run(500);
            String now = host.screenText();
            if (host.top() != shown || !now.equals(text)) {
                shown = host.top();
                text = now;
                String name = String.format("%02d-%s", ++screen, shown.getClass().getSimpleName());
                File png = host.screenshot(new File(dir, name + ".png"));
                System.out.println("=== " + name + " (" + png + ")\n" + now);
            }
        }
    }
}
