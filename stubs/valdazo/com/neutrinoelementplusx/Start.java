/*
 * The start: runs the app in Robolectric as a phone would. The controller stand-in is powered on,
 * the manifest's launcher activity is started, the app's clock runs for -Dseconds (default in pom.xml), each new screen or dialog is
 * named as it appears, and at the end what the screen shows is printed.
 *   mvn -q test -Dtest=Start -Dseconds=10
 */
package valdazo.com.neutrinoelementplusx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        double seconds = Double.parseDouble(System.getProperty("seconds", "10"));
        new ControllerStandIn().powerOn();
        Phone phone = Phone.launch();
        String shown = "";
        for (int t = 0; t <= seconds; t++) {
            String screen = phone.screen();
            String headline = screen.substring(0, screen.indexOf('\n')) + (screen.contains("  dialog: ")
                    ? " / " + screen.substring(screen.indexOf("  dialog: ") + 10, screen.indexOf(" - ", screen.indexOf("  dialog: "))) : "");
            if (!headline.equals(shown)) {
                System.out.println("[" + t + " s] " + headline);
                shown = headline;
            }
            if (t < seconds) {
                phone.run(1);
            }
        }
        System.out.println("Screen after " + seconds + " s:\n" + phone.screen());
    }
}
