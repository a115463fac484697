/*
 * Passes the command-line arguments to a Robolectric test: main joins them with spaces into the
 * start.extras system property and runs the nested Run class through JUnitCore, and Run splits
 * that property again on runs of spaces. Because of this round trip, an argument that contains a
 * space becomes two separate extras.
 */
package oracle.adfmf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import it.dallatec.mobile.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays Android's part, launching the Container (under Robolectric) with the "name=value"
 * intent extras given on the command line, and the feature page's part, calling Server.initialize().
 * It prints the JavaScript calls that reached the feature and the gateway found, and saves a
 * picture of the window as target/start.png.
 */
public class StartExample {
    public static void main(String[] args) {
        System.setProperty("start.extras", String.join(" ", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        // The exit status is 0 only when the single test passed and 1 otherwise, so a script can
        // check whether the start worked.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            String extras = System.getProperty("start.extras", "").trim();
            // An empty property is mapped to no extras, since "".split would give one empty piece.
            // Every other piece must contain '=': Page.start cuts each piece at its first '=', so
            // "profile=true" becomes extra profile with value "true". A piece with no '=' makes
            // substring(0, -1) throw.
            ActivityController<Container> controller = Page.start(extras.isEmpty() ? new String[0] : extras.split(" +"));
            boolean onLan = Page.call(Server::initialize);
            // Work posted to the main thread after initialize returns is run and recorded only by
            // the single pump that follows this fixed wait.
            Thread.sleep(6000);
            Page.pump();
            // The list is copied because Page clears its static list on the next start and await
            // removes entries from it.
            List<String> calls = new ArrayList<String>(Page.calls());

            View window = controller.get().getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // FileOutputStream does not create missing folders, so the folder named by
            // start.outDir (default "target") must already exist.
            File png = new File(System.getProperty("start.outDir", "target"), "start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            String gateway = Server.serverAddress == null ? "the cloud (" + Server.remoteAddress + ")"
                                                          : Server.getIp() + ":" + Server.tcpPort;
            // The window is drawn and the gateway is read before the activity is torn down, and
            // the output below is printed from those saved values.
            controller.pause().stop().destroy();

            for (String call : calls)
                System.out.println("JavaScript: " + call);
            System.out.println("Gateway: " + gateway + (onLan ? ", on the LAN, registered" : ""));
            System.out.println("Window: " + png);
        }
    }
}
