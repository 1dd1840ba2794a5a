/*
 * Walks SplashActivity through its start-up sequence, using run to let seconds pass on the looper
 * and press to answer the newest dialog. Around the 4 s mark the splash creates DISTIData.fileName
 * and shows the permission notice. Accepting the notice brings the disclaimer 0.5 s later, and
 * accepting that stores disclaimerYES and requests fine location (code 123), then background
 * location (code 124). After that HomeActivity starts and the splash finishes. The tests also
 * cover a stored acceptance, a declined disclaimer, an unreadable file, denied permissions, API 28
 * and a splash left early.
 */
package valdazo.com.neutrinoelementplusx;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SplashTest extends AppTest {

    /**
     * This is the file the splash reads at start and writes when the disclaimer is answered.
     */
    private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), DISTIData.fileName);

    /**
     * The text of the newest dialog, which tells the permission notice apart from the disclaimer.
     */
    private static String message() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    private static void answer(SplashActivity splash, int requestCode, String permission, boolean granted) {
        // Checks the request code and the first permission asked for. When granted is true, it
        // grants the permission in the shadow application so later checks see it, then delivers
        // the result to the activity as the system would.
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(permission, request.requestedPermissions[0]);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        splash.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** From the 4 s splash: Accept on the permission notice, then on the disclaimer. */
    private static void acceptNoticeAndDisclaimer() {
        // The first test shows the notice appears between 3.5 s and 4.1 s, so 4.1 s is enough.
        // Each later step needs 0.5 s.
        run(4.1);
        press(BUTTON_POSITIVE);
        run(0.5);
        press(BUTTON_POSITIVE);
        run(0.5);
    }

    /** Notice, disclaimer, fine and background location, then Home. */
    @Test
    public void firstLaunchAcceptsAndAsksForLocationBeforeHome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // At 3.5 s neither the file nor a dialog exists yet; both appear by 4.1 s.
        run(3.5);
        assertFalse(file.exists());
        assertNull(latestDialog());

        run(0.6);
        assertTrue(file.exists());
        assertEquals(string(R.string.Permission), message());
        press(BUTTON_POSITIVE);
        run(0.5);
        assertEquals(string(R.string.disclamer_text), message());
        press(BUTTON_POSITIVE);
        // Accepting writes disclaimerYES to the file at once, before any more time passes.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(string(R.string.disclaimerYES)));

        run(0.5);
        answer(splash, 123, Manifest.permission.ACCESS_FINE_LOCATION, true);
        run(0.5);
        answer(splash, 124, Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        // Home must start within 1.5 s of the last answer, and the splash finishes itself.
        run(1.5);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** A stored acceptance and granted permissions go straight to Home with the stored devices. */
    @Test
    public void laterLaunchSkipsNoticeAndDisclaimer() throws Exception {
        // The stored list is a bracketed array of quoted strings: the disclaimer answer, then one
        // device's name, address and connectable text. The non-ASCII name checks that the file is
        // read as UTF-8.
        Files.write(file.toPath(), ("[\"" + string(R.string.disclaimerYES) + "\",\"Camión\",\"" + ControllerStandIn.ADDRESS
                + "\",\"" + string(R.string.connYES) + "\"]").getBytes(StandardCharsets.UTF_8));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        run(4.1);
        // With the answer stored and both permissions granted, no dialog is shown and nothing is
        // requested, and the stored device is loaded into nbbArray.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Camión", DISTIData.nbbArray.get(1));
    }

    /** Declining the disclaimer saves the refusal, tells the user and shows the disclaimer again. */
    @Test
    public void declinedDisclaimerIsAskedAgainAndNothingIsRequested() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        run(4.1);
        press(BUTTON_POSITIVE);
        run(0.5);
        // Declining shows the mustAccept toast, shows the disclaimer again and saves disclaimerNO.
        // Two more seconds bring neither a permission request nor Home.
        press(BUTTON_NEGATIVE);
        assertEquals(string(R.string.mustAccept), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.disclamer_text), message());
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(string(R.string.disclaimerNO)));
        run(2);
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** An empty or broken stored file gives way to the default list, and the disclaimer is saved. */
    @Test
    public void unreadableStoredFileIsReplacedWhenTheDisclaimerIsAccepted() throws Exception {
        // An empty file and one cut off after its first string are both unreadable. After
        // acceptance the file holds only the disclaimer answer, so no device survives.
        for (String stored : new String[] {"", "[\"" + string(R.string.disclaimerYES)}) {
            // nbbArray is cleared so that each pass has to build the list again from the file.
            DISTIData.nbbArray = null;
            Files.write(file.toPath(), stored.getBytes(StandardCharsets.UTF_8));
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            acceptNoticeAndDisclaimer();
            assertEquals("[\"" + string(R.string.disclaimerYES) + "\"]", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            splash.pause().stop().destroy();
        }
    }

    /** A denied fine location is asked again from the notice; a declined background one still leads Home. */
    @Test
    public void deniedLocationIsAskedAgainAndDeclinedBackgroundStillLeadsHome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        acceptNoticeAndDisclaimer();
        // A denied fine location brings the notice back 0.5 s later. Accepting it issues a new
        // request, so the last request is a different object.
        answer(splash, 123, Manifest.permission.ACCESS_FINE_LOCATION, false);
        run(0.5);
        PermissionsRequest denied = shadowOf(splash).getLastRequestedPermission();
        assertEquals(string(R.string.Permission), message());
        press(BUTTON_POSITIVE);
        assertNotSame(denied, shadowOf(splash).getLastRequestedPermission());

        answer(splash, 123, Manifest.permission.ACCESS_FINE_LOCATION, true);
        // Right after fine location is granted, the background flag is still false. Declining
        // background location still leads to Home within 1 s.
        assertFalse(DISTIData.isBackgroundFlag());
        run(0.5);
        answer(splash, 124, Manifest.permission.ACCESS_BACKGROUND_LOCATION, false);
        run(1);
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** Below API 29 fine location is requested and covers the background, so Home follows. */
    @Test
    public void olderAndroidAsksForFineLocationOnlyBeforeHome() throws Exception {
        // SDK_INT is a static field, so it is changed for this test only and restored in finally;
        // otherwise later tests would run as API 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            acceptNoticeAndDisclaimer();
            // Home starts within 1.5 s of the fine-location answer alone.
            answer(splash, 123, Manifest.permission.ACCESS_FINE_LOCATION, true);
            run(1.5);
            assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        }
    }

    /** A splash left early moves no later one; one stopped shows nothing until it is back. */
    @Test
    public void splashLeftEarlyShowsTheNoticeOnlyOnReturn() {
        // The first splash is finished after 1 s, before its notice is due. The second then runs
        // 3.6 s, 4.6 s after the first started, so an empty dialog list shows the first splash's
        // timer did nothing.
        ActivityController<SplashActivity> finished = Robolectric.buildActivity(SplashActivity.class).setup();
        run(1);
        finished.get().finish();
        finished.pause().stop().destroy();
        ActivityController<SplashActivity> again = Robolectric.buildActivity(SplashActivity.class).setup();
        run(3.6);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // While stopped, the second splash passes its own delay without showing the notice. After
        // restart and resume it shows the notice within 0.5 s.
        again.pause().stop();
        run(5);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        again.restart().resume();
        run(0.5);
        assertEquals(string(R.string.Permission), message());
    }
}
