package valdazo.com.neutrinoelementplusx;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class SplashTest extends AppTest {

    private final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), DISTIData.fileName);

    private static String message() {
        return shadowOf(latestDialog()).getMessage().toString();
    }

    private static void grant(SplashActivity splash, int requestCode, String permission) {
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        splash.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** J1: notice, disclaimer, fine and background location, then Home. */
    @Test
    public void firstLaunchAcceptsAndAsksForLocationBeforeHome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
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
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(string(R.string.disclaimerYES)));

        run(0.5);
        grant(splash, 123, Manifest.permission.ACCESS_FINE_LOCATION);
        run(0.5);
        grant(splash, 124, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        run(1.5);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** J2: a stored acceptance and granted permissions go straight to Home with the stored devices. */
    @Test
    public void laterLaunchSkipsNoticeAndDisclaimer() throws Exception {
        Files.write(file.toPath(), ("[\"" + string(R.string.disclaimerYES) + "\",\"Van\",\"" + ControllerStandIn.ADDRESS
                + "\",\"" + string(R.string.connYES) + "\"]").getBytes());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        run(4.1);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Van", DISTIData.nbbArray.get(1));
    }

    /** Declining the disclaimer saves the refusal, tells the user and shows the disclaimer again. */
    @Test
    public void declinedDisclaimerIsAskedAgainAndNothingIsRequested() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        run(4.1);
        press(BUTTON_POSITIVE);
        run(0.5);
        press(BUTTON_NEGATIVE);
        assertEquals(string(R.string.mustAccept), ShadowToast.getTextOfLatestToast());
        assertEquals(string(R.string.disclamer_text), message());
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(string(R.string.disclaimerNO)));
        run(2);
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
